package com.quarira.transkey.pattern.zhanghai;

/** What the second pattern screen tells the user. */
public enum PatternMessage {
    DRAW, TOO_SHORT
}
