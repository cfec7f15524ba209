/*
 * Request to drop a member account, tagged REQ_DROP_MEMBER and answered with a plain BaseResponse;
 * the Lombok builder sets the user, device and agreement fields once.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.BooleanYnConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_DROP_MEMBER")
public class DeleteAccountRequest extends BaseRequest<BaseResponse> {
    @JsonName("user_id")
    private final String userId;

    @JsonName("device_id")
    private final String deviceId;

    /**
     * A builder call that never sets agree leaves it false, and the value is routed through
     * BooleanYnConverter on its way to agree_info.
     */
    @JsonName("agree_info")
    @FieldConverter(BooleanYnConverter.class)
    private final boolean agree;

    @Builder
    public DeleteAccountRequest(String userId, String deviceId, boolean agree) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.agree = agree;
    }
}
