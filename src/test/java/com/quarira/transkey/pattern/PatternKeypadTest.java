/*
 * Tests the pattern-lock activities and their two managers under Robolectric. Each is started from
 * an intent naming the SEED algorithm with a 16-byte key array. Without a licence the activities
 * finish cancelled and the managers add no view, each reporting an error that ends in -1. The
 * remaining tests get past that check by writing straight into the package-visible view data and
 * cipher, then calling the submit or detection path. They decrypt the last 16-byte block of the
 * padded result to show that padding blocks are zero when random padding is off.
 */
package com.quarira.transkey.pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.RelativeLayout;

import com.quarira.transkey.ITransKeyActionListener;
import com.quarira.transkey.TransKeyCipher;
import com.quarira.transkey.Utils;
import com.quarira.transkey.TransKeyViewData;
import com.quarira.transkey.pattern.zhanghai.Cell;
import com.quarira.transkey.pattern.zhanghai.PatternCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PatternKeypadTest {

    /**
     * Builds the launch intent; the class argument only sets the component, so Activity.class is
     * enough for the manager tests.
     */
    private static Intent patternIntent(Class<?> activity) {
        return new Intent(RuntimeEnvironment.getApplication(), activity)
                .putExtra("mTK_cryptAlgorithm", "SEED")
                .putExtra("mTK_secureKey", new byte[16]);
    }

    /**
     * During setup() the licence check must finish the activity with RESULT_CANCELED and an error
     * message ending in -1.
     */
    @Test
    public void patternActivityStopsAtItsLicenceCheck() {
        TransKeyPatternActivity activity = Robolectric.buildActivity(TransKeyPatternActivity.class,
                patternIntent(TransKeyPatternActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("mTK_errorMessage").endsWith("-1"));
    }

    @Test
    public void patternActivity2StopsAtItsLicenceCheck() {
        TransKeyPatternActivity2 activity = Robolectric.buildActivity(TransKeyPatternActivity2.class,
                patternIntent(TransKeyPatternActivity2.class)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("mTK_errorMessage").endsWith("-1"));
    }

    /**
     * Both managers must return a negative value from addPatternCtrlView, the parent must stay
     * empty, and the last toast must end in -1.
     */
    @Test
    public void patternManagersAddNoViewWithoutALicence() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(host);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(300, 300);

        TransKeyPatternManager manager = new TransKeyPatternManager(host, patternIntent(Activity.class), parent);
        assertTrue(manager.addPatternCtrlView(lp) < 0);
        TransKeyPatternManager2 manager2 = new TransKeyPatternManager2(host, patternIntent(Activity.class), parent);
        assertTrue(manager2.addPatternCtrlView(lp) < 0);
        assertEquals(0, parent.getChildCount());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("-1"));
    }

    /**
     * Each cell added writes one 16-byte encrypted block into the view data, in drawing order.
     * After (1,2) and then (0,0), dataLength is 2. Bytes 16 to 31 hold the block for (0,0), which
     * must decrypt with leading bytes 11 and 1. clearPattern must reset dataLength to 0.
     */
    @Test
    public void eachDotDrawnIsOneEncryptedBlock() {
        TransKeyPatternView view = new TransKeyPatternView(RuntimeEnvironment.getApplication());
        TransKeyCipher cipher = new TransKeyCipher("SEED");
        cipher.generateSecureKey();
        view.setTransKeyCipher(cipher);
        view.setTransKeyViewData(new TransKeyViewData(null));
        view.addCellToPattern(new Cell(1, 2));
        view.addCellToPattern(new Cell(0, 0));

        TransKeyViewData data = view.getTransKeyViewData();
        assertEquals(2, data.dataLength);
        byte[] second = cipher.decryptData(java.util.Arrays.copyOfRange(data.cipherData, 16, 32), 16);
        assertEquals(11, second[0]);
        assertEquals(1, second[1]);
        view.clearPattern();
        assertEquals(0, view.getTransKeyViewData().dataLength);
    }

    /** The last block of a padded result, decrypted: a dummy block with random padding off is all zeros. */
    private static byte[] lastPaddingBlock(Intent result, TransKeyCipher cipher) {
        // Takes the last 32 hex characters of the padded string, which are exactly one 16-byte
        // block, turns them into bytes and decrypts them with the same cipher.
        String padded = result.getStringExtra("mTK_cipherDataExPadding");
        return cipher.decryptData(Utils.hexToByteArray(padded.substring(padded.length() - 32)), 16);
    }

    /**
     * The licence check has already finished this activity as cancelled. The test then fills its
     * view data by hand with one encrypted block and room for three. submitResult must replace the
     * result with RESULT_OK and append (3 − 1) × 32 = 64 hex characters of padding.
     */
    @Test
    public void patternActivity2PadsWithZeroBlocksWhenRandomPaddingIsOff() {
        TransKeyPatternActivity2 activity = Robolectric.buildActivity(TransKeyPatternActivity2.class,
                patternIntent(TransKeyPatternActivity2.class)).setup().get();
        TransKeyViewData data = activity.transKeyViewData;
        // cipherData holds exactly one encrypted block so that a dataLength of 1 is consistent.
        data.cipherData = activity.transKeyCipher.encryptData(new byte[16], 16);
        data.dataLength = 1;
        data.maxDataLength = 3;
        data.randomPadding = false;

        activity.submitResult();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(result.getStringExtra("mTK_cipherDataEx").length() + 2 * 32,
                result.getStringExtra("mTK_cipherDataExPadding").length());
        assertArrayEquals(new byte[16], lastPaddingBlock(result, activity.transKeyCipher));
    }

    /**
     * With random padding off and a minimum size of one, one detected dot must be padded with 15
     * more blocks, that is 15 × 32 = 480 hex characters. The final block must decrypt to all
     * zeros.
     */
    @Test
    public void patternManagerPadsWithZeroBlocksWhenRandomPaddingIsOff() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TransKeyPatternManager manager = new TransKeyPatternManager(host, patternIntent(Activity.class),
                new RelativeLayout(host));
        manager.viewData.insertRandomPadding = false;
        manager.viewData.minimumSize = 1;
        // getPatternView is a static accessor on the manager; the view it returns also holds the
        // cipher used later to decrypt the result.
        TransKeyPatternView view = TransKeyPatternManager.getPatternView(manager);
        // Gives the view's data one encrypted block; onPatternDetected below receives a matching
        // one-cell list.
        view.addCellToPattern(new Cell(0, 0));
        Intent[] done = new Intent[1];
        manager.setiTransKeyActionListener(new ITransKeyActionListener() {
            @Override public void cancel(Intent data) { }
            @Override public void done(Intent data) { done[0] = data; }
        });

        // done must run within this call, since done[0] is read right after it returns.
        manager.onPatternDetected(Arrays.asList(new Cell(0, 0)));

        assertEquals(done[0].getStringExtra("mTK_cipherDataEx").length() + 15 * 32,
                done[0].getStringExtra("mTK_cipherDataExPadding").length());
        assertArrayEquals(new byte[16], lastPaddingBlock(done[0], view.getTransKeyCipher()));
    }

    /**
     * Manager2 takes its padded length from the view data: one block out of three gives two
     * padding blocks, 64 more hex characters, and the final block must decrypt to zeros.
     */
    @Test
    public void patternManager2PadsWithZeroBlocksWhenRandomPaddingIsOff() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TransKeyPatternManager2 manager = new TransKeyPatternManager2(host, patternIntent(Activity.class),
                new RelativeLayout(host));
        TransKeyPatternView2 view = TransKeyPatternManager2.getPatternView(manager);
        TransKeyViewData data = view.getTransKeyViewData();
        data.cipherData = view.getTransKeyCipher().encryptData(new byte[16], 16);
        data.dataLength = 1;
        data.paddedLength = 3;
        data.randomPadding = false;
        data.minCells = 1;
        Intent[] done = new Intent[1];
        manager.setiTransKeyActionListener(new ITransKeyActionListener() {
            @Override public void cancel(Intent data) { }
            @Override public void done(Intent data) { done[0] = data; }
        });

        // Manager2 takes PatternCell instances, not the Cell type the first manager uses.
        manager.onPatternDetected(Arrays.asList(new PatternCell(0, 0)));

        assertEquals(done[0].getStringExtra("mTK_cipherDataEx").length() + 2 * 32,
                done[0].getStringExtra("mTK_cipherDataExPadding").length());
        assertArrayEquals(new byte[16], lastPaddingBlock(done[0], view.getTransKeyCipher()));
    }
}
