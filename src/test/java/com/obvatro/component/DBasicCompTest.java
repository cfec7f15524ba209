/*
 * Builds small screens through Scr and EngineScreen, then checks the native components the script
 * creates. It checks their pixel layout, their attributes, and the events they send back to the
 * engine through MpCommonCore.sent. comp looks components up by the names given in the script, and
 * sent checks whether any recorded engine message contains a fragment. The image test also serves
 * a PNG from a local HttpServer so that a DImage can load it from a URL.
 */
package com.obvatro.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import com.obvatro.EngineScreen;
import com.obvatro.manager.DResourceManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import mp_common.MpCommonCore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Body, div, layout nesting, label, button and image, built and driven by the engine's screen script. */
@RunWith(RobolectricTestRunner.class)
public class DBasicCompTest {
    /**
     * The cast is unchecked and takes whatever type the caller assigns. A wrong type fails at the
     * caller's assignment with a ClassCastException.
     */
    private static <T> T comp(String name) {
        return EngineScreen.INSTANCE.component(name);
    }

    private static boolean sent(String part) {
        return MpCommonCore.sent.stream().anyMatch(s -> s.contains(part));
    }

    @Test
    public void bodyDivAndLayoutNestingTakePositionsSizesAndColoursFromTheAttributes() {
        // The trailing boolean is true only for body, and the test attaches the other four
        // components itself below.
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DBody", "body", "{\"id\":\"body\",\"style\":{\"left\":\"0\",\"top\":\"0\",\"width\":\"300pt\",\"height\":\"400pt\",\"backgroundColor\":\"#F4F6FA\"}}", true)
                .comp("DDiv", "row", "{\"id\":\"row\",\"style\":{\"width\":\"200pt\",\"height\":\"100pt\",\"flexDirection\":\"row\",\"paddingLeft\":\"10pt\",\"backgroundColor\":\"#FF0000\"}}", false)
                .comp("DLabel", "lab", "{\"id\":\"lab\",\"text\":\"Hello\",\"style\":{\"width\":\"50pt\",\"height\":\"20pt\",\"color\":\"#00FF00\"}}", false)
                .comp("DButton", "btn", "{\"id\":\"btn\",\"text\":\"Go\",\"style\":{\"width\":\"60pt\",\"height\":\"30pt\"}}", false)
                .comp("DDiv", "abs", "{\"id\":\"abs\",\"style\":{\"position\":\"absolute\",\"left\":\"20pt\",\"top\":\"150pt\",\"width\":\"40pt\",\"height\":\"40pt\"}}", false)
                .build());
        DBody body = comp("body");
        DDiv row = comp("row");
        DDiv abs = comp("abs");
        DLabel lab = comp("lab");
        DButton btn = comp("btn");
        // The engine hands each child to its layout (DCommonLayoutProtocol.addComponent).
        body.addComponent(row);
        body.addComponent(abs);
        row.addComponent(lab);
        row.addComponent(btn);
        // Waits for the layout pass requested by the addComponent calls, so the sizes below are
        // measured values.
        EngineScreen.INSTANCE.idleUntil(1000, () -> !body.isLayoutRequested());

        assertTrue(body.getParent() instanceof DMainLayout);
        // 300pt is expected to measure 300 pixels, so pt values map one to one on this test's
        // display.
        assertEquals(300, body.getWidth());
        assertEquals(400, body.getHeight());
        assertEquals(200, row.getWidth());
        assertEquals(100, row.getHeight());
        // lab starts at 10, the row's paddingLeft. btn starts at 60, which is 10 plus lab's 50pt
        // width, because flexDirection row places children side by side.
        assertEquals(10, lab.getLeft());
        assertEquals(50, lab.getWidth());
        assertEquals(60, btn.getLeft());
        assertEquals(60, btn.getWidth());
        assertEquals(30, btn.getHeight());
        // abs takes left 20 and top 150 straight from its style because its position is absolute,
        // not from the flow of the body.
        assertEquals(20, abs.getLeft());
        assertEquals(150, abs.getTop());
        assertEquals("#FF0000", row.getBackgroundColorD().toUpperCase());

