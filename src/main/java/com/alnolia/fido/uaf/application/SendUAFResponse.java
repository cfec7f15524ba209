package com.alnolia.fido.uaf.application;

/**
 * The app's message carrying the client's UAF response (a UAFMessage) and a context to the
 * relying party.
 */
public class SendUAFResponse {
    private String uafResponse;
    private String context;

    public static SendUAFResponse fromJSON(String json) {
        return GJson.gson.fromJson(json, SendUAFResponse.class);
    }

    public String toJSON() {
        return GJson.gson.toJson(this);
    }

    public String getUafResponse() {
        return uafResponse;
    }

    public void setUafResponse(String uafResponse) {
        this.uafResponse = uafResponse;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
