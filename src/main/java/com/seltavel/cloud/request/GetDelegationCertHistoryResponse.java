/*
 * Holds delegation history entries under the "history" key; getHistory returns an empty array in
 * place of a null field.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.models.DelegationCertHistory;

public class GetDelegationCertHistoryResponse extends BaseResponse {
    @JsonName("history")
    private DelegationCertHistory[] history;

    public DelegationCertHistory[] getHistory() {
        return history == null ? new DelegationCertHistory[0] : history;
    }
}
