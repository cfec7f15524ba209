/*
 * Builds a REQ_SET_BILL_TRAIL call that records an action string and a count for one user, device
 * and certificate, with an acceptance flag. The answer is read as BaseResponse itself.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_SET_BILL_TRAIL")
public class BillTrailRequest extends BaseRequest<BaseResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;
    @JsonName("cert_id")
    private final String certificateId;
    @JsonName("action")
    private final String action;
    /**
     * This is a primitive, so if the builder never sets it the request carries 0. isAcceptance
     * likewise defaults to false.
     */
    @JsonName("count")
    private final int count;
    @JsonName("is_acceptance")
    private final boolean isAcceptance;

    @Builder
    public BillTrailRequest(String userId, String deviceId, String certificateId, String action, int count, boolean isAcceptance) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certificateId = certificateId;
        this.action = action;
        this.count = count;
        this.isAcceptance = isAcceptance;
    }
}
