/*
 * Sends a user id and a device id under REQ_ACCEPTANCE_CERT_LIST, with the reply typed as
 * GetAcceptanceCertListResponse. Both fields are final and set once.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import lombok.Builder;

@RequestType("REQ_ACCEPTANCE_CERT_LIST")
public class GetAcceptanceCertListRequest extends BaseRequest<GetAcceptanceCertListResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;

    @Builder
    public GetAcceptanceCertListRequest(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }

    /**
     * Lombok merges its setters into this builder and keeps the build method written here. Unset
     * ids reach the constructor as null because no null checks run.
     */
    public static class GetAcceptanceCertListRequestBuilder {
        private String userId;
        private String deviceId;

        public GetAcceptanceCertListRequest build() {
            return new GetAcceptanceCertListRequest(userId, deviceId);
        }
    }
}
