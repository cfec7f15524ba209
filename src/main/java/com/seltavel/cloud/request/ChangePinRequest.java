/*
 * Sends under REQ_UPDATE_PWD a user id, a device id and an array of ChangePinCertificate entries,
 * the same type ChangePinPhase1Response returns. The reply is typed as ChangePinResponse.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import lombok.AccessLevel;
import lombok.Builder;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

@RequestType("REQ_UPDATE_PWD")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class ChangePinRequest extends BaseRequest<ChangePinResponse> {
    @NonNull
    @JsonName("user_id")
    String userId;
    @NonNull
    @JsonName("device_id")
    String deviceId;
    @NonNull
    @JsonName("certs")
    ChangePinCertificate[] certificates;

    /**
     * Lombok checks reject a null userId, deviceId or certificates array with
     * NullPointerException. Null entries inside the array are not checked here.
     */
    @Builder
    public ChangePinRequest(@NonNull String userId, @NonNull String deviceId, @NonNull ChangePinCertificate[] certificates) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certificates = certificates;
    }
}
