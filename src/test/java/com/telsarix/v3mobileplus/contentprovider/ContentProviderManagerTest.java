/*
 * Drives V3MobilePlusCtl under Robolectric against the real V3AppProvider, once with and once
 * without a package of the V3 app's name installed in the shadow package manager. Before each
 * test, setUp clears both singletons and registers the provider, so getInstance binds to the
 * current application. Each test idles the main looper before checking what the listeners added to
 * results.
 */
package com.telsarix.v3mobileplus.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.telsarix.v3mobileplus.interfaces.V3MobilePlusCtl;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusRootCheckResultListener;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusThreatAppListener;
import com.telsarix.v3mobileplus.provider.V3AppProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderManagerTest {
    private Application app;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Both are process-wide singletons holding the first context: start each test afresh.
        for (Class<?> c : new Class<?>[]{ContentProviderManager.class, V3MobilePlusCtl.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // Registering the provider under its authority lets content resolver calls from the
        // control code reach it inside the test process.
        Robolectric.buildContentProvider(V3AppProvider.class).create(V3AppProvider.AUTHORITY);
    }

    /**
     * Only the package name is filled in, which is enough for the shadow package manager to list
     * the app as installed.
     */
    private void installV3() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.telsarix.v3mobileplus";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void rootCheckAndThreatScanReachTheirListeners() {
        installV3();
        V3MobilePlusCtl ctl = V3MobilePlusCtl.getInstance(app);
        ctl.registerRootCheckResultListener((V3MobilePlusRootCheckResultListener)
                (integrity, result, info, realtime) -> results.add("root " + result + " " + info));
        ctl.registerThreatAppListener((V3MobilePlusThreatAppListener) r -> results.add("threat " + r));

        // With the app installed, connecting with a key returns 0, and the running check for that
        // same key then reports true.
        assertEquals(0, ctl.RmCtlV3MobilePlus(1, "KEY"));
        assertTrue(ctl.isV3MobileRunning("KEY"));
        assertEquals(0, ctl.startRootcheck(0));
        assertEquals(0, ctl.startThreatAppScan(0));
        // Both listener results appear only after the main looper is idled. The expected order is
        // root check first, then threat scan, and the empty threat list prints as [].
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("root 0 {\"detectedType\":0"));
        assertEquals("threat []", results.get(1));
    }

    @Test
    public void withoutTheV3AppNothingStarts() {
        V3MobilePlusCtl ctl = V3MobilePlusCtl.getInstance(app);
        ctl.registerRootCheckResultListener((integrity, result, info, realtime) -> results.add("root"));

        // Without installV3, every call returns 112 instead of 0, and the registered listener
        // stays silent even after the looper is drained.
        assertEquals(112, ctl.RmCtlV3MobilePlus(1, "KEY"));
        assertFalse(ctl.isV3MobileRunning("KEY"));
        assertEquals(112, ctl.startRootcheck(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }
}
