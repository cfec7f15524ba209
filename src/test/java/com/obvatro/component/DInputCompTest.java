/*
 * Builds input, choice, tab, slider, picker and scroll components from Scr screen scripts run by
 * EngineScreen, then drives them by calls, clicks or dispatched touches and checks their state and
 * the messages in MpCommonCore.sent. A message reads as callCoreMethod, the view number 1, the
 * component's number, the handler name and its argument. In these scripts the first component
 * answers as 101, the second as 102 and so on. The sent helper only asks whether some message so
 * far contains a given part, so tests that expect a message again clear the list first.
 */
package com.obvatro.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.obvatro.EngineScreen;
import com.obvatro.component.numberpicker.NumberPickerView;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowLooper;
import mp_common.MpCommonCore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inputs, choices, tabs and scroll views, built and driven by the engine's screen script. */
@RunWith(RobolectricTestRunner.class)
public class DInputCompTest {
    /**
     * Unchecked generic: the type of the caller's variable picks T, so a component of another type
     * fails only at that assignment, with a ClassCastException.
     */
    private static <T> T comp(String name) {
        return EngineScreen.INSTANCE.component(name);
    }

    /**
     * Plain substring search over every message sent so far, including those of earlier steps
     * unless the list was cleared.
     */
    private static boolean sent(String part) {
        return MpCommonCore.sent.stream().anyMatch(s -> s.contains(part));
    }

    /**
     * Style fragment for a 200pt by 40pt component at x 10 and the given top; the tests step the
     * tops by 50.
     */
    private static String at(int top) {
        return "\"style\":{\"left\":\"10\",\"top\":\"" + top + "\",\"width\":\"200pt\",\"height\":\"40pt\"}";
    }

