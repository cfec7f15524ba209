/*
 * Holds image header values and an optional list of RGB palette entries, and converts them to and
 * from a single tag-length-value record under tag 10251. calcVSize fixes the value size at 13
 * bytes (two 4-byte ints and five single bytes) plus 6 bytes per palette entry. encode writes the
 * 4-byte header and then the fields in that order. decode reads the fields back in the same order
 * and derives the number of palette entries from the length field, not from the array size.
 */
package com.alnolia.dorvelix.authenticator.common.auth.command;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.dorvelix.authenticator.common.auth.utility.TLVHelper;

import java.util.Arrays;

public class PNGInfo {
    private int width;
    private int height;
    private byte bitDepth;
    private byte colorType;
    private byte compression;
    private byte filter;
    private byte interlace;

    /**
     * Each entry takes 6 bytes in the encoded value: its R, G and B, two bytes each. Null means
     * there are no entries.
     */
    private PalletteInfo[] pallettes;

    /**
     * Counts only the value, not the 4-byte tag and length header; for example, two palette
     * entries give 13 + 2 × 6 = 25.
     */
    public int calcVSize() {
        int value_size = 0;

        value_size += Integer.BYTES;
        value_size += Integer.BYTES;
        value_size += Byte.BYTES;
        value_size += Byte.BYTES;
        value_size += Byte.BYTES;
        value_size += Byte.BYTES;
        value_size += Byte.BYTES;

        if(null != pallettes) {
            value_size += (Short.BYTES * 3) * pallettes.length;
        }

        return value_size;
    }

