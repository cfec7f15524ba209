package com.sg.welleza.api.pkcs7;

/** What the signed-data readers share: the content found in the message. */
public abstract class SignedDataCommon {
    protected byte[] contentData;

    public byte[] getContentData() {
        return contentData;
    }
}
