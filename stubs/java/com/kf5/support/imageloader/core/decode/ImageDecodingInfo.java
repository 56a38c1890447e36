// Stand-in for the outside KF5 support library (not served by any registry): a thin layer that hands on to Universal Image Loader (com.nostra13.universalimageloader).
// Named by the first commit's ImageDecoder; nothing here decodes through it.
package com.kf5.support.imageloader.core.decode;

public class ImageDecodingInfo {
}
