package com.alnolia.fido.uaf.application;

/**
 * The envelope of a UAF protocol message between the app and the client: the message itself and
 * the relying party's additional data.
 */
public class UAFMessage {
    private String uafProtocolMessage;
    private Object additionalData;

    public static UAFMessage fromJSON(String json) {
        return GJson.gson.fromJson(json, UAFMessage.class);
    }

    public String toJSON() {
        return GJson.gson.toJson(this);
    }

    public String getUafProtocolMessage() {
        return uafProtocolMessage;
    }

    public void setUafProtocolMessage(String uafProtocolMessage) {
        this.uafProtocolMessage = uafProtocolMessage;
    }

    public Object getAdditionalData() {
        return additionalData;
    }
}
