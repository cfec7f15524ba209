package com.zenvatra.saib.sdk;

import com.zenvatra.saib.api.AIBResult;

/** Where a task hands the events of its engine run. */
public interface OnEventListener {
    void sendEvent(AIBResult result);
}
