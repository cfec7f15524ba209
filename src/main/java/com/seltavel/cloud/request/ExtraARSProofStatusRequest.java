/*
 * Builds a REQ_AUTH_ARS_EXT_STATUS call from a user id and a device id, unlike
 * ARSProofStatusRequest, which needs the identity fields and auth_code_time. The answer is read as
 * BaseResponse itself.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_AUTH_ARS_EXT_STATUS")
public class ExtraARSProofStatusRequest extends BaseRequest<BaseResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;

    @Builder
    public ExtraARSProofStatusRequest(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
