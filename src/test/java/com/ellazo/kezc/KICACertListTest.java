/*
 * Issues two certificates through the issue server and then exercises the listing, lookup,
 * selection-dialog and deletion calls of one KICACert on what was stored. Counts and list sizes
 * are checked before and after deletion, so both issue calls must succeed first. Selection goes
 * through the CertList dialog, whose rows are laid out by hand before they can be inspected or
 * clicked.
 */
package com.ellazo.kezc;

import static com.ellazo.kezc.KicaTestSupport.activity;
import static com.ellazo.kezc.KicaTestSupport.issue;
import static com.ellazo.kezc.KicaTestSupport.kicaCert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellazo.kezc.cert.CertList;
import com.ellazo.kezc.sign.common.util.UIConvertor;

import java.io.File;

import kicaserver.IssueServer;
import kicaserver.TestCA;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: list, select, count, read and delete certificates. */
@RunWith(RobolectricTestRunner.class)
public class KICACertListTest {

    private IssueServer issueServer;
    private Activity activity;
    private KICACert cert;

    @Before
    public void setUp() throws Exception {
        issueServer = new IssueServer(new TestCA());
        activity = activity();
        cert = kicaCert(activity, issueServer);
    }

    @After
    public void tearDown() {
        issueServer.stop();
    }

    @Test
    public void listSelectCountReadDelete() throws Exception {
        // issue returns the certificate folder, which is the key that getCertInfo and removeCert
        // take.
        String hong = issue(cert, issueServer, "Hong", "123456");
        String kim = issue(cert, issueServer, "Kim", "654321");
        assertEquals(2, cert.getCertificateCount());
        assertEquals(2, cert.getCertInfoList().size());

        KicaTestSupport.Result info = new KicaTestSupport.Result();
        cert.getCertInfo(hong, info);
        JSONObject json = info.json();
        assertEquals(1, json.getInt("resultCode"));
        assertTrue(json.getString("subjectDN").contains("Hong"));
        assertTrue(json.getString("issuerDN").contains("Test CA"));

        KicaTestSupport.Result selected = new KicaTestSupport.Result();
        cert.selectCertList(activity, selected);
        CertList dialog = (CertList) ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(UIConvertor.getResourceID(activity, "rv_clist"));
        // Robolectric does not lay out the dialog by itself. Without measure and layout the
        // RecyclerView binds no view holders, and findViewHolderForAdapterPosition returns null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 480, 800);
        assertEquals(2, rows.getAdapter().getItemCount());
        // each row names its holder (the subject's CN)
        assertEquals("Hong", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView
                .findViewById(UIConvertor.getResourceID(activity, "tv_dn"))).getText().toString());
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The dialog rows follow the order of getCertInfoList, so row 1 is expected to report that
        // list's second path.
        String chosen = cert.getCertInfoList().get(1).getCertPath();
        // The click completes the callback. Awaiting the latch makes the check wait for it, and
        // the dialog is expected to be closed by then.
        selected.latch.await();
        assertEquals(chosen, selected.value);
        assertFalse(dialog.isShowing());

        cert.removeCert(kim);
        // removeCert deletes the whole folder, which drops the count from 2 to 1.
        assertFalse(new File(kim).exists());
        assertEquals(1, cert.getCertificateCount());
    }
}