    public byte[] encode() throws AuthException {
        try {
            int value_size = this.calcVSize();

            // 태그 2바이트 + 길이 2바이트
            byte[] tlv = new byte[4 + value_size];

            int currentIdx = 0;

            TLVHelper.setTag((short) 10251, tlv, currentIdx);
            currentIdx += Short.BYTES;
            // The length field is cast to short and excludes the header, so with two palette
            // entries the buffer is 29 bytes and this field holds 25.
            TLVHelper.setLength((short) value_size, tlv, currentIdx);
            currentIdx += Short.BYTES;

            //width는 4바이트 정수 값
            TLVHelper.setIntValue(this.width, tlv, currentIdx);
            currentIdx += Integer.BYTES;

            //height는 4바이트 정수 값
            TLVHelper.setIntValue(this.height, tlv, currentIdx);
            currentIdx += Integer.BYTES;

            //bitDepth는 1바이트
            tlv[currentIdx] = this.bitDepth;
            currentIdx += Byte.BYTES;

            //colorType은 1바이트
            tlv[currentIdx] = this.colorType;
            currentIdx += Byte.BYTES;

            //compression은 1바이트
            tlv[currentIdx] = this.compression;
            currentIdx += Byte.BYTES;

            //filter 1바이트
            tlv[currentIdx] = this.filter;
            currentIdx += Byte.BYTES;

            //interlace 1바이트
            tlv[currentIdx] = this.interlace;
            currentIdx += Byte.BYTES;

            // Null and an empty array both add nothing here, so both encode to a 13-byte value.
            if(null != this.pallettes) {
                for(int i=0;i<this.pallettes.length;i++) {
                    TLVHelper.setShortValue(this.pallettes[i].getR(), tlv, currentIdx);
                    currentIdx += Short.BYTES;

                    TLVHelper.setShortValue(this.pallettes[i].getG(), tlv, currentIdx);
                    currentIdx += Short.BYTES;

                    TLVHelper.setShortValue(this.pallettes[i].getB(), tlv, currentIdx);
                    currentIdx += Short.BYTES;
                }
            }

            return tlv;
        } catch (IndexOutOfBoundsException e) {
            // Any out-of-range write is reported as an AuthException with no message.
            throw new AuthException();
        }
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }
    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }
    /**
     * @return the bitDepth
     */
    public byte getBitDepth() {
        return bitDepth;
    }
    /**
     * @return the colorType
     */
    public byte getColorType() {
        return colorType;
    }
    /**
     * @return the compression
     */
    public byte getCompression() {
        return compression;
    }
    /**
     * @return the filter
     */
    public byte getFilter() {
        return filter;
    }
    /**
     * @return the interlace
     */
    public byte getInterlace() {
        return interlace;
    }
    /**
     * @return the pallettes
     */
    public PalletteInfo[] getPallettes() {
        return pallettes;
    }
    /**
     * @param width the width to set
     */
    public void setWidth(int width) {
        this.width = width;
    }
    /**
     * @param height the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }
    /**
     * @param bitDepth the bitDepth to set
     */
    public void setBitDepth(byte bitDepth) {
        this.bitDepth = bitDepth;
    }
    /**
     * @param colorType the colorType to set
     */
    public void setColorType(byte colorType) {
        this.colorType = colorType;
    }
    /**
     * @param compression the compression to set
     */
    public void setCompression(byte compression) {
        this.compression = compression;
    }
    /**
     * @param filter the filter to set
     */
    public void setFilter(byte filter) {
        this.filter = filter;
    }
    /**
     * @param interlace the interlace to set
     */
    public void setInterlace(byte interlace) {
        this.interlace = interlace;
    }
    /**
     * @param pallettes the pallettes to set
     */
    public void setPallettes(PalletteInfo[] pallettes) {
        this.pallettes = pallettes;
    }

    @Override
    public String toString() {
        return "DisplayPNGCharacteristicsDescriptor [width=" + width
                + ", height=" + height + ", bitDepth=" + bitDepth
                + ", colorType=" + colorType + ", compression=" + compression
                + ", filter=" + filter + ", interlace=" + interlace + ", plte="
                + Arrays.toString(pallettes) + "]";
    }

    /**
     * Reads fields at fixed offsets from the start of data. Bytes after the declared length are
     * not examined, while data shorter than the fields require ends in an
     * IndexOutOfBoundsException, which becomes AuthException.
     */
    public static PNGInfo decode(byte[] data) throws AuthException {
        try {
            int currentIdx = 0;
            PNGInfo png = new PNGInfo();
            if (data == null) {
                throw new AuthException();
            }

            if (TLVHelper.getTag(data, currentIdx) != 10251) {
                throw new AuthException();
            }
            currentIdx += Short.BYTES;

            // This value is not compared against data.length; it only decides how many palette
            // entries follow the fixed fields.
            short tlv_len = TLVHelper.getLength(data, currentIdx);
            currentIdx += Short.BYTES;

            png.setWidth(TLVHelper.getIntValue(data, currentIdx));
            currentIdx += Integer.BYTES;

            png.setHeight(TLVHelper.getIntValue(data, currentIdx));
            currentIdx += Integer.BYTES;

            png.setBitDepth(data[currentIdx]);
            currentIdx += Byte.BYTES;

            png.setColorType(data[currentIdx]);
            currentIdx += Byte.BYTES;

            png.setCompression(data[currentIdx]);
            currentIdx += Byte.BYTES;

            png.setFilter(data[currentIdx]);
            currentIdx += Byte.BYTES;

            png.setInterlace(data[currentIdx]);
            currentIdx += Byte.BYTES;

            // A value of exactly 13 bytes means no palette, so the result has null pallettes even
            // when the encoder held an empty array.
            if (tlv_len == Integer.BYTES + Integer.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES) {
                png.setPallettes(null);
                return png;
            }

            int len = tlv_len - (Integer.BYTES + Integer.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES);
            // Rejects a length shorter than the fixed fields or one that leaves a partial entry.
            // For example, 20 leaves a remainder of 7 and is refused, while 25 leaves 12 and
            // yields two entries.
            if (len < 0 || len % 6 != 0) {
                throw new AuthException();
            }

            int count = len / 6;
            PalletteInfo[] palletes = new PalletteInfo[count];

            // Entries are filled in stream order, each one consuming R, then G, then B.
            for (int i=0;i<count;i++) {
                PalletteInfo pallet = new PalletteInfo();
                pallet.setR(TLVHelper.getShortValue(data, currentIdx));
                currentIdx+=Short.BYTES;

                pallet.setG(TLVHelper.getShortValue(data, currentIdx));
                currentIdx+=Short.BYTES;

                pallet.setB(TLVHelper.getShortValue(data, currentIdx));
                currentIdx+=Short.BYTES;
                palletes[i] = pallet;
            }

            png.setPallettes(palletes);

            return png;
        } catch (IndexOutOfBoundsException e) {
            throw new AuthException();
        }
    }

}
