/*
 * Drives the movie grid and its detail screen under Robolectric, after StandIn.pointAppAt runs
 * before each test. The first test loads a page of popular films, pages forward by moving along
 * the grid, then opens the selected film and checks its details. The second opens the detail
 * screen for an unknown id and for a film without countries. Results arrive asynchronously, so
 * each check first waits on a condition through StandIn.waitFor.
 */
package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.StandIn;
import com.zalvonor.tv.model.YoutubeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VodActivityTest {

    @Before
    public void pointAtStandIn() {
        StandIn.pointAppAt(RuntimeEnvironment.getApplication());
    }

    @Test
    public void popularMoviesComePageByPageAndOneShowsItsDetails() {
        VodActivity movies = Robolectric.buildActivity(VodActivity.class).setup().get();
        GridView grid = movies.findViewById(R.id.grid_demandthumb);
        StandIn.waitFor("the first page", () -> movies.list.size() == 6);
        ArrayList<String> ids = new ArrayList<>();
        for (YoutubeItem item : movies.list) ids.add(item.stream_id + " " + item.icon);
        // The films arrive in whatever order their images load, so sorting by string puts the
        // entries in id order; 9003 comes with an empty icon.
        ids.sort(null);
        assertEquals(List.of("9001 https://image.tmdb.org/t/p/w185/ocean_deep.jpg", "9002 https://image.tmdb.org/t/p/w185/mountain_pass.jpg",
                "9003 ", "9004 https://image.tmdb.org/t/p/w185/quiet_fields.jpg", "9005 https://image.tmdb.org/t/p/w185/long_road.jpg",
                "9006 https://image.tmdb.org/t/p/w185/night_train.jpg"), ids);

        // six films in five columns: the first stays on this page, the last five ask for the next, once
        grid.requestFocus();
        // With six films in five columns, moving left from position 0 keeps the selection there
        // and leaves pageIndex at 1.
        StandIn.press(movies, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, grid.getSelectedItemPosition());
        assertEquals(1, VodActivity.pageIndex);
        // Marks the request count so the check below sees only requests made after the first page.
        int before = StandIn.requests().size();
        // two moves along the last row, the second before the next page is in
        grid.getOnItemSelectedListener().onItemSelected(grid, grid.getChildAt(1), 1, 1);
        grid.getOnItemSelectedListener().onItemSelected(grid, grid.getChildAt(2), 2, 2);
        StandIn.waitFor("the second page", () -> movies.list.size() == 7);
        assertEquals(2, VodActivity.pageIndex);
        // Two selections still produce exactly one /movies/popular request after the mark.
        assertEquals(1, StandIn.requestsSince(before).stream().filter(request -> request.contains("/movies/popular")).count());

        StandIn.press(movies, KeyEvent.KEYCODE_ENTER);
        Intent detail = shadowOf(movies).getNextStartedActivity();
        // The selected film after paging is not fixed, so the expected id is read from the list at
        // the selected position.
        String movieId = movies.list.get(grid.getSelectedItemPosition()).stream_id;
        assertEquals(movieId, detail.getStringExtra("vod_id"));

        VodDetailActivity details = Robolectric.buildActivity(VodDetailActivity.class, detail).setup().get();
        StandIn.waitFor("the details", () -> ((TextView) details.findViewById(R.id.txt_name)).getText().length() > 0);
        // the films arrive in the order their images do: the second one is any of the first page
        String[] expected = Map.of("9001", "Ocean Deep|2024-03-01|Norway", "9002", "Mountain Pass|2023-11-10|Chile",
                "9003", "City Lights Again|2022-06-15|France", "9004", "Quiet Fields|2021-09-20|Canada",
                "9005", "Long Road|2020-05-05|Australia", "9006", "Night Train|2024-10-31|Poland").get(movieId).split("\\|");
        // For 9001, expected becomes Ocean Deep, 2024-03-01 and Norway; the pipe is escaped
        // because split takes a regex.
        assertEquals(expected[0], ((TextView) details.findViewById(R.id.txt_name)).getText().toString());
        assertEquals(expected[1], ((TextView) details.findViewById(R.id.txt_rdate)).getText().toString());
        assertEquals(expected[2], ((TextView) details.findViewById(R.id.txt_country)).getText().toString());
    }

    @Test
    public void anUnknownMovieSaysSoAndOneWithoutCountriesShowsTheRest() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodDetailActivity.class).putExtra("vod_id", "1");
        Robolectric.buildActivity(VodDetailActivity.class, intent).setup();
        StandIn.waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Can not connect to Server", ShadowToast.getTextOfLatestToast());

        // putExtra on the same intent replaces vod_id, so this builds a second detail screen for
        // 9007.
        VodDetailActivity details = Robolectric.buildActivity(VodDetailActivity.class, intent.putExtra("vod_id", "9007")).setup().get();
        StandIn.waitFor("the details", () -> ((TextView) details.findViewById(R.id.txt_name)).getText().length() > 0);
        assertEquals("Glass House", ((TextView) details.findViewById(R.id.txt_name)).getText().toString());
        // 9007 has no countries, so the country view stays empty while the name fills.
        assertEquals("", ((TextView) details.findViewById(R.id.txt_country)).getText().toString());
        // A count of one shows the 9007 screen added no toast of its own.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
