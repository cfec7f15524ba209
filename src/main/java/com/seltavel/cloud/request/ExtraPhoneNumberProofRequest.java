/*
 * Builds a REQ_AUTH_MO_EXT call from only a user id and a device id, and reads the answer as
 * PhoneNumberProofResponse. The header fields come from BaseRequest.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_AUTH_MO_EXT")
public class ExtraPhoneNumberProofRequest extends BaseRequest<PhoneNumberProofResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;

    @Builder
    public ExtraPhoneNumberProofRequest(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
