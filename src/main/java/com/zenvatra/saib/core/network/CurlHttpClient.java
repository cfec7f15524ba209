package com.zenvatra.saib.core.network;

import android.util.Base64;

import androidx.annotation.Keep;

import com.zenvatra.saib.core.KwicException;
import com.zenvatra.saib.util.Curl;
import com.zenvatra.saib.util.CurlRead;
import com.zenvatra.saib.util.CurlWrite;
import com.zenvatra.saib.util.CustomBase64;
import com.zenvatra.saib.util.CustomCharSequence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * curl 기반 http client.
 */
@Keep
public class CurlHttpClient {

    /**
     * curl_core curl_easy_init()으로 얻은 핸들값.
     */
    private long curl_handle = 0;

    private boolean isByteType = false;

    /**
     * 새 CurlHttpClient 생성.
     *
     * @param isByteType
     * @return
     */
    public static CurlHttpClient newHttpClient(boolean isByteType) {
        CurlHttpClient tmpClient = new CurlHttpClient(0);
        tmpClient.isByteType = isByteType;

        return tmpClient;
    }

    /**
     * CurlHttpClient 생성자.
     * <p>
     * curl handle 생성.
     *
     * @param :CurlHttpTimeOut
     */
    private CurlHttpClient(int CurlHttpTimeOut) {
        // Each instance owns one easy handle, reused by every request on this client until
        // close().
        curl_handle = Curl.curl_easy_init();
        Curl.curl_easy_setopt(curl_handle, 41, CurlHttpTimeOut);
    }

