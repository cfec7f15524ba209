/*
 * Maps 16-bit words and 32-bit blocks through reversible bit shuffles, each encode method paired
 * with a decode method that undoes it, and exposes ten fixed byte tables through
 * getSubstitutionTables. Every step is built from three primitives: an 8-bit permutation whose
 * square rotates each nibble left by one bit, another whose square rotates each nibble right by
 * one bit, and a 16-bit nibble-order reversal that is its own inverse. The word path also swaps
 * the two bytes; the block path shuffles its two halves separately and then XORs the key over the
 * result.
 */
package com.dalleria.mtranskey.crypto;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Reversible bit and nibble permutations on 16-bit words and 32-bit blocks,
 * plus a fixed set of byte tables.
 */
public final class BlockCipher {
    /**
     * The single shared instance; the constructor is private and no method reads or writes
     * instance fields, so every call gives the same result for the same input.
     */
    public static final BlockCipher INSTANCE = new BlockCipher();

    // ============================================================
    // Substitution Tables
    // ============================================================

    private static final byte[] substitutionTable1 = {-31, -22, 82, 123, -21, -23, -110, -62, 114, 66, -85, -39, 51, 35, -119, -38, -6, 57, -37, -93, 105, -61, 83, -63, 18, 59, -54, -126, 34, -29, -95, 1, -103, -109, 25, 74, -77, 2, 33, 3, -79, -7, -15, 99, 27, 115, -46, 49, -53, 122, -111, 10, 98, 58, 9, 41, 90, -101, 121, 81, -14, -86, -69, -102, -45, -70, -118, -30, 89, -94, 107, 97, -78, -71, 113, -13, -47, 73, 42, 17, 26, -117, 11, 91, 43, 106, 19, 65, 50, 75, -55, -125, -87, 67, -127};
    private static final byte[] substitutionTable2 = {66, 122, 2, 49, -127, -110, -29, 114, 121, -45, -126, -70, -38, -79, 3, -37, -54, 107, -7, -125, 113, 99, 67, 81, -55, -85, 83, 82, 33, 25, 123, -94, 11, 73, 42, -109, -86, -119, 50, 57, 35, 89, -101, 97, 115, 27, -117, 75, -63, 90, 19, 51, 41, 74, -77, -30, -13, -23, 65, -111, -71, -53, 59, 34, -31, 17, 10, 26, -87, -103, 43, -118, 1, -21, -14, 105, -15, 9, 106, -102, -22, -46, -69, 98, -95, -47, -93, -6, 58, -78, -61, -39, -62, 91, 18};
    private static final byte[] substitutionTable3 = {-53, 114, 34, -55, -85, -23, 99, 11, 2, 43, 98, -7, -54, -37, -71, -39, -14, -6, 26, 51, 67, -21, 41, 9, -15, -109, 3, -93, 105, 57, 74, 73, -118, 42, 75, -30, -127, 58, -45, -31, -86, -38, -70, 115, -46, -117, 107, 97, 122, -62, -94, -111, 25, -87, 123, 18, 81, -63, 49, 66, -61, 33, 91, 27, 121, 90, 106, -77, -78, 65, 89, -22, 17, -125, -95, -103, 50, 113, -119, 35, -101, -79, 83, 1, -102, 82, 19, -110, -47, -126, 10, -13, 59, -29, -69};
    private static final byte[] substitutionTable4 = {89, -110, -85, -47, 3, -78, 57, 91, -62, 106, 73, -61, 82, -95, -45, -6, -7, 81, -101, 59, -37, 97, 43, 107, 115, 49, 123, -46, -22, -30, -13, 99, 65, 1, -14, 114, 17, 50, -55, -117, -15, 113, -102, 58, 11, -86, -125, -70, -23, 98, -118, -103, 35, 74, 9, -94, 2, -126, -71, 51, 19, -29, 42, 67, -63, -53, 33, 10, -79, 83, 27, -87, 105, -54, -109, 41, -21, 90, -119, -39, 25, 122, -69, -31, -127, -111, 18, 75, 66, -93, -38, 26, 34, 121, -77};
    private static final byte[] substitutionTable5 = {74, -23, 90, 18, 66, -47, -6, -93, 89, 25, -62, -110, -54, 81, 17, -111, 34, -15, -125, -79, -45, 26, -53, -85, 1, -31, -13, -14, -22, -21, -94, -126, -61, -87, -39, -71, -38, 11, -70, -69, 49, -37, 98, 35, 75, -119, 97, 105, 59, -103, 50, 27, 67, 99, 33, -30, 43, -117, -55, 82, -77, 41, -95, 113, 9, -86, -46, 73, -102, 57, -29, 115, 123, -63, 2, 19, 65, 107, -118, 114, 122, 10, 58, 106, 91, -109, -127, -101, 83, -78, 42, -7, 51, 121, 3};
    private static final byte[] substitutionTable6 = {106, -127, -39, 43, -69, 113, -85, -15, -47, 58, 57, -111, 42, 66, -54, 121, -78, 90, -23, 97, 91, -118, 59, -79, -95, 26, 10, -87, 18, 49, -109, -7, -21, -29, 83, -14, -94, 17, -71, 65, 99, 50, -125, 19, 25, 122, -86, -61, -46, 67, -31, -119, 123, -53, 51, 115, 73, -103, -30, -102, -55, 98, -93, -117, -37, -70, 41, 74, -63, 33, 89, 11, 27, 9, -77, -101, -13, -38, 82, -45, 75, 1, -110, -126, -62, -6, 34, 105, 35, -22, 107, 81, 2, 3, 114};
    private static final byte[] substitutionTable8 = {-31, 2, 41, -55, -38, 123, 99, -77, -101, -54, 113, -125, -78, 9, -46, -14, 74, 89, -7, 73, 59, -62, 25, 115, -119, 34, -69, 65, -111, 91, 97, 3, 81, 51, -87, -63, -29, 82, 114, 98, 107, 58, -6, 17, 42, -45, -15, -86, 49, 27, -71, 26, 67, -95, -53, 83, -110, -39, 105, 122, 35, -47, -126, 10, 121, -22, -102, -61, 18, 106, -127, -70, -117, -23, -109, -85, 43, -21, -94, 33, 75, -37, -103, 11, -79, -118, -93, -30, 57, 66, -13, 1, 90, 50, 19};
    private static final byte[] substitutionTable9 = {50, 107, -79, -95, 91, 83, 114, -37, 97, 81, 11, -23, 9, -109, 89, 67, 123, 106, 74, 49, -38, 17, 26, 33, 115, -127, -87, 122, -126, -7, 2, -117, 34, -6, -31, -46, 99, -63, 19, 25, 41, -77, -13, -102, 43, 121, -55, 75, -118, -101, -30, 3, -45, -111, 58, -54, -39, 10, -78, -14, -125, 82, 98, -93, 65, 1, 57, -22, -71, -29, -119, -53, 113, -21, -86, 27, 18, -94, -103, 51, 73, -62, -69, -15, 35, -70, -85, 66, 42, -110, 105, -61, -47, 59, 90};
    private static final byte[] substitutionTable7 = {59, 83, -69, 90, 11, 121, -117, 10, -101, -47, 34, -118, -54, 58, 18, 66, 105, -87, -77, 89, -78, -30, 82, -102, 75, 19, 1, -6, 25, 98, 91, -86, 122, -111, 27, -46, 9, -14, 99, -7, 65, 123, 97, 106, -93, -13, 33, 73, 49, -94, -63, -119, -70, -22, -109, 41, -21, -29, 2, 43, -23, 114, -127, -61, 50, 3, -125, 113, -103, 115, -95, 42, -85, 67, -15, 51, 81, -53, 107, 35, -126, -110, 17, -55, -79, -71, -62, 57, -38, -37, -45, 26, -31, -39, 74};
    private static final byte[] substitutionTable10 = {121, 99, -54, -13, -46, 25, -93, -62, -14, -47, -29, 19, -126, 65, 113, -117, -22, 59, 1, -125, 3, -102, -38, 114, -69, -23, 123, 74, -79, 107, 2, 66, 18, 10, -63, 122, 17, 97, 115, -6, 43, 98, 82, -103, -86, -55, -95, 26, -119, 33, 35, -61, -37, 73, 27, 50, -7, 81, -78, -39, -127, 34, 57, 42, -53, 83, -30, 67, -77, 58, 51, -70, 91, -71, 49, -110, 106, 11, 105, -94, 41, -101, -45, -15, -31, -111, 75, 89, -118, 90, -109, -21, 9, -87, -85};

