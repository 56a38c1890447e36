// Stand-in for the outside support library that the code imports (not served by any registry): a thin layer that hands on to Universal Image Loader (com.nostra13.universalimageloader).
package com.kf5.support.imageloader.core.imageaware;

public interface ImageAware extends com.nostra13.universalimageloader.core.imageaware.ImageAware {
}
