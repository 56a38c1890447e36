/*
 * Sets up the shared image loader for the library: resource lookups are prepared first, then
 * default display options and a cache configuration are built and passed to the loader singleton.
 * The defaults used when images load through that loader are set only here.
 */
package com.cyvelix.init;

import android.content.Context;
import android.graphics.Bitmap;

import com.kf5.support.imageloader.core.KF5ImageLoader;
import com.kf5.support.imageloader.core.SupportDisplayImageOptions;
import com.kf5.support.imageloader.core.SupportImageLoaderConfiguration;
import com.kf5.support.imageloader.core.display.FadeInBitmapDisplayer;
import com.cyvelix.utils.ResourceIDFinder;

/**
 * 初始化KF5SDK
 */
public class CYVELIXInitializer {
    /**
     * 初始化KF5SDK
     * @param context 上下文
     */
    public static void initialize(Context context) {
        // This call must come first, because the placeholder drawable IDs below are looked up
        // through ResourceIDFinder.
        ResourceIDFinder.init(context); // 资源文件
        SupportDisplayImageOptions defaultOptions = new SupportDisplayImageOptions.Builder()
                // 空地址时显示的图片
                .showImageForEmptyUri(ResourceIDFinder.getResDrawableID("image_loading"))
                .showImageOnFail(ResourceIDFinder.getResDrawableID("image_loading_failed"))
                .showImageOnLoading(ResourceIDFinder.getResDrawableID("image_loading"))
                .cacheInMemory(true) // 内存缓存
                .displayer(new FadeInBitmapDisplayer(200)) // 设置动画
                .cacheOnDisk(true) // 文件缓存
                .bitmapConfig(Bitmap.Config.RGB_565) // 图片格式
                .build();
        SupportImageLoaderConfiguration config = new SupportImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(defaultOptions)
                .diskCacheSize(10 * 1024 * 1024)
                .diskCacheFileCount(30)
                .build();
        KF5ImageLoader.getInstance().init(config);
    }
}
