// Plain stand-in for the native reader's straightened RGB image (com.quariro.izmobilereader).
package com.quariro.izmobilereader;

public class IZMobileReaderResultRgb {
    public byte[] rgbData;
    public int rgbDataLen;
    public int rgbWidth;
    public int rgbHeight;
}
