/*
 * Checks the hub screen, whose highlight moves between image buttons with Right and Left and wraps
 * at both ends. Enter opens the screen for the highlighted button: nothing for the first,
 * DemandActivity for the second, and MaverickActivity with ctype_id "1" to "4" for the next four.
 * Keys the hub does not handle are passed back unconsumed.
 */
package com.zalvonor.tv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrbanCategoryTest {

    @Test
    public void theFirstButtonOpensTheLibraryAndTheOthersTheFourVideoChannelTypes() {
        UrbanCategory hub = Robolectric.buildActivity(UrbanCategory.class).setup().get();
        StandIn.press(hub, KeyEvent.KEYCODE_ENTER);
        // Enter on the starting button starts no activity.
        assertEquals(null, shadowOf(hub).getNextStartedActivity());

        StandIn.press(hub, KeyEvent.KEYCODE_DPAD_RIGHT);
        StandIn.press(hub, KeyEvent.KEYCODE_ENTER);
        assertEquals(DemandActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        // Each step right moves to the next button, whose Enter carries the next ctype_id.
        for (String type : new String[] {"1", "2", "3", "4"}) {
            StandIn.press(hub, KeyEvent.KEYCODE_DPAD_RIGHT);
            StandIn.press(hub, KeyEvent.KEYCODE_ENTER);
            Intent channel = shadowOf(hub).getNextStartedActivity();
            assertEquals(MaverickActivity.class.getName(), channel.getComponent().getClassName());
            assertEquals(type, channel.getStringExtra("ctype_id"));
        }
        // right from the last button and left from the first wrap around
        StandIn.press(hub, KeyEvent.KEYCODE_DPAD_RIGHT);
        // After Right wraps to the first button, Left goes back to the last, which carries "4".
        StandIn.press(hub, KeyEvent.KEYCODE_DPAD_LEFT);
        StandIn.press(hub, KeyEvent.KEYCODE_ENTER);
        assertEquals("4", shadowOf(hub).getNextStartedActivity().getStringExtra("ctype_id"));

        // a key the hub does not use, such as volume, is left to the system and the highlight stays
        assertFalse(hub.findViewById(R.id.activity_dash).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // The last highlighted button still shows its focused image dplay_butf after the volume
        // key.
        assertTrue(((BitmapDrawable) ((ImageView) hub.findViewById(R.id.dplay_but5)).getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(hub.getResources(), R.drawable.dplay_butf)));
    }
}
