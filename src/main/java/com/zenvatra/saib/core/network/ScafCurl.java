package com.zenvatra.saib.core.network;

import androidx.annotation.Keep;

import com.zenvatra.saib.core.HexUtil;
import com.zenvatra.saib.util.Curl;
import com.zenvatra.saib.util.CurlRead;
import com.zenvatra.saib.util.CurlWrite;
import com.zenvatra.saib.util.CustomCharSequence;

import java.io.IOException;
import java.util.Arrays;

/**
 * Thin wrapper over a single native curl easy handle; every request reuses it, and getinfo results
 * describe the last transfer only.
 */
@Keep
public class ScafCurl {
    /**
     * 1000 * 9 = 9000 ms.
     */
    public final static int shortDefaultTimeout = 1000 * 9; //9s
    /**
     * 1000 * 60 * 15 = 900000 ms; every request method here passes this value.
     */
    public final static int defaultTimeout = 1000 * 60* 15; //15m


    /**
     * Zero means no native handle; close() only cleans up a nonzero handle.
     */
    private long curl_handle = 0;

    /**
     * Accumulates response header bytes across curl callbacks, in arrival order.
     */
    public  class HeaderCollector implements CurlRead {
        public CustomCharSequence headers = CustomCharSequence.wrap(new byte[]{});

        @Override
        public int handleString(byte[] str) {
            try {
                headers.append(CustomCharSequence.wrap(str));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clears curl's chunk once copied, so the bytes remain only in the collector.
            Arrays.fill(str, (byte)0); // zero fill
            // Returning the full length tells curl the whole chunk was consumed; an append failure
            // is only printed, so the transfer still continues.
            return str.length;
        }
    }
    /**
     * Accumulates response body bytes across curl callbacks, in arrival order.
     */
    public class BodyCollector implements CurlWrite {
        public CustomCharSequence body = CustomCharSequence.wrap(new byte[]{});

        @Override
        public int handleString(byte[] str){
            try {
                body.append(CustomCharSequence.wrap(str));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Arrays.fill(str, (byte)0); // zero fill
            return str.length;
        }
    }
    public void close() {
        // Frees the native handle; the instance must not perform requests afterwards.
        if ( curl_handle != 0 ) Curl.curl_easy_cleanup(curl_handle);
    }

