/*
 * Checks the popup that appears over an open screen once a reminded programme starts, and what its
 * Remind and Remove buttons do. Each test signs in as the demo account and finds News One in
 * AppConstants.EPGDATA. It then copies some of that channel's ItemTopic entries into the shared
 * AppConstants.REMINDER_TOPIC_ARRAY and builds an activity. Finally it runs or advances the main
 * looper so the popup can show. Outcomes are read from the latest visible Dialog, the next started
 * intent, the static EPG and reminder lists, and the REMINDER_ARRAY preference.
 */
package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {

    /**
     * Position in AppConstants.EPGDATA of the channel whose m_sTvNum is "1", which the assertions
     * show is News One. JUnit makes a new instance for each test, so it starts at 0 every time.
     */
    private int newsOne;

    @Before
    public void signIn() {
        // The scan that follows has no bound: if no channel is numbered "1", EPGDATA.get runs past
        // the end and throws IndexOutOfBoundsException.
        LoginActivityTest.signInAsDemo();
        while (!AppConstants.EPGDATA.get(newsOne).m_sTvNum.equals("1")) newsOne++;
    }

    /**
     * Sets a reminder for the News One programme titled title, as the guide does.
     */
    private void remind(String title) {
        // Titles must match exactly. A title that occurs twice on the channel is queued twice, an
        // absent one adds nothing, and the order of calls sets the order of the queue.
        for (ItemTopic topic : AppConstants.EPGDATA.get(newsOne).m_arrItemTopic)
            if (topic.m_sTitle.equals(title)) AppConstants.REMINDER_TOPIC_ARRAY.add(topic);
    }

    /**
     * Returns null both when no dialog was ever shown and when the latest one has been dismissed,
     * so assertNull(dialog()) means no popup is on screen now.
     */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void remindOverAnotherScreenOpensTheChannelAndConsumesTheReminder() {
        remind("News Now");
        // A plain idle() with no time advanced is enough here, so the popup for this already
        // running programme does not wait for a start time.
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = dialog();
        assertEquals("News One", ((TextView) dialog.findViewById(R.id.ID_CHANNEL_NAME)).getText().toString());
        assertEquals("News Now", ((TextView) dialog.findViewById(R.id.ID_TEXT_VIEW_EPG_NAME)).getText().toString());
        dialog.findViewById(R.id.ID_BUTTON_REMIND).performClick();

        // From a screen other than the guide, the player is started with plain startActivity
        // rather than for a result.
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), play.getComponent().getClassName());
        // ChannelIndex indexes EPG_FILTERED_DATA, so the next assertion checks that the filtered
        // list holds News One at that same position.
        assertEquals(newsOne, play.getIntExtra("ChannelIndex", -1));
        assertEquals("News One", AppConstants.EPG_FILTERED_DATA.get(newsOne).m_sTvName);
        assertTrue(AppConstants.REMINDER_TOPIC_ARRAY.isEmpty());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aFutureReminderWaitsForItsStartAndRemoveDropsItThenTheNextShowsOnTheSameScreen() {
        remind("Evening News");
        remind("Late News");
        // Saves the queue as JSON as well, so the test can later check that Remove rewrites the
        // saved copy.
        Utils.setSharePreferenceValue(RuntimeEnvironment.getApplication(), AppConstants.REMINDER_ARRAY, new Gson().toJson(AppConstants.REMINDER_TOPIC_ARRAY));
        // Milliseconds until the first queued start, which is Evening News because it was queued
        // first. For example, 3600000 ms ahead means idling 3540000 ms (one minute early, no
        // popup) and then 120000 ms more, ending one minute past the start.
        long wait = AppConstants.REMINDER_TOPIC_ARRAY.get(0).m_dateTopicStart.getTime() - System.currentTimeMillis();
        TvGuideActivity guide = Robolectric.buildActivity(TvGuideActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait - 60000));
        assertNull(dialog());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        dialog().findViewById(R.id.ID_BUTTON_REMOVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog());
        assertEquals("Late News", AppConstants.REMINDER_TOPIC_ARRAY.get(0).m_sTitle);
        // Remove starts no player.
        assertNull(shadowOf(guide).getNextStartedActivityForResult());
        String saved = Utils.getSharePreferenceValue(RuntimeEnvironment.getApplication(), AppConstants.REMINDER_ARRAY, "");
        assertFalse(saved.contains("Evening News"));
        assertTrue(saved.contains("Late News"));

        // Late News is now at index 0, so the same one-minute-before, then two-minutes-more steps
        // are repeated for it.
        wait = AppConstants.REMINDER_TOPIC_ARRAY.get(0).m_dateTopicStart.getTime() - System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait - 60000));
        assertNull(dialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // The second popup appears on the same guide instance without it being rebuilt.
        assertEquals("Late News", ((TextView) dialog().findViewById(R.id.ID_TEXT_VIEW_EPG_NAME)).getText().toString());
    }

    @Test
    public void remindOverTheGuideShowsAllChannelsAndPlaysForAResult() {
        remind("News Now");
        TvGuideActivity guide = Robolectric.buildActivity(TvGuideActivity.class).setup().get();
        // Narrowing the guide to category "5" first shows that Remind widens EPG_FILTERED_DATA
        // back to all of EPGDATA, so that newsOne indexes News One.
        guide.filterChannel("5");
        shadowOf(Looper.getMainLooper()).idle();
        dialog().findViewById(R.id.ID_BUTTON_REMIND).performClick();

        // Over the guide, the player is started for a result with REQUEST_LIVE_CODE.
        ShadowActivity.IntentForResult play = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(LivePlayerActivity.class.getName(), play.intent.getComponent().getClassName());
        assertEquals(AppConstants.REQUEST_LIVE_CODE, play.requestCode);
        assertEquals(AppConstants.EPGDATA, AppConstants.EPG_FILTERED_DATA);
        assertEquals(newsOne, play.intent.getIntExtra("ChannelIndex", -1));
    }

    @Test
    public void remindOverThePlayerSwitchesItThere() {
        // The player is given ChannelIndex 0 of EPG_FILTERED_DATA, and no guide has filled that
        // list in this test, so it is filled here.
        AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);
        ChannelItem first = AppConstants.EPG_FILTERED_DATA.get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class).putExtra("ChannelIndex", 0);
        LivePlayerActivity player = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup().get();
        // The first channel has started once the server behind StandIn has logged a 200 for its
        // m3u8 stream.
        StandIn.waitFor("the first channel", () -> StandIn.requests().contains("GET /live/demo/demo123/" + first.m_sStreamID + ".m3u8 200"));

        remind("News Now");
        // Pausing, resuming and idling the player is how this test gets the reminder, queued after
        // the player was set up, to show.
        player.onPause();
        player.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        // Count of logged requests before the click, so that requestsSince sees only those the
        // switch causes. News One's stream is the 101 one.
        int before = StandIn.requests().size();
        dialog().findViewById(R.id.ID_BUTTON_REMIND).performClick();
        StandIn.waitFor("News One", () -> StandIn.requestsSince(before).contains("GET /live/demo/demo123/101.m3u8 200"));
        StandIn.press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("News One", ((TextView) player.findViewById(R.id.ID_CHANNEL_NAME)).getText().toString());
        assertTrue(AppConstants.REMINDER_TOPIC_ARRAY.isEmpty());
    }
}
