/*
 * Renders two lines into a 200×100 truecolour TextPng, encodes it, and reads the bytes back with
 * ImageIO, so the checks see the decoded PNG. A second test expects the constructor to throw when
 * the Sub filter is asked for.
 */
package com.alnolia.fido.uaf.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/** Transaction text to PNG: dark text on a white background; the PNG filters it can't write are refused. */
public class TextPngTest {

    @Test
    public void transactionTextBecomesAReadablePng() throws Exception {
        // The fifth argument is the filter type, as the second test shows by passing Sub there;
        // zero is given here.
        TextPng png = new TextPng(200, 100, (byte) 8, (byte) 0, (byte) 0, (byte) 0,
                TextPng.ColorType.Truecolour.val, null, null, null);
        png.drawString("Amount: 2000" + TextPng.newline + "Shop: ACME");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png.encodePNG()));
        assertEquals(200, img.getWidth());
        // Pixel (0,0) must be white; the mask drops the alpha byte that getRGB includes.
        assertEquals(0xFFFFFF, img.getRGB(0, 0) & 0xFFFFFF);
        int dark = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                // Only the lowest (blue) byte is tested; a pixel counts as dark below 128, and
                // more than 50 dark pixels mean text was drawn.
                dark += (img.getRGB(x, y) & 0xFF) < 128 ? 1 : 0;
            }
        }
        assertTrue("text drawn", dark > 50);
        // Column 5 at mid-height must stay white, so the text has to start to the right of it.
        assertEquals("left margin stays blank", 0xFFFFFF, img.getRGB(5, 50) & 0xFFFFFF);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aPngFilterOtherThanNoneIsRefused() {
        new TextPng(10, 10, (byte) 8, (byte) 0, TextPng.FilterType.Sub.val, (byte) 0,
                TextPng.ColorType.Truecolour.val, null, null, null);
    }
}
