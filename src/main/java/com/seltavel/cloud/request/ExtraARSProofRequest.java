/*
 * Starts a REQ_AUTH_ARS_EXT call from just a user id and a device id, and shares ARSProofResponse
 * with ARSProofRequest for its reply.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_AUTH_ARS_EXT")
public class ExtraARSProofRequest extends BaseRequest<ARSProofResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;

    @Builder
    public ExtraARSProofRequest(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