    /**
     * curl로 요청을 수행하고 응답 body와 header를 돌려준다.<br>
     *
     * @param curl_url        :url
     * @param tMethod         :"GET" 또는 "POST"
     * @param postData        :POST body (null 가능)
     * @param urlencoCharset  :charset. 없으면 utf-8
     * @param requestInfo     :'@'로 구분한 요청 헤더 목록. 예)Authorization:abc@Content-type:text/html
     *                        헤더 값 안의 '@'는 KWIC_KWIC로 쓴다. REDIRECT:NO 이면 redirect를 따르지 않는다.
     * @param curlHttpTimeOut :연결 timeout(ms)
     * @return {응답 body, 응답 header}
     * @throws Exception
     */
    private CustomCharSequence[] curlCore(byte[] curl_url, String tMethod, byte[] postData,
                                          String urlencoCharset, String requestInfo, int curlHttpTimeOut)
            throws Exception {
        long iList = 0;
        try {

            String tContenType = "Content-Type: text/plain";

            // Null, empty or the literal "undefined" all fall back to utf-8.
            if (urlencoCharset == null || "".equals(urlencoCharset) || "undefined".equals(urlencoCharset))
                urlencoCharset = "utf-8";

            ResponseSink tResponseSink = new ResponseSink(false);
            ChunkCollector tChunkCollector = new ChunkCollector();

            // url은 base64로 넘긴다
            Curl.curl_easy_setopt(curl_handle, 110002, CustomBase64.encode(curl_url, Base64.NO_WRAP));
            boolean tFollowlocation = true;
            if (requestInfo != null) {
                boolean tContenTypeFound = false;

                // Entries are separated by '@'. Each one is "Name:value" and is passed to curl as
                // written.
                String[] t = requestInfo.split("@");
                for (int i = 0; i < t.length; ++i) {
                    t[i] = t[i].replace("KWIC_KWIC", "@");
                    String tS = t[i].toUpperCase();

                    String[] t4 = t[i].split(":");
                    // The value is everything after the first ':', trimmed. Without a ':' the
                    // whole entry is used. It is only compared with NO for a REDIRECT entry.
                    String t5 = t[i].substring(t[i].indexOf(":") + 1).trim();
                    t5 = t5.replace("KWIC_KWIC", "@");

                    if (t4[0].equalsIgnoreCase("REDIRECT")) {
                        if (t5.equalsIgnoreCase("NO"))
                            tFollowlocation = false;
                    } else if (tS.contains("CONTENT-TYPE") && !tS.contains("CHARSET")) {
                        // A Content-Type entry without a charset gets the request charset
                        // appended. For example, "Content-type:text/html" with no charset argument
                        // becomes "Content-type:text/html; charset=utf-8". An entry that already
                        // names a charset goes through unchanged in the else branch.
                        iList = Curl.curl_slist_append(iList, t[i] + "; charset=" + urlencoCharset);
                        tContenTypeFound = true;
                    } else
                        iList = Curl.curl_slist_append(iList, t[i]);

                }
                // "Content-Type: text/plain; charset=<charset>" is added only when no entry
                // mentions Content-Type at all, including entries that already carried a charset.
                if (!tContenTypeFound && !requestInfo.toUpperCase().contains("CONTENT-TYPE"))
                    iList = Curl.curl_slist_append(iList, tContenType + "; charset=" + urlencoCharset);
            }

            // Redirects are followed unless an entry REDIRECT:NO was given. Both name and value
            // are compared case-insensitively.
            Curl.curl_easy_setopt(curl_handle, 52, tFollowlocation ? 1L : 0L); // FOLLOWLOCATION

            Curl.curl_easy_setopt(curl_handle, 249, 2L);
            Curl.curl_easy_setopt(curl_handle, 64, 1L); // SSL_VERIFYPEER
            Curl.curl_easy_setopt(curl_handle, 10023, iList); // HTTPHEADER
            Curl.curl_easy_setopt(curl_handle, 20011, tResponseSink); // WRITEFUNCTION
            Curl.curl_easy_setopt(curl_handle, 10001, curl_handle); // WRITEDATA
            Curl.curl_easy_setopt(curl_handle, 20079, tChunkCollector); // HEADERFUNCTION
            Curl.curl_easy_setopt(curl_handle, 10029, curl_handle); // HEADERDATA

            Curl.curl_easy_setopt(curl_handle, 155, curlHttpTimeOut); // TIMEOUT_MS, the whole transfer

            int tCurlErr;

            if ("GET".equals(tMethod)) {
                // 재사용 핸들을 GET으로 되돌린다
                Curl.curl_easy_setopt(curl_handle, 80, 1L); // HTTPGET
            } else if ("POST".equals(tMethod)) {
                Curl.curl_easy_setopt(curl_handle, 47, 1L); // POST
                if (postData != null)
                    // post body는 base64로 넘긴다
                    Curl.curl_easy_setopt(curl_handle, 110015, CustomBase64.encode(postData, Base64.NO_WRAP));
            } else {
                // Only the exact upper-case strings "GET" and "POST" are accepted. This throws
                // before the transfer, so the url and body arrays are left intact.
                throw new RuntimeException("Not support method");
            }

            tCurlErr = Curl.curl_easy_perform(curl_handle);
            if (postData != null)
                Arrays.fill(postData, (byte) 0);
            // The caller's url array, and the post body above it, are zeroed after the transfer
            // even when curl returned an error. Callers must pass arrays they no longer need.
            Arrays.fill(curl_url, (byte) 0);

            if (tCurlErr != 0)
                throw new RuntimeException("CURL ErrCode: " + tCurlErr);

            // Index 0 is the body and index 1 the raw response headers.
            return new CustomCharSequence[]{tResponseSink.charData, tChunkCollector.data};
        } finally {
            // The header list must stay allocated until curl_easy_perform returns. Freeing it in
            // finally also releases it when an exception is thrown; with no requestInfo it was
            // never built and stays 0.
            if (iList != 0)
                Curl.curl_slist_free_all(iList);
        }
    }

