package com.ellazo.kezc.util.ucpid;

/**
 * What a UCPID consent request is made of before it is encoded: the agreement text, the agreed items,
 * the ISP's return URL and its nonce.
 */
public class UCPIDRequestInfo {
    private String userAgreement;
    private UserAgreeInfo userAgreeInfo;
    private String ispUrlInfo;
    private byte[] ucpidNonce;

    public String getUserAgreement() { return userAgreement; }

    public void setUserAgreement(String userAgreement) { this.userAgreement = userAgreement; }

    public UserAgreeInfo getUserAgreeInfo() { return userAgreeInfo; }

    public void setUserAgreeInfo(UserAgreeInfo userAgreeInfo) { this.userAgreeInfo = userAgreeInfo; }

    public String getIspUrlInfo() { return ispUrlInfo; }

    public void setIspUrlInfo(String ispUrlInfo) { this.ispUrlInfo = ispUrlInfo; }

    public byte[] getUcpidNonce() { return ucpidNonce; }

    public void setUcpidNonce(byte[] ucpidNonce) { this.ucpidNonce = ucpidNonce; }
}
