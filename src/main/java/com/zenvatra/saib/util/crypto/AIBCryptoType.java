package com.zenvatra.saib.util.crypto;

/** How an input field's value is protected: its number (the SDK's KW_ constants) and name (ENC_TYPE). */
public enum AIBCryptoType {
    KW_PLAIN_TEXT(0), KW_SEED128(1), KW_NFILTER_FIXED(2), KW_NFILTER_VARIABLE(3), KW_MTRANSKEY_CIPHER_DATA(4),
    KW_MTRANSKEY_CIPHER_DATA_EX(5), KW_MTRANSKEY_CIPHER_DATA_EX_PADDING(6), KW_COMBINE(7),
    KW_AES256BASE64_CBC_PKCS7(8), KW_RSA(9), KW_SEED128BASE64_FIXED(10), KW_KISA_SEED128_ECB_BASE64_2019(11),
    KW_AES128BASE64_CBC_PKCS5PADDING(12), KW_MASKING(13), KW_REPLACE(14), KW_MASKR(15), KW_MASKM(16),
    KW_AES256BASE64_CBC_PKCS5PADDING(17), KW_LIKEY(18);

    private final int cryptoNo;

    AIBCryptoType(int cryptoNo) {
        this.cryptoNo = cryptoNo;
    }

    public int getCryptoNo() {
        return cryptoNo;
    }

    /** The name without its KW_ prefix, as ENC_TYPE carries it. */
    public String getCryptoName() {
        return name().substring(3);
    }

    /** The type of an ENC_TYPE name (with or without KW_); plain text when unknown. */
    public static AIBCryptoType getAIBCryptoTypeByName(String name) {
        for (AIBCryptoType type : values()) {
            if (type.getCryptoName().equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return KW_PLAIN_TEXT;
    }

    /** The type of a KW_ number; plain text when unknown. */
    public static AIBCryptoType getAIBCryptoTypeByType(int cryptoNo) {
        for (AIBCryptoType type : values()) {
            if (type.cryptoNo == cryptoNo) {
                return type;
            }
        }
        return KW_PLAIN_TEXT;
    }
}
