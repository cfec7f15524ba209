/*
 * Asks, by user, device and certificate id, for the delegation user list, tagged
 * REQ_DELEGATION_USER_LIST and answered by an AcceptanceUserListResponse.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import lombok.Builder;

@RequestType("REQ_DELEGATION_USER_LIST")
public class GetAcceptanceUserListRequest extends BaseRequest<AcceptanceUserListResponse> {

    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;
    @JsonName("cert_id")
    private final String certId;

    /**
     * Unlike ConnectionHistoryRequest, no id is null-checked here.
     */
    @Builder
    public GetAcceptanceUserListRequest(String userId, String deviceId, String certId) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certId = certId;
    }
}