    /**
     * The tables are listed in the order 1, 2, 3, 4, 5, 6, 8, 9, 7, 10, so index 6 holds
     * substitutionTable8 and index 8 holds substitutionTable7; code using this list must go by
     * list position, not by the numbers in the field names.
     */
    private static final List<byte[]> substitutionTables = CollectionsKt.listOf(
        substitutionTable1, substitutionTable2, substitutionTable3,
        substitutionTable4, substitutionTable5, substitutionTable6,
        substitutionTable8, substitutionTable9, substitutionTable7,
        substitutionTable10
    );

    /**
     * Encode a word (16-bit) using the cipher.
     *
     * @param value Input word to encode
     * @return Encoded word
     */
    public final int encodeWord(int value) {
        // Only bits 0 to 15 of value matter. For example, 0x1234 splits into bytes 0x12 and 0x34,
        // each nibble rotates right by one bit to give 0x81 and 0x92, the byte swap gives 0x9281,
        // and reversing the nibble order yields 0x1829.
        return 0xFFFF & rotateNibbles16Inverse(scrambleHalfWord(value));
    }

    /**
     * Encode a block (32-bit) using the cipher.
     *
     * @param block Input block to encode
     * @param key Encryption key
     * @return Encoded block
     */
    public final int encodeBlock(int block, int key) {
        int high = 0xFFFF0000 & block;
        int low = block & 0x0000FFFF;

        // The unsigned shift keeps the high half within 0 to 0xFFFF even when block is negative;
        // each half then has its nibble order reversed, so 0x1234 becomes 0x4321.
        int encHigh = rotateNibbles16(high >>> 16);
        int encLow = rotateNibbles16(low);

        // Two passes of permuteBits8 per byte rotate each nibble left by one bit, so 0x4321
        // becomes 0x8642; unlike the word path, the bytes are not swapped.
        encHigh = unscrambleHalfWord(encHigh);
        encLow = unscrambleHalfWord(encLow);

        // Both halves are at most 0xFFFF, so they cannot overlap after the shift. The halves never
        // mix, so each half of the result depends only on the matching halves of block and key,
        // and the key XOR comes last, which is why decodeBlock removes it first.
        return key ^ ((encHigh << 16) | encLow);
    }

