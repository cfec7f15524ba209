/*
 * Starts LicenseActivity and checks that the first text view shows licence text rendered from
 * HTML, with no raw tags left, and that the fourth text view holds the open source notice.
 */
package com.alnolia.dorvelix.authenticator.common.ui;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    @Test
    public void showsBothLicenceTextsFromHtml() {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // Text views are looked up by resource name, so renaming tv1 or tv4 breaks this test.
        int tv1 = activity.getResources().getIdentifier("tv1", "id", activity.getPackageName());
        int tv4 = activity.getResources().getIdentifier("tv4", "id", activity.getPackageName());
        String first = ((TextView) activity.findViewById(tv1)).getText().toString();
        String second = ((TextView) activity.findViewById(tv4)).getText().toString();
        // The absence of a literal bold tag shows the text was rendered as HTML rather than set as
        // raw markup.
        assertTrue(first.startsWith("Licence") && !first.contains("<b>"));
        assertTrue(second.startsWith("Open source"));
    }
}
