/*
 * Server response wrapping one NLUResultResponse as its body, plus BaseModel's common fields.
 */
package com.zentetro.sdk.data.response;

public class NLUResultModel extends BaseModel {
    private NLUResultResponse body;

    public NLUResultResponse getBody() {
        return body;
    }
}
