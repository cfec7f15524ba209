/*
 * Sends a user id and a device id under REQ_AUTH_MOBILE_MO_EXT, with the reply typed as
 * PhoneNumberProofV2Response, the same reply type PhoneNumberProofV2Request uses.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import lombok.Builder;

@RequestType("REQ_AUTH_MOBILE_MO_EXT")
public class ExtraPhoneNumberProofV2Request extends BaseRequest<PhoneNumberProofV2Response> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;

    @Builder
    public ExtraPhoneNumberProofV2Request(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }

    /**
     * Only build is written out here, and Lombok adds the userId and deviceId setters. A builder
     * used without them yields a request with both fields null.
     */
    public static class ExtraPhoneNumberProofV2RequestBuilder {
        private String userId;
        private String deviceId;

        public ExtraPhoneNumberProofV2Request build() {
            return new ExtraPhoneNumberProofV2Request(userId, deviceId);
        }
    }
}
