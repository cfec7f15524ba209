/*
 * Answer carrying the "user_id" string besides the result code and message.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

public class RegisterUserResponse extends BaseResponse {
    @JsonName("user_id")
    private String userId;

    public String getUserId() {
        return userId;
    }
}