    private Object[] curlCore2(byte[] curl_url, String tMethod, byte[] postData,
                               String urlencoCharset, String requestInfo, int curlHttpTimeOut)
            throws Exception {
        long iList = 0;
        try {

            String tContenType = "Content-Type: text/plain";

            if (urlencoCharset == null || "".equals(urlencoCharset) || "undefined".equals(urlencoCharset))
                urlencoCharset = "utf-8";

            ResponseSink tResponseSink = new ResponseSink(true);
            ChunkCollector tChunkCollector = new ChunkCollector();

            // url은 base64로 넘긴다
            Curl.curl_easy_setopt(curl_handle, 110002, CustomBase64.encode(curl_url, Base64.NO_WRAP));
            boolean tFollowlocation = true;
            if (requestInfo != null) {
                boolean tContenTypeFound = false;

                String[] t = requestInfo.split("@");
                for (int i = 0; i < t.length; ++i) {
                    t[i] = t[i].replace("KWIC_KWIC", "@");
                    String tS = t[i].toUpperCase();

                    String[] t4 = t[i].split(":");
                    String t5 = t[i].substring(t[i].indexOf(":") + 1).trim();
                    t5 = t5.replace("KWIC_KWIC", "@");

                    if (t4[0].equalsIgnoreCase("REDIRECT")) {
                        if (t5.equalsIgnoreCase("NO"))
                            tFollowlocation = false;
                    } else if (tS.contains("CONTENT-TYPE") && !tS.contains("CHARSET")) {
                        iList = Curl.curl_slist_append(iList, t[i] + "; charset=" + urlencoCharset);
                        tContenTypeFound = true;
                    } else
                        iList = Curl.curl_slist_append(iList, t[i]);

                }
                if (!tContenTypeFound && !requestInfo.toUpperCase().contains("CONTENT-TYPE"))
                    iList = Curl.curl_slist_append(iList, tContenType + "; charset=" + urlencoCharset);
            }

            Curl.curl_easy_setopt(curl_handle, 52, tFollowlocation ? 1L : 0L); // FOLLOWLOCATION

            Curl.curl_easy_setopt(curl_handle, 249, 2L);
            Curl.curl_easy_setopt(curl_handle, 64, 1L); // SSL_VERIFYPEER
            Curl.curl_easy_setopt(curl_handle, 10023, iList); // HTTPHEADER
            Curl.curl_easy_setopt(curl_handle, 20011, tResponseSink); // WRITEFUNCTION
            Curl.curl_easy_setopt(curl_handle, 10001, curl_handle); // WRITEDATA
            Curl.curl_easy_setopt(curl_handle, 20079, tChunkCollector); // HEADERFUNCTION
            Curl.curl_easy_setopt(curl_handle, 10029, curl_handle); // HEADERDATA

            Curl.curl_easy_setopt(curl_handle, 156, curlHttpTimeOut); // CONNECTTIMEOUT_MS

            int tCurlErr;

            if ("GET".equals(tMethod)) {
                // 재사용 핸들을 GET으로 되돌린다
                Curl.curl_easy_setopt(curl_handle, 80, 1L); // HTTPGET
            } else if ("POST".equals(tMethod)) {
                Curl.curl_easy_setopt(curl_handle, 47, 1L); // POST
                if (postData != null)
                    // post body는 base64로 넘긴다
                    Curl.curl_easy_setopt(curl_handle, 110015, CustomBase64.encode(postData, Base64.NO_WRAP));
            } else {
                throw new RuntimeException("Not support method");
            }

            tCurlErr = Curl.curl_easy_perform(curl_handle);
            if (postData != null)
                Arrays.fill(postData, (byte) 0);
            // Same wiping as in curlCore. The url and body arrays are zeroed after perform,
            // whatever the curl result.
            Arrays.fill(curl_url, (byte) 0);

            if (tCurlErr != 0)
                throw new RuntimeException("CURL ErrCode: " + tCurlErr);

            // Index 0 is the body as a ByteArrayOutputStream and index 1 the response headers as a
            // CustomCharSequence.
            return new Object[]{tResponseSink.byteStream, tChunkCollector.data};
        } finally {
            if (iList != 0)
                Curl.curl_slist_free_all(iList);
        }
    }

    /**
     * curl handle 해제.<br>
     * <br>
     */
    public void close() {
        // Releases the native handle. The client must not be used for further requests after this.
        if (curl_handle != 0) {
            Curl.curl_easy_cleanup(curl_handle);
        }
    }

    /**
     * url과 header로 GET 요청 후 server response를 String으로 Return
     * @param curl_url
     * @param curlHttpTimeOut
     * @param urlencoCharset
     * @param requestInfo
     * @return
     * @throws Exception
     */
    public String get(String curl_url, String curlHttpTimeOut, String urlencoCharset, String requestInfo)
            throws Exception {
        String header = null;

        return new String(getCCS(curl_url.getBytes(), header, urlencoCharset, requestInfo).getBytes(), get_content_encoding(
                urlencoCharset));
    }

