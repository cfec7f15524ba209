package com.zentetro.sdk.project.data.request;

import com.zentetro.sdk.utils.network.TranJson;

/**
 * TranJson 에 데이터 적재 후 전송하는 방식
 * ex) "menu_ver": "1234", "utterance": "테스트"
 */
public class NLPRequest extends TranJson {

    /**
     * Sends both keys, for example {"menu_ver": "1234", "utterance": "..."}.
     */
    public NLPRequest(String menuVer, String utterance) {
        put("menu_ver", menuVer);
        put("utterance", utterance);

    }
}
