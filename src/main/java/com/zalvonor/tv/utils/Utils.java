/*
 * Static helpers for image loading, preference storage, stream URL building, time formatting,
 * Base64 text encoding and network checks. Preferences live in one private file named by
 * AppConstants.APP_NAME, and the stream URL builders read the stored username and password from
 * it, so login data must be saved before those URLs are built. Images load through two Picasso
 * instances: setNetworkImage uses the global Picasso.get(), while loadImageInto lazily builds its
 * own with the AppConstants cache limits. The static user and server fields are shared state that
 * callers set and read directly.
 */
package com.zalvonor.tv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.Base64;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.zalvonor.tv.R;
import com.zalvonor.tv.image.CircleTransform;
import com.zalvonor.tv.image.RoundRectTransform;
import com.zalvonor.tv.image.SquareTransform;
import com.zalvonor.tv.model.ServerInfo;
import com.zalvonor.tv.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringEscapeUtils;

public class Utils {

    /**
     * Transform codes for setNetworkImage; any other value falls through to the fit-and-center
     * branch.
     */
    public static final int IMG_TRANSFORM_CIRCLE = 0;
    public static final int IMG_TRANSFORM_FIT = 1;
    public static final int IMG_TRANSFORM_ROUND = 2;
    public static final int IMG_TRANSFORM_FILL = 3;

    public static int TYPE_NOT_CONNECTED = 0;
    public static int TYPE_WIFI = 1;
    public static int TYPE_ETHERNET = 2;

    public static String UserName = "";
    public static UserInfo userInfo = null;
    public static ServerInfo serverInfo = null;
    private static Picasso picasso;

    /**
     * Starts an asynchronous Picasso load into imgView, showing the progress icon until it ends
     * and errorImage if it fails; tag lets callers pause or cancel loads as a group.
     */
    public static void setNetworkImage(ImageView imgView, String imgUrl,
                                       int errorImage, int transform, String tag) {

        Transformation transformation = null;
        switch (transform) {
            case IMG_TRANSFORM_CIRCLE:
                transformation = new CircleTransform();
                break;
            case IMG_TRANSFORM_ROUND:
                transformation = new RoundRectTransform();
                break;
            case IMG_TRANSFORM_FIT:
            case IMG_TRANSFORM_FILL:
                transformation = new SquareTransform();
                break;
        }

        // CIRCLE and ROUND apply their transformation; FILL skips it and only scales to the view
        // with fit(). FIT, and unknown codes whose transformation stays null, take the else
        // branch, which fits and centers inside.
        if (transformation != null && transform != IMG_TRANSFORM_FIT) {
            if (transform == IMG_TRANSFORM_FILL)
                Picasso.get()
                        .load(imgUrl)
                        .placeholder(R.drawable.progress_icon)
                        .error(errorImage)
                        .fit()
                        .tag(tag)
                        .into(imgView);
            else
                Picasso.get()
                        .load(imgUrl)
                        .transform(transformation)
                        .placeholder(R.drawable.progress_icon)
                        .error(errorImage)
                        .tag(tag)
                        .into(imgView);
        } else {
            Picasso.get()
                    .load(imgUrl)
                    .placeholder(R.drawable.progress_icon)
                    .error(errorImage)
                    .fit()
                    .tag(tag)
                    .centerInside()
                    .into(imgView);
        }
    }


    // Encodes spaces and restores a scheme whose "//" was collapsed to "/".
    public static String makeAvailableUrl(String url) {
        String avaUrl = url.replaceAll(" ", "%20");
        if (!avaUrl.contains("https://"))
            avaUrl = avaUrl.replaceAll("https:/", "https://");
        if (!avaUrl.contains("http://"))
            avaUrl = avaUrl.replaceAll("http:/", "http://");
        return avaUrl;
    }


