/*
 * Robolectric tests for stored recordings: listing, playing and deleting them, and the pruning
 * done at sign-in. record writes a small video file and copies a cover image beside it in the
 * recordings folder under the app's files directory. One test registers the video in RECORED_MAP
 * before opening the list; the other stores a RecordedMap preference and then signs in. Both check
 * the files left on disk and the map that remains.
 */
package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.StandIn;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class RecordingsActivityTest {

    /**
     * A recording's video and thumbnail, as the recorder leaves them.
     */
    private static File record(String name) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recordings");
        // mkdirs leaves an existing folder as it is, so record can be called more than once.
        folder.mkdirs();
        File video = new File(folder, name + ".mp4");
        // Four bytes are enough here, since the tests only need the file to exist.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24});
        // The cover is copied from the folder named by the standin.dir property, or stubs by
        // default; Files.copy throws if the target exists, so each name can be recorded only once
        // per test.
        Files.copy(new File(System.getProperty("standin.dir", "stubs"), "cover.png").toPath(), new File(folder, name + ".png").toPath());
        return video;
    }

    @Test
    public void storedRecordingsAreListedPlayedAndDeletedWithTheirFiles() throws Exception {
        StandIn.pointAppAt(RuntimeEnvironment.getApplication());
        File video = record("Evening News");
        AppConstants.RECORED_MAP.put("101_1", video.getPath());
        RecordingsActivity recordings = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        GridView grid = recordings.findViewById(R.id.grid_demandthumb);
        // The title shown is the file name without .mp4.
        assertEquals(List.of("Evening News"), StandIn.texts(grid, R.id.txt_season));
        ImageView thumbnail = grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_sview);
        // The thumbnail is decoded from the .png beside the video.
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);

        grid.requestFocus();
        StandIn.press(recordings, KeyEvent.KEYCODE_DPAD_RIGHT);
        StandIn.press(recordings, KeyEvent.KEYCODE_ENTER);
        assertEquals(video.getPath(), shadowOf(recordings).getNextStartedActivity().getStringExtra("streamUrl"));

        // Menu on the focused recording asks for confirmation; OK deletes both files, empties the
        // map stored as RecordedMap and the grid.
        StandIn.press(recordings, KeyEvent.KEYCODE_MENU);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.ID_BUTTON_OK).performClick();
        assertFalse(video.exists());
        assertFalse(new File(video.getPath().replace(".mp4", ".png")).exists());
        assertEquals("{}", Utils.getSharePreferenceValue(recordings, "RecordedMap", ""));
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void signingInKeepsTheRecordingsOfTheLastWeekThatStillExist() throws Exception {
        StandIn.pointAppAt(RuntimeEnvironment.getApplication());
        File fresh = record("Fresh"), old = record("Old");
        // Dated eight days back, which is older than a week; "gone" names a file that doesn't
        // exist.
        old.setLastModified(System.currentTimeMillis() - 8 * 86400000L);
        Utils.setSharePreferenceValue(RuntimeEnvironment.getApplication(), "RecordedMap",
                new JSONObject(Map.of("fresh", fresh.getPath(), "old", old.getPath(), "gone", fresh.getPath() + ".gone")).toString());

        LoginActivityTest.signInAsDemo();
        // Only the recent recording that still exists is kept, and the old one's video is deleted
        // from disk.
        assertEquals(Map.of("fresh", fresh.getPath()), AppConstants.RECORED_MAP);
        assertFalse(old.exists());
    }
}
