/*
 * Shows the mainmenu string array as the menu after login and starts the chosen screen. A row's
 * position is the only link between the array entry and its class.
 */
package com.zalvonor.tv.main;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.adapter.MainMenuAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Main menu after login. Each entry of the mainmenu array opens the screen at the same position
 * of SECTIONS.
 */
public class DashboardActivity extends BaseActivity {

    static final Class<?>[] SECTIONS = {
            TvGuideActivity.class,
            CatchUpTVActivity.class,
            UrbanCategory.class,
            RetroActivity.class,
            VodActivity.class,
            RecordingsActivity.class,
            NotificationActivity.class,
            RetroGameActivity.class,
            DemandBackActivity.class,
            SettingActivity.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        ListView menu = findViewById(R.id.ID_MAIN_MENU);
        menu.setAdapter(new MainMenuAdapter(this, new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.mainmenu)))));
        // With ten classes in SECTIONS, positions 0 to 9 are valid. A longer mainmenu array would
        // make a click on an extra row throw ArrayIndexOutOfBoundsException.
        menu.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, SECTIONS[position])));
        // Focus goes to the list so the remote's D-pad moves through the entries at once.
        menu.requestFocus();
    }
}
