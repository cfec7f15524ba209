/*
 * Checks that UAFFacetID builds the caller's facet from the certificate the package manager
 * reports for the calling package. It also checks that getAppid returns that facet for a null
 * AppID and for an https one, and throws a UAFException for an http one. Both the signature and
 * the calling package are planted in Robolectric's shadows before any call, because the lookups
 * read them there.
 */
package com.alnolia.dorvelix.fidoclient.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.alnolia.fido.uaf.exception.UAFException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;

/** The calling app's facet id is the hash of its signing certificate; the AppID must be https or that facet. */
@RunWith(RobolectricTestRunner.class)
public class UAFFacetIDTest {

    @Test
    public void facetIdIsTheCallersCertificateHash() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] cert = mirae.BiotpCrypto.certificate().getEncoded();
        PackageInfo info = shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName());
        // The planted signature is the only one the package now reports, so the expected hash
        // below is computed from exactly the same bytes.
        info.signatures = new Signature[]{new Signature(cert)};
        shadowOf(act).setCallingPackage(act.getPackageName());

        // Expected facet: the SHA-1 of the encoded certificate, in Base64 without padding or line
        // breaks, after the fixed android:apk-key-hash: prefix.
        String facet = "android:apk-key-hash:" + Base64.encodeToString(
                MessageDigest.getInstance("SHA1").digest(cert), Base64.NO_PADDING | Base64.NO_WRAP);
        assertEquals(facet, UAFFacetID.getFacetID(act));
        assertEquals(facet, UAFFacetID.getAppid(act, null, null));
        assertEquals(facet, UAFFacetID.getAppid(act, "https://127.0.0.1/trustedfacets", null));
        try {
            UAFFacetID.getAppid(act, "http://127.0.0.1/trustedfacets", null);
            fail("plain http AppID accepted");
        } catch (UAFException e) {
            // The test checks only the status code carried by the exception, not its message.
            assertEquals(2, e.getStatusCode());
        }
    }
}
