/*
 * Serializes a JSON object of inputs and a JSON array of output names into one byte string.
 * Entries follow the object's iteration order: each key, then each value prefixed by byte 127,
 * with entries split by byte 30. Output names follow, joined by byte 31.
 */
package com.obvatro.widget.network.packet.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class JsonGridInOutBuilder {
    // 구분자
    private static final int RS = 30;
    private static final int US = 31;
    private static final int ASCII_7F = 127;

    public static byte[] build(JsonObject jobj, JsonArray jarr) throws Exception {
        ByteArrayOutputStream dsHead = new ByteArrayOutputStream();
        try {
            if (jobj != null) {
                Iterator<Map.Entry<String, JsonElement>> entryIter = jobj.entrySet().iterator();
                int c1 = 0;
                while (entryIter.hasNext()) {
                    Map.Entry<String, JsonElement> entry = entryIter.next();
                    // Byte 30 goes only between entries, so a single entry has no separator.
                    if (c1 > 0) {
                        dsHead.write(RS);
                    }

                    // key를 쓴다.
                    dsHead.write(entry.getKey().getBytes());

                    // json의 어레이 엘리먼트 처리.
                    Object paramObj = entry.getValue();
                    // An array value writes each element as its own 127-prefixed value. A
                    // JsonObject or JsonNull value leaves only the key.
                    if (paramObj instanceof JsonArray) {
                        final JsonArray valArr = (JsonArray) paramObj;
                        for (int ii = 0; ii < valArr.size(); ++ii) {
                            dsHead.write(ASCII_7F);
                            dsHead.write(valArr.get(ii).getAsString().getBytes());
                        }
                    } else if (paramObj instanceof JsonPrimitive) {
                        final String val = ((JsonPrimitive) paramObj).getAsString();
                        dsHead.write(ASCII_7F);
                        dsHead.write(val.getBytes());
                    }
                    c1++;
                }
            }

            // parse from outBlocks.
            if (jarr != null) {
                // Byte 31 also divides the input block from the names. With jobj null, the names
                // start at offset zero.
                if (jobj != null) {
                    dsHead.write(US);
                }
                // For {"a":"1","b":["2","3"]} and ["x","y"] the bytes are
                // a,127,1,30,b,127,2,127,3,31,x,31,y.
                for (int ii = 0; ii < jarr.size(); ++ii) {
                    if (ii != 0) {
                        dsHead.write(US);
                    }
                    dsHead.write(jarr.get(ii).getAsString().getBytes());
                }
            }

            dsHead.flush();
            // Both arguments null gives an empty array.
            return dsHead.toByteArray();
        } finally {
            try {
                dsHead.close();
            } catch (IOException e) {

            }
        }
    }
}
