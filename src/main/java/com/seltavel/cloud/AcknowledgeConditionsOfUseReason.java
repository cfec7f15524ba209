/*
 * Plain enum of three constants with no fields or behaviour of their own.
 */
package com.seltavel.cloud;

public enum AcknowledgeConditionsOfUseReason {
    regular,
    updated,
    duplicatedUserInfo;

    private AcknowledgeConditionsOfUseReason() {
    }
}
