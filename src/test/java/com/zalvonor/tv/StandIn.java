package com.zalvonor.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The stand-in services (stubs/server.py), started once for the test JVM, and the app state a test
 * starts from.
 */
public final class StandIn {

    private StandIn() {
    }

    /**
     * The stand-in's base URL, starting it on a free port when this JVM has none yet.
     */
    public static synchronized String url() {
        if (System.getProperty("standin.url") == null) {
            try {
                int port;
                try (ServerSocket socket = new ServerSocket(0)) {
                    port = socket.getLocalPort();
                }
                File log = File.createTempFile("standin", ".log");
                Process process = new ProcessBuilder("python3", new File(System.getProperty("standin.dir", "stubs"), "server.py").getPath(),
                        String.valueOf(port)).redirectErrorStream(true).redirectOutput(log).start();
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                for (int i = 0; ; i++) {
                    try (Socket ignored = new Socket("127.0.0.1", port)) {
                        break;
                    } catch (IOException notYet) {
                        if (i == 100 || !process.isAlive()) fail("stand-in did not start: " + Files.readAllLines(log.toPath()));
                        Thread.sleep(50);
                    }
                }
                System.setProperty("standin.log", log.getPath());
                System.setProperty("standin.url", "http://127.0.0.1:" + port);
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return System.getProperty("standin.url");
    }

    /**
     * Clears what a previous test left in the app's statics and preferences, and points every
     * service address at the stand-in. Also plays the host: a TV box on Wi-Fi, Picasso's provider
     * started as Android does and Robolectric does not, and FileProvider's cache of roots emptied,
     * which would still name the previous test's storage folder.
     */
    public static void pointAppAt(Context context) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.setupContentProvider(PicassoProvider.class, context.getPackageName() + ".com.squareup.picasso");
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppConstants.EPG_MAP.clear();
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_FILTERED_DATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        AppConstants.FAVORITE_CHANNEL_ARRAY.clear();
        AppConstants.REMINDER_TOPIC_ARRAY.clear();
        AppConstants.RECORED_MAP.clear();
        AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
        AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
        Utils.userInfo = null;
        Utils.setSharePreferenceValue(context, "server_url", url());
        Utils.setSharePreferenceValue(context, "catalogue_url", url() + "/catalogue");
        Utils.setSharePreferenceValue(context, "moviedb_url", url() + "/moviedb");
        Utils.setSharePreferenceValue(context, "videosite_url", url() + "/videosite");
    }

    /**
     * Every request the stand-in has answered, as "METHOD path status".
     */
    public static List<String> requests() {
        try {
            return Files.readAllLines(new File(System.getProperty("standin.log")).toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The requests after the first count of them.
     */
    public static List<String> requestsSince(int count) {
        List<String> all = requests();
        return all.subList(count, all.size());
    }

    /**
     * The text of view textId in each of the list's rows or the grid's cells, as its adapter makes them.
     */
    public static List<String> texts(AdapterView<?> list, int textId) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        return texts;
    }

    /**
     * Presses and releases a key on the activity's focused view, as a remote control does.
     */
    public static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Installs a package with a launcher activity, as the package installer would.
     */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /**
     * Runs the main looper until condition holds, as the answers of the stand-in arrive.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