    /**
     * Installs a TLS context built from the platform's default key and trust managers (the null
     * arguments) as the process-wide HttpsURLConnection default; on failure the previous default
     * stays.
     */
    public static void resetDefaultSSLSocketFactory() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }


    /**
     * apply() writes to disk asynchronously but updates the in-memory values at once, so an
     * immediate getSharePreferenceValue sees the new value.
     */
    public static void setSharePreferenceValue(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences(AppConstants.APP_NAME, Context.MODE_PRIVATE).edit();

        editor.putString(key, value);
        editor.apply();
    }

    public static String getSharePreferenceValue(Context context, String key, String defValue) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(AppConstants.APP_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }

    /**
     * A service's base URL: the string resource urlRes, unless the preference of the same name
     * replaces it.
     */
    public static String getServiceUrl(Context context, int urlRes) {
        // The key is the resource's entry name, e.g. R.string.server_url is looked up under
        // "server_url".
        return getSharePreferenceValue(context, context.getResources().getResourceEntryName(urlRes), context.getString(urlRes));
    }


    public static Date CurrentTime() {
        return Calendar.getInstance().getTime();
    }

    public static void clearMemory() {
        System.runFinalization();
        System.gc();
        Runtime.getRuntime().runFinalization();
        Runtime.getRuntime().gc();
    }

    /**
     * Reverses convertToBase64: decodes the Base64, reads the bytes as UTF-8, then undoes Java
     * escapes. When the Base64 is malformed, the exception is caught and an empty string is
     * returned.
     */
    public static String convertFromBase64(String cipherText) {
        byte[] dataDec = null;
        String decodedString = "";
        try {
            dataDec = android.util.Base64.decode(cipherText, android.util.Base64.DEFAULT);
            decodedString = new String(dataDec, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return StringEscapeUtils.unescapeJava(decodedString);
    }

    public static String convertToBase64(String myString) {
        // Escaping first turns non-ASCII and control characters into backslash sequences, so the
        // encoded bytes are plain ASCII; Base64.DEFAULT also wraps output lines.
        String myEnString = StringEscapeUtils.escapeJava(myString);
        try {
            byte[] dataDec = myEnString.getBytes("UTF-8");
            return Base64.encodeToString(dataDec, Base64.DEFAULT);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getShortTime(long timeStamp) {
        // Uses the device's default time zone and locale on a 12-hour clock, e.g. a quarter past
        // two in the afternoon gives "02:15 PM".
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
        return formatter.format(cal.getTime());
    }


    public static String getWeekdayName(long timeStamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);

        // Full weekday name in the default locale and time zone, e.g. "Monday".
        CharSequence s = DateFormat.format("EEEE", cal.getTime());
        return (String) s;
    }


    /**
     * Loads through the shared instance from initPicasso, resized to exactly width by height, then
     * rounded; Picasso holds the target only weakly, so the caller must keep it referenced until
     * its callback runs.
     */
    public static void loadImageInto(Context context, String url, int width, int height, Target target) {
        initPicasso(context);
        picasso.load(url)
                .resize(width, height)
                .transform(new RoundRectTransform()).into(target);
    }


    /**
     * Builds the instance once, with the 40 MiB disk cache and a quarter-heap LRU memory cache;
     * later calls reuse it and ignore their context, and the null check takes no lock.
     */
    private static void initPicasso(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(context, AppConstants.MAX_DISK_CACHE_SIZE))
                    .memoryCache(new LruCache(AppConstants.MAX_MEMORY_CACHE_SIZE))
                    .build();
        }
    }

    /**
     * Joins the configured server URL with the stored "username" and "pass" preferences (empty if
     * unset), e.g. user u, password p and stream 42 give "<server>/live/u/p/42.m3u8".
     */
    public static String makeStreamURL(Context context, String streamId) {
        String username = getSharePreferenceValue(context, "username", "");
        String password = getSharePreferenceValue(context,"pass","");
        return getServiceUrl(context, R.string.server_url) + "/live/"+ username + "/" + password + "/" +streamId + ".m3u8";
    }

    public static String makeCatchUpTVURL(Context context, String streamId, Date startTime, Date endTime) {
        String username = getSharePreferenceValue(context, "username", "");
        String password = getSharePreferenceValue(context,"pass","");

        // The start time is written in the device's default time zone, with dashes inside the time
        // part.
        SimpleDateFormat formatRequest = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
        // Whole seconds, truncated: 19:00 to 20:30 gives 5400, and an end before the start gives a
        // negative value.
        long duration = (endTime.getTime() - startTime.getTime())/1000;
        String durationseconds = String.valueOf(duration);

        return getServiceUrl(context, R.string.server_url) + "/streaming/timeshift.php?username=" + username + "&password=" + password + "&stream=" + streamId + "&start=" + formatRequest.format(startTime) + "&duration="+durationseconds;
    }


    public static boolean isBehindLiveWindow(ExoPlaybackException e) {
        // getSourceException is meant for source errors only, so every other type returns false
        // before it is called.
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        // Walks the whole cause chain, since the live-window error can arrive wrapped in other
        // exceptions; the loop ends when getCause returns null.
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Reports only Wi-Fi and Ethernet: no active network, and any other active type such as mobile
     * data, both yield TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)
                return TYPE_ETHERNET;
        }
        return TYPE_NOT_CONNECTED;
    }

}