        // The engine's setWidth stays when a later setTop redraws the div from its style.
        abs.setWidthD("60pt");
        // The top is given as a plain number while the width used pt. The width assert then checks
        // that the redraw kept 60 rather than going back to the style's 40.
        abs.setTopD("160");
        EngineScreen.INSTANCE.idleUntil(1000, () -> !body.isLayoutRequested());
        assertEquals(60, abs.getWidth());
    }

    @Test
    public void labelTextAndButtonClickGoThroughTheEngine() {
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DLabel", "lab", "{\"id\":\"lab\",\"text\":\"Hello\",\"style\":{\"left\":\"10\",\"top\":\"10\",\"width\":\"100pt\",\"height\":\"20pt\"}}", true)
                .comp("DButton", "ok", "{\"id\":\"ok\",\"text\":\"OK\",\"useClickEvent\":\"true\",\"style\":{\"left\":\"10\",\"top\":\"40\",\"width\":\"100pt\",\"height\":\"40pt\"}}", true)
                .comp("DButton", "off", "{\"id\":\"off\",\"text\":\"Off\",\"useClickEvent\":\"true\",\"style\":{\"left\":\"10\",\"top\":\"100\",\"width\":\"100pt\",\"height\":\"40pt\"}}", true)
                .call("lab", "setText", "[[\"s\",\"World\"]]")
                .call("off", "setEnable", "[[\"b\",\"false\"]]")
                .call("ok", "setDisableTextColor", "[[\"s\",\"#888888\"]]")
                .build());
        DLabel lab = comp("lab");
        DButton ok = comp("ok");
        DButton off = comp("off");
        // setText ran as a script step after the label was created, so the label already shows
        // World when start returns.
        assertEquals("World", lab.getTextD());

        ok.performClick();
        // Passing the sent list as the assert message prints every recorded engine call if the
        // click is not found.
        assertTrue(MpCommonCore.sent.toString(), sent("callCoreMethod 1 102 onClick"));
        // A disabled button sends nothing.
        off.performClick();
        assertFalse(off.isEnabled());
        assertFalse(MpCommonCore.sent.toString(), sent("callCoreMethod 1 103 onClick"));
        // With a disabled colour and no pressed one, a pressed button keeps its normal colour.
        int[] pressed = {android.R.attr.state_enabled, android.R.attr.state_pressed};
        // 0xFF000000 is opaque black, the colour expected for the enabled and pressed state when
        // no pressed colour is set. The default of 0 would come back only if no state matched.
        assertEquals(0xFF000000, ok.getMDlabel().getTextColors().getColorForState(pressed, 0));
    }

    @Test
    public void aLongClickEventTurnedOnByTheEngineReachesIt() {
        EngineScreen.INSTANCE.start(new Scr()
                .comp("DButton", "hold", "{\"id\":\"hold\",\"text\":\"Hold\",\"style\":{\"left\":\"10\",\"top\":\"40\",\"width\":\"100pt\",\"height\":\"40pt\"}}", true)
                .build());
        DButton hold = comp("hold");
        // The script never turns on long-click, so the setter is called directly before
        // performLongClick.
        hold.setUseLongClickEventD(true);
        hold.performLongClick();
        assertTrue(MpCommonCore.sent.toString(), sent("onLongClick"));
    }

    /**
     * Encodes a 4x3 bitmap filled with one colour as PNG bytes. The local image's intrinsic width
     * is later checked against the 4.
     */
    private static byte[] png(int color) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void imageShowsALocalFileAndAUrl() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] remote = png(0xFF0000FF);
        server.createContext("/img.png", ex -> {
            ex.getResponseHeaders().add("Content-Type", "image/png");
            ex.sendResponseHeaders(200, remote.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(remote); }
        });
        server.start();
        try {
            // The local file is written under DResourceManager's image path so that the src value
            // local.png refers to it.
            File local = new File(DResourceManager.INSTANCE.getImagePath() + "local.png");
            local.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(local)) { o.write(png(0xFF00FF00)); }
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img.png";
            EngineScreen.INSTANCE.start(new Scr()
                    .comp("DImage", "loc", "{\"id\":\"loc\",\"src\":\"local.png\",\"style\":{\"left\":\"0\",\"top\":\"0\",\"width\":\"40pt\",\"height\":\"30pt\"}}", true)
                    .comp("DImage", "net", "{\"id\":\"net\",\"url\":\"" + url + "\",\"style\":{\"left\":\"0\",\"top\":\"50\",\"width\":\"40pt\",\"height\":\"30pt\"}}", true)
                    .build());
            DImage loc = comp("loc");
            DImage net = comp("net");
            assertNotNull(loc.getDrawable());
            assertEquals(4, loc.getDrawable().getIntrinsicWidth());
            // The URL image is waited for, up to ten seconds, because it may arrive after start
            // returns.
            EngineScreen.INSTANCE.idleUntil(10000, () -> net.getDrawable() != null);
            assertEquals(View.VISIBLE, net.getVisibility());
        } finally {
            // stop(0) shuts the server down at once, and runs even when an assert failed.
            server.stop(0);
        }
    }
}
