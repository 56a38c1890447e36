// Stand-in for the outside support library that the code imports (not served by any registry): only the type that the
// first commit's ImageDecoder names; nothing decodes through it.
package com.kf5.support.imageloader.core.decode;

public class ImageDecodingInfo {
}
