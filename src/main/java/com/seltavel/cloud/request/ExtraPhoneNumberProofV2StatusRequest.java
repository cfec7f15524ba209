/*
 * Sends a user id and a device id under REQ_AUTH_MOBILE_MO_EXT_STATUS. Like the other status
 * requests, it is typed to the plain BaseResponse.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import lombok.Builder;

@RequestType("REQ_AUTH_MOBILE_MO_EXT_STATUS")
public class ExtraPhoneNumberProofV2StatusRequest extends BaseRequest<BaseResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;

    /**
     * No null checks run here, so both the constructor and the builder accept missing ids, which
     * stay null in the request.
     */
    @Builder
    public ExtraPhoneNumberProofV2StatusRequest(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }

    public static class ExtraPhoneNumberProofV2StatusRequestBuilder {
        private String userId;
        private String deviceId;

        public ExtraPhoneNumberProofV2StatusRequest build() {
            return new ExtraPhoneNumberProofV2StatusRequest(userId, deviceId);
        }
    }
}
