/*
 * Records a user's agreement to given terms-of-use and privacy-policy versions; the request type
 * REQ_TERMS_OF_USE_AGREE tags it, and its reply is typed as a plain BaseResponse.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import lombok.Builder;

@RequestType("REQ_TERMS_OF_USE_AGREE")
public class ConditionsOfUseAgreeRequest extends BaseRequest<BaseResponse> {

    @JsonName("user_id")
    private final String userId;

    @JsonName("terms_of_use_ver")
    private final String conditionsOfUseVer;
    @JsonName("privacy_agree_ver")
    private final String privacyPolicyVer;

    /**
     * No argument is checked here, so null versions pass straight into the fields.
     */
    @Builder
    public ConditionsOfUseAgreeRequest(String userId, String conditionsOfUseVer, String privacyPolicyVer) {
        this.userId = userId;
        this.conditionsOfUseVer = conditionsOfUseVer;
        this.privacyPolicyVer = privacyPolicyVer;
    }
}
