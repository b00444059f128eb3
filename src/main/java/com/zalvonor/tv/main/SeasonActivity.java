/*
 * Shows the seasons of one series in a grid and opens the episode list of the season picked.
 * onCreate reads the series id from the intent, builds the grid and calls loadSeasons. loadSeasons
 * sends the stored username and password with that id to StreamZTVAPI and passes this activity as
 * the VolleyCallback. onSuccess parses the reply into list, then initView binds or refreshes the
 * adapter. SetKeyListener runs once before the reply and again after it, because where it attaches
 * the key handler depends on whether list is empty.
 */
package com.zalvonor.tv.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvonor.tv.R;
import com.zalvonor.tv.adapter.SeasonAdapter;
import com.zalvonor.tv.http.StreamZTVAPI;
import com.zalvonor.tv.http.VolleyCallback;
import com.zalvonor.tv.model.SeasonItem;
import com.zalvonor.tv.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeasonActivity extends BaseActivity implements VolleyCallback {
    GridView gv;
    public SeasonAdapter adapter;

    /**
     * Overlay image of the grid cell selected last; it is hidden when another cell gets selected.
     */
    ImageView lastView;
    TextView lastText;
    LinearLayout searchLinear;
    /**
     * Seasons in reply order; the grid adapter and the key handler both index into it by grid
     * position.
     */
    public ArrayList<SeasonItem> list;
    /**
     * Empty string when the intent carries no series_id extra; it is sent as is to the server and
     * passed on to EpisodeActivity.
     */
    public String series_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        series_id = "";

        if (getIntent().hasExtra("series_id")){
            series_id = getIntent().getStringExtra("series_id");
        }
        setContentView(R.layout.activity_ondemand);
        gv = findViewById(R.id.grid_demandthumb);
        // A transparent selector hides the grid's own highlight, so the overlay image in each cell
        // is the only selection mark.
        gv.setSelector(android.R.color.transparent);
        searchLinear = findViewById(R.id.searchView);
        // The layout's search view is hidden on this screen.
        searchLinear.setVisibility(View.GONE);
        loadSeasons();
        SetKeyListener();
    }

    public void loadSeasons() {
        // A fresh list and cleared selection marks are set before each request, and the reply
        // fills this list.
        list = new ArrayList<SeasonItem>();
        lastView = null;
        lastText = null;

        String username = Utils.getSharePreferenceValue(SeasonActivity.this, "username", "");
        String password = Utils.getSharePreferenceValue(SeasonActivity.this, "pass", "");
        Log.i("seriesid=", String.valueOf(series_id));
        // The reply comes back through onSuccess or onError of this activity.
        StreamZTVAPI.getSeriesById(username,password,series_id,this);
    }

    public void initView() {
        // The adapter and listeners are made only on the first call; later calls just refresh the
        // existing adapter's views.
        if (gv.getAdapter() == null) {
            adapter = new SeasonAdapter(this, list);
            gv.setAdapter(adapter);
            gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Hiding the previous overlay before showing the new one keeps at most one
                    // cell marked.
                    if (lastView != null) {
                        lastView.setVisibility(View.GONE);
                    }
                    ImageView imgButton = view.findViewById(R.id.img_sviewtrans);
                    imgButton.setVisibility(View.VISIBLE);
                    lastView = imgButton;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
            // Clicks do nothing here; a season is opened by the key handler on DPAD_CENTER or
            // ENTER.
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position,
                                        long id) {

                }

            });
        } else {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                gv.invalidateViews();
            }
        }
        // Starts the selection at the first season after every load.
        gv.setSelection(0);
    }

    @Override
    public void onError(Object error) {
        Log.e("Login Error", error.toString());
        // Only a message is shown; the grid stays as it was and SetKeyListener is not run again.
        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            // getJSONArray throws when the reply has no seasons array, which lands in the catch
            // below with list still empty.
            JSONArray arr = obj.getJSONArray("seasons");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);

                SeasonItem info = new SeasonItem();
                // optString with a default gives an empty string for a missing field instead of
                // throwing, so one incomplete season does not stop the loop.
                info.air_date  = o.optString("air_date", "");
                info.episode_count  = o.optString("episode_count", "");
                info.id  = o.optString("id", "");
                info.name  = o.optString("name", "");
                info.overview  = o.optString("overview", "");
                info.season_number  = o.optString("season_number", "");
                info.cover  = o.optString("cover", "");
                // Cover URLs naming this host are rewritten to the server's address. Other covers
                // pass through unchanged.
                if (info.cover.contains("media-host.example")) {
                    info.cover = info.cover.replace("media-host.example", Uri.parse(Utils.getServiceUrl(this, R.string.server_url)).getHost());
                }
                info.cover_big  = o.optString("cover_big", "");

                list.add(info);
            }

            initView();

        } catch (JSONException e) {
            Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            // The seasons parsed before the failure are shown.
            initView();
        }
        // Run again now that list may hold seasons, so the key handler can move from menu_hold to
        // the grid.
        SetKeyListener();
    }

    public void SetKeyListener()
    {
        View.OnKeyListener key_listener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER: {
                        // Key down is consumed and the action runs on key up, so it happens once
                        // per press, on release.
                        if (event.getAction() != KeyEvent.ACTION_UP)
                            return true;

                        int position = gv.getSelectedItemPosition();
                        // The bounds check also covers the -1 that getSelectedItemPosition returns
                        // when nothing is selected.
                        if (position >= 0 && position < list.size()) {
                            Intent next = new Intent(SeasonActivity.this, EpisodeActivity.class);
                            next.putExtra("series_id", series_id);
                            // EpisodeActivity gets the season_number string from the reply, such
                            // as "2", not the grid position.
                            next.putExtra("season_num", list.get(position).season_number);
                            startActivity(next);
                        }
                    }
                    break;
                    case KeyEvent.KEYCODE_BACK:
                        if (event.getAction() != KeyEvent.ACTION_UP)
                            return true;
                        Log.i("finish", "finish");
                        finish();
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        // Key down falls through to return false, so the system still sees it;
                        // other menu actions are consumed.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {

                        } else {
                            return true;
                        }

                        break;
                }
                // Keys not handled above, such as the arrows, return false so the grid still moves
                // its own selection.
                return false;
            }

        };
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // With seasons loaded, the grid takes the key handler and menu_hold stops taking focus.
        // With an empty list, menu_hold takes focus and the handler, so BACK still closes the
        // screen.
        if (gv != null && list.size() > 0) {
            findViewById(R.id.menu_hold).setFocusable(false);
            findViewById(R.id.grid_demandthumb).setOnKeyListener(key_listener);
        } else {
            findViewById(R.id.menu_hold).setFocusable(true);
            findViewById(R.id.menu_hold).setOnKeyListener(key_listener);
        }
    }

}
