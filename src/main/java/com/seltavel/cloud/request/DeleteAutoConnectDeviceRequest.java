/*
 * Builds a REQ_DELETE_AUTO_CONNECT call for one user and device, answered with BaseResponse
 * itself.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;
import lombok.NonNull;

@RequestType("REQ_DELETE_AUTO_CONNECT")
public class DeleteAutoConnectDeviceRequest extends BaseRequest<BaseResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;

    @Builder
    public DeleteAutoConnectDeviceRequest(@NonNull String userId, @NonNull String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
