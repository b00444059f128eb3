/*
 * Robolectric tests for signing in, and helpers that other test classes use to reach a signed-in
 * state. signIn fills a fresh login screen and clicks login; the requests then run in the
 * background, so each test waits on StandIn for a toast or for the login activity to finish and
 * start the dashboard. Assertions then read the shared AppConstants lists, the stored preferences
 * and StandIn's request log, counted from a mark taken before the action. LoginActivity and
 * LeanbackLoginActivity go through the same helpers, and both are expected to behave alike.
 */
package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void pointAtStandIn() {
        // Run before each test so that the app's requests go to StandIn's server.
        StandIn.pointAppAt(RuntimeEnvironment.getApplication());
    }

    /**
     * Types the credentials into a fresh login screen and presses the login button.
     */
    static <T extends Activity> T signIn(Class<T> loginClass, String username, String password, boolean remember) {
        // setup runs create, start and resume, so the views exist before the fields are filled.
        T activity = Robolectric.buildActivity(loginClass).setup().get();
        ((EditText) activity.findViewById(R.id.txt_username)).setText(username);
        ((EditText) activity.findViewById(R.id.txt_pass)).setText(password);
        ((CheckBox) activity.findViewById(R.id.chk_remember)).setChecked(remember);
        // The click only starts the sign-in; the caller must wait for its outcome.
        activity.findViewById(R.id.img_login).performClick();
        return activity;
    }

    static void waitForDashboard(Activity login) {
        // A finishing login activity marks success, and the activity it started must be the
        // dashboard.
        StandIn.waitFor("the dashboard", login::isFinishing);
        assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Clearing the started intents lets later checks on this activity see only new ones.
        shadowOf(login).clearNextStartedActivities();
    }

    /**
     * Signs in as the stand-in's demo user and waits for the dashboard.
     */
    public static void signInAsDemo() {
        // Static and self-contained so that other test classes can call it from their own setup;
        // remember is true, so the credentials are stored.
        StandIn.pointAppAt(RuntimeEnvironment.getApplication());
        waitForDashboard(signIn(LoginActivity.class, "demo", "demo123", true));
    }

    @Test
    public void emptyUsernameIsRefusedWithoutRequest() {
        // The log size before the attempt; the equal size below shows that no request was sent for
        // the empty username.
        int requests = StandIn.requests().size();
        LoginActivity activity = signIn(LoginActivity.class, "", "demo123", false);
        StandIn.waitFor("the toast", () -> ShadowToast.getLatestToast() != null);

        assertEquals("Please input Username", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, StandIn.requests().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void goodLoginLoadsCategoriesGuideAndChannelsThenOpensDashboard() {
        int before = StandIn.requests().size();
        waitForDashboard(signIn(LoginActivity.class, "demo", "demo123", true));

        List<String> requests = new ArrayList<>(StandIn.requestsSince(before));
        // Drops every request that is not to the player API or the guide, leaving the sign-in,
        // categories, guide and streams calls in the order they were made.
        requests.removeIf(request -> !request.contains("/player_api.php") && !request.contains("/xmltv.php"));
        // Order expected: the account check with the credentials as query parameters, then
        // categories, then the xmltv guide, then the streams.
        assertTrue(requests.get(0).startsWith("GET /player_api.php?username=demo&password=demo123 200"));
        assertTrue(requests.get(1).contains("action=get_live_categories"));
        assertTrue(requests.get(2).startsWith("GET /xmltv.php"));
        assertTrue(requests.get(3).contains("action=get_live_streams"));
        // The loaded data: 9 categories with ID "14" first, 3 catch-up entries, and "News Now" as
        // channel 1's current programme.
        assertEquals("14", AppConstants.CHANNEL_CATEGORY_LIST.get(0).m_sCategroyID);
        assertEquals(9, AppConstants.CHANNEL_CATEGORY_LIST.size());
        assertEquals(3, AppConstants.EPG_CATCH_UP_DATA.size());
        assertEquals("News Now", channel("1").m_arrItemTopic.get(channel("1").getCurrentTopicIndex()).m_sTitle);
        // remember was true, so the password and the flag are stored as strings.
        assertEquals("demo123", Utils.getSharePreferenceValue(RuntimeEnvironment.getApplication(), "pass", ""));
        assertEquals("true", Utils.getSharePreferenceValue(RuntimeEnvironment.getApplication(), "rchecked", ""));
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity activity = signIn(LoginActivity.class, "demo", "wrong", false);
        StandIn.waitFor("the toast", () -> ShadowToast.getLatestToast() != null);

        assertEquals("Invalid Username or password. Try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused login loads no channels into EPGDATA.
        assertTrue(AppConstants.EPGDATA.isEmpty());
    }

    @Test
    public void expiredAccountIsRefused() {
        LoginActivity activity = signIn(LoginActivity.class, "expired", "expired123", false);
        StandIn.waitFor("the toast", () -> ShadowToast.getLatestToast() != null);

        assertEquals("Expired", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLoadingStepThatFailsAfterTheLoginShowsTheFormAgain() {
        // the server takes the disabled account's login but refuses it the categories
        for (Class<? extends Activity> login : List.of(LoginActivity.class, LeanbackLoginActivity.class)) {
            // Reset so that the wait sees this round's toast and not the previous one.
            ShadowToast.reset();
            Activity activity = signIn(login, "disabled", "disabled123", false);
            StandIn.waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
            assertEquals("Can not connect to Server", ShadowToast.getTextOfLatestToast());
            // After the failure the whole form is visible again and the activity stays open.
            for (int id : new int[] {R.id.txt_username, R.id.txt_pass, R.id.chk_remember, R.id.img_login})
                assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void channelsWithoutANumberSortFirstAsEqualsAtLoginAndRefresh() {
        ChannelItem none = new ChannelItem(), otherNone = new ChannelItem(), named = new ChannelItem(), two = new ChannelItem(), ten = new ChannelItem();
        none.m_sTvNum = "";
        otherNone.m_sTvNum = "";
        // "2a" is not a plain number and is sorted like the empty ones.
        named.m_sTvNum = "2a";
        two.m_sTvNum = "2";
        ten.m_sTvNum = "10";
        // Each comparator is an inner class and needs an activity instance, which is built but not
        // set up; all three must give the same order.
        for (Comparator<ChannelItem> order : List.of(Robolectric.buildActivity(LoginActivity.class).get().new ChannelComparator(),
                Robolectric.buildActivity(LeanbackLoginActivity.class).get().new ChannelComparator(),
                Robolectric.buildActivity(SettingActivity.class).get().new ChannelComparator())) {
            assertEquals(0, order.compare(none, otherNone));
            ArrayList<ChannelItem> channels = new ArrayList<>(List.of(ten, none, two, named, otherNone));
            Collections.sort(channels, order);
            // The empty numbers and "2a" compare equal, and Collections.sort is stable, so they
            // keep their input order (none, named, otherNone) ahead of 2 and then 10, in numeric
            // order, where text order would put "10" before "2".
            assertEquals(List.of(none, named, otherNone, two, ten), channels);
        }
    }

    @Test
    public void rememberedLoginSignsInByItselfUnlessAutoLoginIsOff() {
        // The stored favourites have an empty middle entry; two remain after login, so the empty
        // one is dropped.
        Utils.setSharePreferenceValue(RuntimeEnvironment.getApplication(), "FavoriteArray", "101,,110");
        waitForDashboard(signIn(LoginActivity.class, "demo", "demo123", true));
        assertEquals(2, AppConstants.FAVORITE_CHANNEL_ARRAY.size());

        // With AutoLogin false, the remembered username is shown but no sign-in starts.
        Intent noAutoLogin = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("AutoLogin", false);
        LoginActivity stays = Robolectric.buildActivity(LoginActivity.class, noAutoLogin).setup().get();
        assertEquals("demo", ((EditText) stays.findViewById(R.id.txt_username)).getText().toString());
        assertFalse(stays.isFinishing());

        // Without the extra, a fresh login screen signs in with the remembered credentials by
        // itself.
        waitForDashboard(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // Still two after the second sign-in, so loading again does not add duplicates.
        assertEquals(2, AppConstants.FAVORITE_CHANNEL_ARRAY.size());
    }

    @Test
    public void guideIsFilledWithGapsAndThreeDaysEachSide() {
        waitForDashboard(signIn(LoginActivity.class, "demo", "demo123", false));

        ArrayList<String> titles = new ArrayList<>();
        for (ItemTopic topic : channel("1").m_arrItemTopic) titles.add(topic.m_sTitle);
        // Channel 1's programmes, with "No Program" filling the span before the first, each gap
        // between programmes that don't meet, and the span after the last.
        assertEquals(List.of("No Program", "Yesterday News", "No Program", "Early News", "Midday News", "Afternoon Report",
                "News Now", "Evening News", "No Program", "Late News", "No Program"), titles);
        // threeDays is 3 × 86400000 ms; the first filler must start, and the last end, within a
        // minute (60000 ms) of three days either side of now.
        long now = System.currentTimeMillis(), threeDays = 259200000L;
        assertTrue(Math.abs(channel("1").m_arrItemTopic.get(0).m_dateTopicStart.getTime() - (now - threeDays)) < 60000);
        assertTrue(Math.abs(channel("1").m_arrItemTopic.get(10).m_dateTopicEnd.getTime() - (now + threeDays)) < 60000);
        // the channel the guide names without programmes, and the stream without a guide id
        assertEquals("No Program", channel("4").m_arrItemTopic.get(0).m_sTitle);
        // a programme the guide gives no description
        assertEquals("", channel("3").m_arrItemTopic.get(channel("3").m_arrItemTopic.size() - 2).m_sDescription);
        // Channel 11's only entry has no start time.
        assertNull(channel("11").m_arrItemTopic.get(0).m_dateTopicStart);
    }

    @Test
    public void sportsChannelsBecomeHeadersAheadOfChannelsInNumberOrder() {
        waitForDashboard(signIn(LoginActivity.class, "demo", "demo123", false));
        assertChannelOrder();
    }

    @Test
    public void tvLauncherLoginReachesDashboardWithTheSameChannels() {
        waitForDashboard(signIn(LeanbackLoginActivity.class, "demo", "demo123", false));
        assertChannelOrder();
        // The expected date uses the same pattern and the default time zone, so the check holds
        // wherever the test runs.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(1893456000000L)), Utils.userInfo.exp_date);
    }

    @Test
    public void loginWithoutRememberPlaysWithThePasswordButDoesNotRefillOrSignInAgain() {
        waitForDashboard(signIn(LoginActivity.class, "demo", "demo123", false));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(1893456000000L)), Utils.userInfo.exp_date);

        // Plays a channel after a sign-in without remember; the playlist request shows that the
        // password kept for the session still works.
        AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);
        int newsOne = AppConstants.EPG_FILTERED_DATA.indexOf(channel("1"));
        int before = StandIn.requests().size();
        Robolectric.buildActivity(LivePlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class)
                .putExtra("ChannelIndex", newsOne)).setup();
        StandIn.waitFor("the playlist", () -> StandIn.requestsSince(before).contains("GET /live/demo/demo123/101.m3u8 200"));

        // A new login screen shows empty fields and stays open, as nothing was stored to sign in
        // with.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("", ((EditText) next.findViewById(R.id.txt_username)).getText().toString());
        assertEquals("", ((EditText) next.findViewById(R.id.txt_pass)).getText().toString());
        assertFalse(next.isFinishing());
    }

    private static void assertChannelOrder() {
        ArrayList<String> order = new ArrayList<>();
        // Each entry is labelled by its number and its first topic's title; the first six are
        // sport headers in the server's order.
        for (ChannelItem item : AppConstants.EPGDATA) order.add(item.m_sTvNum + " " + item.m_arrItemTopic.get(0).m_sTitle);
        assertEquals(List.of("25 PPV CHANNELS", "26 EPL CHANNELS", "23 NHL CHANNELS", "20 NFL CHANNELS", "24 NBA CHANNELS",
                "22 MLB CHANNELS"), order.subList(0, 6));
        ArrayList<String> numbers = new ArrayList<>();
        // After the headers, the channels follow in numeric order of m_sTvNum.
        for (ChannelItem item : AppConstants.EPGDATA.subList(6, AppConstants.EPGDATA.size())) numbers.add(item.m_sTvNum);
        assertEquals(List.of("1", "2", "3", "4", "9", "10", "11", "30"), numbers);
    }

    private static ChannelItem channel(String number) {
        // Fails the test when no channel carries the number, rather than returning null.
        for (ChannelItem item : AppConstants.EPGDATA) if (item.m_sTvNum.equals(number)) return item;
        throw new AssertionError("no channel " + number);
    }
}
