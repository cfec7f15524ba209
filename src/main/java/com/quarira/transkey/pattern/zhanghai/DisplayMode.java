package com.quarira.transkey.pattern.zhanghai;

/** How the drawn pattern shows: as drawn, as accepted, as refused. */
public enum DisplayMode {
    CORRECT, ANIMATE, WRONG
}