    /**
     * url과 header로 GET 요청 후 server response를 CustomCharSequence로 Return
     * @param curl_url
     * @param curlHttpTimeOut
     * @param urlencoCharset
     * @param requestInfo
     * @return
     * @throws Exception
     */
    public CustomCharSequence getCCS(byte[] curl_url, String curlHttpTimeOut, String urlencoCharset, String requestInfo)
            throws Exception {
        // Only the body is returned. The header sequence is closed and dropped right away.
        CustomCharSequence[] tS = curlCore(curl_url, "GET", null, urlencoCharset, requestInfo, defaultTimeout);
        tS[1].close();
        tS[1] = null;

        return tS[0];
    }

    /**
     * url과 header로 GET 요청 후 server response와 response header를 Return
     * @param curl_url
     * @param curlHttpTimeOut
     * @param urlencoCharset
     * @param requestInfo
     * @return
     * @throws Exception
     */
    public CustomCharSequence[] getCCSH(byte[] curl_url, String curlHttpTimeOut, String urlencoCharset, String requestInfo)
            throws Exception {
        return curlCore(curl_url, "GET", null, urlencoCharset, requestInfo, defaultTimeout);
    }

    /**
     * url과 header로 GET 요청 후 server response(ByteArrayOutputStream)와 response header를 Return
     * @param curl_url
     * @param curlHttpTimeOut
     * @param urlencoCharset
     * @param requestInfo
     * @return
     * @throws Exception
     */
    public Object[] getCCSH2(byte[] curl_url, String curlHttpTimeOut, String urlencoCharset, String requestInfo)
            throws Exception {
        return curlCore2(curl_url, "GET", null, urlencoCharset, requestInfo, defaultTimeout);
    }

    /**
     * url과 header로 GET 요청 후 server response와 response header를 String으로 Return
     * @param curl_url
     * @param curlHttpTimeOut
     * @param urlencoCharset
     * @param requestInfo
     * @return
     * @throws Exception
     */
    public String[] getH(String curl_url, String curlHttpTimeOut, String urlencoCharset, String requestInfo)
            throws Exception {
        CustomCharSequence[] tS = getCCSH(curl_url.getBytes(), null, urlencoCharset, requestInfo);

        // Body and headers are both decoded with the charset from the response Content-Type,
        // falling back to urlencoCharset.
        return new String[]{new String(tS[0].getBytes(), get_content_encoding(urlencoCharset)), new String(tS[1].getBytes(), get_content_encoding(urlencoCharset))};
    }

    /**
     * url과 header로 GET 요청 후 server response(byte[])를 hex String으로 Return
     * 이미지파일등 바이너리 데이터 전송시 용.
     * @param curl_url
     * @param curlHttpTimeOut
     * @param urlencoCharset
     * @param requestInfo
     * @return
     * @throws Exception
     */
    public String getHex(String curl_url, String curlHttpTimeOut, String urlencoCharset, String requestInfo)
            throws Exception {
        // Returns the raw GET response body in hex form, for binary content.
        return KwicException.toHex(getImage(curl_url, curlHttpTimeOut, urlencoCharset, requestInfo));
    }

    /**
     * url과 header로 GET 요청 후 server response를 byte[]로 Return
     * @param curl_url
     * @param curlHttpTimeOut
     * @param urlencoCharset
     * @param requestInfo
     * @return
     * @throws Exception
     */
    public byte[] getImage(String curl_url, String curlHttpTimeOut, String urlencoCharset, String requestInfo)
            throws Exception {
        return getCCS(curl_url.getBytes(), null, urlencoCharset, requestInfo).getBytes();
    }

