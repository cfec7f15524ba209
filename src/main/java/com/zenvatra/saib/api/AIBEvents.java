package com.zenvatra.saib.api;

/** Receives a scraping task's events: progress, interactions and its result (type 1). */
public interface AIBEvents {
    void onResult(int type, AIBResult result);
}
