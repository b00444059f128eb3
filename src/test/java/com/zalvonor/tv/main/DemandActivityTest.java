package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.StandIn;
import com.zalvonor.tv.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DemandActivityTest {

    @Before
    public void signIn() {
        LoginActivityTest.signInAsDemo();
    }

    /**
     * Every press of the menu key opens a fresh dialog, so this always reads the newest one.
     */
    private static ListView menu() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.ID_MENU);
    }

    @Test
    public void aCategorysTitleShowsItsDetailsAndPlays() {
        DemandActivity library = Robolectric.buildActivity(DemandActivity.class).setup().get();
        // With no category remembered, the category dialog opens without any key press once the
        // categories arrive.
        StandIn.waitFor("the categories", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(List.of("All Videos", "Action", "Comedy"), StandIn.texts(menu(), R.id.ID_TXTVIEW_CHANNEL));
        shadowOf(menu()).performItemClick(1);

        GridView grid = library.findViewById(R.id.grid_demandthumb);
        StandIn.waitFor("the films", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals(List.of("Desert Chase", "Harbour Heist"), StandIn.texts(grid, R.id.text_title));
        // The second cell, Harbour Heist, carries vod_id 502.
        shadowOf(grid).performItemClick(1);

        Intent detail = shadowOf(library).getNextStartedActivity();
        assertEquals("502", detail.getStringExtra("vod_id"));
        DemandDetailActivity details = Robolectric.buildActivity(DemandDetailActivity.class, detail).setup().get();
        assertEquals("Harbour Heist", ((TextView) details.findViewById(R.id.txt_name)).getText().toString());
        StandIn.press(details, KeyEvent.KEYCODE_ENTER);
        Intent play = shadowOf(details).getNextStartedActivity();
        // The stream address is built from the base URL, the account name and password, and the
        // film id with ".mkv".
        assertEquals(StandIn.url() + "/movie/demo/demo123/502.mkv", play.getStringExtra("streamUrl"));

        Robolectric.buildActivity(DemandPlayActivity.class, play).setup();
        StandIn.waitFor("the film", () -> StandIn.requests().contains("GET /movie/demo/demo123/502.mkv 200"));
    }

    @Test
    public void theRememberedCategoryComesBackAsFavoritesBesideAllVideos() {
        Utils.setSharePreferenceValue(RuntimeEnvironment.getApplication(), "favorite_nameurban", "Comedy");
        DemandActivity library = Robolectric.buildActivity(DemandActivity.class).setup().get();
        GridView grid = library.findViewById(R.id.grid_demandthumb);
        // Three entries in cat_list shows that the categories have loaded. The remembered name is
        // set before the activity is built, so the activity reads it during setup.
        StandIn.waitFor("the films", () -> grid.getAdapter() != null && library.cat_list.size() == 3);

        StandIn.press(library, KeyEvent.KEYCODE_MENU);
        // A remembered category adds a "Favorites" row ahead of the server's categories.
        assertEquals(List.of("Favorites", "All Videos", "Action", "Comedy"), StandIn.texts(menu(), R.id.ID_TXTVIEW_CHANNEL));
        shadowOf(menu()).performItemClick(0);
        // Favorites shows the remembered category, Comedy, whose only film is Laugh Lines.
        StandIn.waitFor("the favourite category", () -> StandIn.texts(grid, R.id.text_title).equals(List.of("Laugh Lines")));

        StandIn.press(library, KeyEvent.KEYCODE_MENU);
        shadowOf(menu()).performItemClick(1);
        StandIn.waitFor("every film", () -> StandIn.texts(grid, R.id.text_title).equals(List.of("Desert Chase", "Harbour Heist", "Laugh Lines")));
        // Choosing All Videos overwrites the remembered category.
        assertEquals("All Videos", Utils.getSharePreferenceValue(library, "favorite_nameurban", ""));
    }

    @Test
    public void theSearchBoxKeepsTheFilmsWhoseNameHoldsTheText() {
        Utils.setSharePreferenceValue(RuntimeEnvironment.getApplication(), "favorite_nameurban", "All Videos");
        DemandActivity library = Robolectric.buildActivity(DemandActivity.class).setup().get();
        GridView grid = library.findViewById(R.id.grid_demandthumb);
        // With a remembered category, the grid fills without any dialog being answered.
        StandIn.waitFor("the films", () -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 3);

        library.findViewById(R.id.search_icon).performClick();
        EditText search = library.findViewById(R.id.txt_username);
        assertEquals(View.VISIBLE, search.getVisibility());
        // The match ignores case: "HEIST" keeps "Harbour Heist".
        search.setText("HEIST");
        assertEquals(List.of("Harbour Heist"), StandIn.texts(grid, R.id.text_title));
        search.setText("");
        assertEquals(3, grid.getAdapter().getCount());

        // after another category, the search looks only through its films
        StandIn.press(library, KeyEvent.KEYCODE_MENU);
        // Here index 1 is the two-film category, so the menu has no Favorites row when the
        // remembered category is All Videos.
        shadowOf(menu()).performItemClick(1);
        StandIn.waitFor("the category", () -> StandIn.texts(grid, R.id.text_title).equals(List.of("Desert Chase", "Harbour Heist")));
        // Laugh Lines also contains "a", so leaving it out shows that the search covers only the
        // current category's films.
        search.setText("a");
        assertEquals(List.of("Desert Chase", "Harbour Heist"), StandIn.texts(grid, R.id.text_title));
    }

    @Test
    public void aFailedRequestSaysSo() {
        // Nothing listens on loopback port 1, so the connection fails.
        Utils.setSharePreferenceValue(RuntimeEnvironment.getApplication(), "server_url", "http://127.0.0.1:1");
        Robolectric.buildActivity(DemandActivity.class).setup();
        StandIn.waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Can not connect to Server", ShadowToast.getTextOfLatestToast());
    }
}
