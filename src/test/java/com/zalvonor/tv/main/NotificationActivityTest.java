/*
 * Robolectric test that lists the server's notices in a grid, opens the second one by keys and
 * checks that its detail screen shows that notice's content and date.
 */
package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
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
public class NotificationActivityTest {

    @Test
    public void theServersNoticesAreListedAndOneOpensInFull() {
        StandIn.pointAppAt(RuntimeEnvironment.getApplication());
        NotificationActivity notices = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        GridView grid = notices.findViewById(R.id.grid_demandthumb);
        StandIn.waitFor("the notices", () -> grid.getAdapter() != null);
        assertEquals(List.of("Welcome", "Maintenance"), StandIn.texts(grid, R.id.text_title));

        grid.requestFocus();
        // Down from the first notice selects "Maintenance", and Enter starts the detail with that
        // title in the intent.
        StandIn.press(notices, KeyEvent.KEYCODE_DPAD_DOWN);
        StandIn.press(notices, KeyEvent.KEYCODE_ENTER);
        Intent detail = shadowOf(notices).getNextStartedActivity();
        assertEquals("Maintenance", detail.getStringExtra("title"));

        // The detail is checked with no wait, so its text is on screen as soon as setup returns.
        NotificationDetailActivity notice = Robolectric.buildActivity(NotificationDetailActivity.class, detail).setup().get();
        GridView one = notice.findViewById(R.id.grid_demandthumb);
        assertEquals(List.of("The guide is updated nightly at 03:00."), StandIn.texts(one, R.id.text_content));
        assertEquals(List.of("2026-12-10"), StandIn.texts(one, R.id.text_days));
    }
}
