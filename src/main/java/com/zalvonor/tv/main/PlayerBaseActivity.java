/*
 * Hosts a single ExoPlayer for subclasses that set playerView, progressBar and streamUrl before
 * the player is started. Lifecycle callbacks create the player in onStart or onResume and release
 * it in onStop or onPause, depending on the SDK level. The saved window, position and play/pause
 * state carry playback across each release and rebuild. A listener shows the progress bar while
 * buffering and keeps the screen on only while playing. On an error it schedules
 * reconnectRunnable, which rebuilds playback from the stream's default position. Control buttons
 * route through onClick to overridable hooks.
 */
package com.zalvonor.tv.main;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.zalvonor.tv.R;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

public class PlayerBaseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created with the activity on the main thread, so reconnectRunnable runs there; onPause and
     * onStop remove pending retries so none rebuilds a released player.
     */
    protected Handler reconnectHandler = new Handler();

    /**
     * Retry after a playback error. Setting currentWindow to C.INDEX_UNSET makes initializePlayer
     * skip the seek and let prepare reset the position, so the stream restarts from its default
     * position. The player view, hidden by an error while offline, shows again.
     */
    protected Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            playerView.setVisibility(View.VISIBLE);
            currentWindow = C.INDEX_UNSET;
            playbackPosition = -1L;
            initializePlayer();
        }
    };

    protected PlayerView playerView;
    protected String streamUrl;
    protected ProgressBar progressBar;
    protected SimpleExoPlayer player;
    protected DefaultTrackSelector trackSelector;
    /**
     * Play state handed to each newly built player; releasePlayer copies the last player's paused
     * or playing state into it, so a rebuilt player resumes the same way.
     */
    protected boolean shouldAutoPlay;
    protected BandwidthMeter bandwidthMeter;
    /**
     * Built once in onCreate and reused by every media source; the bandwidth meter is attached as
     * transfer listener so it sees each download.
     */
    protected DataSource.Factory mediaDataSourceFactory;
    protected Timeline.Window window;

    protected boolean playWhenReady ;
    /**
     * Window index and position that the next initializePlayer seeks to; C.INDEX_UNSET in
     * currentWindow means start from the default position instead.
     */
    protected int currentWindow;
    protected long playbackPosition;

    // player views
    protected ImageButton btnPlay, btnReplay, btnForward, btnPrev, btnNext, btnClosedCaption, btnAudioTrack;
    protected TextView tvTitle;
    protected DefaultTimeBar exo_progress;

    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh launch plays from the start of the first window; a recreated activity restores
        // what onSaveInstanceState stored.
        if (savedInstanceState == null) {
            playWhenReady = true;
            currentWindow = 0;
            playbackPosition = 0;
        } else {
            playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY);
            currentWindow = savedInstanceState.getInt(KEY_WINDOW);
            playbackPosition = savedInstanceState.getLong(KEY_POSITION);
        }
        // A recreated activity keeps a user's pause.
        shouldAutoPlay = playWhenReady;
        bandwidthMeter = new DefaultBandwidthMeter();
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
        window = new Timeline.Window();
    }

    @Override
    public void onStart() {
        super.onStart();
        // From API 24 on, the player lives from onStart to onStop; on older levels, from onResume
        // to onPause. This matches the release in onStop and onPause, so each created player is
        // released once. Without a stream URL no player is built.
        if (Util.SDK_INT > 23) {
            if (streamUrl != null && !streamUrl.isEmpty())
                initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Util.SDK_INT <= 23 ) {
            if (streamUrl != null && !streamUrl.isEmpty())
                initializePlayer();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the pending retry first keeps reconnectRunnable from building a new player
        // after the release below.
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies the live player's position and state into the fields first; when the player is
        // already released, the fields still hold what releasePlayer saved.
        updateStartPosition();
        outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
        outState.putInt(KEY_WINDOW, currentWindow);
        outState.putLong(KEY_POSITION, playbackPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Routes each control button to its hook; onPrev, onNext and onAudioTrack are empty here
        // for subclasses to fill in.
        switch (v.getId()){
            case R.id.btnPlay:
                onPlay();
                break;
            case R.id.btnForward:
                onForward();
                break;
            case R.id.btnReplay:
                onReplay();
                break;
            case R.id.btnPrev:
                onPrev();
                break;
            case R.id.btnNext:
                onNext();
                break;
            case R.id.btnClosedCaption:
                onCC();
                break;
            case R.id.btnAudioTrack:
                onAudioTrack();
                break;
            default:
                break;
        }
    }

    /**
     * Looks up only the control widgets, not playerView or progressBar, and must run before
     * setEventListener, which dereferences every button.
     */
    protected void initControl() {
        exo_progress = findViewById(R.id.exo_progress);
        btnPlay = findViewById(R.id.btnPlay);
        btnReplay = findViewById(R.id.btnReplay);
        btnForward = findViewById(R.id.btnForward);
        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);
        btnClosedCaption = findViewById(R.id.btnClosedCaption);
        btnAudioTrack = findViewById(R.id.btnAudioTrack);
        tvTitle = findViewById(R.id.tvTitle);
    }

    protected void setEventListener() {
        btnPlay.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnReplay.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnClosedCaption.setOnClickListener(this);
        btnAudioTrack.setOnClickListener(this);
    }

    /**
     * Toggles on the player's own playWhenReady rather than the field, so it needs a built player;
     * after pausing, focus returns to the play button if it is visible.
     */
    protected void onPlay() {
        if (player.getPlayWhenReady()) {
            onPauseVideo();
            if (btnPlay.getVisibility() == View.VISIBLE) {
                btnPlay.requestFocus();
            }
        } else{
            onPlayVideo();
        }

    }

    /**
     * Skips ahead by SEEK_OFFSET, clamped to the duration: with a duration of 60000 ms and a sum
     * past it, the seek lands at 60000.
     */
    protected void onForward() {
        long position = player.getCurrentPosition();
        long duration = player.getDuration();

        position += AppConstants.SEEK_OFFSET;
        if (position > duration) position = duration;
        player.seekTo(position);
    }

    /**
     * Skips back by SEEK_OFFSET and clamps at zero, so a position smaller than the offset seeks to
     * the start.
     */
    protected void onReplay() {
        long position = player.getCurrentPosition();
        position -= AppConstants.SEEK_OFFSET;
        if (position < 0) position = 0;
        player.seekTo(position);
    }

    protected void onPrev() {}
    protected void onNext() {}

    protected void onPlayVideo(){
        if (player != null) {
            player.setPlayWhenReady(true);
        }
        btnPlay.setImageResource(R.drawable.player_pause);
    }


    protected void onPauseVideo(){
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        btnPlay.setImageResource(R.drawable.player_play);
    }

    protected void onCC() {
        if (playerView.getSubtitleView().getVisibility() == View.VISIBLE) {
            playerView.getSubtitleView().setVisibility(View.GONE);
        } else  {
            playerView.getSubtitleView().setVisibility(View.VISIBLE);
        }
    }


    protected void onAudioTrack() {}

    /**
     * Without a player it returns at once, leaving the values stored at the last release.
     */
    protected void updateStartPosition() {
        if (player == null) return;
        playbackPosition = player.getCurrentPosition();
        currentWindow = player.getCurrentWindowIndex();
        playWhenReady = player.getPlayWhenReady();
    }

    protected void initializePlayer() {
        // The player and track selector are built only when none exists; a retry on a stopped but
        // unreleased player reuses it and only prepares a fresh media source.
        if (player == null) {
            progressBar.setVisibility(View.GONE);

            AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);

            DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);

            // Buffering is bounded by time, not bytes: at least 360000 ms (6 min) and at most
            // 600000 ms (10 min) ahead. Playback starts after 2500 ms are buffered and resumes
            // after a rebuffer at 10000 ms.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(allocator)
                    .setBufferDurationsMs(360000, 600000, 2500, 10000)
                    .setTargetBufferBytes(C.LENGTH_UNSET).setPrioritizeTimeOverSizeThresholds(true).build();

            player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this))
                    .setTrackSelector(trackSelector).setLoadControl(loadControl).build();
            playerView.setPlayer(player);
            playerView.setControllerShowTimeoutMs(3000);
            player.setPlayWhenReady(shouldAutoPlay);
            player.addListener(new PlayerEventListener());
        }

        BaseMediaSource mediaSource;
        // The URL suffix picks the source: ".../live.m3u8" loads as HLS, ".../movie.mp4" as a
        // progressive file, both after passing through Utils.makeAvailableUrl.
        if (streamUrl.endsWith(".m3u8")) {
            mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvailableUrl(streamUrl)));
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvailableUrl(streamUrl)));
        }

        // With a saved window the seek comes first and prepare is told not to reset the position,
        // so playback resumes there; without one, prepare resets to the default position.
        boolean haveStartPosition = currentWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
            player.seekTo(currentWindow, playbackPosition);
        }
        player.prepare(mediaSource, !haveStartPosition, false);
    }

    protected class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The spinner shows while buffering and hides once ready; idle and ended leave it as
            // it is.
            if (playbackState == Player.STATE_BUFFERING)
                progressBar.setVisibility(View.VISIBLE);

            if (playbackState == Player.STATE_READY)
                progressBar.setVisibility(View.GONE);

            // The screen stays on only while ready or buffering with play requested; idle, ended
            // or paused lets it sleep. The parameter shadows the activity field.
            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady) {
                playerView.setKeepScreenOn(false);
            } else { // STATE_READY or STATE_BUFFERING
                playerView.setKeepScreenOn(true);
            }
        }

        /**
         * The retry is posted on every error whatever the connectivity result; the thread only
         * decides whether the player is stopped and the view hidden.
         */
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The connectivity check runs off the UI thread. The player and the views are changed
            // back on it, where the player may already be released.
            new Thread(() -> {
                // Online, only the spinner is cleared; offline, playback stops and the view stays
                // hidden until reconnectRunnable shows it again.
                if (Utils.getConnectivityStatus(PlayerBaseActivity.this) != Utils.TYPE_NOT_CONNECTED) {
                    runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                } else {
                    runOnUiThread(() -> {
                        if (player != null)
                            player.stop();
                        playerView.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.GONE);
                    });
                }
            }).start();
            // Try again in 5s
            reconnectHandler.postDelayed(reconnectRunnable, AppConstants.RECONNECT_NEXT_TIME_OUT);
        }
    }

    /**
     * Saves position and play state before release so the next initializePlayer resumes there,
     * then drops the references so initializePlayer builds a new player.
     */
    protected void releasePlayer() {
        if (player != null) {
            updateStartPosition();
            shouldAutoPlay = player.getPlayWhenReady();
            player.release();
            player = null;
            trackSelector = null;
        }
    }
}
