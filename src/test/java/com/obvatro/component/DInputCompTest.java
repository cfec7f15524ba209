package com.obvatro.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvatro.EngineScreen;
import mp_common.MpCommonCore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inputs, choices, tabs and scroll views, built and driven by the engine's screen script. */
@RunWith(RobolectricTestRunner.class)
public class DInputCompTest {
    private static <T> T comp(String name) {
        return EngineScreen.INSTANCE.component(name);
    }

    private static boolean sent(String part) {
        return MpCommonCore.sent.stream().anyMatch(s -> s.contains(part));
    }

    private static String at(int top) {
        return "\"style\":{\"left\":\"10\",\"top\":\"" + top + "\",\"width\":\"200pt\",\"height\":\"40pt\"}";
    }

    @Test
    public void inputReportsItsTextToTheEngine() {
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DInput", "in", "{\"id\":\"in\"," + at(10) + "}", true)
                .call("in", "setText", "[[\"s\",\"abc\"]]")
                .build());
        DInput in = comp("in");
        assertEquals("abc", in.getTextD());
        in.getInputEditText().setText("abcd");
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 101 onChange abcd"));
    }

    @Test
    public void checkSwitchToggleAndRadioSendTheirChanges() throws Exception {
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DCheckBox", "chk", "{\"id\":\"chk\",\"text\":\"Agree\"," + at(10) + "}", true)
                .comp("DSwitchButton", "sw", "{\"id\":\"sw\"," + at(60) + "}", true)
                .comp("DToggleButton", "tg", "{\"id\":\"tg\",\"toggleMaxCount\":\"2\",\"textList\":\"A|B\"," + at(110) + "}", true)
                .comp("DRadioBox", "r1", "{\"id\":\"r1\",\"text\":\"One\",\"group\":\"g\"," + at(160) + "}", true)
                .build());
        DCheckBox chk = comp("chk");
        chk.performClick();
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 101 onSelected {\"iIndex\":\"0\",\"bSelected\":\"true\"}"));
        Thread.sleep(600);
        ((DSwitchButton) comp("sw")).performClick();
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 102 onSwitch {\"sState\":\"true\"}"));
        Thread.sleep(600);
        DToggleButton tg = comp("tg");
        tg.performClick();
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 103 onToggle {\"iIndex\":\"1\"}"));
        Thread.sleep(600);
        ((DRadioBox) comp("r1")).performClick();
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 104 onSelected"));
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
        sel.addComponent(comp("o1"));
        sel.addComponent(o2);
        o2.performClick();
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
        sv.addComponent(comp("tall"));
        EngineScreen.INSTANCE.idleUntil(1000, () -> !sv.isLayoutRequested());
        sv.scrollTo(0, 120);
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 101 onScroll {\"scrollY\":" + sv.getScrollY() + "}") && sv.getScrollY() > 0);
    }
}
