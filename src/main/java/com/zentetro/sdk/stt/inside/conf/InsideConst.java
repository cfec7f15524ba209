/*
 * Holds the speech recognizer's status values as a nested enum.
 */
package com.zentetro.sdk.stt.inside.conf;

public class InsideConst {
    /** 음성 인식 상태 */
    public enum Status {
        IDLE, LISTENING, RECOGNIZING, STOPPED
    }
}
