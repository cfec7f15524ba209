package com.zentetro.sdk.project.data.request;

import com.zentetro.sdk.utils.network.TranJson;

/**
 * TranJson 에 데이터 적재 후 전송하는 방식
 * ex) "menu_ver": "1234"
 */
public class AppVersionRequest extends TranJson {

    /**
     * Sends {"menu_ver": menuVer} as the JSON body.
     */
    public AppVersionRequest(String menuVer) {
        put("menu_ver", menuVer);
    }
}
