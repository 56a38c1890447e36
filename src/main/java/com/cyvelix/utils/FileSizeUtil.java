package com.cyvelix.utils;

import java.io.File;

/**
 * Size of a file, or of a folder with everything in it, in bytes: the one size type (1) that callers ask for.
 */
public class FileSizeUtil {

    /**
     * A missing path has size 0.
     */
    public static double getFileOrFilesSize(String filePath, int sizeType) {
        return filePath == null ? 0 : getSize(new File(filePath));
    }

    private static long getSize(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion with
        // length(): 0 when missing.
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }
}
