// Stand-in for the outside support library that the code imports (not served by any registry): a thin layer that hands on to Universal Image Loader (com.nostra13.universalimageloader).
package com.kf5.support.imageloader.core;

import com.nostra13.universalimageloader.core.ImageLoader;

public class KF5ImageLoader extends ImageLoader {

    private static volatile KF5ImageLoader instance;

    public static KF5ImageLoader getInstance() {
        if (instance == null) {
            synchronized (KF5ImageLoader.class) {
                if (instance == null) {
                    instance = new KF5ImageLoader();
                }
            }
        }
        return instance;
    }

    public void init(SupportImageLoaderConfiguration configuration) {
        init(configuration.configuration);
    }
}
