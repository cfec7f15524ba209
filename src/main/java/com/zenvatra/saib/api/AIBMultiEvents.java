package com.zenvatra.saib.api;

import java.util.ArrayList;

/** Receives a group's events as they come and its results once every task has ended. */
public interface AIBMultiEvents {
    void onProgress(int type, AIBResult result);

    void onResult(ArrayList<AIBResult> results);
}
