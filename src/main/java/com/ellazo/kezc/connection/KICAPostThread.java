/*
 * Performs one JSON POST on its own thread and reports through a KICAConnectionCallback. run opens
 * the connection, sets the headers and an optional Authorization value, writes the body, and then
 * checks the status. Only HTTP 200 leads to reading the reply and parsing it as JSON. Each step
 * that can fail calls onError with CODE_NETWORK_ERROR and a message naming that step, then returns
 * without further callbacks.
 */
package com.ellazo.kezc.connection;

import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class KICAPostThread extends Thread {

    final String url;
    final KICAConnectionCallback callback;
    final String authorization;
    final String body;

    /**
     * postString becomes the request body. If authorization is null, no Authorization header is
     * sent.
     */
    public KICAPostThread(String url, final KICAConnectionCallback callback, String authorization, String postString) {
        super();
        this.url = url;
        this.callback = callback;
        this.authorization = authorization;
        this.body = postString;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) new URL(this.url).openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(KICAResult.CODE_NETWORK_ERROR, "openConnection(" + e.getMessage() + ")");
            return;
        }

        try { conn.setRequestMethod("POST"); } catch (ProtocolException e) {
            e.printStackTrace();
            callback.onError(KICAResult.CODE_NETWORK_ERROR, "Connection RequestMethod(" + e.getMessage() + ")");
            return;
        }
        conn.setRequestProperty("Cache-Control", "no-cache");				//캐시 설정
        // Matches the UTF-8 encoding used when the body is written below.
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        conn.setRequestProperty("Accept-Charset", "UTF-8");

        if(authorization != null){
            conn.setRequestProperty("Authorization", authorization);
        }

        // setDoOutput must be set before getOutputStream is called. Without it, writing the body
        // would fail.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        try {
            OutputStream dos = conn.getOutputStream();
            dos.write(body.getBytes("UTF-8"));
            dos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(KICAResult.CODE_NETWORK_ERROR, "Connection OutputStream(" + e.getMessage() + ")");
            return;
        }

        int responseCode = 0;
        try {
            // Sends the request if it has not gone yet and waits for the status line.
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(KICAResult.CODE_NETWORK_ERROR, "Connection responseCode(" + e.getMessage() + ")");
            return;
        }

        // Any status other than 200, including other 2xx codes such as 201 or 204, goes to the
        // error branch with the numeric code.
        if (responseCode == HttpURLConnection.HTTP_OK){
            //Read Data (Get Response data from conn)
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos;
            byte[] byteArray = null;
            InputStream inputStream = null;
            try {
                inputStream = conn.getInputStream();

                baos = new ByteArrayOutputStream();
                int nLength;
                // Reads the whole reply in 1024-byte chunks until read returns -1, so reply size
                // is bounded only by memory.
                while((nLength = inputStream.read(buffer, 0, buffer.length)) != -1){
                    baos.write(buffer, 0, nLength);
                }
                byteArray = baos.toByteArray();

            }catch(IOException e){
                e.printStackTrace();
                callback.onError(KICAResult.CODE_NETWORK_ERROR, "Connection ERROR("+ e.getMessage()+")");
                return;
            }finally{
                if (inputStream != null) {
                    try { inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
                }
                conn.disconnect();
            }

            // Decodes with the platform default charset, which is UTF-8 on Android.
            String recvData = new String(byteArray);
            JSONObject rcvData = null;

            try {
                // The reply must be a single JSON object. An array or plain text fails here and is
                // reported as a parse error.
                rcvData = new JSONObject(recvData);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError(KICAResult.CODE_NETWORK_ERROR, "Response JSON Parsing 오류입니다.");
                return;
            }

            KicaLog.d("DATA response = " + rcvData.toString());
            // The callback receives the JSONObject re-serialized, so the raw reply's spacing and
            // layout are not preserved.
            callback.onResponse(rcvData.toString());
        }
        else{
            //http 에러
            KicaLog.e("responseCode != 200" +" ("+ String.valueOf(responseCode) +")");
            callback.onError(KICAResult.CODE_NETWORK_ERROR, "HTTP responseCode = " + String.valueOf(responseCode));
        }
    }
}
