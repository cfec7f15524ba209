/*
 * Holds the "nations" array; getNations replaces a null field with an empty array, so callers can
 * loop directly.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.models.NationData;

public class NationCodeResponse extends BaseResponse {
    @JsonName("nations")
    private NationData[] nations;

    public NationData[] getNations() {
        return nations == null ? new NationData[0] : nations;
    }
}
