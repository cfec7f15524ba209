package com.quarira.transkey.pattern.zhanghai;

import java.util.List;

/** Told as a pattern is drawn on a {@link PatternView2}. */
public interface PatternListener {
    void onPatternStart();

    void onPatternCleared();

    void onPatternCellAdded(List<PatternCell> pattern);

    void onPatternDetected(List<PatternCell> pattern);
}
