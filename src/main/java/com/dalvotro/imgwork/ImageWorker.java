/*
 * Runs image loads for ImageViews on three shared daemon threads. loadImage records the key each
 * view wants, answers from the memory cache at once, or queues a job. The job calls the subclass's
 * processBitmap, caches the result and posts it to the main thread. mWanted is checked both before
 * the work and before display, so a rebound view never shows an outdated image.
 */
package com.dalvotro.imgwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews off the UI thread. A view shows the loading image until its
 * bitmap is ready; a view rebound to other data meanwhile ignores the older result.
 */
public abstract class ImageWorker {
    /**
     * Static, so every ImageWorker shares the same three threads. Daemon threads do not keep the
     * process alive.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "ImageWorker");
        t.setDaemon(true);
        return t;
    });

    protected Context mContext;
    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // What each view is waiting for; read by the workers to drop stale jobs.
    private final Map<ImageView, String> mWanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    protected ImageWorker(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setImageCache(ImageCache cache) {
        mImageCache = cache;
    }

    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    /**
     * Shows the image for data (a url or path) in imageView; null or empty data shows the loading
     * image only. Called on the UI thread.
     */
    public void loadImage(final Object data, final ImageView imageView) {
        final String key = (data == null) ? null : data.toString();
        if (TextUtils.isEmpty(key)) {
            // Removing the entry makes any job still queued for this view find a mismatch and
            // stop.
            mWanted.remove(imageView);
            imageView.setImageBitmap(mLoadingBitmap);
            return;
        }
        mWanted.put(imageView, key);
        Bitmap cached = (mImageCache != null) ? mImageCache.getBitmapFromMemCache(key) : null;
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageBitmap(mLoadingBitmap);
        sExecutor.execute(() -> {
            // Skips the work if the view was rebound before the job started.
            if (!key.equals(mWanted.get(imageView))) {
                return;
            }
            // Checked again because another job may have cached the same key after loadImage
            // looked.
            Bitmap bitmap = (mImageCache != null) ? mImageCache.getBitmapFromMemCache(key) : null;
            if (bitmap == null) {
                bitmap = processBitmap(data);
                if (bitmap == null) {
                    return;
                }
                if (mImageCache != null) {
                    mImageCache.addBitmapToCache(key, bitmap);
                }
            }
            final Bitmap result = bitmap;
            mHandler.post(() -> {
                // Runs on the main thread, the only place views are touched. Checked once more
                // because the view may have been rebound during the decode.
                if (key.equals(mWanted.get(imageView))) {
                    imageView.setImageBitmap(result);
                }
            });
        });
    }

    /**
     * Produces the bitmap for data on a worker thread, or null when there is none.
     */
    protected abstract Bitmap processBitmap(Object data);
}
