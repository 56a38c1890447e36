package com.cyvelix.utils;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the app's package, so the screens need no R class.
 * Every lookup gives 0 when the name is absent or init has not run.
 */
public class ResourceIDFinder {

    private static Context mContext;

    public static void init(Context context) {
        // The application context is kept, so this static field holds no activity after it is
        // destroyed.
        mContext = context.getApplicationContext();
    }

    private static int getResID(String name, String type) {
        if (mContext == null) {
            return 0;
        }
        // getIdentifier returns 0 for an unknown name, the same as before init.
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    public static int getResLayoutID(String name) {
        return getResID(name, "layout");
    }

    public static int getResIdID(String name) {
        return getResID(name, "id");
    }

    public static int getResDrawableID(String name) {
        return getResID(name, "drawable");
    }

    public static int getResStringID(String name) {
        return getResID(name, "string");
    }
}
