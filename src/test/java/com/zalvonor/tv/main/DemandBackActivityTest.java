package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalvonor.tv.R;
import com.zalvonor.tv.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemandBackActivityTest {

    @Test
    public void eachButtonFetchesItsOwnAppWhenMissingAndLaunchesItOnceInstalled() {
        StandIn.pointAppAt(RuntimeEnvironment.getApplication());
        DemandBackActivity apps = Robolectric.buildActivity(DemandBackActivity.class).setup().get();
        StandIn.waitFor("the APK list", () -> apps.list.size() == 4);

        apps.findViewById(R.id.seldeman3).performClick();
        StandIn.waitFor("the installer", () -> shadowOf(apps).peekNextStartedActivity() != null);
        assertTrue(StandIn.requests().contains("GET /apks/tvzion.apk 200"));
        Intent install = shadowOf(apps).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("/zalvonor_vod_source/tvzion.apk"));

        StandIn.install("app.tvzion.tvzion");
        apps.findViewById(R.id.seldeman3).performClick();
        assertEquals("app.tvzion.tvzion", shadowOf(apps).getNextStartedActivity().getPackage());
    }
}
