package com.cyvelix.utils;

import com.cyvelix.model.GlobalVariable;

import java.io.File;

public class FileUtiles {

    /**
     * Whether a file of that name has already been downloaded into GlobalVariable.SAVE.
     */
    public static boolean isFileExist(String name) {
        // isFile, not exists, so a directory of that name doesn't count.
        return name != null && new File(GlobalVariable.SAVE, name).isFile();
    }
}
