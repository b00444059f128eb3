/*
 * Walks the series browser. The tests go from RetroActivity's category popup and grid, through
 * SeasonActivity and EpisodeActivity, to DemandDetailActivity and DemandPlayActivity. Each screen
 * is built from the intent the previous one started, so their extras carry the choice forward.
 * Lists load from the network asynchronously, so StandIn.waitFor polls until they fill before
 * anything is asserted. The second test covers a remembered favorite_name preference, the search
 * box and the menu key.
 */
package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.StandIn;
import com.zalvonor.tv.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RetroActivityTest {

    /**
     * The same grid id serves both the series grid and the episode grid.
     */
    private static GridView grid(Activity activity) {
        return activity.findViewById(R.id.grid_demandthumb);
    }

    @Test
    public void aSeriesListsItsSeasonsASeasonItsEpisodesAndAnEpisodePlays() {
        LoginActivityTest.signInAsDemo();
        RetroActivity series = Robolectric.buildActivity(RetroActivity.class).setup().get();
        // Categories arrive in a dialog, so the test waits until one exists before reading its
        // menu.
        StandIn.waitFor("the categories", () -> ShadowDialog.getLatestDialog() != null);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.ID_MENU);
        assertEquals(List.of("All Videos", "Crime", "Family"), StandIn.texts(menu, R.id.ID_TXTVIEW_CHANNEL));
        // Row 1 is Crime, which holds one series.
        shadowOf(menu).performItemClick(1);
        StandIn.waitFor("the series", () -> grid(series).getAdapter() != null && grid(series).getAdapter().getCount() == 1);
        // The cover URL points at the same server as StandIn.url().
        assertEquals(StandIn.url() + "/covers/river.png", series.list.get(0).cover);

        shadowOf(grid(series)).performItemClick(0);
        // The series id travels as the string extra series_id.
        Intent seasonsIntent = shadowOf(series).getNextStartedActivity();
        assertEquals("601", seasonsIntent.getStringExtra("series_id"));
        SeasonActivity seasons = Robolectric.buildActivity(SeasonActivity.class, seasonsIntent).setup().get();
        StandIn.waitFor("the seasons", () -> seasons.list.size() == 2);
        assertEquals(StandIn.url() + "/covers/river.png", seasons.list.get(0).cover);
        // Right then Enter picks the second season, hence season_num "2".
        StandIn.press(seasons, KeyEvent.KEYCODE_DPAD_RIGHT);
        StandIn.press(seasons, KeyEvent.KEYCODE_ENTER);
        Intent episodesIntent = shadowOf(seasons).getNextStartedActivity();
        assertEquals("2", episodesIntent.getStringExtra("season_num"));

        EpisodeActivity episodes = Robolectric.buildActivity(EpisodeActivity.class, episodesIntent).setup().get();
        StandIn.waitFor("the episodes", () -> episodes.list.size() == 1);
        assertEquals(List.of("Return"), StandIn.texts(grid(episodes), R.id.text_title));
        // Enter acts on the first episode, so videoIndex is 0.
        StandIn.press(episodes, KeyEvent.KEYCODE_ENTER);
        Intent detailIntent = shadowOf(episodes).getNextStartedActivity();
        assertEquals(0, detailIntent.getIntExtra("videoIndex", -1));

        DemandDetailActivity detail = Robolectric.buildActivity(DemandDetailActivity.class, detailIntent).setup().get();
        assertEquals("Return", ((TextView) detail.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("Back on the river.", ((TextView) detail.findViewById(R.id.txt_description)).getText().toString());
        StandIn.press(detail, KeyEvent.KEYCODE_ENTER);
        Intent play = shadowOf(detail).getNextStartedActivity();
        // The stream URL is made of the account name and password as path segments, followed by
        // the episode id 703 and .mkv.
        assertEquals(StandIn.url() + "/series/demo/demo123/703.mkv", play.getStringExtra("streamUrl"));
        Robolectric.buildActivity(DemandPlayActivity.class, play).setup();
        // The only sign of playback is the server logging the GET for that file.
        StandIn.waitFor("the episode", () -> StandIn.requests().contains("GET /series/demo/demo123/703.mkv 200"));
    }

    @Test
    public void theRememberedCategoryAndTheSearchBox() {
        LoginActivityTest.signInAsDemo();
        // Stored before the screen is built, so RetroActivity reads it at start-up.
        Utils.setSharePreferenceValue(RuntimeEnvironment.getApplication(), "favorite_name", "Family");
        RetroActivity series = Robolectric.buildActivity(RetroActivity.class).setup().get();
        // At first all series show (two), not just the remembered category.
        StandIn.waitFor("every series", () -> grid(series).getAdapter() != null && grid(series).getAdapter().getCount() == 2);

        series.findViewById(R.id.search_icon).performClick();
        ((EditText) series.findViewById(R.id.txt_username)).setText("river");
        assertEquals(List.of("River Precinct"), StandIn.texts(grid(series), R.id.text_title));

        StandIn.press(series, KeyEvent.KEYCODE_MENU);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.ID_MENU);
        // With a remembered category, the menu gains a Favorites row at position 0, ahead of the
        // server's categories.
        assertEquals(List.of("Favorites", "All Videos", "Crime", "Family"), StandIn.texts(menu, R.id.ID_TXTVIEW_CHANNEL));
        shadowOf(menu).performItemClick(0);
        // Favorites loads the remembered Family category, whose only series is Home Lessons.
        StandIn.waitFor("the favourite category", () -> StandIn.texts(grid(series), R.id.text_title).equals(List.of("Home Lessons")));
    }
}
