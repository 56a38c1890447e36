// Stand-in for the outside support library that the code imports (not served by any registry): only the type that the
// first commit's BitmapDisplayer names; nothing hands it on to Universal Image Loader.
package com.kf5.support.imageloader.core.assist;

public enum LoadedFrom {
}
