package com.zentetro.sdk.data.request;

/** 결과 화면 주소와 POST 로 보낼 폼 데이터 */
public class WebRequest {
    private final String url;
    private final String postData;

    public WebRequest(String url, String postData) {
        this.url = url;
        this.postData = postData;
    }

    public String getUrl() {
        return url;
    }

    public String getPostData() {
        return postData;
    }
}