    /**
     * Decode a word (16-bit).
     *
     * @param value Encoded word to decode
     * @return Decoded word
     */
    public final int decodeWord(int value) {
        // Reversing the nibble order again restores the swapped word, and scrambleHalfWordInverse
        // then rotates the nibbles back and swaps the bytes back, so decodeWord(0x1829) returns
        // 0x1234.
        return 0xFFFF & scrambleHalfWordInverse(rotateNibbles16Inverse(value));
    }

    /**
     * Decode a block (32-bit).
     *
     * @param block Encoded block
     * @param key Decryption key
     * @return Decoded block
     */
    public final int decodeBlock(int block, int key) {
        // Removing the key first mirrors the last step of encodeBlock; as traced through the steps
        // below, decodeBlock(encodeBlock(b, k), k) returns b for every b and k.
        int xored = key ^ block;

        int high = 0xFFFF0000 & xored;
        int low = xored & 0x0000FFFF;

        // Rotating each nibble right by one bit, byte by byte, cancels the left rotation that
        // unscrambleHalfWord applied in encodeBlock, so 0x8642 returns to 0x4321.
        high = reverseHalfWords(high >>> 16);
        low = reverseHalfWords(low);

        // A second nibble-order reversal cancels the first one made in encodeBlock, because that
        // reversal is its own inverse.
        high = rotateNibbles16(high);
        low = rotateNibbles16(low);

        return (high << 16) | low;
    }

    /**
     * Get list of substitution tables.
     *
     * @return List of 10 substitution tables
     */
    public final List<byte[]> getSubstitutionTables() {
        // Returns the same list object on every call, and its byte arrays are the class's own, so
        // writing into an array changes it for every later caller.
        return substitutionTables;
    }

    // ============================================================
    // Private Cipher Operations
    // ============================================================

    // Permutes each byte twice and swaps the two bytes.
    private int scrambleHalfWord(int value) {
        // value >> 8 is left unmasked, but each primitive below reads only the low 8 bits of its
        // argument, so only bits 8 to 15 of value reach the high byte.
        int high = value >> 8;
        int low = value;

        // Two passes of reverseBits8 rotate each nibble right by one bit, with bit 1 moving to bit
        // 0 and bit 0 to bit 3, and likewise for bits 4 to 7; a single pass is a different
        // permutation.
        low = reverseBits8(low);
        low = reverseBits8(low);
        high = reverseBits8(high);
        high = reverseBits8(high);

        return 0xFFFF & ((low << 8) | high);
    }

