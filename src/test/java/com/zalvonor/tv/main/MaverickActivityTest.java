/*
 * Robolectric test that opens the videos of one channel type, filters them by search text and
 * plays the chosen one in the YouTube player activity. It waits for the grid's adapter to appear,
 * types into the field that the search icon reveals, moves focus to the second video, and checks
 * both the intent's streamUrl and the URL that the player's WebView loads.
 */
package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaverickActivityTest {

    @Test
    public void aChannelTypesVideosFilterAndTheChosenOnePlays() {
        StandIn.pointAppAt(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaverickActivity.class).putExtra("ctype_id", "1");
        MaverickActivity channel = Robolectric.buildActivity(MaverickActivity.class, intent).setup().get();
        GridView grid = channel.findViewById(R.id.grid_demandthumb);
        StandIn.waitFor("the videos", () -> grid.getAdapter() != null);
        assertEquals(List.of("Trailer: Ocean Deep", "Trailer: Night Train", "Behind the scenes"), StandIn.texts(grid, R.id.text_title));

        channel.findViewById(R.id.search_icon).performClick();
        ((EditText) channel.findViewById(R.id.txt_username)).setText("trailer");
        assertEquals(List.of("Trailer: Ocean Deep", "Trailer: Night Train"), StandIn.texts(grid, R.id.text_title));

        // Focus starts on the first match; Right moves it to the second, which Enter opens.
        grid.requestFocus();
        StandIn.press(channel, KeyEvent.KEYCODE_DPAD_RIGHT);
        StandIn.press(channel, KeyEvent.KEYCODE_ENTER);
        Intent play = shadowOf(channel).getNextStartedActivity();
        assertEquals("vid00000002", play.getStringExtra("streamUrl"));

        YoutubeActivity player = Robolectric.buildActivity(YoutubeActivity.class, play).setup().get();
        // The wait ends when mplayer is set; the page is the WebView held as the first child of
        // the player view.
        StandIn.waitFor("the video", () -> player.mplayer != null);
        WebView page = (WebView) ((FrameLayout) player.findViewById(R.id.youtube_player_view)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/embed/vid00000002"));
    }
}
