/*
 * Holds the library version string and writes it to the log at info level.
 */
package com.quariro.mobile.data;

import com.quariro.mobile.util.CommonUtils;

/** 인식 라이브러리 정보 */
public class LibInfo {
    public static final String VERSION = "1.0";

    public static void printInfo() {
        CommonUtils.log("i", "OCR library " + VERSION);
    }
}
