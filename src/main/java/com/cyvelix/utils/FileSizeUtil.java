package com.cyvelix.utils;

import java.io.File;

/**
 * Sizes of a file, or of a folder with everything in it. Types: 1 bytes, 2 KB, 3 MB, 4 GB.
 */
public class FileSizeUtil {
    private static final int SIZETYPE_B = 1;
    private static final int SIZETYPE_KB = 2;
    private static final int SIZETYPE_MB = 3;
    private static final int SIZETYPE_GB = 4;

    /**
     * A missing path has size 0.
     */
    public static double getFileOrFilesSize(String filePath, int sizeType) {
        if (filePath == null) {
            return 0;
        }
        double size = getSize(new File(filePath));
        for (int i = SIZETYPE_B; i < sizeType && i < SIZETYPE_GB; i++) {
            size /= 1024;
        }
        return size;
    }

    private static long getSize(File file) {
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
