/*
 * Exercises the TV guide's three lists: categories, the channels of the chosen category held in
 * AppConstants.EPG_FILTERED_DATA, and the programmes of the chosen channel. Tests click rows
 * through Robolectric shadows or call filterChannel with a category id. They then read the
 * filtered list, the intents started for a result, toasts and saved preferences. The cases covered
 * are playing and returning from the player, the parental lock on one category, reminders and
 * replays from programme rows, and favourite toggling.
 */
package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.zalvonor.tv.R;
import com.zalvonor.tv.StandIn;
import com.zalvonor.tv.model.ChannelItem;
import com.zalvonor.tv.model.ItemTopic;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TvGuideActivityTest {

    private TvGuideActivity guide;
    private ListView categories, channels, programmes;

    @Before
    public void openGuide() {
        LoginActivityTest.signInAsDemo();
        guide = Robolectric.buildActivity(TvGuideActivity.class).setup().get();
        categories = guide.findViewById(R.id.ID_CATEGORY_LIST);
        channels = guide.findViewById(R.id.ID_CHANNLE_LIST);
        programmes = guide.findViewById(R.id.ID_EPG_LIST);
    }

    /**
     * Channel names in their current filtered order.
     */
    private static List<String> names() {
        ArrayList<String> names = new ArrayList<>();
        for (ChannelItem item : AppConstants.EPG_FILTERED_DATA) names.add(item.m_sTvName);
        return names;
    }

    /**
     * Programme rows render as text ending in two spaces and the title. The first match wins, and
     * a missing title fails the test by name.
     */
    private int programme(String title) {
        ListAdapter rows = programmes.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) if (rows.getItem(i).toString().endsWith("  " + title)) return i;
        throw new AssertionError("no programme " + title);
    }

    @Test
    public void channelPlaysAndTheChannelThePlayerWasOnIsSelected() {
        shadowOf(categories).performItemClick(2); // US Entertainment, the server's first category
        assertEquals(List.of("News One", "Drama Two", "Movies Three", "Quiet Four", "Nine Docs"), names());

        // Row 0 is News One, which is played for a result at index 0 of the filtered list.
        shadowOf(channels).performItemClick(0);
        ShadowActivity.IntentForResult play = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(LivePlayerActivity.class.getName(), play.intent.getComponent().getClassName());
        assertEquals(0, play.intent.getIntExtra("ChannelIndex", -1));
        assertEquals(AppConstants.REQUEST_LIVE_CODE, play.requestCode);

        // Down moves the player to the next channel, Drama Two. The one-second idle lets the
        // switch run, and the player finishes only after the second Back.
        LivePlayerActivity player = Robolectric.buildActivity(LivePlayerActivity.class, play.intent).setup().get();
        StandIn.press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        shadowOf(player.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        StandIn.press(player, KeyEvent.KEYCODE_BACK);
        StandIn.press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());

        // Robolectric does not return results on its own, so the player's result intent is
        // delivered by hand.
        shadowOf(guide).receiveResult(play.intent, Activity.RESULT_OK, shadowOf(player).getResultIntent());
        // the programmes shown are those of Drama Two, the channel the player returned
        assertTrue(programme("Drama Special") > 0);
    }

    @Test
    public void categoriesFilterChannelsAndTheAdultOneNeedsTheLockOff() {
        // Before any filtering, the filtered list holds every channel.
        assertEquals(AppConstants.EPGDATA.size(), AppConstants.EPG_FILTERED_DATA.size());
        guide.filterChannel("5");
        assertEquals(List.of("Sports Ten", "Sports Eleven"), names());

        // Channel 130 is Late Night. Once it is a favourite, category row 1 lists only it.
        AppConstants.FAVORITE_CHANNEL_ARRAY.add("130");
        shadowOf(categories).performItemClick(1);
        assertEquals(List.of("Late Night"), names());

        // With the lock on, category "17" is refused and the list stays as it was. Going through
        // "5" first shows this, since the sports channels remain after asking for "17".
        Utils.setSharePreferenceValue(guide, AppConstants.PARENTAL_LOCK, "true");
        guide.filterChannel("17");
        assertEquals(List.of("Late Night"), names());
        guide.filterChannel("5");
        guide.filterChannel("17");
        assertEquals(List.of("Sports Ten", "Sports Eleven"), names());
        assertEquals("Parental Lock is on", ShadowToast.getTextOfLatestToast());

        // With the lock off, "17" lists Late Night.
        Utils.setSharePreferenceValue(guide, AppConstants.PARENTAL_LOCK, "false");
        guide.filterChannel("17");
        assertEquals(List.of("Late Night"), names());
    }

    @Test
    public void programmesSetRemindersInStartOrderReplayOrDoNothing() {
        guide.filterChannel("14");
        shadowOf(channels).performItemClick(0);
        // Consumes the player start caused by the channel click, so the later assertNull sees only
        // programme clicks.
        shadowOf(guide).getNextStartedActivityForResult();

        // Late News is clicked before Evening News, yet the queue and its saved JSON keep start
        // order, putting Evening News at 0 and Late News at 1.
        shadowOf(programmes).performItemClick(programme("Late News"));
        shadowOf(programmes).performItemClick(programme("Evening News"));
        // Guava's TypeToken supplies the generic List<ItemTopic> type that Gson needs to rebuild
        // the list.
        List<ItemTopic> saved = new Gson().fromJson(Utils.getSharePreferenceValue(guide, AppConstants.REMINDER_ARRAY, ""),
                new TypeToken<List<ItemTopic>>() {}.getType());
        assertEquals("Evening News", AppConstants.REMINDER_TOPIC_ARRAY.get(0).m_sTitle);
        assertEquals("Late News", saved.get(1).m_sTitle);
        assertEquals("news.one", saved.get(1).m_sChannelID);

        // A programme already past opens the player for replay, with WatchFromBeginning set to
        // that row's position.
        shadowOf(programmes).performItemClick(programme("Early News"));
        ShadowActivity.IntentForResult replay = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(programme("Early News"), replay.intent.getIntExtra("WatchFromBeginning", -1));
        assertEquals(0, replay.intent.getIntExtra("ChannelIndex", -1));

        shadowOf(programmes).performItemClick(0); // the "No Program" filler three days back
        assertNull(shadowOf(guide).getNextStartedActivityForResult());
        // The filler click adds no reminder, so only the two set above remain.
        assertEquals(2, AppConstants.REMINDER_TOPIC_ARRAY.size());
    }

    @Test
    public void menuKeyOrLongPressTogglesTheFavouriteAndSavesIt() {
        guide.filterChannel("14");
        // Menu toggles the selected channel, row 0 (id 101), and saves the favourites
        // comma-joined.
        StandIn.press(guide, KeyEvent.KEYCODE_MENU);
        assertEquals(List.of("101"), AppConstants.FAVORITE_CHANNEL_ARRAY);
        assertEquals("101", Utils.getSharePreferenceValue(guide, AppConstants.FAVORITE_ARRAY, ""));

        // Long-pressing row 1 adds 102, and long-pressing row 0 again removes 101. Each call
        // passes a null view and an id equal to the position.
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 1, 1);
        assertEquals("101,102", Utils.getSharePreferenceValue(guide, AppConstants.FAVORITE_ARRAY, ""));
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 0, 0);
        assertEquals("102", Utils.getSharePreferenceValue(guide, AppConstants.FAVORITE_ARRAY, ""));
        assertFalse(AppConstants.FAVORITE_CHANNEL_ARRAY.contains("101"));
    }
}
