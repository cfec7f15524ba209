/*
 * Login response that adds a body object holding the token string to BaseModel's common fields.
 */
package com.zentetro.sdk.data.response;

public class LoginTokenModel extends BaseModel {
    private Body body;

    public Body getBody() {
        return body;
    }

    public static class Body {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
