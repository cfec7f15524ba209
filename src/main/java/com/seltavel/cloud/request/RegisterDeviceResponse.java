/*
 * Answer carrying the "device_id" string besides the result code and message.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

public class RegisterDeviceResponse extends BaseResponse {
    @JsonName("device_id")
    private String deviceId;

    public String getDeviceId() {
        return deviceId;
    }
}
