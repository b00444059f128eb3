package com.zalvonor.tv;

import android.app.Application;

import com.zalvonor.tv.http.StreamZTVAPI;

/**
 * Hands the application context to StreamZTVAPI, whose static calls take none.
 */
public class ZalvoNorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        StreamZTVAPI.init(this);
    }
}