    /**
     * response content-type의 charset. 없으면 default_charset
     * @param default_charset
     * @return
     */
    public String get_content_encoding(String default_charset) {

        // Reads the charset parameter of the last response's Content-Type. For example,
        // "text/html; charset=utf-8" gives "utf-8". A parameter with no value after '=', or with
        // more than one '=', is skipped and the default is returned.
        String[] tC = Curl.curl_easy_getinfo(curl_handle, 1048594).split(";"); // CONTENT_TYPE
        for (int i = 0; i < tC.length; ++i) {
            if (tC[i].toUpperCase().contains("CHARSET")) {
                String[] t = tC[i].split("=");
                if (t.length == 2)
                    return t[1];
            }
        }
        return default_charset;
    }

    /**
     * content type
     * @return
     */
    public String get_content_type() {
        return Curl.curl_easy_getinfo(curl_handle, 1048594); // CONTENT_TYPE
    }


    /**
     * getter curl_handle.
     * <p>
     * curl_core curl_easy_init()으로 얻은 핸들값
     *
     * @return curl_handle
     */
    public long get_curl_handle() {
        return curl_handle;
    }

    /**
     * 리스폰스 코드.
     * @return
     */
    public String get_response_code() {
        return Curl.curl_easy_getinfo(curl_handle, 2097154); // RESPONSE_CODE
    }

    /**
     * post method 전송 후 server response를 String으로 Return
     * @param curl_url
     * @param postData
     * @param urlencoCharset
     * @param requestInfo
     * @return
     * @throws Exception
     */
    public String post(String curl_url, String postData,
                       String urlencoCharset,
                       String requestInfo) throws Exception {

        return new String(postCCS(curl_url.getBytes(), postData.getBytes(), urlencoCharset,
                requestInfo).getBytes(), get_content_encoding(urlencoCharset));
    }

    /**
     * post method 전송 후 server response를 CustomCharSequence로 Return
     * @param curl_url
     * @param postData
     * @param urlencoCharset
     * @param requestInfo
     * @return
     * @throws Exception
     */
    public CustomCharSequence postCCS(byte[] curl_url, byte[] postData,
                                      String urlencoCharset, String requestInfo) throws Exception {

        // Only the body is returned. The header sequence is closed and dropped right away.
        CustomCharSequence[] tS = curlCore(curl_url, "POST", postData, urlencoCharset, requestInfo, defaultTimeout);
        tS[1].close();
        tS[1] = null;

        return tS[0];
    }

    /**
     * post method 전송 후 server response와 response header를 Return
     * @param curl_url
     * @param postData
     * @param urlencoCharset
     * @param requestInfo
     * @return
     * @throws Exception
     */
    public CustomCharSequence[] postCCSH(byte[] curl_url, byte[] postData,
                                         String urlencoCharset, String requestInfo) throws Exception {

        return curlCore(curl_url, "POST", postData, urlencoCharset, requestInfo, defaultTimeout);
    }

    /**
     * post method 전송 후 server response(ByteArrayOutputStream)와 response header를 Return
     * @param curl_url
     * @param postData
     * @param urlencoCharset
     * @param requestInfo
     * @return
     * @throws Exception
     */
    public Object[] postCCSH2(byte[] curl_url, byte[] postData,
                              String urlencoCharset, String requestInfo) throws Exception {

        return curlCore2(curl_url, "POST", postData, urlencoCharset, requestInfo, defaultTimeout);
    }

    /**
     * post method 전송 후 server response를 byte[]로 Return
     * @param curl_url
     * @param postData
     * @param urlencoCharset
     * @param requestInfo
     * @return
     * @throws Exception
     */
    public byte[] postH(String curl_url, String postData,
                        String urlencoCharset,
                        String requestInfo) throws Exception {
        return postCCS(curl_url.getBytes(), postData.getBytes(), urlencoCharset, requestInfo).getBytes();

    }

    /**
     * post method 전송 후 server response를 byte[]로 Return
     * 이미지파일등 바이너리 데이터 전송시 용.
     * @param curl_url
     * @param postData
     * @param urlencoCharset
     * @param requestInfo
     * @return
     * @throws Exception
     */
    public byte[] postImage(String curl_url, String postData,
                            String urlencoCharset,
                            String requestInfo) throws Exception {
        return postCCS(curl_url.getBytes(), postData.getBytes(), urlencoCharset, requestInfo).getBytes();
    }

