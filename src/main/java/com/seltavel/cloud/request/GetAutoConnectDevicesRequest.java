/*
 * Asks for a user's auto-connect device information by user and device id, tagged
 * REQ_AUTO_CONNECT_INFO and answered by an AutoConnectDevicesResponse.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import lombok.Builder;

@RequestType("REQ_AUTO_CONNECT_INFO")
public class GetAutoConnectDevicesRequest extends BaseRequest<AutoConnectDevicesResponse> {

    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;


    /**
     * Neither id is null-checked.
     */
    @Builder
    public GetAutoConnectDevicesRequest(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
