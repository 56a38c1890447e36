// Stand-in for the outside support library that the code imports (not served by any registry): a thin layer that hands on to Universal Image Loader (com.nostra13.universalimageloader).
package com.kf5.support.imageloader.core.assist;

public class FailReason extends com.nostra13.universalimageloader.core.assist.FailReason {

    public FailReason(FailType type, Throwable cause) {
        super(type, cause);
    }
}
