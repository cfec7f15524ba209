/*
 * Carries the result_yn flag of an app-version reply, which Gson deserializes into this class.
 */
package com.zentetro.sdk.project.data.response;

import com.google.gson.annotations.SerializedName;

public class AppVersionResponse {
    public String getResultYN() {
        return resultYN;
    }

    public void setResultYN(String resultYN) {
        this.resultYN = resultYN;
    }

    /**
     * Stays "" when the JSON lacks this key, because Gson keeps the initializer when it builds the
     * object through the no-arg constructor.
     */
    @SerializedName("result_yn")
    private String resultYN = "";
}
