/*
 * Lists notifications fetched with StreamZTVAPI.getTitleList in a grid and shows the current time
 * and date in the header. Choosing an item with Enter or the center key opens
 * NotificationDetailActivity for it. onCreate binds the views and creates list before sending the
 * request, because the callback writes to list and gv.
 */
package com.zalvonor.tv.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.adapter.PushAdapter;
import com.zalvonor.tv.http.StreamZTVAPI;
import com.zalvonor.tv.http.VolleyCallback;
import com.zalvonor.tv.model.PushItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationActivity extends BaseActivity {
    GridView gv;
    public ArrayList<PushItem> list;    //notification arraylist
    public PushAdapter adapter;          //notification baseadapter
    public TextView txtDate;
    public TextView txtCurTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);


        gv = findViewById(R.id.grid_demandthumb);
        txtDate = findViewById(R.id.txt_date);
        txtCurTime = findViewById(R.id.txt_time);
        list = new ArrayList<>();

        loadNotifications();
        setDateTime();
        SetKeyListener();
    }

    public void loadNotifications() {

        // The response is parsed as a top-level JSON array with one PushItem per element. A
        // missing title becomes "No Title", and a missing description or date becomes empty text.
        StreamZTVAPI.getTitleList(new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Clearing first means a repeated call replaces the items rather than appending to
                // them.
                list.clear();

                try {
                    JSONArray arr = new JSONArray(result);
                    for (int i = 0; i < arr.length(); i++) {
                        PushItem item = new PushItem();
                        item.push_title = arr.getJSONObject(i).optString("title", "No Title");
                        item.push_content = arr.getJSONObject(i).optString("description", "");
                        item.push_update = arr.getJSONObject(i).optString("date_updated", "");
                        list.add(item);
                    }

                    // Each successful response sets a new adapter rather than notifying an
                    // existing one.
                    adapter = new PushAdapter(NotificationActivity.this, list);
                    gv.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object error) {
                // Errors are only logged, and the grid keeps whatever it already showed.
                Log.i("Error","ERRRRRRR");
            }
        });


    }

    /**
     * Writes a single snapshot taken when called, and nothing refreshes it afterwards. Both
     * patterns use the default locale: a 12-hour time with an AM/PM marker, and an abbreviated
     * month, two-digit day, comma and four-digit year with no space.
     */
    private void setDateTime() {
        Date currentTime = new Date();
        DateFormat timeformat = new SimpleDateFormat("hh:mm a");
        DateFormat dateformat = new SimpleDateFormat("MMM dd,yyyy");
        txtCurTime.setText(timeformat.format(currentTime));
        txtDate.setText(dateformat.format(currentTime));
    }

    public void SetKeyListener() {
        // Sets the key listener
        View.OnKeyListener keyListener = (v, keyCode, event) -> {

            // Down events for Enter, center and Back are consumed so that each action fires once,
            // on key up.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if(event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    // Nothing to open while the list is empty or has no selection
                    int position = gv.getSelectedItemPosition();
                    if(position < 0 || position >= list.size())
                        break;
                    Intent intent = new Intent(NotificationActivity.this, NotificationDetailActivity.class);
                    // These extra keys must match the ones NotificationDetailActivity reads.
                    intent.putExtra("title", list.get(position).push_title);
                    intent.putExtra("desc", list.get(position).push_content);
                    intent.putExtra("date", list.get(position).push_update);
                    startActivity(intent);
                    break;
                case KeyEvent.KEYCODE_BACK:
                    if(event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    Log.i("finish","finish");
                    finish();
                    break;
            }
            return false;
        };
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Attached to the grid only, so these keys act only while the grid has focus.
        findViewById(R.id.grid_demandthumb).setOnKeyListener(keyListener);
    }
}