    /**
     * curl wrapping layer
     *
     * @param url
     * @param method
     * @param postdata
     * @param content_encoding
     * @param headers headers separated by '@'; "KWIC_KWIC" in a value stands for '@'
     * @return RAW Data
     * Body/Header
     * @throws Exception
     */
    private CustomCharSequence[] curlCore(byte[] url, String method, byte[] postdata,String content_encoding,
                           String headers, int curl_timeout) throws Exception {

        CurlRead fwrite;
        CurlWrite frite;
        // Native header list; zero starts a new list on the first append and is freed in the
        // finally block.
        long cl = 0;
        try {

            if (content_encoding == null || "".equals(content_encoding) || "undefined".equals(content_encoding))
                content_encoding = "utf-8";
            boolean isContentType = false;
            {
                frite = new BodyCollector();
                fwrite = new HeaderCollector();
                Curl.curl_easy_setopt(curl_handle, Curl.CURLOPT_URL, url);
                boolean follow_redirect = true;
                if (headers != null ) {
                    String[] hdrs = headers.split("@");
                    for (int i = 0; i < hdrs.length; i++) {
                        // The CHARSET test runs on the whole entry, so a match anywhere in it
                        // counts.
                        hdrs[i] = hdrs[i].replace("KWIC_KWIC", "@");
                        String uc_hdr = hdrs[i].toUpperCase();
                        String[] hdr_kv = hdrs[i].split(":");
                        // With no ':' indexOf gives -1, so the value becomes the whole entry.
                        String hdr_val = hdrs[i].substring(hdrs[i].indexOf(":") + 1).trim();
                        hdr_val = hdr_val.replace("KWIC_KWIC", "@");

                        // REDIRECT is a local directive and is never sent; only the value NO
                        // disables redirect following.
                        if ( hdr_kv[0].equalsIgnoreCase("REDIRECT") ) {
                            if ( hdr_val.equalsIgnoreCase("NO") ) follow_redirect = false;
                        } else if ( hdr_kv[0].trim().equalsIgnoreCase("CONTENT-TYPE") && ! uc_hdr.contains("CHARSET") )  {
                            // Example: "Content-Type: application/json" with no encoding becomes
                            // "Content-Type: application/json; charset=utf-8".
                            cl = Curl.curl_slist_append(cl, hdrs[i] + "; charset=" + content_encoding);
                            isContentType = true;
                        } else { // other values.
                            if ( hdr_kv[0].trim().equalsIgnoreCase("CONTENT-TYPE") ) isContentType = true;
                            cl = Curl.curl_slist_append(cl, hdrs[i]);
                        }
                    }
                }
                // A text/plain default is added only when headers were given and none is a
                // Content-Type header; with null headers no Content-Type is added.
                if ( isContentType == false && headers != null ) {
                    cl = Curl.curl_slist_append(cl, "Content-Type: text/plain; charset=" + content_encoding);
                }

                Curl.curl_easy_setopt(curl_handle, Curl.CURLOPT_FOLLOWLOCATION, follow_redirect ? 1L : 0L);

                {
                    // TLS peer and host verification options are turned on
                    Curl.curl_easy_setopt(curl_handle, 249, 2L);
                    Curl.curl_easy_setopt(curl_handle, 64, 1L);
                    Curl.curl_easy_setopt(curl_handle, 81, 2L);

                    // The list must stay alive until curl_easy_perform returns, which is why it is
                    // freed only in finally.
                    Curl.curl_easy_setopt(curl_handle, Curl.CURLOPT_HTTPHEADER, cl);
                    Curl.curl_easy_setopt(curl_handle, Curl.CURLOPT_WRITEFUNCTION, frite);
                    Curl.curl_easy_setopt(curl_handle, Curl.CURLOPT_WRITEDATA, curl_handle);
                    Curl.curl_easy_setopt(curl_handle, Curl.CURLOPT_HEADERFUNCTION, fwrite);
                    Curl.curl_easy_setopt(curl_handle, Curl.CURLOPT_HEADERDATA, curl_handle);

                    // timeout in milliseconds for the whole transfer (TIMEOUT_MS), not only the connect
                    Curl.curl_easy_setopt(curl_handle, 155, curl_timeout);
                    // Only GET and POST are accepted; anything else throws after options are set.
                    if (!"GET".equals(method) && !"POST".equals(method)) {
                        throw new RuntimeException("Not support method");
                    }
                    if ("POST".equals(method)) {
                        Curl.curl_easy_setopt(curl_handle, Curl.CURLOPT_POST, 1L);
                        // POST without data sends the POST flag with no body fields set here.
                        if (postdata != null) Curl.curl_easy_setopt(curl_handle, Curl.CURLOPT_POSTFIELDS, postdata);
                    } else {
                        Curl.curl_easy_setopt(curl_handle, Curl.CURLOPT_POST, 0L);
                    }

                    int ret = Curl.curl_easy_perform(curl_handle);
                    // The caller's postdata and url arrays are wiped even when curl fails, so
                    // callers cannot reuse them.
                    if (postdata != null) Arrays.fill(postdata, (byte)0); // zero fill
                    Arrays.fill(url, (byte)0);  // zero fill

                    if (0 != ret){
                      throw new RuntimeException("CURL ErrCode: " + ret);
                    }

                    // Index 0 is the body, index 1 the headers.
                    return new CustomCharSequence[]{((BodyCollector) frite).body, ((HeaderCollector) fwrite).headers};
                }
            }
        }
        finally{
            // Runs on success and on every exception, so the header list is always released.
            if (0 != cl){
                Curl.curl_slist_free_all(cl);
            }
        }
    }

    /**
     * Creates a new client instance.
     *  @param libPathWithname not used
     *
     */
    private ScafCurl(String libPathWithname, int verbose) {

        // One handle per instance; all later options and requests apply to it.
        curl_handle = Curl.curl_easy_init();
        Curl.curl_easy_setopt(curl_handle, Curl.CURLOPT_VERBOSE, verbose);
    }

    public static ScafCurl newHttpClient(String libPathWithname) {
        return new ScafCurl(libPathWithname, 0 /* false */);
    }

    public static ScafCurl newHttpClient(String libPathWithname, boolean verbose) {
        // curl takes the verbose flag as 1 or 0.
        return new ScafCurl(libPathWithname, (verbose == true ? 1 : 0));
    }