    // Permutes each byte twice and swaps the two bytes.
    private int scrambleHalfWordInverse(int value) {
        int high = value >> 8;
        int low = value;

        // Two passes rotate each nibble left by one bit, reversing the right rotation in
        // scrambleHalfWord; this per-byte step and the byte swap commute, so the original word
        // comes back.
        low = permuteBits8Inverse(low);
        low = permuteBits8Inverse(low);
        high = permuteBits8Inverse(high);
        high = permuteBits8Inverse(high);

        return 0xFFFF & ((low << 8) | high);
    }

    /**
     * Rotates each nibble left by one bit in both bytes and leaves the byte order alone;
     * reverseHalfWords is its exact inverse.
     */
    private int unscrambleHalfWord(int value) {
        int high = 0xFF00 & value;
        int low = 0x00FF & value;

        high = high >>> 8;
        low = permuteBits8(low);
        low = permuteBits8(low);

        high = permuteBits8(high);
        high = permuteBits8(high);

        return 0xFFFF & ((high << 8) | low);
    }

    /**
     * Rotates each nibble right by one bit in both bytes and leaves the byte order alone, undoing
     * unscrambleHalfWord.
     */
    private int reverseHalfWords(int value) {
        int high = 0xFF00 & value;
        int low = 0x00FF & value;

        high = high >>> 8;
        high = reverseBits8Inverse(high);
        high = reverseBits8Inverse(high);

        low = reverseBits8Inverse(low);
        low = reverseBits8Inverse(low);

        return 0xFFFF & ((high << 8) | low);
    }

    // ============================================================
    // Bit Operations
    // ============================================================

    private int permuteBits8(int value) {
        // Moves bit 0 to 7, bits 1 and 2 to 4 and 5, bit 3 to 6, bits 4 and 5 to 2 and 3, and bits
        // 6 and 7 to 0 and 1. Every bit lands in a distinct place, and applying the map twice
        // sends bit i of each nibble to i+1, with the top bit wrapping to the bottom.
        return 0x000000FF & (((value & 1) << 7) | (((value & 0xC0) >> 6) | ((value & 0x30) >> 2) | ((value & 6) << 3) | ((value & 8) << 3)));
    }

    private int permuteBits8Inverse(int value) {
        // Computes exactly the same mapping as permuteBits8, so two calls also rotate each nibble
        // left by one bit.
        return 0x000000FF & (((value & 1) << 7) | (((value & 0xC0) >> 6) | ((value & 0x30) >> 2) | ((value & 6) << 3) | ((value & 8) << 3)));
    }

    private int reverseBits8(int value) {
        // Moves bit 7 to 0, bits 0 and 1 to 6 and 7, bits 2 and 3 to 4 and 5, bits 4 and 5 to 1
        // and 2, and bit 6 to 3; applied twice, it rotates each nibble right by one bit, which is
        // the inverse of permuteBits8 applied twice.
        return 0x000000FF & (((value & 0x80) >> 7) | (((value & 3) << 6) | ((value & 12) << 2) | ((value & 0x30) >> 3) | ((value & 0x40) >> 3)));
    }

    private int reverseBits8Inverse(int value) {
        // Same mapping as reverseBits8, so two calls also give the right rotation within each
        // nibble.
        return 0x000000FF & (((value & 0x80) >> 7) | (((value & 3) << 6) | ((value & 12) << 2) | ((value & 0x30) >> 3) | ((value & 0x40) >> 3)));
    }

    private int rotateNibbles16(int value) {
        // Reverses the order of the four nibbles, so 0x1234 becomes 0x4321; doing it twice returns
        // the input, and bits above 15 are dropped.
        return 0x0000FFFF & (((value & 0xF000) >> 12) | (((value & 15) << 12) | ((value & 240) << 4) | ((value & 0xF00) >> 4)));
    }

    private int rotateNibbles16Inverse(int value) {
        // Same mapping as rotateNibbles16, which is already its own inverse.
        return 0x0000FFFF & (((value & 0xF000) >> 12) | (((value & 15) << 12) | ((value & 240) << 4) | ((value & 0xF00) >> 4)));
    }

    /**
     * Private, so no code outside this class can create further instances beyond INSTANCE.
     */
    private BlockCipher() {}
}
