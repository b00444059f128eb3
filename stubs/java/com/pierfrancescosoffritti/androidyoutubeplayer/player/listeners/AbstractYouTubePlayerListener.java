package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

/**
 * Stand-in for the YouTube player library's listener: told when the player can load a video.
 */
public abstract class AbstractYouTubePlayerListener {
    public void onReady() {
    }
}
