/*
 * Robolectric tests for the live player, each run on the channel data that a demo sign-in loads
 * into the shared AppConstants lists. The @Before step signs in, copies every channel into
 * EPG_FILTERED_DATA, finds channel "1" there and starts the player at that index, first noting how
 * many requests StandIn had logged. Tests then press keys, advance the main looper's clock with
 * oneSecond and wait on StandIn until a playlist or chat path has been requested, counting only
 * requests after that mark. The checks cover the one-second delay on key-driven switches, the chat
 * panel, the offline error, and the cancelling of pending work when the player closes.
 */
package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.zalvonor.tv.R;
import com.zalvonor.tv.StandIn;
import com.zalvonor.tv.model.MessageItem;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;
import com.zalvonor.tv.view.MessageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerActivityTest {

    private ActivityController<LivePlayerActivity> controller;
    private LivePlayerActivity player;
    /**
     * Size of StandIn's request log just before the player started, so that asked counts only what
     * this player requested.
     */
    private int before;

    /**
     * Opens the player on News One, from the list of all channels as the guide leaves it.
     */
    @Before
    public void play() {
        LoginActivityTest.signInAsDemo();
        // The player reads its channel from EPG_FILTERED_DATA by the intent's ChannelIndex, so the
        // list is filled with every channel before the activity is built.
        AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);
        int newsOne = 0;
        while (!AppConstants.EPG_FILTERED_DATA.get(newsOne).m_sTvNum.equals("1")) newsOne++;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class).putExtra("ChannelIndex", newsOne);
        // Taken before setup, so the playlist request made while the activity starts is counted.
        before = StandIn.requests().size();
        controller = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup();
        player = controller.get();
    }

    private String shown(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * How often this test's player asked the stand-in for path.
     */
    private int asked(String path) {
        // Counts exact matches of "GET <path> 200", so a request that got another status or
        // carries other query text is not counted.
        return Collections.frequency(StandIn.requestsSince(before), "GET " + path + " 200");
    }

    private static void oneSecond() {
        // Runs the main-thread tasks due within one second of looper time; network work on other
        // threads still needs StandIn.waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void playsTheChannelAndSwitchesByArrowsAfterASecondThenBackReturnsIt() {
        // The first load needs no key press; the wait ends once News One's playlist has been
        // requested.
        StandIn.waitFor("the playlist", () -> asked("/live/demo/demo123/101.m3u8") > 0);
        assertEquals("News One", shown(R.id.ID_CHANNEL_NAME));
        assertEquals("News Now", shown(R.id.ID_TEXT_VIEW_EPG_NAME));

        StandIn.press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Drama Two", shown(R.id.ID_CHANNEL_NAME));
        assertEquals("2", shown(R.id.ID_TEXT_VEW_SEL_CHANNEL_NUMBER));
        // Down changes the name and number at once but defers the load: nothing for 102 has been
        // requested before the clock moves.
        assertEquals(0, asked("/live/demo/demo123/102.m3u8"));
        oneSecond();
        StandIn.waitFor("the next playlist", () -> asked("/live/demo/demo123/102.m3u8") > 0);
        // a number that no channel carries changes nothing
        StandIn.press(player, KeyEvent.KEYCODE_7);
        StandIn.press(player, KeyEvent.KEYCODE_7);
        oneSecond();
        assertEquals("Drama Two", shown(R.id.ID_CHANNEL_NAME));

        StandIn.press(player, KeyEvent.KEYCODE_BACK);
        StandIn.press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
        // the channel's index in the list of its category, which the switch left in EPG_FILTERED_DATA
        assertEquals(1, shadowOf(player).getResultIntent().getIntExtra("ChannelIndex", -1));
        assertEquals("Drama Two", AppConstants.EPG_FILTERED_DATA.get(1).m_sTvName);
    }

    @Test
    public void digitsTuneAfterASecondAndThePreviousChannelKeyGoesBack() {
        // One digit shows in the number field at once and tunes only after the one-second wait.
        StandIn.press(player, KeyEvent.KEYCODE_9);
        assertEquals("9", shown(R.id.ID_TEXT_VEW_SEL_CHANNEL_NUMBER));
        oneSecond();
        StandIn.waitFor("channel 9", () -> asked("/live/demo/demo123/109.m3u8") > 0);
        assertEquals("Nine Docs", shown(R.id.ID_CHANNEL_NAME));

        // Two digits pressed within the same second join into "10" rather than tuning channel 1
        // and then channel 0.
        StandIn.press(player, KeyEvent.KEYCODE_1);
        StandIn.press(player, KeyEvent.KEYCODE_0);
        oneSecond();
        StandIn.waitFor("channel 10", () -> asked("/live/demo/demo123/110.m3u8") > 0);

        // Notes how often 109 has been requested, so the wait below needs a new request and not
        // the earlier one.
        int nine = asked("/live/demo/demo123/109.m3u8");
        // After MEDIA_PREVIOUS and the one-second wait, channel 9, which was playing before 10,
        // must be requested again.
        StandIn.press(player, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        oneSecond();
        StandIn.waitFor("channel 9 again", () -> asked("/live/demo/demo123/109.m3u8") > nine);
        assertEquals("Nine Docs", shown(R.id.ID_CHANNEL_NAME));
    }

    @Test
    public void leftAndRightBrowseTheProgrammesWithinTheList() {
        // Right and Left move through channel 1's programmes without tuning: Right from "News Now"
        // gives "Evening News", and two Lefts from there give "Afternoon Report".
        StandIn.press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Evening News", shown(R.id.ID_TEXT_VIEW_EPG_NAME));
        StandIn.press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        StandIn.press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Afternoon Report", shown(R.id.ID_TEXT_VIEW_EPG_NAME));
        // Twenty Lefts are more than there are programmes before this one; if the list wrapped
        // round, 11 entries stepped back 20 from index 5 would land on "Evening News", so showing
        // "No Program" means Left stops at the start.
        for (int i = 0; i < 20; i++) StandIn.press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("No Program", shown(R.id.ID_TEXT_VIEW_EPG_NAME));
    }

    @Test
    public void theAdultCategoryIsRefusedWhileTheParentalLockIsOn() {
        // The lock is the string "true" in the ParentalLock preference; while it is set, entering
        // 30 clears the number field and leaves News One playing.
        Utils.setSharePreferenceValue(player, "ParentalLock", "true");
        StandIn.press(player, KeyEvent.KEYCODE_3);
        StandIn.press(player, KeyEvent.KEYCODE_0);
        oneSecond();
        assertEquals("", shown(R.id.ID_TEXT_VEW_SEL_CHANNEL_NUMBER));
        assertEquals("News One", shown(R.id.ID_CHANNEL_NAME));

        Utils.setSharePreferenceValue(player, "ParentalLock", "false");
        StandIn.press(player, KeyEvent.KEYCODE_3);
        StandIn.press(player, KeyEvent.KEYCODE_0);
        oneSecond();
        StandIn.waitFor("channel 30", () -> asked("/live/demo/demo123/130.m3u8") > 0);
        assertEquals("Late Night", shown(R.id.ID_CHANNEL_NAME));
    }

    @Test
    public void theChatPanelPollsTheChannelsPostsAndSendsOneOnDone() throws Exception {
        // Menu opens the chat panel; its first poll of stream 101's posts comes after one second
        // of looper time.
        StandIn.press(player, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, player.findViewById(R.id.ID_MSG_LAYOUT).getVisibility());
        oneSecond();
        // Waits for exactly one poll, so that polls holds the count from before the post is sent.
        StandIn.waitFor("the posts", () -> asked("/chat.php?stream_id=101") == 1);
        int polls = asked("/chat.php?stream_id=101");

        EditText message = player.findViewById(R.id.ID_EDIT_TEXT);
        message.setText("Hello from the sofa");
        // Done on the editor sends the text; the field is cleared once the post has gone, which
        // the wait uses as its signal.
        message.onEditorAction(EditorInfo.IME_ACTION_DONE);
        StandIn.waitFor("the post", () -> message.getText().length() == 0);
        // Reads the posts from the server directly, outside the app, to check that the message was
        // stored under the demo account.
        try (InputStream posts = new URL(StandIn.url() + "/chat.php?stream_id=101").openStream()) {
            assertTrue(new String(posts.readAllBytes(), StandardCharsets.UTF_8).contains("{\"email\": \"demo\", \"content\": \"Hello from the sofa\""));
        }

        // Five more seconds of looper time let the poll timer fire again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        StandIn.waitFor("the next poll", () -> asked("/chat.php?stream_id=101") > polls);
        // With the panel open, Back closes the panel and leaves the player running.
        player.onBackPressed();
        assertEquals(View.GONE, player.findViewById(R.id.ID_MSG_LAYOUT).getVisibility());
        assertFalse(player.isFinishing());
    }

    @Test
    public void leavingThePlayerDropsItsPendingSwitchAndPolling() throws Exception {
        // Both a channel switch and the chat poll are scheduled before the activity is torn down.
        StandIn.press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        StandIn.press(player, KeyEvent.KEYCODE_MENU);
        player.finish();
        controller.pause().stop().destroy();

        // the time for the switch and the poll, with room for what they would ask
        for (int second = 0; second < 4; second++) {
            oneSecond();
            // Looper time would run any delayed task that survived the teardown; the real sleep
            // gives any request it started time to reach the server before the zero counts are
            // checked.
            Thread.sleep(250);
        }
        assertEquals(0, asked("/live/demo/demo123/102.m3u8"));
        assertEquals(0, asked("/chat.php?stream_id=101"));
    }

    @Test
    public void anErrorWhileOfflineHidesThePictureUntilTheRetry() {
        ConnectivityManager network = (ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline when the error arrives.
        shadowOf(network).setActiveNetworkInfo(null);
        // PlayerEventListener is an inner class, so the instance built here acts on this player's
        // views.
        player.new PlayerEventListener().onPlayerError(ExoPlaybackException.createForSource(new IOException("offline")));
        StandIn.waitFor("the hidden picture", () -> player.findViewById(R.id.player_view).getVisibility() == View.INVISIBLE);

        // After StandIn.pointAppAt and five seconds of looper time, the retry has shown the
        // picture again.
        StandIn.pointAppAt(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_view).getVisibility());
    }

    @Test
    public void theChatKeepsTheSelectedMessageInViewWhateverItsSize() {
        // no message yet: the arrows have nothing to move to
        assertFalse(player.findViewById(R.id.ID_MESSAGE_VIEW).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));

        ArrayList<MessageItem> messages = new ArrayList<>();
        // top is where the newest message starts: the heights of the first 19 messages, each
        // measured unselected, plus a margin_5dp gap after each one.
        int top = 0;
        for (int i = 0; i < 20; i++) {
            MessageItem item = new MessageItem();
            item.username = "viewer" + i;
            item.message = "Message number " + i;
            messages.add(item);
            if (i < 19) top += item.getHeight(player, false) + player.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
        }
        // end is where the newest message stops when it is measured selected, as it is once the
        // data is set.
        int end = top + messages.get(19).getHeight(player, true);
        MessageView chat = new MessageView(player);
        chat.setMessageData(messages);
        // the newest message is selected and shown whole, and a smaller view shows it whole too, with nothing past it
        for (int height : new int[] {200, 80}) {
            // At heights 200 and 80, the scroll must show the whole selected message and leave no
            // more than pad_2dp of space below it.
            chat.layout(0, 0, 300, height);
            assertTrue(chat.getScrollY() <= top);
            assertTrue(end <= chat.getScrollY() + height);
            assertTrue(chat.getScrollY() + height <= end + player.getResources().getDimensionPixelOffset(R.dimen.pad_2dp));
            // Drawing at each size checks that the view renders without throwing.
            chat.draw(new Canvas(Bitmap.createBitmap(300, height, Bitmap.Config.ARGB_8888)));
        }
    }
}
