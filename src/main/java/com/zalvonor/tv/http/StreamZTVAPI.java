package com.zalvonor.tv.http;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.zalvonor.tv.R;
import com.zalvonor.tv.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Every request the app makes: the IPTV server's player API and guide, its chat, notice and APK
 * services, the movie catalogue, the movie database and the video site. Each base URL is a string
 * resource that the preference of the same name can replace. Answers and errors (the VolleyError)
 * come back on the main thread.
 */
public class StreamZTVAPI {

    private static final int TIMEOUT_MS = 10000;

    private static Context appContext;
    private static RequestQueue requestQueue;

    /**
     * Called once by the Application, so the static calls below need no Context.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        // Built here rather than by Volley.newRequestQueue, whose fallback for old devices needs the
        // removed Apache HTTP client. Nothing is cached: every answer is live.
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    public static void loginUser(String username, String password, VolleyCallback callback) {
        get(playerApi(username, password), callback);
    }

    public static void getLiveCategory(String username, String password, VolleyCallback callback) {
        get(playerApi(username, password) + "&action=get_live_categories", callback);
    }

    public static void getAllEpgData(String username, String password, VolleyCallback callback) {
        get(server() + "/xmltv.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password), callback);
    }

    /**
     * An empty categoryId asks for the streams of every category.
     */
    public static void getLiveStreams(String username, String password, String categoryId, VolleyCallback callback) {
        get(playerApi(username, password) + "&action=get_live_streams" + category(categoryId), callback);
    }

    public static void getAllCategories(String username, String password, VolleyCallback callback) {
        get(playerApi(username, password) + "&action=get_vod_categories", callback);
    }

    public static void getAllDemands(String username, String password, VolleyCallback callback) {
        get(playerApi(username, password) + "&action=get_vod_streams", callback);
    }

    public static void getDemandsByCategory(String username, String password, String categoryId, VolleyCallback callback) {
        get(playerApi(username, password) + "&action=get_vod_streams" + category(categoryId), callback);
    }

    public static void getAllSeriesCategories(String username, String password, VolleyCallback callback) {
        get(playerApi(username, password) + "&action=get_series_categories", callback);
    }

    public static void getAllSeries(String username, String password, VolleyCallback callback) {
        get(playerApi(username, password) + "&action=get_series", callback);
    }

    public static void getSeriesByCategory(String username, String password, String categoryId, VolleyCallback callback) {
        get(playerApi(username, password) + "&action=get_series" + category(categoryId), callback);
    }

    public static void getSeriesById(String username, String password, String seriesId, VolleyCallback callback) {
        get(playerApi(username, password) + "&action=get_series_info&series_id=" + Uri.encode(seriesId), callback);
    }

    /**
     * The chat posts of one channel: [{email, content, time}].
     */
    public static void getUserPost(String streamId, VolleyCallback callback) {
        get(server() + "/chat.php?stream_id=" + Uri.encode(streamId), callback);
    }

    public static void insertUserPost(String streamId, String username, String content, VolleyCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("stream_id", streamId);
        params.put("email", username);
        params.put("content", content);
        send(new StringRequest(Request.Method.POST, server() + "/chat.php",
                callback::onSuccess, callback::onError) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }

    /**
     * [{name: the URL of an APK}]
     */
    public static void getApkList(VolleyCallback callback) {
        get(server() + "/apk_list.php", callback);
    }

    /**
     * The notices: [{title, description, date_updated}].
     */
    public static void getTitleList(VolleyCallback callback) {
        get(server() + "/notices.php", callback);
    }

    /**
     * One page of the catalogue's popular movies: [{title, year, ids: {tmdb, ...}}].
     */
    public static void getVodList(int page, VolleyCallback callback) {
        final Map<String, String> headers = new HashMap<>();
        headers.put("trakt-api-key", appContext.getString(R.string.catalogue_key));
        headers.put("trakt-api-version", "2");
        send(new StringRequest(Request.Method.GET,
                Utils.getServiceUrl(appContext, R.string.catalogue_url) + "/movies/popular?page=" + page,
                callback::onSuccess, callback::onError) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        });
    }

    /**
     * A movie's images: {backdrops: [{file_path}]}.
     */
    public static void getTmdbInfo(String movieId, VolleyCallback callback) {
        get(movieDb(movieId, "/images"), callback);
    }

    /**
     * A movie's details: {original_title, overview, release_date, backdrop_path, poster_path,
     * production_countries: [{name}]}.
     */
    public static void getTmdbDetail(String movieId, VolleyCallback callback) {
        get(movieDb(movieId, ""), callback);
    }

    /**
     * The videos of the channel of type ctypeId ("1" to "4"), the n-th entry of video_channels:
     * {items: [{id: {videoId}, snippet: {title, thumbnails: {high: {url}}}}]}.
     */
    public static void getChannelMovies(String apiKey, String ctypeId, VolleyCallback callback) {
        String channelId = appContext.getResources().getStringArray(R.array.video_channels)[Integer.parseInt(ctypeId) - 1];
        get(Utils.getServiceUrl(appContext, R.string.videosite_url) + "/search?part=snippet&type=video&maxResults=50&order=date&channelId="
                + Uri.encode(channelId) + "&key=" + Uri.encode(apiKey), callback);
    }

    private static String server() {
        return Utils.getServiceUrl(appContext, R.string.server_url);
    }

    private static String playerApi(String username, String password) {
        return server() + "/player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
    }

    private static String category(String categoryId) {
        return categoryId == null || categoryId.isEmpty() ? "" : "&category_id=" + Uri.encode(categoryId);
    }

    private static String movieDb(String movieId, String part) {
        return Utils.getServiceUrl(appContext, R.string.moviedb_url) + "/movie/" + Uri.encode(movieId) + part
                + "?api_key=" + Uri.encode(appContext.getString(R.string.moviedb_key));
    }

    private static void get(String url, VolleyCallback callback) {
        send(new StringRequest(Request.Method.GET, url, callback::onSuccess, callback::onError));
    }

    private static void send(StringRequest request) {
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        requestQueue.add(request);
    }
}