    /**
     * Download content as String.
     * 
     * @param content_encoding
     *            Fallback character set of the content. The RAW input byte stream is
     *            converted into String based on the response charset, or this one
     *            if the response names none.
     */
    public String get(String url, String where, String content_encoding, String headers) throws Exception {
        // Arguments run left to right, so get_content_encoding reads the Content-Type of the
        // response just fetched.
        return new String(getCCS(url.getBytes(), null, content_encoding, headers).getBytes(),
                get_content_encoding(content_encoding));
    }

    /**
     * The where argument is ignored.
     */
    public CustomCharSequence getCCS(byte[] url, String where, String content_encoding, String headers) throws Exception {
        CustomCharSequence[] frite_fwrite = curlCore(url, "GET", null, content_encoding, headers, defaultTimeout);
        // Header data is closed and dropped; only the body is returned.
        frite_fwrite[1].close();
        frite_fwrite[1] = null;
        return frite_fwrite[0];
    }

    /**
     * Returns RAW Data.
     * Body/Header
     * 
     * @param url
     * @param where
     * @param content_encoding
     * @param headers
     * @return
     * @throws Exception
     */
    public CustomCharSequence[] getCCSH(byte[] url, String where, String content_encoding, String headers) throws Exception {
        return curlCore(url, "GET", null, content_encoding, headers, defaultTimeout);
    }

    /**
     * Returns Body/Header
     * 
     * @param url
     * @param where
     * @param content_encoding
     * @param headers
     * @return
     * @throws Exception
     */
    public String[] getH(String url, String where, String content_encoding, String headers) throws Exception {
        CustomCharSequence[] frite_fwrite = getCCSH(url.getBytes(), null, content_encoding, headers);
        return new String[] {
                new String(frite_fwrite[0].getBytes(), get_content_encoding(content_encoding)),
                new String(frite_fwrite[1].getBytes(), get_content_encoding(content_encoding)) };
    }

    /**
     * Download images
     * 
     * @param url
     * @param where
     * @param content_encoding
     * @return byte[]
     */
    public byte[] getImage(String url, String where, String content_encoding, String headers) throws Exception {
        // Raw body bytes with no charset decoding; content_encoding only affects the outgoing
        // Content-Type charset.
        return getCCS(url.getBytes(), null, content_encoding, headers).getBytes();
    }

    /**
     * Download content as a hex string
     * 
     * @param url
     * @param where
     * @param content_encoding
     * @return hex string
     * @throws Exception
     */
    public String getHex(String url, String where, String content_encoding, String headers) throws Exception {
        // Hex text of the raw body bytes.
        return HexUtil.toHex(getImage(url, where, content_encoding, headers));
    }

    /**
     * Return content encoding
     * 
     * @return charset of the response, or the given default
     */
    public String get_content_encoding(String default_content_encoding) {
        // Reads the last transfer's Content-Type, so call it only after a request.
        String content_encoding = Curl.curl_easy_getinfo(curl_handle, Curl.CURLINFO_CONTENT_TYPE);

        String[] ctet_sp = content_encoding.split(";");
        for (String ctet : ctet_sp) {
            if (ctet.toUpperCase().contains("CHARSET")) {
                String[] csp = ctet.split("=");
                // Example: "text/html; charset=EUC-KR" returns "EUC-KR"; a part with more than one
                // '=' is skipped.
                if (csp.length == 2) return csp[1];
            }
        }
        return default_content_encoding;
    }

    /**
     * Return content type
     * 
     * @return content type
     */
    public String get_content_type() {
        return Curl.curl_easy_getinfo(curl_handle, Curl.CURLINFO_CONTENT_TYPE);
    }

    /**
     * Return curl handle
     * 
     * @return curl handle
     */
    public long get_curl_handle() {
        return curl_handle;
    }

    /**
     * Returns the response code for the recently delivered data transfer.
     *
     * @return response code
     */
    public String get_response_code() {
        // Code of the most recent transfer on this handle.
        return Curl.curl_easy_getinfo(curl_handle, Curl.CURLINFO_RESPONSE_CODE);
    }

    /**
     * Post content as String.
     * 
     * @param content_encoding
     *            Fallback character set of the content. The RAW input byte stream is
     *            converted into String based on the response charset, or this one
     *            if the response names none.
     */
    public String post(String url, String postdata, String content_encoding, String headers) throws Exception {
        return new String(postCCS(url.getBytes(), postdata.getBytes(), content_encoding, headers).getBytes(),
                get_content_encoding(content_encoding));
    }

