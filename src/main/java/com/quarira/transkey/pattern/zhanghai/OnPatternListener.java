package com.quarira.transkey.pattern.zhanghai;

import java.util.List;

/** Told as a pattern is drawn on a {@link PatternView}. */
public interface OnPatternListener {
    void onPatternStart();

    void onPatternCleared();

    void onPatternCellAdded(List<Cell> pattern);

    void onPatternDetected(List<Cell> pattern);
}
