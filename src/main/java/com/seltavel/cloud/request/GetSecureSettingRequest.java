/*
 * Builds a REQ_GET_SECURE_SETTING call keyed by user id alone, with no device id, and reads the
 * answer as SecureSettingResponse.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_GET_SECURE_SETTING")
public class GetSecureSettingRequest extends BaseRequest<SecureSettingResponse> {
    @JsonName("user_id")
    private final String userId;

    @Builder
    public GetSecureSettingRequest(String userId) {
        this.userId = userId;
    }
}
