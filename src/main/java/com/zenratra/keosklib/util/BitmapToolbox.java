/*
 * Decodes an image stream at the largest power-of-two reduction that keeps each side within 2048
 * pixels and the pixel memory within an eighth of the heap. It reads the stream fully into memory
 * first. A bounds-only decode then gives the original size, which is reported back through
 * outSize. A second decode uses the chosen inSampleSize; a failed read, a stream with no image, or
 * an OutOfMemoryError all give null.
 */
package com.zenratra.keosklib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers
 */
public class BitmapToolbox {

    private static final String LOG_TAG = BitmapToolbox.class.getSimpleName();

    // no side of a decoded bitmap gets longer than this (largest texture size of most devices)
    private static final int MAX_SIDE_LENGTH = 2048;

    // a decoded bitmap takes at most this part of the heap
    private static final int HEAP_PART = 8;

    /**
     * Decodes an image, scaled down by a power of two until it fits into the maximum side length
     * and a safe part of the heap.
     *
     * @param inputStream the encoded image, may be null
     * @param outSize receives the original width (x) and height (y) of the image
     * @return the bitmap, or null if the stream is null or holds no image
     */
    public static Bitmap decodeStreamForSafeSize(InputStream inputStream, Point outSize) {
        if (inputStream == null) {
            return null;
        }
        byte[] data;
        try {
            // the stream can be read only once, but is needed for the bounds and for the image
            data = Util.readBytes(inputStream);
        } catch (IOException e) {
            Log.e(LOG_TAG, "could not read image: " + e.getMessage());
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // A non-positive size means the bytes held no image the decoder could read.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        if (outSize != null) {
            // outSize gets the original size, not the size of the scaled bitmap.
            outSize.set(options.outWidth, options.outHeight);
        }

        long maxBytes = Runtime.getRuntime().maxMemory() / HEAP_PART;
        int sampleSize = 1;
        // Example with a 4000x3000 image and a heap limit of 64 MB (limit 8388608 bytes): at 1,
        // 4000 is over 2048; at 2, 2000x1500x4 is 12000000 bytes, still too many; at 4, 1000x750x4
        // is 3000000 bytes, so 4 is used.
        while (options.outWidth / sampleSize > MAX_SIDE_LENGTH || options.outHeight / sampleSize > MAX_SIDE_LENGTH
                || (long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) * 4 > maxBytes) {
            sampleSize *= 2;
        }

        // Fresh options, because the old ones still have inJustDecodeBounds set and would decode
        // no pixels again.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "not enough memory to decode image with sample size " + sampleSize);
        }
        return bitmap;
    }
}
