package com.kf5.support.imageloader.core.display;

import android.graphics.Bitmap;

import com.kf5.support.imageloader.core.assist.LoadedFrom;
import com.kf5.support.imageloader.core.imageaware.ImageAware;

/**
 * Displays {@link Bitmap bitmap} in {@link ImageAware image aware view}. Implementations can display bitmap in
 * custom manner (e.g. with animation, flipping, applying filters etc.)
 */
public interface BitmapDisplayer {
	/**
	 * Displays bitmap in {@link com.kf5.support.imageloader.core.imageaware.ImageAware image aware view}
	 *
	 * @param bitmap       Bitmap to display
	 * @param imageAware   Image aware view which display bitmap
	 * @param loadedFrom   赋值 LoadedFrom 实例.说明当前图片来源位置
	 */
	void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom);
}
