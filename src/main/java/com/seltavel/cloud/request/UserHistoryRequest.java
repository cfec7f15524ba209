/*
 * Builds a REQ_MEMBER_HISTORY call for one user and device and reads the answer as
 * UserHistoryResponse. BaseRequest adds the operation, key, site code, version and uuid.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_MEMBER_HISTORY")
public class UserHistoryRequest extends BaseRequest<UserHistoryResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;

    @Builder
    public UserHistoryRequest(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