    public CustomCharSequence postCCS(byte[] url, byte[] postdata, String content_encoding, String headers) throws Exception {
        CustomCharSequence[] frite_fwrite = curlCore(url, "POST", postdata, content_encoding, headers, defaultTimeout);
        // Header data is closed and dropped; only the body is returned.
        frite_fwrite[1].close();
        frite_fwrite[1] = null;
        return frite_fwrite[0];
    }

    /**
     * Return BODY and HEADER
     * 
     * @param url
     * @param postdata
     * @param content_encoding
     * @param headers
     * @throws Exception
     */
    public CustomCharSequence[] postCCSH(byte[] url, byte[] postdata, String content_encoding, String headers) throws Exception {
        return curlCore(url, "POST", postdata, content_encoding, headers, defaultTimeout);
    }

    /**
     * Return BODY and HEADER
     * 
     * @param url
     * @param postdata
     * @param content_encoding
     * @param headers
     * @throws Exception
     * @return String[] Body[0] Header[1]
     */
    public String[] postH(String url, String postdata, String content_encoding, String headers) throws Exception {
        // Body and headers are both decoded with the response charset, or the given fallback if
        // the response names none.
        CustomCharSequence[] frite_fwrite = postCCSH(url.getBytes(), postdata.getBytes(), content_encoding, headers);
        return new String[] {
                new String(frite_fwrite[0].getBytes(), get_content_encoding(content_encoding)),
                new String(frite_fwrite[1].getBytes(), get_content_encoding(content_encoding)) };
    }

    /**
     * Download images
     * 
     * @param url
     * @param postdata
     * @param content_encoding
     * @return
     * @throws Exception
     */
    public byte[] postImage(String url, String postdata, String content_encoding, String headers) throws Exception {
        // Raw body bytes with no charset decoding.
        return (postCCS(url.getBytes(), postdata.getBytes(), content_encoding, headers).getBytes());
    }

    /**
     * Print cookies
     */
    public void print_cookie() {
        System.out.println("Cookies, knows:");
        // Each entry is cast to byte[]; null means no cookie list is available.
        Object[] cookies = Curl.curl_easy_getinfo_list(curl_handle, Curl.CURLINFO_COOKIELIST);
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                System.out.println("COOKIE: " + new String((byte[]) cookies[i]));
            }
        }
    }

    /**
     * Print curl information.
     */
    public void print_getinfo() {
        // Collected into one buffer so the report prints as a single block.
        StringBuffer buffer = new StringBuffer();

        buffer.append("\n=====getinfo=====\n");
        buffer.append("code: ");
        buffer.append(Curl.curl_easy_getinfo(curl_handle, Curl.CURLINFO_RESPONSE_CODE));
        buffer.append("\n");
        buffer.append("content-type: ");
        buffer.append(Curl.curl_easy_getinfo(curl_handle, Curl.CURLINFO_CONTENT_TYPE));
        buffer.append("\n");
        buffer.append("total_time: ");
        buffer.append(Curl.curl_easy_getinfo(curl_handle, Curl.CURLINFO_TOTAL_TIME));
        buffer.append("\n");
        buffer.append("namelookup_time: ");
        buffer.append(Curl.curl_easy_getinfo(curl_handle, Curl.CURLINFO_NAMELOOKUP_TIME));
        buffer.append("\n");
        buffer.append("connect_time: ");
        buffer.append(Curl.curl_easy_getinfo(curl_handle, Curl.CURLINFO_CONNECT_TIME));
        buffer.append("\n");
        buffer.append("starttransfer_time: ");
        buffer.append(Curl.curl_easy_getinfo(curl_handle, Curl.CURLINFO_STARTTRANSFER_TIME));
        buffer.append("\n");
        buffer.append("redirect_time: ");
        buffer.append(Curl.curl_easy_getinfo(curl_handle, Curl.CURLINFO_REDIRECT_TIME));
        buffer.append("\n");

        Object[] cookies = Curl.curl_easy_getinfo_list(curl_handle, Curl.CURLINFO_COOKIELIST);
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                buffer.append("COOKIE: " + new String((byte[]) cookies[i]));
                buffer.append("\n");
            }
        }

        System.out.println(buffer);
    }
}
