/*
 * Loads a raw Android resource as text and turns it into a metadata statement. getRawData reads
 * the resource line by line in the given encoding, and readRawMetadata passes the UTF-8 result to
 * MetadataStatement.fromJSON. Either step reports failure by returning null.
 */
package com.alnolia.dorvelix.authenticator.common.auth.utility;

import android.content.Context;

import com.alnolia.fido.uaf.metadata.MetadataStatement;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawReader {

    private static final String TAG = "RawReader";

    public static String getRawData(Context context, int id, String encoding){
        BufferedReader bufferedReader = null;
        StringBuffer listBuffer = new StringBuffer();

        try {
            InputStream inputStream = context.getResources().openRawResource(id);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, encoding);
            bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Every line, including the last, gets "\n", so "\r\n" endings become "\n" and any
                // non-empty result ends in a newline.
                listBuffer.append(line).append("\n");
	        }
        } catch (Exception e){
            CustomLog.logSystem("FIDO", "파일 읽기 에러 ( + filename +) " + e.getMessage());
            // Any failure (unknown id, unsupported encoding, read error) yields null rather than a
            // partial string; the finally block still closes the reader.
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {}
            }
        }

        return listBuffer.toString();
    }

    public static MetadataStatement readRawMetadata(Context context, int id) {
        String rawData = getRawData(context, id, "UTF-8");
        if (rawData == null) {
            if (FIDODebug.Debug) CustomLog.logSystem("FIDO","메타데이타 파일 읽기에 실패함");
            return null;
        }

        MetadataStatement metadataStatement = null;
        try {
            // A parse failure is printed and null is returned, the same as for a read failure.
            metadataStatement = MetadataStatement.fromJSON(rawData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return metadataStatement;
    }

}
