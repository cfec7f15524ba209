/*
 * Holds a request as ordered input key/value pairs plus ordered output names, and converts between
 * that and a delimited byte form. build writes key, byte 127, value, with byte 30 between entries,
 * then byte 30 and the output names. parse walks bytes into a new SequenceReq, and toByteArray
 * rebuilds bytes from the current contents.
 */
package com.obvatro.widget.network.packet.data;

import com.obvatro.widget.network.packet.Packet;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SequenceReq extends Packet {
    // 구분자
    private static final int RS = 30;
    private static final int US = 31;
    private static final int ASCII_7F = 127;

    /**
     * Linked collections keep insertion order, so bytes follow the order entries were added. The
     * set also drops duplicate output names.
     */
    public Set<String> out = new LinkedHashSet<String>();
    public Map<String, Object> in = new LinkedHashMap<>();

    public Map<String, Object> in() {
        return in;
    }
    public Set<String> out() {
        return out;
    }

    /**
     * map and every value must be non-null, since toString on a null value throws
     * NullPointerException. {a=1,b=2} with no outputs gives a,127,1,30,b,127,2.
     */
    public static byte[] build(Map<String, Object> map, Set<String> outList) throws Exception {
        int ii = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Set<String> keys = map.keySet();
        for (final String key : keys) {
            final String val = map.get(key).toString();

            // key를 쓴다.
            baos.write(key.getBytes());
            baos.write(ASCII_7F);
            baos.write(val.getBytes());
            // Byte 30 only between entries, so the last one has no trailing separator.
            if (ii < map.size() - 1) {
                baos.write(RS);
            }

            ++ii;
        }

        // outBlocks 처리
        if (outList != null && outList.size() > 0) {
            if (outList.size() > 0) {
                baos.write(RS);
            }

            for (final String o : outList) {
                if (ii > 0) {
                    baos.write(US);
                }

                baos.write(o.getBytes());
                ++ii;
            }
        }

        baos.flush();
        baos.close();

        return baos.toByteArray();
    }

    public static SequenceReq parse(ByteBuffer buffer) throws Exception {
        SequenceReq req = new SequenceReq();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String lastKey = "";

        boolean isOut = false;
        while (buffer.remaining() > 0) {
            byte ch = buffer.get();
            // Any of the three separators ends the current token; every other byte is buffered.
            boolean isDelim = (ch == ASCII_7F) || (ch == US) || (ch == RS);
            if (!isDelim) {
                baos.write(ch);
                continue;
            }

            // The first byte 31 switches to output mode for the rest of the buffer.
            if (!isOut && ch == US) {
                isOut = true;
            }

            baos.flush();
            byte[] d = baos.toByteArray();
            baos.reset();

            // Decoded with the platform default charset, matching getBytes in build.
            String val = new String(d);
            // A token ended by byte 30, or by 31 before output mode, is stored as the value for
            // the previous token. A token ended by 127 is only remembered as the next key.
            if (ch == US) {
                if (isOut) {
                    req.out().add(val);
                } else {
                    req.in().put(lastKey, val);
                }
            } else if (ch == RS) {
                req.in().put(lastKey, val);
            }
            // For a,127,1 the 127 sets lastKey to "a"; the trailing "1" is then stored by the
            // end-of-buffer step.
            lastKey = val;
        }
        baos.flush();
        byte[] d = baos.toByteArray();
        // Bytes after the final separator still form a token, added as an output name or as the
        // value for lastKey.
        if (d != null && d.length > 0) {
            String val = new String(d);
            if (isOut) {
                req.out().add(val);
            } else {
                req.in().put(lastKey, val);
            }
        }
        baos.close();

        return req;
    }

    public static SequenceReq parse(byte[] payload) throws Exception {
        // ByteBuffer.wrap reads the array in place, starting at position zero.
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        return parse(buffer);
    }


    @Override
    public byte[] toByteArray() throws Exception {
        return build(in, out);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("[%s]%n", this.getClass().getSimpleName()));
        sb.append(String.format("in.size: %d, out.size: %d%n", in.size(), out.size()));
        Set<String> keys = in.keySet();
        for (String key : keys) {
            // A null value in the map makes this toString call throw.
            sb.append(String.format("[IN] [%s=%s]%n", key, in.get(key).toString()));
        }
        for (final String outData : out) {
            sb.append(String.format("[OUT] [%s]%n", outData));
        }
        return sb.toString();
    }
}
