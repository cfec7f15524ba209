package com.dalleria.mtranskey.util;

public final class PairXorDecoder {
    // Walks the string from the end, XOR-ing characters alternately with 0x1e and 0x68.
    public static String decode(Object object) {
        String string = (String)object;
        int length = string.length();
        char[] arrc = new char[length];
        int n = length - 1;
        while (n >= 0) {
            char c = string.charAt(n);
            int i = n - 1;
            arrc[n] = (char)(c ^ '\u001e');
            if (i < 0) break;
            n -= 2;
            arrc[i] = (char)(string.charAt(i) ^ '\u0068');
        }
        return new String(arrc);
    }
}
