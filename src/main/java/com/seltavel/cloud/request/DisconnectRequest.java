/*
 * Builds a REQ_DISCONNECT call for one user and device, answered with BaseResponse itself.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_DISCONNECT")
public class DisconnectRequest extends BaseRequest<BaseResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;

    /**
     * The generated builder class is named DisconnectBuilder, not DisconnectRequestBuilder.
     */
    @Builder(builderClassName = "DisconnectBuilder")
    public DisconnectRequest(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
