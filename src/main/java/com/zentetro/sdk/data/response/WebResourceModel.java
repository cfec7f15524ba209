package com.zentetro.sdk.data.response;

import java.util.List;

/** 웹뷰가 미리 받아 둘 리소스 주소 목록 */
public class WebResourceModel {
    private List<String> resource;

    public List<String> getResource() {
        return resource;
    }
}
