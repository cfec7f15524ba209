package com.ellazo.kezc.sign;

import android.content.Intent;

/**
 * Broadcast actions of a certificate input step; the action string is the constant's name.
 */
public enum ACTION {
    ACTION_CAS_CERT_ISSUE_START,
    ACTION_CAS_CERT_ISSUE_SUCCEED,
    ACTION_CAS_CERT_ISSUE_FAILED;

    /** True when the intent carries this action. */
    public boolean included(Intent intent) {
        return intent != null && name().equals(intent.getAction());
    }
}
