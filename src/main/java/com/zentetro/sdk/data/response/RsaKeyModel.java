/*
 * Response whose body carries an RSA public key as separate modulus and exponent strings,
 * alongside BaseModel's common fields.
 */
package com.zentetro.sdk.data.response;

public class RsaKeyModel extends BaseModel {
    private Body body;

    public Body getBody() {
        return body;
    }

    public static class Body {
        private String rsaModulus;
        private String rsaExponent;

        public String getRsaModulus() {
            return rsaModulus;
        }

        public String getRsaExponent() {
            return rsaExponent;
        }
    }
}
