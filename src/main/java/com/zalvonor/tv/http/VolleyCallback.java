package com.zalvonor.tv.http;

/**
 * Answer of one StreamZTVAPI request, delivered on the main thread.
 */
public interface VolleyCallback {
    void onSuccess(String result);

    /**
     * error is the VolleyError of the failed request.
     */
    void onError(Object error);
}