    @Test
    public void inputReportsItsTextAndThePasswordKeypadStopsAtItsLicenceCheck() {
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DInput", "in", "{\"id\":\"in\"," + at(10) + "}", true)
                .comp("DPWInput", "pw", "{\"id\":\"pw\",\"maxLength\":\"6\"," + at(60) + "}", true)
                .call("in", "setText", "[[\"s\",\"abc\"]]")
                .call("pw", "setShowTransKey", "[[\"b\",\"true\"]]")
                .build());
        DInput in = comp("in");
        DPWInput pw = comp("pw");
        // The secure keypad's licence check refuses (no licence key here): the keypad closes and the engine hears the cancel.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 102 onTransKeyCancel"));
        assertFalse(pw.isShowTransKeyD());
        // getTextD returns the text given by the engine's setText call in the script.
        assertEquals("abc", in.getTextD());
        in.getInputEditText().setText("abcd");
        // Setting the inner EditText's text is enough for component 101 to send onChange with the
        // whole new text, abcd.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 101 onChange abcd"));
    }

    @Test
    public void inputShowsTheTextAttributeAndKeepsTypedTextOnARedraw() {
        EngineScreen.INSTANCE.start(new Scr().comp("DInput", "in", "{\"id\":\"in\",\"text\":\"10\"," + at(10) + "}", true).build());
        DInput in = comp("in");
        // The text attribute is already in the EditText once start returns.
        assertEquals("10", in.getInputEditText().getText().toString());
        in.getInputEditText().setText("12");
        // The engine's style setters end in drawComponentD, which must not bring back the old text.
        in.drawComponentD();
        assertEquals("12", in.getTextD());
    }

    @Test
    public void checkSwitchToggleAndRadioSendTheirChanges() throws Exception {
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DCheckBox", "chk", "{\"id\":\"chk\",\"text\":\"Agree\"," + at(10) + "}", true)
                .comp("DSwitchButton", "sw", "{\"id\":\"sw\"," + at(60) + "}", true)
                .comp("DToggleButton", "tg", "{\"id\":\"tg\",\"toggleMaxCount\":\"2\",\"textList\":\"A|B\"," + at(110) + "}", true)
                .comp("DRadioBox", "r1", "{\"id\":\"r1\",\"text\":\"One\",\"group\":\"g\"," + at(160) + "}", true)
                .comp("DCheckBox", "on", "{\"id\":\"on\",\"select\":\"true\"," + at(210) + "}", true)
                .comp("DToggleButton", "tg0", "{\"id\":\"tg0\"," + at(260) + "}", true)
                .build());
        DCheckBox chk = comp("chk");
        chk.performClick();
        // The first click checks the unchecked box, so the message carries index 0 and bSelected
        // true from component 101.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 101 onSelected {\"iIndex\":\"0\",\"bSelected\":\"true\"}"));
        Thread.sleep(600);
        // setting the state it already has without an event does not mute the click after it
        ((DSwitchButton) comp("sw")).setSwitchStateNoEventD("off");
        ((DSwitchButton) comp("sw")).performClick();
        // The switch set to off without an event still sends its next click, now with sState true,
        // from component 102.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 102 onSwitch {\"sState\":\"true\"}"));
        Thread.sleep(600);
        DToggleButton tg = comp("tg");
        tg.performClick();
        // tg has the two texts A|B and one click moves it to index 1.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 103 onToggle {\"iIndex\":\"1\"}"));
        Thread.sleep(600);
        ((DRadioBox) comp("r1")).performClick();
        // For the radio box only the handler name is checked, not its argument.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 104 onSelected"));
        // A box checked by its attribute and unchecked by a tap reports its own index.
        Thread.sleep(600);
        ((DCheckBox) comp("on")).performClick();
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 105 onSelected {\"iIndex\":\"0\",\"bSelected\":\"false\"}"));
        // a toggle without texts shrinks its count below its index
        DToggleButton tg0 = comp("tg0");
        tg0.setToggleMaxCountD(0);
        assertEquals(0, tg0.getToggleIndexD());
    }

    @Test
    public void radioGroupSendsOnSelectedOnlyWhenTheSelectionChanges() {
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DRadioBoxGroup", "rg", "{\"id\":\"rg\"," + at(10) + "}", true)
                .call("rg", "setDataList", "[[\"a\",[\"One\",\"Two\"]]]")
                .build());
        // getChildComponents holds the items setDataList made, in list order, so item 1 is Two.
        DRadioBoxItem two = (DRadioBoxItem) ((DRadioBoxGroup) comp("rg")).getChildComponents().get(1);
        two.performClick();
        assertTrue(MpCommonCore.sent.toString(), sent("onSelected {\"iIndex\":\"1\",\"bSelected\":\"true\"}"));
        // a tap on the item already selected keeps the selection and sends nothing
        MpCommonCore.sent.clear();
        two.performClick();
        // Nothing at all named onSelected may be sent, since the list was cleared just before the
        // second tap.
        assertFalse(MpCommonCore.sent.toString(), sent("onSelected"));
        // the engine selects without an event, past an entry that is no number; a later tap is still sent
        ((DRadioBoxGroup) comp("rg")).setSelectedListNoEventD(new String[] {"x", "0"});
        two.performClick();
        // With item 0 now selected without a message, the tap on Two is a change again and must be
        // sent.
        assertTrue(MpCommonCore.sent.toString(), sent("onSelected {\"iIndex\":\"1\",\"bSelected\":\"true\"}"));
    }

    @Test
    public void checkBoxGroupSelectedWithoutAnEventStillSendsTheNextCheck() {
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DCheckBoxGroup", "cg", "{\"id\":\"cg\"," + at(10) + "}", true)
                .call("cg", "setDataList", "[[\"a\",[\"One\",\"Two\"]]]")
                .build());
        DCheckBoxGroup group = comp("cg");
        // Item 0 is checked without a message; the click on item 1 must then still be sent, with
        // index 1 and true.
        group.setSelectedListNoEventD(new String[] {"0"});
        ((DCheckBoxItem) group.getChildComponents().get(1)).performClick();
        assertTrue(MpCommonCore.sent.toString(), sent("onSelected {\"iIndex\":\"1\",\"bSelected\":\"true\"}"));
    }

    @Test
    public void radioBoxWithClickAlwaysReportsItsOwnIndexWhenTappedAgain() throws Exception {
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DRadioBox", "r1", "{\"id\":\"r1\",\"text\":\"One\",\"group\":\"always\",\"clickAlways\":\"true\"," + at(10) + "}", true)
                .comp("DRadioBox", "r2", "{\"id\":\"r2\",\"text\":\"Two\",\"group\":\"always\",\"clickAlways\":\"true\"," + at(60) + "}", true)
                .build());
        DRadioBox two = comp("r2");
        two.performClick();
        // r2 is the second box of the group, so its index is 1, and it is component 102.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 102 onSelected {\"iIndex\":\"1\",\"bSelected\":\"true\"}"));
        // the box already selected is tapped again: clickAlways sends it again, with the same index
        MpCommonCore.sent.clear();
        Thread.sleep(600);
        two.performClick();
        // The list was emptied before this tap, so the match can only come from the repeated tap.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 102 onSelected {\"iIndex\":\"1\",\"bSelected\":\"true\"}"));
        assertEquals(1, two.getIndexD());
    }

    @Test
    public void selectSendsTheChosenOption() {
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DSelect", "sel", "{\"id\":\"sel\"," + at(10) + "}", true)
                .comp("DOption", "o1", "{\"id\":\"o1\",\"text\":\"One\"}", false)
                .comp("DOption", "o2", "{\"id\":\"o2\",\"text\":\"Two\"}", false)
                .build());
        DSelect sel = comp("sel");
        DOption o2 = comp("o2");
        // The options are made by the script but put into the select only here, o1 before o2.
        sel.addComponent(comp("o1"));
        sel.addComponent(o2);
        o2.performClick();
        // A click on an option is enough for the select to send onSelectChange; its argument is
        // not checked.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 101 onSelectChange"));
    }

    @Test
    public void scrollViewReportsItsScroll() {
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DScrollView", "sv", "{\"id\":\"sv\",\"style\":{\"left\":\"0\",\"top\":\"60\",\"width\":\"200pt\",\"height\":\"100pt\"}}", true)
                .comp("DDiv", "tall", "{\"id\":\"tall\",\"style\":{\"width\":\"200pt\",\"height\":\"500pt\"}}", false)
                .call("sv", "setUseOnScroll", "[[\"b\",\"true\"]]")
                .build());
        DScrollView sv = comp("sv");
        // The 500pt child is added after start, giving the 100pt scroll view content five times
        // its height.
        sv.addComponent(comp("tall"));
        EngineScreen.INSTANCE.idleUntil(1000, () -> !sv.isLayoutRequested());
        sv.scrollTo(0, 120);
        // A height of 100 px for 100pt shows pt and px are one to one under this density.
        assertEquals(100, sv.getHeight());
        // scrollY is sent as the raw offset, 120, unquoted.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 101 onScroll {\"scrollY\":120}"));
    }

    /**
     * Sends one event whose down time and event time are both the current uptime, then recycles
     * it, so a gesture takes one call per event.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags the handle from its left end to the far right of the track and lets it settle. */
    private static void dragToEnd(DSlideButton sl) {
        touch(sl, MotionEvent.ACTION_DOWN, 5, 20);
        touch(sl, MotionEvent.ACTION_MOVE, sl.getWidth(), 20);
        touch(sl, MotionEvent.ACTION_UP, sl.getWidth(), 20);
        // Lets up to 500 ms of posted work run so the handle's move and the onChange message are
        // done before the caller checks.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void slideButtonSnapsToTheNearestStopAndInvalidStopsKeepTheDefaultTwo() {
        // A 40pt square handle on a 200pt-wide track.
        String size = "\"handleWidth\":\"40pt\",\"handleHeight\":\"40pt\",";
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DSlideButton", "sl", "{\"id\":\"sl\",\"locations\":\"0|50|100\"," + size + at(10) + "}", true)
                .comp("DSlideButton", "bad", "{\"id\":\"bad\",\"locations\":\"a|b|c\"," + size + at(60) + "}", true)
                .build());
        DSlideButton sl = comp("sl");
        // A touch beside the handle does not move it.
        touch(sl, MotionEvent.ACTION_DOWN, sl.getWidth() - 5, 20);
        touch(sl, MotionEvent.ACTION_UP, sl.getWidth() - 5, 20);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // No onChange was sent, since the touch beside the handle moved nothing.
        assertFalse(MpCommonCore.sent.toString(), sent("onChange"));
        dragToEnd(sl);
        // At the right end of the stops 0|50|100 the handle is on the third stop, index 2.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 101 onChange 2"));
        dragToEnd(comp("bad"));
        // a|b|c holds no numbers, so bad keeps two stops and its right end is index 1, sent by
        // component 102.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 102 onChange 1"));
    }

    /**
     * Collects every NumberPickerView under v, depth first in child order; for these pickers that
     * gives year, month and day in that order.
     */
    private static void pickers(View v, List<NumberPickerView> out) {
        if (v instanceof NumberPickerView) out.add((NumberPickerView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pickers(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void datePickerSendsTheDateADragSelects() {
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DDateTimePicker", "dp", "{\"id\":\"dp\",\"date\":\"20240115\",\"format\":\"yyyyMMdd\",\"style\":{\"left\":\"0\",\"top\":\"0\",\"width\":\"300pt\"}}", true)
                .build());
        List<NumberPickerView> list = new ArrayList<>();
        pickers(comp("dp"), list);
        // yyyyMMdd has three fields, so there are three pickers.
        assertEquals(3, list.size());
        NumberPickerView day = list.get(2);
        assertEquals(15, day.getValue());
        touch(day, MotionEvent.ACTION_DOWN, 10, 100);
        // Moves up one pixel at a time from y 100 and stops as soon as the day changes, so the
        // drag goes exactly one step, from 15 to 16.
        for (int y = 99; day.getValue() == 15 && y > 0; y--) touch(day, MotionEvent.ACTION_MOVE, 10, y);
        touch(day, MotionEvent.ACTION_UP, 10, 0);
        // The picked date comes back in the component's own format, yyyyMMdd.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 101 onDateTimeSelected {\"sDate\":\"20240116\"}"));
    }

    @Test
    public void datePickerWithSeparatorsShowsTwelveOClockAsZeroAndKeepsADragOverALayout() {
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DDateTimePicker", "dp", "{\"id\":\"dp\",\"date\":\"2024.01.15 12\",\"format\":\"yyyy.MM.dd hh\",\"style\":{\"left\":\"0\",\"top\":\"0\",\"width\":\"300pt\"}}", true)
                .build());
        DDateTimePicker dp = comp("dp");
        List<NumberPickerView> list = new ArrayList<>();
        pickers(dp, list);
        // hh is a 12-hour field, so 12 o'clock shows as 0 in the fourth picker.
        assertEquals(0, list.get(3).getValue());
        NumberPickerView day = list.get(2);
        touch(day, MotionEvent.ACTION_DOWN, 10, 100);
        for (int y = 99; day.getValue() == 15 && y > 0; y--) touch(day, MotionEvent.ACTION_MOVE, 10, y);
        touch(day, MotionEvent.ACTION_UP, 10, 0);
        // A fresh layout pass after the drag; the checks below show it keeps the year 2024 and the
        // picked day 16.
        dp.requestLayout();
        EngineScreen.INSTANCE.idleUntil(1000, () -> !dp.isLayoutRequested());
        list.clear();
        pickers(dp, list);
        assertEquals(2024, list.get(0).getValue());
        assertEquals(16, list.get(2).getValue());
    }

    @Test
    public void tappedTabIsSelectedAndSentAndTheEngineSelectsOneWithoutATap() {
        Scr scr = new Scr().comp("DTabbar", "tb", "{\"id\":\"tb\",\"clickAlways\":\"false\",\"style\":{\"left\":\"0\",\"top\":\"0\",\"width\":\"300pt\",\"height\":\"40pt\"}}", true);
        // The three tabs go into the bar only below, by addComponent, so their order A, B, C gives
        // the indexes 0, 1 and 2.
        for (String t : new String[] {"A", "B", "C"}) scr.comp("DTab", "tab" + t, "{\"id\":\"tab" + t + "\",\"text\":\"" + t + "\"}", false);
        EngineScreen.INSTANCE.start(scr.build());
        DTabbar tb = comp("tb");
        DTab a = comp("tabA"), b = comp("tabB"), c = comp("tabC");
        tb.addComponent(a);
        tb.addComponent(b);
        tb.addComponent(c);
        EngineScreen.INSTANCE.idleUntil(1000, () -> true);
        c.performClick();
        // C is the third tab, so its index is 2.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 101 onTabChanged {\"iIndex\":\"2\"}"));
        assertTrue(c.getSelectedState());
        assertFalse(a.getSelectedState());
        MpCommonCore.sent.clear();
        // With clickAlways off, a tap on the selected tab again sends nothing.
        c.performClick();
        assertFalse(MpCommonCore.sent.toString(), sent("onTabChanged"));
        tb.setSelectedItemIndexNoEventD(1);
        assertTrue(b.getSelectedState());
        assertEquals(1, tb.getSelectedItemIndexD());
        // The list was cleared before the repeated tap, so an onTabChanged here could only come
        // from that tap or from the silent selection.
        assertFalse(MpCommonCore.sent.toString(), sent("onTabChanged"));
    }

    /**
     * getGlobalVisibleRect is false when no part of the view is visible on screen, so hidden pages
     * and pages outside the window both count as not shown.
     */
    private static boolean shown(View v) {
        return v.getGlobalVisibleRect(new android.graphics.Rect());
    }

    @Test
    public void tappedTabShowsItsPageAndHidesTheOther() {
        // Taps go to the window's decor view, so they pass through the normal hit testing from the
        // top of the view tree.
        View root = EngineScreen.INSTANCE.start(new Scr()
                .comp("DTabbar", "tb", "{\"id\":\"tb\",\"style\":{\"left\":\"0\",\"top\":\"0\",\"width\":\"300pt\",\"height\":\"200pt\"}}", true)
                .comp("DTab", "tabA", "{\"id\":\"tabA\",\"text\":\"A\",\"style\":{\"height\":\"40pt\"}}", false)
                .comp("DTab", "tabB", "{\"id\":\"tabB\",\"text\":\"B\",\"style\":{\"height\":\"40pt\"}}", false)
                .comp("DDiv", "pageA", "{\"id\":\"pageA\"}", false)
                .comp("DDiv", "pageB", "{\"id\":\"pageB\"}", false)
                .on("tb", "addComponent", "tabA").on("tb", "addComponent", "tabB")
                .on("tb", "onAddTabDiv", "tabA", "pageA").on("tb", "onAddTabDiv", "tabB", "pageB")
                .show().build()).get().getWindow().getDecorView();
        View pageA = comp("pageA"), pageB = comp("pageB");
        EngineScreen.INSTANCE.idleUntil(1000, () -> shown(pageA));
        assertFalse(shown(pageB));
        // A person's tap at the middle of the second tab.
        View tabB = comp("tabB");
        int[] at = new int[2];
        // Window coordinates are the decor view's own, so half the tab's width and height added to
        // its top-left aims at its centre.
        tabB.getLocationInWindow(at);
        touch(root, MotionEvent.ACTION_DOWN, at[0] + tabB.getWidth() / 2f, at[1] + tabB.getHeight() / 2f);
        touch(root, MotionEvent.ACTION_UP, at[0] + tabB.getWidth() / 2f, at[1] + tabB.getHeight() / 2f);
        // Page B is awaited first; page A must then be hidden.
        EngineScreen.INSTANCE.idleUntil(1000, () -> shown(pageB));
        assertFalse(shown(pageA));
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 101 onTabChanged {\"iIndex\":\"1\"}"));
    }
}
