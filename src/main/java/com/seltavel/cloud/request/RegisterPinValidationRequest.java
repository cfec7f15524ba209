/*
 * Registers PIN validation entries, tagged REQ_REG_VALID_PWD and answered with a
 * RegisterPinValidationResponse; the builder sets user, device, the entries and an acceptance
 * flag.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_REG_VALID_PWD")
public class RegisterPinValidationRequest extends BaseRequest<RegisterPinValidationResponse> {
    @JsonName("user_id")
    private final String userId;

    @JsonName("device_id")
    private final String deviceId;

    /**
     * An array of PinValidation objects goes out under the cert_ids key, the same key that holds
     * plain id strings in the certificate requests.
     */
    @JsonName("cert_ids")
    private final PinValidation[] validations;

    @JsonName("is_acceptance")
    private final boolean isAcceptance;

    @Builder
    public RegisterPinValidationRequest(String userId, String deviceId, PinValidation[] validations, boolean isAcceptance) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.validations = validations;
        this.isAcceptance = isAcceptance;
    }
}
