package com.kf5.support.imageloader.core.process;

import android.graphics.Bitmap;

/**
 * Users can create, modify or replace image Bitmap before it will be displayed in UI component.
 */
public interface BitmapProcessor {
	/**
	 * Process image Bitmap
	 *
	 * @param bitmap Original Bitmap for processing
	 * @return Processed Bitmap object
	 */
	Bitmap process(Bitmap bitmap);
}
