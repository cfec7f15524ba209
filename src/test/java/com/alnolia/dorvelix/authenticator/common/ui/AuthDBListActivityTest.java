/*
 * Exercises AuthDBListActivity in two setups. In the first, one ASM registration is inserted for
 * an installed authenticator and the dialog shown at start is answered. The title and list must
 * then show one key ID, until the delete-all control clears both the screen and the ASM database.
 * In the second, the PIN database singleton is reset and no registration is inserted; after the
 * dialog is answered, the list gets no adapter and the title keeps its layout text.
 */
package com.alnolia.dorvelix.authenticator.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.dorvelix.authenticator.common.asm.authinfo.ASMInstallAuth;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMRegisterInfo;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.authenticator.pin.local.PINDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** The ASM's registration list: behind its code, lists the registered key IDs and deletes them all. */
@RunWith(RobolectricTestRunner.class)
public class AuthDBListActivityTest {

    @Test
    public void listsThenDeletesRegistrations() throws Exception {
        // Fresh databases and an installed AAID come first, because the registration row refers to
        // that AAID.
        com.alnolia.biotp.UafClientHost.freshDatabases();
        ASMInstallAuth.installAuthenticatorInfo(RuntimeEnvironment.getApplication(), "0043#0001");
        ASMDBHelper asm = ASMDBHelper.getInstance(RuntimeEnvironment.getApplication());
        ASMRegisterInfo info = new ASMRegisterInfo();
        info.setAAID("0043#0001");
        info.setAppId("https://127.0.0.1/app");
        info.setCallerId("caller");
        info.setPersonaId("persona");
        // The key ID and key handle are stored as the given strings; later assertions only count
        // key IDs.
        info.setKeyId("a2V5aWQ");
        info.setKeyHandle("aGFuZGxl");
        // Insertion must succeed, or the list would have nothing to show.
        assertEquals(true, asm.insertRegisterInfo(info));

        // setup() carries the activity through its start, which leaves the code dialog as the
        // latest alert dialog.
        AuthDBListActivity activity = Robolectric.buildActivity(AuthDBListActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText("1234");
        // Entering the code and pressing the positive button starts the loading. Idling the main
        // looper lets posted work finish before the views are read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Views are found by resource name at run time, so renaming title or listView1 in the
        // layout breaks this test.
        TextView title = activity.findViewById(activity.getResources().getIdentifier("title", "id", activity.getPackageName()));
        ListView list = activity.findViewById(activity.getResources().getIdentifier("listView1", "id", activity.getPackageName()));
        // The title ends with the count of registered key IDs, here the single inserted row.
        assertEquals("등록된 Key ID : 1", title.getText().toString());
        assertEquals(1, list.getAdapter().getCount());

        // Clicking the delete-all control brings the title count to zero and leaves no key IDs for
        // the AAID in the ASM database.
        activity.findViewById(activity.getResources().getIdentifier("allDeleted", "id", activity.getPackageName())).performClick();
        assertEquals("등록된 Key ID : 0", title.getText().toString());
        assertNull(asm.getKeyIdsWithAAID("0043#0001"));
    }

    @Test
    public void pinListWithNoPinUsersStaysEmpty() throws Exception {
        // Clearing the static dbHelper field through reflection makes PINDBHelper build a new
        // instance for this test instead of reusing one from an earlier test.
        Field f = PINDBHelper.class.getDeclaredField("dbHelper");
        f.setAccessible(true);
        f.set(null, null);
        // A fixed ANDROID_ID is set before the activity starts.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        AuthDBListActivity activity = Robolectric.buildActivity(AuthDBListActivity.class).setup().get();
        TextView title = activity.findViewById(activity.getResources().getIdentifier("title", "id", activity.getPackageName()));
        // The title as the layout shows it is saved before the dialog, so the last assertion can
        // show nothing rewrote it.
        String layoutTitle = title.getText().toString();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText("1111");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ListView list = activity.findViewById(activity.getResources().getIdentifier("listView1", "id", activity.getPackageName()));
        // With no PIN users, the list never receives an adapter.
        assertNull(list.getAdapter());
        assertEquals(layoutTitle, title.getText().toString());
    }
}
