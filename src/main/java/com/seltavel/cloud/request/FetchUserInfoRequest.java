/*
 * Requests user info under REQ_GET_USER_INFO for one user id, with a masking flag that goes
 * through BooleanYnConverter. The reply is typed as FetchUserInfoResponse.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.BooleanYnConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import lombok.Builder;

@RequestType("REQ_GET_USER_INFO")
@Builder
public class FetchUserInfoRequest extends BaseRequest<FetchUserInfoResponse> {
    @JsonName("user_id")
    private final String userId;
    // Masking stays on unless the builder turns it off.
    @JsonName("masking")
    @FieldConverter(BooleanYnConverter.class)
    @Builder.Default
    private boolean masking = true;

    /**
     * The class-level Builder reuses this constructor because it matches every field.
     * Builder.Default moves the true default into the builder, so a direct call must pass masking
     * explicitly.
     */
    public FetchUserInfoRequest(String userId, boolean masking) {
        this.userId = userId;
        this.masking = masking;
    }
}
