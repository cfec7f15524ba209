/*
 * Turns a JSON object of input parameters and a JSON array of output names into one delimited byte
 * string. Each key is written, then every value behind byte 127. Entries are separated by byte 30,
 * and the output names come last, separated by byte 31.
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

public class JsonInOutBuilder {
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
                    // No separator precedes the first entry, so an empty object writes nothing.
                    if (c1 > 0) {
                        dsHead.write(RS);
                    }

                    // key를 쓴다.
                    dsHead.write(entry.getKey().getBytes());

                    // json의 어레이 엘리먼트 처리.
                    Object paramObj = entry.getValue();
                    // Array elements each get their own 127 prefix. Object or null values
                    // contribute only their key, and getAsString throws on a nested object or
                    // array element.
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

            // out 처리
            if (jarr != null) {
                // Byte 30 marks where the output names begin, but only if an input block was
                // written.
                if (jobj != null) {
                    dsHead.write(RS);
                }
                // For {"a":"1"} and ["x","y"] the result is a,127,1,30,x,31,y.
                for (int ii = 0; ii < jarr.size(); ++ii) {
                    if (ii != 0) {
                        dsHead.write(US);
                    }
                    dsHead.write(jarr.get(ii).getAsString().getBytes());
                }
            }

            dsHead.flush();
            return dsHead.toByteArray();
        } finally {
            try {
                dsHead.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
