/*
 * Response envelope: BaseModel fields plus an NLPResponse payload read through getBody.
 */
package com.zentetro.sdk.project.data.response;

import com.zentetro.sdk.data.response.BaseModel;

public class NLPModel extends BaseModel {
    private NLPResponse body;

    public NLPResponse getBody() {
        return body;
    }
}
