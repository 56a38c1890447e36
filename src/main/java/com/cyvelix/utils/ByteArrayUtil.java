package com.cyvelix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayUtil {

    private static final int MAX_SIDE = 1024;
    private static final int QUALITY = 70;

    /**
     * Writes a smaller JPEG copy of a large picture beside it ("name_small.jpg"): scaled down by
     * powers of two until its longer side is at most 1024 pixels. A file that does not decode as a
     * picture, or that cannot be written, is returned as it is.
     */
    public static File needFile(String path) {
        File source = new File(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode allocates no pixels; a file that is not a picture leaves outWidth
        // and outHeight not above 0.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return source;
        }
        // A picture already within 1024 pixels keeps sample 1 but is still re-encoded as JPEG.
        int sample = 1;
        // For example, 4000x3000: 4000/2 = 2000 is still over 1024, 4000/4 = 1000 is not, so
        // sample is 4 and gives about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return source;
        }
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like ".hidden" whole, giving ".hidden_small.jpg"; an existing copy
        // is overwritten.
        File target = new File(source.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "_small.jpg");
        try (OutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            return target;
        } catch (IOException e) {
            return source;
        } finally {
            // Frees the pixels on every path once the decode has succeeded.
            bitmap.recycle();
        }
    }
}