    /**
     * print_cookie()
     */
    public void print_cookie() {
        System.out.println("Cookies, knows:");
        Object[] tList = Curl.curl_easy_getinfo_list(curl_handle, 4194332); // COOKIELIST
        if (null != tList) {
            for (Object iCookie : tList) {
                // Each cookie entry comes back as a byte array and is decoded with the platform
                // default charset.
                System.out.println("COOKIE: " + new String((byte[]) iCookie));
            }
        }

    }

    /**
     * print_getinfo()..<br>
     * <br>
     */
    public void print_getinfo() {
        StringBuffer tSb = new StringBuffer();

        tSb.append("\n=====getinfo=====\n");
        tSb.append("code: ");
        tSb.append(Curl.curl_easy_getinfo(curl_handle, 2097154)); // RESPONSE_CODE
        tSb.append("\n");
        tSb.append("content-type: ");
        tSb.append(Curl.curl_easy_getinfo(curl_handle, 1048594)); // CONTENT_TYPE
        tSb.append("\n");
        tSb.append("total_time: ");
        tSb.append(Curl.curl_easy_getinfo(curl_handle, 3145731)); // TOTAL_TIME
        tSb.append("\n");
        tSb.append("namelookup_time: ");
        tSb.append(Curl.curl_easy_getinfo(curl_handle, 3145732)); // NAMELOOKUP_TIME
        tSb.append("\n");
        tSb.append("connect_time: ");
        tSb.append(Curl.curl_easy_getinfo(curl_handle, 3145733)); // CONNECT_TIME
        tSb.append("\n");
        tSb.append("starttransfer_time: ");
        tSb.append(Curl.curl_easy_getinfo(curl_handle, 3145745)); // STARTTRANSFER_TIME
        tSb.append("\n");
        tSb.append("redirect_time: ");
        tSb.append(Curl.curl_easy_getinfo(curl_handle, 3145747)); // REDIRECT_TIME
        tSb.append("\n");

        Object[] tList = Curl.curl_easy_getinfo_list(curl_handle, 4194332); // COOKIELIST
        if (null != tList) {
            for (Object iCookie : tList) {
                tSb.append("COOKIE: " + new String((byte[]) iCookie));
                tSb.append("\n");
            }
        }

        System.out.println(tSb);

    }


    /**
     * Collects the response body of one request. In byteMode (used by curlCore2) it collects raw
     * bytes; otherwise (used by curlCore) it collects a CustomCharSequence. Only the field for the
     * chosen mode is created and the other stays null.
     */
    public class ResponseSink implements CurlWrite {

        private boolean byteMode = false;
        public ByteArrayOutputStream byteStream = null;
        public CustomCharSequence charData = null;

        public ResponseSink(boolean byteMode) {
            this.byteMode = byteMode;
            if (byteMode) {
                byteStream = new ByteArrayOutputStream();
            } else {
                charData = CustomCharSequence.wrap(new byte[0]);
            }
        }

        @Override
        public int handleString(byte[] iData) {

            try {
                if (byteMode) {
                    byteStream.write(iData);
                } else {
                    charData.append(CustomCharSequence.wrap(iData));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The incoming buffer is zeroed once its bytes are copied. The full length is always
            // reported, also when the append failed and only a stack trace was printed.
            Arrays.fill(iData, (byte) 0);

            return iData.length;
        }
    }

    /**
     * Registered as the header callback, so it accumulates the raw response header lines of one
     * request.
     */
    public class ChunkCollector implements CurlRead {

        public CustomCharSequence data = CustomCharSequence.wrap(new byte[0]);

        @Override
        public int handleString(byte[] iData) {

            try {
                data.append(CustomCharSequence.wrap(iData));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Same as ResponseSink: copy the bytes, zero the incoming buffer, report every byte as
            // handled.
            Arrays.fill(iData, (byte) 0);

            return iData.length;
        }

    }

    /**
     * Connect timeouts in milliseconds: 9000 is 9 s and 900000 is 15 minutes. Every request method
     * shown passes defaultTimeout as CONNECTTIMEOUT_MS.
     */
    public static final int shortDefaultTimeout = 9000;
    public static final int defaultTimeout = 900000;

}
