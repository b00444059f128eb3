/*
 * Covers the retro games screen, which has a highlight moved by the arrow keys over image buttons.
 * One button downloads an emulator APK over HTTPS once storage permission is granted and then
 * offers it for install. The start button names the missing package, or launches the game once
 * both packages are installed. The highlight is read by comparing button bitmaps with drawable
 * resources. Downloads are sent through a local proxy by way of JVM system properties and a
 * replaced default SSLSocketFactory, and @After undoes both so later tests in the same JVM do not
 * inherit them.
 */
package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class RetroGameActivityTest {

    private RetroGameActivity games;
    /**
     * Captured when the test instance is created, before any test replaces it, so noProxy can
     * restore it.
     */
    private final SSLSocketFactory defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void open() {
        // Called before the activity is built, so the activity sees it from its first lifecycle
        // call.
        StandIn.pointAppAt(RuntimeEnvironment.getApplication());
        games = Robolectric.buildActivity(RetroGameActivity.class).setup().get();
    }

    @After
    public void noProxy() {
        // Clearing the properties sends later HTTPS connections direct again.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
    }

    /**
     * Sends the downloads' HTTPS through a proxy at port, trusting the stand-in's certificate for their host.
     */
    private static void proxyDownloads(String port) throws Exception {
        // https.proxyHost and https.proxyPort are standard JDK networking properties, so
        // HttpsURLConnection tunnels through the given local port with a CONNECT.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        // load(null, null) initialises an empty keystore of the default type, to hold just one
        // certificate.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        // The PEM is read from the directory named by the standin.dir system property, defaulting
        // to the relative directory stubs.
        try (InputStream pem = new FileInputStream(new File(System.getProperty("standin.dir", "stubs"), "downloads.pem"))) {
            trusted.setCertificateEntry("downloads", CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        // A trust manager built from that keystore trusts only this certificate. Setting it as the
        // default affects HttpsURLConnection instances created afterwards.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /**
     * True only when the button's bitmap equals, pixel for pixel, the decoded drawable. A drawable
     * other than a BitmapDrawable would throw ClassCastException.
     */
    private boolean shows(int button, int drawable) {
        return ((BitmapDrawable) ((ImageView) games.findViewById(button)).getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(games.getResources(), drawable));
    }

    @Test
    public void focusMovesAndEnterDownloadsTheMissingEmulatorOverHttpsOnceStorageIsAllowed() throws Exception {
        // The highlight starts on dup_but. Each button shows its plain image when unfocused and
        // the _f image when focused, as the following assertions show.
        StandIn.press(games, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(shows(R.id.ddown_but, R.drawable.retro_down_f));
        assertTrue(shows(R.id.dup_but, R.drawable.retro_down));
        StandIn.press(games, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(shows(R.id.dstart_but, R.drawable.retro_start_f));
        StandIn.press(games, KeyEvent.KEYCODE_DPAD_LEFT);
        StandIn.press(games, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(shows(R.id.dup_but, R.drawable.retro_down_f));

        // Enter on the download button without permission asks for it with request code 612.
        StandIn.press(games, KeyEvent.KEYCODE_ENTER);
        assertEquals(612, shadowOf(games).getLastRequestedPermission().requestCode);

        // the download's host is another machine's: a proxy setting sends it to the stand-in, which answers in TLS
        proxyDownloads(StandIn.url().substring(StandIn.url().lastIndexOf(':') + 1));
        // The port passed above is the text after the last colon of StandIn.url(), so a URL ending
        // ":8123" gives "8123". Robolectric does not answer permission requests itself, so the
        // grant is made on the shadow application and the result is delivered by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        games.onRequestPermissionsResult(612, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The download runs off the main thread, and a toast marks its end.
        StandIn.waitFor("the download", () -> ShadowToast.getLatestToast() != null);

        // The CONNECT line shows the request went through the proxy.
        assertTrue(StandIn.requests().contains("CONNECT downloads.example:443 200"));
        assertTrue(StandIn.requests().contains("GET /wizard/APKS/RetroArch_aarch64.apk 200"));
        // The saved file is offered for install with ACTION_VIEW and the package-archive MIME
        // type.
        Intent install = shadowOf(games).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("/streamztvgame/RetroArch_aarch64.apk"));
        assertEquals("Downloaded RetroArch_aarch64.apk", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startSaysWhatIsMissingAndLaunchesTheGameOnceBothAreInstalled() {
        // Storage is granted up front, so pressing start is not held back by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StandIn.press(games, KeyEvent.KEYCODE_DPAD_RIGHT);
        StandIn.press(games, KeyEvent.KEYCODE_ENTER);
        assertEquals("Please Download and Install Emulator.", ShadowToast.getTextOfLatestToast());

        // With only the emulator installed, the message switches to the missing game.
        StandIn.install(RetroGameActivity.GAMEURL_RETRO_ARCH_PACKAGE_NAME);
        StandIn.press(games, KeyEvent.KEYCODE_ENTER);
        assertEquals("Please Download and Install Retro Game.", ShadowToast.getTextOfLatestToast());

        StandIn.install(RetroGameActivity.GAMEURL_RETRO_DONE_PACKAGE_NAME);
        StandIn.press(games, KeyEvent.KEYCODE_ENTER);
        // With both packages installed, the started intent targets the game's package.
        assertEquals(RetroGameActivity.GAMEURL_RETRO_DONE_PACKAGE_NAME, shadowOf(games).getNextStartedActivity().getPackage());
    }

    @Test
    public void anInterruptedPermissionRequestOrAFailedDownloadSaysSoAndInstallsNothing() throws Exception {
        // Empty arrays stand for an interrupted request, and the activity treats them as a
        // refusal.
        games.onRequestPermissionsResult(612, new String[0], new int[0]);
        assertEquals("Write External Storage permission is a must", ShadowToast.getTextOfLatestToast());

        // nothing listens on port 1: the download breaks off
        proxyDownloads("1");
        // The proxy on port 1 refuses the connection, so the download fails. The failure toast
        // appears and no install intent is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StandIn.press(games, KeyEvent.KEYCODE_ENTER);
        StandIn.waitFor("the toast", () -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(games).getNextStartedActivity());
    }
}
