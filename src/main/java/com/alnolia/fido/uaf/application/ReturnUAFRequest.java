package com.alnolia.fido.uaf.application;

/**
 * The relying party's answer to GetUAFRequest: a status code and the UAF request (a UAFMessage).
 */
public class ReturnUAFRequest {
    private long statusCode;
    private String uafRequest;

    public static ReturnUAFRequest fromJSON(String json) {
        return GJson.gson.fromJson(json, ReturnUAFRequest.class);
    }

    public long getStatusCode() {
        return statusCode;
    }

    public String getUafRequest() {
        return uafRequest;
    }
}
