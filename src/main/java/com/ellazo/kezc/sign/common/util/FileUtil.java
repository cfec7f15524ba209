package com.ellazo.kezc.sign.common.util;

import java.io.File;

/**
 * File checks for the certificate folders.
 */
public class FileUtil {

    public static boolean isFileExist(String path) {
        return path != null && new File(path).isFile();
    }

    /** Deletes the folder with everything in it. */
    public static boolean removeDir(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        return f.delete();
    }
}
