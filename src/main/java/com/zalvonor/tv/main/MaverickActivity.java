/*
 * Shows a five-column grid of video thumbnails fetched with StreamZTVAPI.getChannelMovies for a
 * content type id, lets the user filter it by title, and opens YoutubeActivity with the chosen
 * item's video id. onCreate hides the bottom menu, sets up the search widgets, sends the request
 * and attaches the grid's key listener. The response arrives in onSuccess, which fills two lists
 * and calls initView. list is the adapter's backing list and searches rebuild it in place, while
 * templist keeps every parsed item as the source for filtering.
 */
package com.zalvonor.tv.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalvonor.tv.R;
import com.zalvonor.tv.adapter.YoutubeAdapter;
import com.zalvonor.tv.http.StreamZTVAPI;
import com.zalvonor.tv.http.VolleyCallback;
import com.zalvonor.tv.model.YoutubeItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaverickActivity extends BaseActivity implements VolleyCallback {
    GridView gv;
    public ArrayList<YoutubeItem> list;    //on demand arraylist
    public YoutubeAdapter adapter;          //on demand baseadapter
    /**
     * Defaults to "1" in onCreate and is replaced by the "ctype_id" intent extra when present; it
     * is passed unchanged to the request.
     */
    public String ctype_id;
    /**
     * Highlight overlay of the currently selected grid cell, kept so the next selection can hide
     * it.
     */
    ImageView lastView;
    EditText searchViewText;
    ImageView searchViewIcon;
    /**
     * Holds every parsed item and is never filtered, so each search starts from the full set
     * rather than from the previous result.
     */
    public ArrayList<YoutubeItem> templist;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ondemand);
        RelativeLayout menu = findViewById(R.id.ID_RL_BOTTOM_MENU);
        ctype_id = "1";

        menu.setVisibility(View.GONE);

        if(getIntent().hasExtra("ctype_id")){
            ctype_id = getIntent().getStringExtra("ctype_id");
        }
        Log.i("Ctypid=", ctype_id);

        searchViewIcon = findViewById(R.id.search_icon);
        searchViewText = findViewById(R.id.txt_username);

        searchViewIcon.setFocusable(true);
        searchViewIcon.setClickable(true);

        // The search field starts hidden. Tapping the icon swaps the field in, and when the field
        // loses focus the icon comes back.
        searchViewText.setVisibility(View.GONE);
        searchViewText.setTextColor(Color.WHITE);
        searchViewIcon.setVisibility(View.VISIBLE);

        initSearch();
        loadMaverick();             // Loading channels depending on ctype_id
        SetKeyListener();
    }

    public void initSearch(){
        searchViewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchViewText.setVisibility(View.VISIBLE);
                searchViewIcon.setVisibility(View.GONE);
            }
        });

        searchViewText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change refilters at once, so results follow the user's typing with no
                // submit step.
                if(!s.equals("")){
                    ShowSearchList(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchViewText.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus){
                searchViewText.setVisibility(View.GONE);
                searchViewIcon.setVisibility( View.VISIBLE);
            }
        });
    }

    /**
     * Clears list in place instead of replacing it, because the adapter was built on that same
     * list object; initView then notifies the adapter. Matching is a case-insensitive substring
     * test on the title. Returns early while templist is empty, as it is before the response
     * arrives.
     */
    public void ShowSearchList(String text){
        if(templist == null) return;
        if(templist.size() == 0) return;
        list.clear();
        for(int i=0;i<templist.size();i++){
            if (templist.get(i).name.toLowerCase().contains(text.toLowerCase())) {
                list.add(templist.get(i));
            }
        }
        initView();
    }

    public void loadMaverick() {
        Log.i("Start=", "start");
        // Both lists must exist before the request is sent, since onSuccess appends to them
        // without checking.
        list = new ArrayList<>();
        templist = new ArrayList<> ();
        StreamZTVAPI.getChannelMovies(getString(R.string.youtube_api_key), ctype_id, this);
    }

    public void initView(){
        gv = findViewById(R.id.grid_demandthumb);

        // Only the first call builds the adapter, sets the column count and adds the listeners.
        // Later calls, such as after a search, just refresh the existing adapter.
        if(gv.getAdapter() == null){
            adapter = new YoutubeAdapter(this, list);
            gv.setAdapter(adapter);
            gv.setNumColumns(5);

            gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Hides the previous cell's overlay and shows img_sviewtrans in the newly
                    // selected cell, so only one cell is highlighted at a time.
                    if(lastView!=null) lastView.setVisibility(View.GONE);
                    ImageView tranView = view.findViewById(R.id.img_sviewtrans);
                    tranView.setVisibility(View.VISIBLE);
                    lastView = tranView;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            gv.setOnItemClickListener((parent, view, position, id) -> {

            });
        }else{
            if(adapter!=null){
                adapter.notifyDataSetChanged();
                gv.invalidateViews();
            }
        }
        // Each call moves the selection back to the first cell, so refiltering resets the cursor.
        gv.setSelection(0);
    }

    public void SetKeyListener() {
        // Sets the key listener
        View.OnKeyListener keyListener = (v, keyCode, event) -> {

            // Down events for Enter, center and Back are consumed so that each action runs once,
            // on key up. Returning false after an action lets the event continue to default
            // handling.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if(event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    // Nothing to open while the grid is not loaded or has no selection
                    int position = gv != null ? gv.getSelectedItemPosition() : AdapterView.INVALID_POSITION;
                    if(position < 0 || position >= list.size())
                        break;
                    Intent intent = new Intent(MaverickActivity.this, YoutubeActivity.class);
                    intent.putExtra("streamUrl", list.get(position).stream_id);
                    Log.i("StreamUrl=",list.get(position).stream_id);
                    startActivity(intent);
                    break;
                case KeyEvent.KEYCODE_BACK:
                    if(event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    Log.i("finish","finish");
                    finish();
                    break;
                // Menu events other than key down are consumed, and key down is passed on.
                case KeyEvent.KEYCODE_MENU:
                    if(event.getAction() != KeyEvent.ACTION_DOWN)
                        return true;
                    break;
            }
            return false;
        };
        // Keeps the soft keyboard hidden whenever the window gains focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The listener is attached to the grid only, so these keys act only while the grid has
        // focus.
        findViewById(R.id.grid_demandthumb).setOnKeyListener(keyListener);
    }

    @Override
    public void onSuccess(String result) {
        try {
            // Expects an object with an items array. Each entry needs snippet.thumbnails.high.url
            // and snippet.title, while a missing id.videoId becomes an empty stream id. A
            // JSONException stops the loop, shows a toast and skips initView, leaving items parsed
            // before it in both lists.
            JSONObject data = new JSONObject(result);
            JSONArray arr = data.getJSONArray("items");
            for (int i = 0; i < arr.length(); i++) {
                String img = arr.getJSONObject(i).getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url");
                String videoId = arr.getJSONObject(i).getJSONObject("id").optString("videoId", "");
                String name = arr.getJSONObject(i).getJSONObject("snippet").getString("title");
                YoutubeItem item = new YoutubeItem();
                item.icon = img;
                item.stream_id = videoId;
                item.name = name;
                list.add(item);
                // The same item object goes into both lists.
                templist.add(item);
            }
            initView();
        } catch (JSONException e) {
            Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Object error) {
        // Failures are only logged, and nothing is shown to the user.
        Log.i("Error=",error.toString());
    }
}
