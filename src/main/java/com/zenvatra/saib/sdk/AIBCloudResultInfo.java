package com.zenvatra.saib.sdk;

import com.zenvatra.saib.api.AIBResult;

/** A cloud-certificate interaction waiting for the others of its group. */
public class AIBCloudResultInfo {
    public final String taskId;
    public final AIBResult result;

    public AIBCloudResultInfo(String taskId, AIBResult result) {
        this.taskId = taskId;
        this.result = result;
    }
}
