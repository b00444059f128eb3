/*
 * Lists the episodes of one season of a series. onCreate requests the series info with the saved
 * credentials. onSuccess parses that season's episode array into list and only then builds the
 * adapter. Enter copies list into the shared EPISODE_ITEM_ARRAY_LIST and opens the detail screen
 * at the selected position. The grid marks the selected cell by showing its img_sviewtrans
 * overlay, and lastView remembers which overlay to hide next.
 */
package com.zalvonor.tv.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalvonor.tv.R;
import com.zalvonor.tv.adapter.EpisodeAdapter;
import com.zalvonor.tv.http.StreamZTVAPI;
import com.zalvonor.tv.http.VolleyCallback;
import com.zalvonor.tv.model.EpisodeItem;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Episodes of one season ("season_num") of a series ("series_id"). Enter opens the selected
 * episode's details.
 */
public class EpisodeActivity extends BaseActivity implements VolleyCallback {
    GridView gv;
    public EpisodeAdapter adapter;
    /**
     * This is the overlay of the last selected cell, which is hidden again when the selection
     * moves.
     */
    ImageView lastView;
    public ArrayList<EpisodeItem> list = new ArrayList<>();
    public String series_id;
    public String season_num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras become empty strings. An empty season_num makes getJSONArray throw in
        // onSuccess, which then shows the connection toast.
        series_id = getIntent().hasExtra("series_id") ? getIntent().getStringExtra("series_id") : "";
        season_num = getIntent().hasExtra("season_num") ? getIntent().getStringExtra("season_num") : "";
        setContentView(R.layout.activity_ondemand);
        gv = findViewById(R.id.grid_demandthumb);
        // The on-demand layout is reused here, so its search box is hidden.
        findViewById(R.id.searchView).setVisibility(View.GONE);

        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "pass", "");
        // The answer arrives on the main thread in onSuccess or onError. The key listener below is
        // attached at once, before the grid has an adapter.
        StreamZTVAPI.getSeriesById(username, password, series_id, this);
        SetKeyListener();
    }

    public void initView() {
        // The adapter exists only after parsing. Before that, Enter sees no valid selected
        // position and does nothing.
        adapter = new EpisodeAdapter(this, list);
        gv.setAdapter(adapter);
        gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (lastView != null) {
                    lastView.setVisibility(View.GONE);
                }
                lastView = view.findViewById(R.id.img_sviewtrans);
                lastView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The selection starts at the first episode so Enter has a target.
        gv.setSelection(0);
    }

    @Override
    public void onError(Object error) {
        Log.e("Error", error.toString());
        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(String result) {
        try {
            // "episodes" holds one array per season, keyed by the season number.
            JSONArray arr = new JSONObject(result).getJSONObject("episodes").getJSONArray(season_num);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // An episode without an info object gets an empty one, so image, plot and release
                // date default to empty strings instead of throwing.
                JSONObject info = o.optJSONObject("info");
                if (info == null) info = new JSONObject();

                EpisodeItem item = new EpisodeItem();
                item.id = o.optString("id", "");
                item.episode_num = o.optString("episode_num", "");
                item.title = o.optString("title", "");
                item.container_extension = o.optString("container_extension", "");
                item.movie_image = info.optString("movie_image", "");
                item.plot = info.optString("plot", "");
                item.releasedate = info.optString("releasedate", "");
                list.add(item);
            }
            initView();
        } catch (JSONException e) {
            // A missing episodes object, a missing season key or a malformed answer all land here
            // with the same toast as a network error, and the grid then never gets an adapter.
            Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public void SetKeyListener() {
        View.OnKeyListener key_listener = (v, keyCode, event) -> {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER: {
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    // This is -1 when nothing is selected, and the range check rejects it.
                    int position = gv.getSelectedItemPosition();
                    if (position >= 0 && position < list.size()) {
                        // The shared list is replaced, not appended to, so videoIndex in
                        // DemandDetailActivity indexes exactly this season's episodes. Because the
                        // list is not empty, that screen shows an episode rather than a movie.
                        AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                        AppConstants.EPISODE_ITEM_ARRAY_LIST.addAll(list);
                        Intent next = new Intent(EpisodeActivity.this, DemandDetailActivity.class);
                        next.putExtra("videoIndex", position);
                        startActivity(next);
                    }
                }
                // After Enter is handled, the listener still returns false, so the grid processes
                // the release too. The matching key-down was already consumed above.
                break;
                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    finish();
                    break;
            }
            return false;
        };
        // Keeps the soft keyboard hidden, since the grid is driven by the remote's keys.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        gv.setOnKeyListener(key_listener);
    }
}
