package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RetroGameActivityTest {

    private RetroGameActivity games;

    @Before
    public void open() {
        StandIn.pointAppAt(RuntimeEnvironment.getApplication());
        games = Robolectric.buildActivity(RetroGameActivity.class).setup().get();
    }

    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private boolean shows(int button, int drawable) {
        return ((BitmapDrawable) ((ImageView) games.findViewById(button)).getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(games.getResources(), drawable));
    }

    @Test
    public void focusMovesAndEnterDownloadsTheMissingEmulatorOnceStorageIsAllowed() {
        StandIn.press(games, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(shows(R.id.ddown_but, R.drawable.retro_down_f));
        assertTrue(shows(R.id.dup_but, R.drawable.retro_down));
        StandIn.press(games, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(shows(R.id.dstart_but, R.drawable.retro_start_f));
        StandIn.press(games, KeyEvent.KEYCODE_DPAD_LEFT);
        StandIn.press(games, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(shows(R.id.dup_but, R.drawable.retro_down_f));

        StandIn.press(games, KeyEvent.KEYCODE_ENTER);
        assertEquals(612, shadowOf(games).getLastRequestedPermission().requestCode);

        // the download's host is another machine's: a proxy setting sends it to the stand-in
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", StandIn.url().substring(StandIn.url().lastIndexOf(':') + 1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        games.onRequestPermissionsResult(612, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        StandIn.waitFor("the installer", () -> shadowOf(games).peekNextStartedActivity() != null);

        assertTrue(StandIn.requests().contains("GET http://downloads.example/wizard/APKS/RetroArch_aarch64.apk 200"));
        Intent install = shadowOf(games).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("/streamztvgame/RetroArch_aarch64.apk"));
        assertEquals("Downloaded RetroArch_aarch64.apk", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startSaysWhatIsMissingAndLaunchesTheGameOnceBothAreInstalled() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StandIn.press(games, KeyEvent.KEYCODE_DPAD_RIGHT);
        StandIn.press(games, KeyEvent.KEYCODE_ENTER);
        assertEquals("Please Download and Install Emulator.", ShadowToast.getTextOfLatestToast());

        StandIn.install(RetroGameActivity.GAMEURL_RETRO_ARCH_PACKAGE_NAME);
        StandIn.press(games, KeyEvent.KEYCODE_ENTER);
        assertEquals("Please Download and Install Retro Game.", ShadowToast.getTextOfLatestToast());

        StandIn.install(RetroGameActivity.GAMEURL_RETRO_DONE_PACKAGE_NAME);
        StandIn.press(games, KeyEvent.KEYCODE_ENTER);
        assertEquals(RetroGameActivity.GAMEURL_RETRO_DONE_PACKAGE_NAME, shadowOf(games).getNextStartedActivity().getPackage());
    }
}
