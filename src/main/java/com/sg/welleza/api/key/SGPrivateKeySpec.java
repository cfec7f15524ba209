package com.sg.welleza.api.key;

/** An encrypted private key file's bytes with its password and key type (0 signing, 1 key management). */
public class SGPrivateKeySpec {
    private final int type;
    private final byte[] encoded;
    private final String password;

    public SGPrivateKeySpec(int type, byte[] encoded, String password) {
        this.type = type;
        this.encoded = encoded;
        this.password = password;
    }

    public int getType() { return type; }

    public byte[] getEncoded() { return encoded; }

    public String getPassword() { return password; }
}
