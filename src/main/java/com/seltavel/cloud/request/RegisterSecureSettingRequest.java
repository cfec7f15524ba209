/*
 * Stores a user's secure settings, tagged REQ_SET_SECURE_SETTING and answered with a plain
 * BaseResponse. Two switches, the local service and the service time window, pass through
 * BooleanYnConverter, and the window's bounds travel as strings.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.BooleanYnConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_SET_SECURE_SETTING")
public class RegisterSecureSettingRequest extends BaseRequest<BaseResponse> {
    @JsonName("user_id")
    private final String userId;

    @JsonName("device_id")
    private final String deviceId;

    @JsonName("set_local_service")
    @FieldConverter(BooleanYnConverter.class)
    private final boolean localService;

    @JsonName("set_service_time")
    @FieldConverter(BooleanYnConverter.class)
    private final boolean serviceTime;

    /**
     * Plain strings with no converter or check; nothing here ties them to serviceTime or requires
     * start to come before end.
     */
    @JsonName("start_time")
    private final String startTime;

    @JsonName("end_time")
    private final String endTime;

    @Builder
    public RegisterSecureSettingRequest(String userId, String deviceId, boolean localService, boolean serviceTime, String startTime, String endTime) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.localService = localService;
        this.serviceTime = serviceTime;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
