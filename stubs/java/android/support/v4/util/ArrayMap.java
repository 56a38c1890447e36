// Stand-in for the Android support library's ArrayMap (the support library is not served): the code uses it only as a Map.
package android.support.v4.util;

import java.util.HashMap;

/**
 * This is a HashMap, so the keyAt and valueAt methods of the support library's ArrayMap are
 * missing.
 */
public class ArrayMap<K, V> extends HashMap<K, V> {
}
