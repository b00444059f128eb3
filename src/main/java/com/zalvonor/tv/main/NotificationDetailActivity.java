/*
 * Shows one notification, passed in through the title, desc and date intent extras, as a single
 * tall card in the same layout as the notification list, along with the current time and date.
 * onCreate reads the extras, each defaulting to an empty string when absent. It then builds the
 * one-item list, fills the clock and sets the key listener.
 */
package com.zalvonor.tv.main;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.adapter.PushAdapter;
import com.zalvonor.tv.model.PushItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NotificationDetailActivity extends BaseActivity {
    GridView gv;
    public ArrayList<PushItem> list;    //notification arraylist
    public PushAdapter adapter;          //notification baseadapter
    public TextView txtDate;
    public TextView txtCurTime;

    public String title;
    public String description;
    public String sdate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);


        gv = findViewById(R.id.grid_demandthumb);
        txtDate = findViewById(R.id.txt_date);
        txtCurTime = findViewById(R.id.txt_time);

        title="";
        description="";
        sdate="";


        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
        }
        if (getIntent().hasExtra("desc")) {
            description = getIntent().getStringExtra("desc");
        }
        if (getIntent().hasExtra("date")) {
            sdate = getIntent().getStringExtra("date");
        }

        list = new ArrayList<>();

        // Must run after the extras are read, since it copies title, description and sdate into
        // the item.
        loadPushItems();



        setDateTime();
        SetKeyListener();
    }

    public void loadPushItems() {
        // itemCount is 1, so the loop below adds exactly one item.
        int itemCount = 1;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The card height is the display height minus 80 pixels, scaled by 3.1/4.1, with a floor
        // of 130. A display 1080 pixels high gives (1080 - 80) * 3.1 / 4.1 = 756. A display 240
        // pixels high gives 120, which is raised to 130.
        int itemHeight = (int)((size.y - 80) * 3.1/4.1);
        if(itemHeight <130) itemHeight =130;


        Log.i("gv_layout=", String.valueOf(itemHeight));

        for (int i = 0; i < itemCount; i++) {
            PushItem item = new PushItem();
            item.push_title = title;
            item.push_content = description;
            item.push_update = sdate;
            item.height = itemHeight;
            list.add(item);
        }


        adapter = new PushAdapter(NotificationDetailActivity.this, list);
        gv.setAdapter(adapter);

    }

    /**
     * Same one-time time and date snapshot as in the notification list, with the same formats.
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

            // Enter and center down events are consumed and their up events do nothing, so
            // selecting the card has no effect. Back finishes the screen on key up.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if(event.getAction() != KeyEvent.ACTION_UP)
                        return true;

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
        findViewById(R.id.grid_demandthumb).setOnKeyListener(keyListener);
    }
}
