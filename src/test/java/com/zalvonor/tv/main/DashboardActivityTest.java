/*
 * Opens the dashboard and clicks every menu entry in turn. Each click must start the activity at
 * the same index of the expected list, so both the order and the number of entries are fixed.
 */
package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.zalvonor.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void eachEntryOpensItsSection() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ListView menu = dashboard.findViewById(R.id.ID_MAIN_MENU);
        Class<?>[] sections = {TvGuideActivity.class, CatchUpTVActivity.class, UrbanCategory.class, RetroActivity.class,
                VodActivity.class, RecordingsActivity.class, NotificationActivity.class, RetroGameActivity.class,
                DemandBackActivity.class, SettingActivity.class};

        // The count is checked first, so an extra or missing menu entry fails the test even when
        // every listed entry is right.
        assertEquals(sections.length, menu.getAdapter().getCount());
        for (int i = 0; i < sections.length; i++) {
            shadowOf(menu).performItemClick(i);
            assertEquals(sections[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
