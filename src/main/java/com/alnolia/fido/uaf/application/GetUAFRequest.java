package com.alnolia.fido.uaf.application;

/**
 * The app's request to the relying party for a UAF request: the operation and a context.
 */
public class GetUAFRequest {
    private String op;
    private String context;

    public static GetUAFRequest fromJSON(String json) {
        return GJson.gson.fromJson(json, GetUAFRequest.class);
    }

    public String getContext() {
        return context;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String toJSON() {
        return GJson.gson.toJson(this);
    }
}
