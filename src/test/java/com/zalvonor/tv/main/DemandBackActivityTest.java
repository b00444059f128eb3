/*
 * Robolectric tests of the screen that offers other apps, one button each, backed by the list of
 * APKs the server gives. A button whose app is missing asks for storage permission first. Once
 * permission is granted, the test expects it to download the APK over any leftover file and to
 * start the package installer. Once the package is installed, the same button launches it. Without
 * the server's list, a missing app only brings up a connection toast and nothing is started.
 */
package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.zalvonor.tv.R;
import com.zalvonor.tv.StandIn;
import com.zalvonor.tv.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DemandBackActivityTest {

    @Test
    public void eachButtonFetchesItsOwnAppWhenMissingAndLaunchesItOnceInstalled() throws Exception {
        StandIn.pointAppAt(RuntimeEnvironment.getApplication());
        DemandBackActivity apps = Robolectric.buildActivity(DemandBackActivity.class).setup().get();
        // The buttons depend on the list, so the test waits for all four entries before clicking.
        StandIn.waitFor("the APK list", () -> apps.list.size() == 4);
        // what an earlier download that broke off left behind
        File apk = new File(Environment.getExternalStorageDirectory(), "zalvonor_vod_source/tvzion.apk");
        apk.getParentFile().mkdirs();
        // A two-byte leftover, which the download must replace rather than extend.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});

        apps.findViewById(R.id.seldeman3).performClick();
        // Without write permission the click only asks for it, with request code 612, and fetches
        // nothing.
        assertEquals(612, shadowOf(apps).getLastRequestedPermission().requestCode);
        assertFalse(StandIn.requests().contains("GET /apks/tvzion.apk 200"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand because Robolectric does not answer permission requests.
        apps.onRequestPermissionsResult(612, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        StandIn.waitFor("the download", () -> ShadowToast.getLatestToast() != null);
        assertTrue(StandIn.requests().contains("GET /apks/tvzion.apk 200"));
        // 22 bytes rather than 24 shows the leftover was overwritten, not appended to.
        assertEquals(22, apk.length());
        Intent install = shadowOf(apps).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("/zalvonor_vod_source/tvzion.apk"));

        StandIn.install("app.tvzion.tvzion");
        apps.findViewById(R.id.seldeman3).performClick();
        // Once the package is present, the same button starts it instead of downloading.
        assertEquals("app.tvzion.tvzion", shadowOf(apps).getNextStartedActivity().getPackage());
    }

    @Test
    public void withoutTheServersListAMissingAppIsNotFetched() {
        StandIn.pointAppAt(RuntimeEnvironment.getApplication());
        Utils.setSharePreferenceValue(RuntimeEnvironment.getApplication(), "server_url", "http://127.0.0.1:1");
        // Permission is granted up front, so only the missing list can stop the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DemandBackActivity apps = Robolectric.buildActivity(DemandBackActivity.class).setup().get();
        apps.findViewById(R.id.seldeman2).performClick();
        assertEquals("Can not connect to Server", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(apps).getNextStartedActivity());
    }
}
