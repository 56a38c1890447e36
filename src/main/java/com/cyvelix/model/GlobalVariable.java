package com.cyvelix.model;

import android.os.Environment;

/**
 * SAVE is worked out once, when the class loads; it ends with a slash.
 */
public class GlobalVariable {
    /**
     * Folder on external storage that downloaded attachments are saved into.
     */
    public static final String SAVE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cyvelix/download/";
}
