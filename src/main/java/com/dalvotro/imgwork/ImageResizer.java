/*
 * Decodes local files at a reduced resolution. processBitmap passes the path and mImageSize to the
 * sampling decoder. The static helpers also read just the width or height by decoding bounds
 * without pixel data.
 */
package com.dalvotro.imgwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

/**
 * An ImageWorker for local image files, decoded down-sampled to the requested size.
 */
public class ImageResizer extends ImageWorker {
    protected int mImageSize;

    /**
     * @param imageSize the size images are decoded for, 0 for full size
     */
    public ImageResizer(Context context, int imageSize) {
        super(context);
        mImageSize = imageSize;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        return decodeSampledBitmapFromFile(data.toString(), mImageSize, mImageSize);
    }

    /**
     * Decodes a file, sampled down by the largest power of two that keeps it at least reqWidth x
     * reqHeight; a size of 0 or less decodes the full image.
     * @return null if the file cannot be decoded
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
        if (TextUtils.isEmpty(filename)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (reqWidth > 0 && reqHeight > 0) {
            // The first pass reads only the dimensions, so no pixels are allocated before the
            // sample size is known.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);
            int sampleSize = 1;
            // For a 4000×3000 file with 500×500 requested: 1 becomes 2 (2000×1500), then 4
            // (1000×750); 8 would give 375 in height, so 4 is used and the result is 1000×750.
            while (options.outWidth / (sampleSize * 2) >= reqWidth
                    && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * @return the image width, -1 if the file cannot be decoded
     */
    public static int decodeBitmapWidthFromFile(String filename) {
        return decodeBounds(filename).outWidth;
    }

    /**
     * @return the image height, -1 if the file cannot be decoded
     */
    public static int decodeBitmapHeightFromFile(String filename) {
        return decodeBounds(filename).outHeight;
    }

    private static BitmapFactory.Options decodeBounds(String filename) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Preset to −1 so an empty filename, or a file the decoder leaves untouched, reads as −1
        // instead of 0.
        options.outWidth = -1;
        options.outHeight = -1;
        if (!TextUtils.isEmpty(filename)) {
            BitmapFactory.decodeFile(filename, options);
        }
        return options;
    }
}
