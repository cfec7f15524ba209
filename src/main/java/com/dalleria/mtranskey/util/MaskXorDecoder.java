package com.dalleria.mtranskey.util;

public final class MaskXorDecoder {
    // Walks the string from the end, XOR-ing characters alternately with 0x7b and 0x01.
    public static String decode(Object object) {
        String string = (String)object;
        int length = string.length();
        char[] arrc = new char[length];
        int n = length - 1;
        while (n >= 0) {
            char c = string.charAt(n);
            int i = n - 1;
            arrc[n] = (char)(c ^ '{');
            if (i < 0) break;
            n -= 2;
            arrc[i] = (char)(string.charAt(i) ^ 1);
        }
        return new String(arrc);
    }
}
