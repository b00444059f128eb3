package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.StandIn;
import com.zalvonor.tv.model.ItemTopic;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CatchUpTVActivityTest {

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void tilesChannelsAndDatesLeadToAProgrammesTimeshiftAndNextAndPrevStepThroughThatDate() {
        LoginActivityTest.signInAsDemo();
        CatchUpTVActivity catchUp = Robolectric.buildActivity(CatchUpTVActivity.class).setup().get();
        // The tile counts have to agree with the list sizes asserted below: one channel for sports
        // and two for US entertainment.
        assertEquals("2", text(catchUp.getWindow().getDecorView(), R.id.ID_TEXT_COUNT_US));
        assertEquals("1", text(catchUp.getWindow().getDecorView(), R.id.ID_TEXT_COUNT_SPORTS));

        catchUp.findViewById(R.id.ID_CATEGORY_SPORTS).performClick();
        ListView channels = catchUp.findViewById(R.id.ID_CHANNLE_LIST);
        assertEquals(1, channels.getAdapter().getCount());
        catchUp.onBackPressed();
        catchUp.findViewById(R.id.ID_CATEGORY_US_ENTERTAINMENT).performClick();
        // The same ListView object is read again after the second category is chosen, so the
        // reference taken above stays valid.
        assertEquals(2, channels.getAdapter().getCount());
        assertEquals("News One", text(channels.getAdapter().getView(1, null, channels), R.id.ID_CHANNEL_NAME));
        shadowOf(channels).performItemClick(1);

        // a programme and the one after it, on the tab of the day they both started
        SimpleDateFormat tabFormat = new SimpleDateFormat("dd MMM yyyy");
        // The follower has to be on the chosen programme's tab, whatever the device zone. If Early
        // News and Midday News format to the same "dd MMM yyyy", the pair is Early News then
        // Midday News. If Early News falls on the day before, for example 23:30 on 01 Jan with
        // Midday on 02 Jan, the pair moves on to Midday News then Afternoon Report.
        boolean sameDay = tabFormat.format(topic("Early News").m_dateTopicStart).equals(tabFormat.format(topic("Midday News").m_dateTopicStart));
        ItemTopic chosen = topic(sameDay ? "Early News" : "Midday News");
        String following = sameDay ? "Midday News" : "Afternoon Report";
        TabLayout tabs = catchUp.findViewById(R.id.ID_TAB_DATE);
        // Selects each tab whose label matches; if none matches, the list keeps its current tab.
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (tabs.getTabAt(i).getText().toString().equals(tabFormat.format(chosen.m_dateTopicStart))) tabs.getTabAt(i).select();
        ListView programmes = catchUp.findViewById(R.id.ID_EPG_LIST);
        int position = 0;
        while (!text(programmes.getAdapter().getView(position, null, programmes), R.id.ID_EPG_NAME).equals(chosen.m_sTitle)) position++;
        shadowOf(programmes).performItemClick(position);

        Intent play = shadowOf(catchUp).getNextStartedActivity();
        assertEquals(CatchUpTVPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The expected address comes from the same helper the app uses, and the next two asserts
        // pin its base, credentials, stream 101 and the duration of 3600.
        String url = Utils.makeCatchUpTVURL(catchUp, "101", chosen.m_dateTopicStart, chosen.m_dateTopicEnd);
        assertEquals(url, play.getStringExtra("streamUrl"));
        assertTrue(url.startsWith(StandIn.url() + "/streaming/timeshift.php?username=demo&password=demo123&stream=101&start="));
        assertTrue(url.endsWith("&duration=3600"));

        CatchUpTVPlayerActivity player = Robolectric.buildActivity(CatchUpTVPlayerActivity.class, play).setup().get();
        assertEquals(chosen.m_sTitle, text(player.getWindow().getDecorView(), R.id.tvTitle));
        StandIn.waitFor("the timeshift", () -> StandIn.requests().contains("GET " + url.substring(StandIn.url().length()) + " 200"));

        player.findViewById(R.id.btnNext).performClick();
        assertEquals(following, text(player.getWindow().getDecorView(), R.id.tvTitle));
        ItemTopic after = topic(following);
        String next = Utils.makeCatchUpTVURL(player, "101", after.m_dateTopicStart, after.m_dateTopicEnd);
        StandIn.waitFor("the next timeshift", () -> StandIn.requests().contains("GET " + next.substring(StandIn.url().length()) + " 200"));
        player.findViewById(R.id.btnPrev).performClick();
        assertEquals(chosen.m_sTitle, text(player.getWindow().getDecorView(), R.id.tvTitle));

        // the tab of the day on air lists no programme still to come
        Date now = new Date();
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (tabs.getTabAt(i).getText().toString().equals(tabFormat.format(topic("News Now").m_dateTopicStart))) tabs.getTabAt(i).select();
        assertTrue(programmes.getAdapter().getCount() > 0);
        // Each listed title must also be one of News One's programmes, or topic throws.
        for (int i = 0; i < programmes.getAdapter().getCount(); i++)
            assertFalse(topic(text(programmes.getAdapter().getView(i, null, programmes), R.id.ID_EPG_NAME)).m_dateTopicStart.after(now));
    }

    @Test
    public void aRecycledChannelRowShowsOnlyItsOwnChannelsLogo() {
        LoginActivityTest.signInAsDemo();
        // Emptying the cache means the first channel's logo has to be fetched and cannot already
        // be there.
        AppConstants.CHANNEL_IMAGE_CACHE.clear();
        CatchUpTVActivity catchUp = Robolectric.buildActivity(CatchUpTVActivity.class).setup().get();
        catchUp.findViewById(R.id.ID_CATEGORY_US_ENTERTAINMENT).performClick();
        ListView channels = catchUp.findViewById(R.id.ID_CHANNLE_LIST);
        String logo = StandIn.url() + "/covers/desert.png?row", otherLogo = StandIn.url() + "/covers/harbour.png?row";
        // Adapter rows start one below the data indices: row 0 shows channel 1 and row 1 shows
        // channel 2, News One, which is given no logo here.
        AppConstants.EPG_CATCH_UP_DATA.get(1).m_sStreamIcon = logo;
        AppConstants.EPG_CATCH_UP_DATA.get(2).m_sStreamIcon = "";

        // the row is taken for a channel without a logo while the first channel's logo still loads
        View row = channels.getAdapter().getView(0, null, channels);
        // Passing the row back as the convert view rebinds it to News One before the first logo
        // arrives.
        channels.getAdapter().getView(1, row, channels);
        // Picasso hands over its loads in batches, a fifth of a second apart
        StandIn.waitFor("the logo", () -> {
            // Each pass moves the looper clock on by 250 ms, past Picasso's batching delay, so the
            // queued load is delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return AppConstants.CHANNEL_IMAGE_CACHE.containsKey(logo);
        });
        ImageView thumbnail = row.findViewById(R.id.ID_LOGO_IMAGE);
        // The late logo must not land on the row now showing News One, which keeps a drawable and
        // has no background.
        assertNull(thumbnail.getBackground());
        assertNotNull(thumbnail.getDrawable());

        // back to the first channel: its loaded logo, without the default image over it
        channels.getAdapter().getView(0, row, channels);
        // The cached logo goes in as the background and the drawable is cleared.
        assertNotNull(thumbnail.getBackground());
        assertNull(thumbnail.getDrawable());

        // then to a channel whose logo is not loaded yet: not the first channel's logo meanwhile
        AppConstants.EPG_CATCH_UP_DATA.get(2).m_sStreamIcon = otherLogo;
        channels.getAdapter().getView(1, row, channels);
        // otherLogo is not cached, so the row shows no background rather than channel 1's logo.
        assertNull(thumbnail.getBackground());
    }

    /**
     * A programme of News One, the third catch-up channel of the stand-in.
     */
    private static ItemTopic topic(String title) {
        // Looks only at channel index 2, News One; an unknown title fails with that title as the
        // message.
        for (ItemTopic topic : AppConstants.EPG_CATCH_UP_DATA.get(2).m_arrItemTopic) if (topic.m_sTitle.equals(title)) return topic;
        throw new AssertionError(title);
    }
}
