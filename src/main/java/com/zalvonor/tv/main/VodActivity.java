/*
 * Shows a five-column grid of video entries loaded a page at a time from StreamZTVAPI.getVodList,
 * starting at page 1 in onCreate. onSuccess reads each page as a JSON array and asks getTmdbInfo
 * about every entry's "ids"/"tmdb" value, adding a YoutubeItem to list when that answer arrives.
 * initView then builds or refreshes the grid. Selecting a cell in the last row asks for the next
 * page, and pageLoading with lookupsLeft keeps that to one page at a time. Enter or center opens
 * VodDetailActivity with the selected item's stream_id, and Back closes the screen.
 */
package com.zalvonor.tv.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvonor.tv.R;
import com.zalvonor.tv.adapter.VodAdapter;
import com.zalvonor.tv.http.StreamZTVAPI;
import com.zalvonor.tv.http.VolleyCallback;
import com.zalvonor.tv.model.YoutubeItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodActivity extends BaseActivity implements VolleyCallback {
    GridView gv;
    public ArrayList<YoutubeItem> list;

    public VodAdapter adapter;

    /**
     * Static, so every instance shares it. onCreate resets it to 1, and each last-row request
     * raises it by one first.
     */
    public static int pageIndex;

    ImageView lastView;
    TextView lastText;
    ImageView searchViewIcon;
    EditText searchViewText;

    /**
     * Set once the parse loop reaches the page's final entry; lookup answers handled while it is
     * set call initView to show the new items.
     */
    boolean lastFlag;

    /**
     * Set from asking for a page until each of its entries has had its lookup answered, so the
     * last row asks only once for each page and the pages join the list in turn.
     */
    boolean pageLoading;
    /**
     * Count of getTmdbInfo answers still due for the current page; success and error each take one
     * off, and zero clears pageLoading.
     */
    int lookupsLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ondemand);

        searchViewIcon = findViewById(R.id.search_icon);
        searchViewText = findViewById(R.id.txt_username);

        searchViewIcon.setVisibility(View.GONE);
        searchViewText.setVisibility(View.GONE);

        pageIndex = 1;

        loadVodList();
        SetKeyListener();
    }

    public void loadVodList() {
        Log.i("Start=", "start");
        list = new ArrayList<>();
        StreamZTVAPI.getVodList(pageIndex, this);
    }

    public void initView() {
        gv = findViewById(R.id.grid_demandthumb);

        // Adapter and listeners are set up on the first call only; later calls tell the existing
        // adapter its list changed and redraw the cells.
        if (gv.getAdapter() == null) {
            adapter = new VodAdapter(this, list);
            gv.setAdapter(adapter);

            gv.setNumColumns(5);
            gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (lastView != null) {
                        lastView.setVisibility(View.GONE);
                    }

                    ImageView newView = selectedItemView.findViewById(R.id.img_sviewtrans);
                    newView.setVisibility(View.VISIBLE);
                    lastView = newView;

                    // Load the next page once the selection reaches the last row
                    if (!pageLoading && position < list.size() && position >= list.size() - gv.getNumColumns()) {
                        // With 23 items and 5 columns, positions 18 to 22 qualify; pageLoading
                        // stays set until that page's lookups are answered, so moving along the
                        // row sends one request.
                        pageIndex++;
                        pageLoading = true;

                        StreamZTVAPI.getVodList(pageIndex, VodActivity.this);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }

            });

            gv.setOnItemClickListener((parent, view, position, id) -> {
            });

        } else {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                gv.invalidateViews();
            }
        }
    }

    public void SetKeyListener() {
        View.OnKeyListener onKeyListener = (v, keyCode, event) -> {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Key-down is consumed and the action runs on key-up, so one press opens one
                    // screen; returning false afterwards passes the event on to the grid's default
                    // handling.
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;

                    Intent intent = new Intent(VodActivity.this, VodDetailActivity.class);
                    // The id sent is the one stored by the lookup callback, which the detail
                    // screen passes to getTmdbDetail.
                    intent.putExtra("vod_id", list.get(gv.getSelectedItemPosition()).stream_id);

                    startActivity(intent);
                    break;
                case KeyEvent.KEYCODE_MENU:
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return true;

                    break;


                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;

                    Log.i("finish", "finish");
                    finish();
                    break;
            }

            return false;

        };

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        findViewById(R.id.grid_demandthumb).setOnKeyListener(onKeyListener);
    }

    @Override
    public void onSuccess(String result) {
        lastFlag = false;
        try {
            JSONArray movie_data = new JSONArray(result);
            lookupsLeft = movie_data.length();
            // An empty page clears the guard at once, since no lookup would ever bring the count
            // to zero; with 20 entries it stays set until 20 answers return.
            pageLoading = lookupsLeft > 0;

            for (int i = 0; i < movie_data.length(); i++) {
                JSONObject object = movie_data.getJSONObject(i);
                JSONObject idObject = object.getJSONObject("ids");

                String tmId = idObject.optString("tmdb", "");

                final YoutubeItem item = new YoutubeItem();
                item.icon = "";

                if (i == movie_data.length() - 1) {
                    lastFlag = true;
                }

                StreamZTVAPI.getTmdbInfo(tmId, new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject tmdbObject = new JSONObject(result);
                            JSONArray imageArray = tmdbObject.getJSONArray("backdrops");

                            // Only the first backdrop's file_path is used, appended to the fixed
                            // image base.
                            if (imageArray.length() > 0) {
                                String filePath = imageArray.getJSONObject(0).optString("file_path", "");
                                item.icon = "https://image.tmdb.org/t/p/w185" + filePath;
                            }
                            item.stream_id = tmId;
                            list.add(item);

                            if (lastFlag) {
                                initView();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Counted after the try, so a malformed answer still releases the page
                        // guard.
                        if (--lookupsLeft == 0) pageLoading = false;
                    }

                    @Override
                    public void onError(Object error) {
                        if (--lookupsLeft == 0) pageLoading = false;
                    }
                });

                Log.i("itemicon22", item.icon);
            }

        } catch (JSONException e) {
            // A result that is not an array, or an entry without an "ids" object, ends here; the
            // guard is cleared so the last row can ask again.
            pageLoading = false;
            Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Object error) {
        pageLoading = false;
        Log.i("Error=", error.toString());
    }
}
