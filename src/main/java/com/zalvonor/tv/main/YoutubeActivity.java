/*
 * Plays one YouTube video in the androidyoutubeplayer YouTubePlayerView, using the id in the
 * "streamUrl" extra or a built-in id when the extra is absent. The view observes the activity
 * lifecycle. Once the player is ready, it is stored in mplayer and loads the video from 0 seconds,
 * and onClick pauses it.
 */
package com.zalvonor.tv.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.zalvonor.tv.R;

public class YoutubeActivity extends AppCompatActivity implements View.OnClickListener {
    String streamUrl;
    YouTubePlayer mplayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);
        streamUrl = "aWDg3gjUH2U";

        if (getIntent().hasExtra("streamUrl")) {
            streamUrl = getIntent().getStringExtra("streamUrl");
        }

        // Registering the view as an observer lets it follow the activity's lifecycle events.
        getLifecycle().addObserver(youTubePlayerView);

        youTubePlayerView.initialize(initializedYouTubePlayer -> initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady() {
                String videoId = streamUrl;
                // mplayer is assigned only here, so onClick acts on the player once it is ready.
                mplayer = initializedYouTubePlayer;
                initializedYouTubePlayer.loadVideo(videoId, 0f);
            }
        }), true);
    }


    public void SetKeyListener() {
        findViewById(R.id.activity_youtubeplay).getRootView().clearFocus();
        findViewById(R.id.youtube_player_view).getRootView().clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onClick(View view) {
        mplayer.pause();
    }
}
