/*
 * Drives the settings list with remote keys. Row 0 refreshes, row 1 switches hardware
 * acceleration, row 2 sets the parental lock behind a password dialog, row 3 resets favourites and
 * row 7 logs out. Before each test the demo account signs in and the list takes focus, so key
 * presses move its selection. Results are checked in the static AppConstants collections, the
 * preferences, files on disk and the server's request log.
 */
package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.StandIn;
import com.zalvonor.tv.model.ChannelItem;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private SettingActivity settings;

    @Before
    public void open() {
        LoginActivityTest.signInAsDemo();
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Without focus on the list, the DPAD presses in choose would not move its selection.
        settings.findViewById(R.id.m_list).requestFocus();
    }

    /**
     * Moves down to the row and presses Enter on it, as a remote control does.
     */
    private void choose(int row) {
        // Up is pressed once, then Down until the selected position is at least row, then Enter.
        // The loop stops at the first position at or past row, so the selection must start at or
        // above the target.
        ListView list = settings.findViewById(R.id.m_list);
        StandIn.press(settings, KeyEvent.KEYCODE_DPAD_UP);
        while (list.getSelectedItemPosition() < row) StandIn.press(settings, KeyEvent.KEYCODE_DPAD_DOWN);
        StandIn.press(settings, KeyEvent.KEYCODE_ENTER);
    }

    private static void answer(String password) {
        // Types into the password field of the latest alert dialog and presses its positive
        // button. The idle then runs posted work such as the toast.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshDropsRecordingsAndReloadsGuideAndChannels() throws Exception {
        // A one-byte recording file and its RECORED_MAP entry let the test check that refresh
        // deletes both.
        File video = new File(settings.getFilesDir(), "show.mp4");
        Files.write(video.toPath(), new byte[] {1});
        AppConstants.RECORED_MAP.put("show", video.getPath());
        // Emptied so that the wait for 14 channels can only pass after the reload.
        AppConstants.EPGDATA.clear();
        int before = StandIn.requests().size();

        choose(0);
        StandIn.waitFor("the channels", () -> AppConstants.EPGDATA.size() == 14);
        List<String> asked = new ArrayList<>(StandIn.requestsSince(before));
        // Keeps only API and XMLTV requests, to check that the guide is fetched before the live
        // streams.
        asked.removeIf(request -> !request.contains("/player_api.php") && !request.contains("/xmltv.php"));
        assertTrue(asked.get(0).startsWith("GET /xmltv.php"));
        assertTrue(asked.get(1).contains("action=get_live_streams"));
        assertFalse(video.exists());
        assertTrue(AppConstants.RECORED_MAP.isEmpty());
        // the reload groups sports channels by their guide ids, one header each after the others
        ArrayList<String> order = new ArrayList<>();
        for (ChannelItem item : AppConstants.EPGDATA) order.add(item.m_sTvNum);
        assertEquals(List.of("1", "2", "3", "4", "9", "10", "11", "25", "30", "22", "24", "20", "23", "26"), order);
        // Index 11 holds channel 20, whose first topic is the NFL CHANNELS header.
        assertEquals("NFL CHANNELS", AppConstants.EPGDATA.get(11).m_arrItemTopic.get(0).m_sTitle);
    }

    @Test
    public void theSwitchesPersistAndTheLockNeedsTheAccountPassword() {
        choose(1);
        // The switch is stored as the string "true".
        assertEquals("true", Utils.getSharePreferenceValue(settings, "HWAccelaration", ""));

        choose(2);
        // A wrong password leaves the lock "false" and shows a toast.
        answer("not-the-password");
        assertEquals("Wrong Password, Input again", ShadowToast.getTextOfLatestToast());
        assertEquals("false", Utils.getSharePreferenceValue(settings, "ParentalLock", "false"));
        choose(2);
        // The account password used by signInAsDemo turns the lock on.
        answer("demo123");
        assertEquals("true", Utils.getSharePreferenceValue(settings, "ParentalLock", "false"));

        // A fresh SettingActivity reads both switches back from preferences into the visible flags
        // of its rows.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(again.m_list.get(1).visible);
        assertTrue(again.m_list.get(2).visible);
    }

    @Test
    public void resetFavouritesAndLogoutWithoutSigningInAgain() {
        // The favourite is set both in memory and in preferences, so the reset must clear both.
        // The default "x" tells a stored empty string apart from a missing key.
        AppConstants.FAVORITE_CHANNEL_ARRAY.add("101");
        Utils.setSharePreferenceValue(settings, "FavoriteArray", "101");
        choose(3);
        assertTrue(AppConstants.FAVORITE_CHANNEL_ARRAY.isEmpty());
        assertEquals("", Utils.getSharePreferenceValue(settings, "FavoriteArray", "x"));

        // Row 7 starts LoginActivity and finishes the settings screen.
        choose(7);
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // The login screen stays open with the password filled in, so logging out keeps the
        // credentials but does not sign in again.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertFalse(screen.isFinishing());
        assertEquals("demo123", ((EditText) screen.findViewById(R.id.txt_pass)).getText().toString());
    }
}
