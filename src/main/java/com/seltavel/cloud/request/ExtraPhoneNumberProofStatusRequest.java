/*
 * Sends a user id and a device id under REQ_AUTH_MO_EXT_STATUS. The reply type is BaseResponse
 * itself rather than a subclass, so no reply fields beyond those declared there are mapped.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import lombok.Builder;

@RequestType("REQ_AUTH_MO_EXT_STATUS")
public class ExtraPhoneNumberProofStatusRequest extends BaseRequest<BaseResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;

    @Builder
    public ExtraPhoneNumberProofStatusRequest(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }

    /**
     * Lombok fills this builder with setters and keeps the build method written here. Any id left
     * unset reaches the constructor as null.
     */
    public static class ExtraPhoneNumberProofStatusRequestBuilder {
        private String userId;
        private String deviceId;

        public ExtraPhoneNumberProofStatusRequest build() {
            return new ExtraPhoneNumberProofStatusRequest(userId, deviceId);
        }
    }
}
