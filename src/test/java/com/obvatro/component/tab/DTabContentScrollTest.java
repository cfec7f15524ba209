/*
 * Robolectric tests of DTabContentScroll paging: a move settles on its page and is reported once
 * even when asked twice, hidden pages take no width, and a move past the last visible page stays
 * in range.
 */
package com.obvatro.component.tab;

import static org.junit.Assert.assertEquals;

import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DTabContentScrollTest {

    /**
     * Builds a pager of blank pages laid out at 300 by 200, so each visible page is 300 px wide;
     * every reported page index goes into moved.
     */
    private DTabContentScroll pager(int pages, List<Integer> moved) {
        DTabContentScroll pager = new DTabContentScroll(RuntimeEnvironment.getApplication());
        for (int i = 0; i < pages; i++) pager.addPageView(new View(RuntimeEnvironment.getApplication()));
        pager.setOnPageMovedListener(moved::add);
        pager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 300, 200);
        return pager;
    }

    @Test
    public void movePageSettlesOnThePageAndReportsItOnce() {
        List<Integer> moved = new ArrayList<>();
        DTabContentScroll pager = pager(3, moved);
        pager.movePage(2);
        pager.movePage(2);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Calling computeScroll by hand finishes the scroll once the looper has idled for a
        // second.
        pager.computeScroll();
        assertEquals(2, pager.getSelectedPageIndex());
        assertEquals(List.of(2), moved);
        // Page 2 starts at 2 × 300 = 600.
        assertEquals(600, pager.getChildAt(2).getLeft());
    }

    @Test
    public void hiddenPagesTakeNoPlaceAndMovesStayInRange() {
        List<Integer> moved = new ArrayList<>();
        DTabContentScroll pager = pager(3, moved);
        pager.setPageVisible(1, false);
        pager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 300, 200);
        assertEquals(2, pager.getVisiblePageCount());
        assertEquals(3, pager.getTotalPageCount());
        // With page 1 hidden, page 2 follows page 0 directly at 300.
        assertEquals(300, pager.getChildAt(2).getLeft());
        // Target 5 is past the end and ends on index 1, and that index is reported with no looper
        // idling.
        pager.movePage(5);
        assertEquals(1, pager.getSelectedPageIndex());
        assertEquals(List.of(1), moved);
    }
}
