package com.quarira.transkey.pattern.zhanghai;

/** What the pattern screen tells the user. */
public enum PatternStatus {
    DRAW, TOO_SHORT
}
