/*
 * Runs the app under Robolectric with native graphics on a 960dp by 540dp landscape mdpi screen.
 * It signs in through LoginActivity, then builds the dashboard from the intent the login screen
 * started, prints each menu row's text and saves the dashboard window as a PNG. Each step needs
 * the one before it: the dashboard can only be built once the login screen has finished and
 * recorded its next activity.
 */
package com.zalvonor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvonor.tv.main.DashboardActivity;
import com.zalvonor.tv.main.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (mvn test -Pstart): Robolectric plays the Android host. The app is pointed at the
 * stand-in services, opened from its launcher activity, and signed in as the demo user; the
 * dashboard's entries are printed and the screen saved as target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        StandIn.pointAppAt(RuntimeEnvironment.getApplication());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_username)).setText("demo");
        ((EditText) login.findViewById(R.id.txt_pass)).setText("demo123");
        ((CheckBox) login.findViewById(R.id.chk_remember)).setChecked(true);
        // The click starts the sign-in. The dashboard step below needs the login screen to have
        // started its next activity, so StandIn.waitFor is given login::isFinishing as the
        // condition to wait on.
        login.findViewById(R.id.img_login).performClick();
        StandIn.waitFor("the loading", login::isFinishing);

        // getNextStartedActivity returns the intent the login screen started, so the dashboard
        // gets the same extras a real launch would give it.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ListAdapter menu = ((ListView) dashboard.findViewById(R.id.ID_MAIN_MENU)).getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            // The cast works only if MainMenuAdapter's row view is itself a TextView.
            System.out.println("dashboard: " + ((TextView) menu.getView(i, null, null)).getText());
        }

        View screen = dashboard.getWindow().getDecorView();
        // At mdpi one dp is one pixel, so a full-screen window here is 960 by 540 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist. The quality value 100 is ignored for PNG, which is lossless.
        try (FileOutputStream png = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen saved as target/dashboard.png");
    }
}
