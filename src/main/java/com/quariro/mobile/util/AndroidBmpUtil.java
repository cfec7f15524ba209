/*
 * Builds an uncompressed 24-bit BMP in memory: a 54-byte header, then pixel rows written
 * bottom-up, each padded to a multiple of four bytes, with alpha dropped.
 */
package com.quariro.mobile.util;

import android.graphics.Bitmap;

/** Bitmap 을 24비트 BMP 파일 바이트로 */
public class AndroidBmpUtil {

    public static byte[] save(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds each row up to four bytes, e.g. width 5 needs 15 bytes and is padded to 16.
        int rowSize = (width * 3 + 3) & ~3;
        int imageSize = rowSize * height;
        byte[] bmp = new byte[54 + imageSize];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, 54);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);
        bmp[26] = 1;
        bmp[28] = 24;
        putInt(bmp, 34, imageSize);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            // Source row height-1-y goes to file row y, because a positive BMP height means rows
            // run bottom to top.
            bitmap.getPixels(row, 0, width, 0, height - 1 - y, width, 1);
            int offset = 54 + y * rowSize;
            for (int x = 0; x < width; x++) {
                // Splits the packed ARGB int into blue, green, red, the byte order BMP stores.
                bmp[offset + x * 3] = (byte) row[x];
                bmp[offset + x * 3 + 1] = (byte) (row[x] >> 8);
                bmp[offset + x * 3 + 2] = (byte) (row[x] >> 16);
            }
        }
        return bmp;
    }

    /**
     * Writes v little-endian, the byte order of every BMP header field.
     */
    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }
}
