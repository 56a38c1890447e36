// Stand-in for the outside support library that the code imports (not served by any registry): a thin layer that hands on to Universal Image Loader (com.nostra13.universalimageloader).
package com.kf5.support.imageloader.core;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class SupportImageLoaderConfiguration {

    final ImageLoaderConfiguration configuration;

    private SupportImageLoaderConfiguration(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    public static class Builder {
        private final ImageLoaderConfiguration.Builder builder;

        public Builder(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        public Builder defaultDisplayImageOptions(SupportDisplayImageOptions options) {
            builder.defaultDisplayImageOptions(options.options);
            return this;
        }

        public Builder diskCacheSize(int maxCacheSize) {
            builder.diskCacheSize(maxCacheSize);
            return this;
        }

        public Builder diskCacheFileCount(int maxFileCount) {
            builder.diskCacheFileCount(maxFileCount);
            return this;
        }

        public SupportImageLoaderConfiguration build() {
            return new SupportImageLoaderConfiguration(builder.build());
        }
    }
}
