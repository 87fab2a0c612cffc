/*
 * Adds a network step in front of ImageResizer. A worker thread asks processBitmap for a url,
 * downloadBitmap makes sure the url's file exists in the disk cache, and the inherited decoder
 * reads it at mImageSize. A url already on disk is not fetched again.
 */
package com.dalvotro.imgwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dalvotro.Utils.HKLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageResizer for images on the web: each url is downloaded once into the disk cache, then
 * decoded from there.
 */
public class ImageFetcher extends ImageResizer {
    private static final String TAG = "ImageFetcher";

    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        File file = downloadBitmap(mContext, data.toString());
        // A failed download returns null, which makes ImageWorker skip the view update.
        return (file == null) ? null : super.processBitmap(file.toString());
    }

    /**
     * Returns the disk cache file of urlString, downloading it first if it is not cached.
     * @return null if the download fails
     */
    public static File downloadBitmap(Context context, String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return null;
        }
        File cacheFile = ImageCache.getDiskCacheFile(context, urlString);
        // A missing or empty file counts as not cached and is downloaded again.
        if (cacheFile.length() > 0) {
            return cacheFile;
        }
        File tmpFile = null;
        HttpURLConnection connection = null;
        try {
            cacheFile.getParentFile().mkdirs();
            // A private temporary file, so two downloads of the same url do not mix.
            tmpFile = File.createTempFile(cacheFile.getName(), ".tmp", cacheFile.getParentFile());
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setReadTimeout(5 * 1000);
            connection.setConnectTimeout(5 * 1000);
            try (InputStream in = new BufferedInputStream(connection.getInputStream(), 10 * 1024);
                 OutputStream out = new FileOutputStream(tmpFile)) {
                byte[] buf = new byte[10 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            // A rename in one directory either gives the complete file its final name or fails, in
            // which case the result is null.
            if (tmpFile.renameTo(cacheFile)) {
                return cacheFile;
            }
        } catch (IOException e) {
            HKLog.printExceptionStackTrace(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the temp path no longer exists, so this only removes
            // leftovers of failed attempts.
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
        return null;
    }
}
