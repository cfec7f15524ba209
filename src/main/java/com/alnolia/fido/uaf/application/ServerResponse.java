package com.alnolia.fido.uaf.application;

/**
 * The relying party's answer to SendUAFResponse: a status code, tokens, and a follow-up UAF
 * request where the operation goes on.
 */
public class ServerResponse {
    private int statusCode;
    private Token[] additionalTokens;
    private String newUAFRequest;

    public static ServerResponse fromJSON(String json) {
        return GJson.gson.fromJson(json, ServerResponse.class);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Token[] getAdditionalTokens() {
        return additionalTokens;
    }

    public String getNewUAFRequest() {
        return newUAFRequest;
    }
}
