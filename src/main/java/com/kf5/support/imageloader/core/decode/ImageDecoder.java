package com.kf5.support.imageloader.core.decode;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Provides decoding image to {@link android.graphics.Bitmap}
 */
public interface ImageDecoder {
    /**
     * Implementations receive all decoding parameters in one ImageDecodingInfo and may throw
     * IOException when the image source cannot be read.
     */
    Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException;
}
