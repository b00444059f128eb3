/*
 * Shows the details of one entry whose id arrives in the "vod_id" extra, which VodActivity fills
 * with the looked-up id. initView binds the views, replaces an empty id with a fixed one and calls
 * StreamZTVAPI.getTmdbDetail. onSuccess reads the title, overview, release date and first
 * production country, and loads the backdrop and poster through Utils.setNetworkImage. A failed
 * request or unparsable answer shows a toast instead. The key listener on the root layout closes
 * the screen on Back and shows a toast on Enter while streamUrl is empty.
 */
package com.zalvonor.tv.main;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvonor.tv.R;
import com.zalvonor.tv.http.StreamZTVAPI;
import com.zalvonor.tv.http.VolleyCallback;
import com.zalvonor.tv.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodDetailActivity extends BaseActivity implements VolleyCallback {
    private ImageView img_sview;
    /**
     * Set to empty in initView; the Enter key checks its length before anything else.
     */
    private String streamUrl;
    private TextView txt_name;
    private TextView txt_description;
    private TextView txt_country;
    private TextView txt_rdate;
    private ImageView img_back;
    public String vod_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demanddetail);

        // Starts empty so initView can test the length without a null check when the extra is
        // absent.
        vod_id = "";

        if (getIntent().hasExtra("vod_id")) {
            vod_id = getIntent().getStringExtra("vod_id");
        }

        initView();
        SetKeyListener();
    }

    public void initView() {
        img_sview = findViewById(R.id.img_sview);
        img_back = findViewById(R.id.img_back);

        txt_name = findViewById(R.id.txt_name);
        txt_rdate = findViewById(R.id.txt_rdate);
        txt_description = findViewById(R.id.txt_description);
        txt_country = findViewById(R.id.txt_country);

        // With no id from the intent, a fixed id is requested rather than leaving the screen
        // blank.
        if (vod_id.length() == 0) {
            vod_id = "7077";
        }

        streamUrl = "";

        // The answer comes back through this class's onSuccess or onError.
        StreamZTVAPI.getTmdbDetail(vod_id, this);
    }

    @Override
    public void onSuccess(String result) {
        try {
            JSONObject object = new JSONObject(result);
            // Each path is appended to the same image base; optString gives empty strings for
            // absent fields, so missing text leaves those views blank.
            String backdrop_path = "https://image.tmdb.org/t/p/w185" + object.optString("backdrop_path", "");
            String poster_path = "https://image.tmdb.org/t/p/w185" + object.optString("poster_path", "");
            String title = object.optString("original_title", "");
            String overview = object.optString("overview", "");
            String release_date = object.optString("release_date", "");
            // A movie without production countries shows no country.
            JSONArray countries = object.optJSONArray("production_countries");
            JSONObject firstCountry = countries == null ? null : countries.optJSONObject(0);
            String country = firstCountry == null ? "" : firstCountry.optString("name", "");

            if (poster_path.length() > 0) {
                // The backdrop goes into img_sview and the poster into img_back, each with
                // default_thumb as the fallback drawable.
                Utils.setNetworkImage(img_sview, backdrop_path, R.drawable.default_thumb, -2, "");
                Utils.setNetworkImage(img_back, poster_path, R.drawable.default_thumb, 3, "");
            }

            txt_name.setText(title);
            txt_description.setText(overview);
            txt_rdate.setText(release_date);
            txt_country.setText(country);

        } catch (JSONException e) {
            Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Object error) {
        Log.e("Error", error.toString());
        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
    }

    public void SetKeyListener() {
        View.OnKeyListener onKeyListener = (v, keyCode, event) -> {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Key-down is consumed and the action runs on key-up; Menu is consumed except
                    // on key-down, which falls through to default handling like the other keys.
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;

                    if (streamUrl.length() == 0) {
                        Toast.makeText(getBaseContext(), "Can not get stream url", Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    break;
                case KeyEvent.KEYCODE_MENU:
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return true;

                    break;

                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;

                    finish();
                    break;
            }

            return false;

        };

        // Clearing focus and making the layout focusable lets the layout hold focus, which its
        // OnKeyListener needs in order to receive key events.
        findViewById(R.id.activity_demanddetail).getRootView().clearFocus();
        findViewById(R.id.activity_demanddetail).setFocusable(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findViewById(R.id.activity_demanddetail).setOnKeyListener(onKeyListener);
    }
}
