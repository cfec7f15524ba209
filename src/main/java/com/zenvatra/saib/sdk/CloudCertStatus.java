package com.zenvatra.saib.sdk;

/** Where a group's cloud-certificate interactions stand. */
public enum CloudCertStatus {
    NONE, READY, QUEUE, START, ERROR
}
