package com.zalvonor.tv.main;

import android.os.Bundle;

import com.zalvonor.tv.R;

/**
 * Plays the "streamUrl" extra, a URL or a recording's file path, with the title "videoName".
 */
public class DemandPlayActivity extends PlayerBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        initControl();
        progressBar = findViewById(R.id.pbProgress);
        playerView = findViewById(R.id.player_view);
        streamUrl = getIntent().getStringExtra("streamUrl");
        tvTitle.setText(getIntent().getStringExtra("videoName"));
        setEventListener();
    }
}
