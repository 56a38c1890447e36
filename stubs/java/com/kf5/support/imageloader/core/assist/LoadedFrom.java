// Stand-in for the outside KF5 support library (not served by any registry): a thin layer that hands on to Universal Image Loader (com.nostra13.universalimageloader).
// Named by the first commit's BitmapDisplayer; the library's own LoadedFrom is an enum, which cannot be extended.
package com.kf5.support.imageloader.core.assist;

public enum LoadedFrom {
    NETWORK, DISC_CACHE, MEMORY_CACHE
}
