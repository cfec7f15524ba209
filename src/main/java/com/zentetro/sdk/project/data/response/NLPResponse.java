/*
 * Gson-mapped natural-language result, where snake_case JSON keys map onto camelCase fields.
 */
package com.zentetro.sdk.project.data.response;

import com.google.gson.annotations.SerializedName;

/** 자연어 결과: 이동할 화면 이름과 번호, 발화 종류, 보낸 발화문 */
public class NLPResponse {
    /**
     * Filled from the JSON key screen_name through Gson's SerializedName mapping.
     */
    @SerializedName("screen_name")
    private String screenName;
    @SerializedName("screen_num")
    private String screenNum;
    @SerializedName("service_type")
    private String serviceType;
    /**
     * Has no annotation, so the JSON key must be exactly utterance; setUtterance lets callers
     * replace the value after parsing.
     */
    private String utterance;

    public String getScreenName() { return screenName; }
    public String getScreenNum() { return screenNum; }
    public String getServiceType() { return serviceType; }
    public String getUtterance() { return utterance; }
    public void setUtterance(String utterance) { this.utterance = utterance; }
}
