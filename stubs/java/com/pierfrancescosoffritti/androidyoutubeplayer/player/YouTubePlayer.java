/*
 * Plays a video by loading its embed URL into the WebView, truncating the start to whole seconds,
 * unlike the library's script-driven player page.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.webkit.WebView;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the YouTube player library's player: loads a video's embed page into the view's
 * WebView and pauses its video element.
 */
public class YouTubePlayer {

    static final String EMBED_URL = "https://www.youtube.com/embed/";

    private final WebView webView;
    private final List<AbstractYouTubePlayerListener> listeners = new ArrayList<>();

    YouTubePlayer(WebView webView) {
        this.webView = webView;
    }

    public void addListener(AbstractYouTubePlayerListener listener) {
        listeners.add(listener);
    }

    public void loadVideo(String videoId, float startSeconds) {
        webView.loadUrl(EMBED_URL + videoId + "?autoplay=1&start=" + (int) startSeconds);
    }

    public void pause() {
        webView.evaluateJavascript("document.querySelector('video').pause()", null);
    }

    void notifyReady() {
        for (AbstractYouTubePlayerListener listener : listeners) {
            listener.onReady();
        }
    }
}
