/*
 * Holds one ASM response message: a status code, untyped response data and extensions. It is
 * converted to and from JSON through the inherited gson instance.
 */
package com.alnolia.dorvelix.fidoclient.asm.message;

import com.alnolia.fido.uaf.protocol.Extension;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMObject;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;
import com.google.gson.JsonSyntaxException;

public class ASMResponse extends ASMObject {

    /**
     * Boxed Short, so a response without a statusCode parses to null rather than 0.
     */
    private Short statusCode;

    private Object responseData;

    private Extension[] exts;

    public ASMResponse(String json) {
        super(json);
    }

    public Short getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Short statusCode) {
        this.statusCode = statusCode;
    }

    public Object getResponseData() {
        return responseData;
    }

    public void setResponseData(Object responseData) {
        this.responseData = responseData;
    }

    public Extension[] getExts() {
        return exts;
    }

    public void setExts(Extension[] exts) {
        this.exts = exts;
    }

    @Override
    public String toJSON() {
        return gson.toJson(this);
    }

    @Override
    public void fromJSON(String json) throws JsonSyntaxException {
        // Parses against ASMResponse itself and copies the three fields into this object.
        // responseData, typed Object, comes back as Gson's generic maps or lists, and
        // String.valueOf logs a missing value as "null".
        ASMResponse res = gson.fromJson(json, ASMResponse.class);

        this.statusCode = res.getStatusCode();
        this.responseData = res.getResponseData();
        this.exts = res.getExts();

        CustomLog.logPrintable(ASMResponse.class, "responseData : " + String.valueOf(res.getResponseData()));
    }

}
