/*
 * Asks under REQ_BEFORE_UPDATE_PWD for the certificates named by id for one user and device, with
 * the reply typed as ChangePinPhase1Response. FieldDefaults makes every field private and final.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import lombok.AccessLevel;
import lombok.Builder;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

@RequestType("REQ_BEFORE_UPDATE_PWD")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class ChangePinPhase1Request extends BaseRequest<ChangePinPhase1Response> {
    @NonNull
    @JsonName("user_id")
    String userId;
    @NonNull
    @JsonName("device_id")
    String deviceId;
    @NonNull
    @JsonName("cert_ids")
    String[] certificateIds;

    /**
     * Each NonNull parameter gets a Lombok check that throws NullPointerException on null. An
     * empty certificateIds array still passes.
     */
    @Builder
    public ChangePinPhase1Request(@NonNull String userId, @NonNull String deviceId, @NonNull String[] certificateIds) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certificateIds = certificateIds;
    }
}
