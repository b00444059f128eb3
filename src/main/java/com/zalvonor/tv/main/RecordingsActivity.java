/*
 * Lists the recordings held in AppConstants.RECORED_MAP as a selectable grid, deriving each item's
 * title and thumbnail path from its video path. D-pad keys drive the screen: Enter or center opens
 * the selected recording in DemandPlayActivity, Menu asks to delete it, and Back closes the
 * screen. Deleting removes the entry from the map, saves the map to shared preferences, deletes
 * the video and thumbnail files and refreshes the grid.
 */
package com.zalvonor.tv.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.zalvonor.tv.R;
import com.zalvonor.tv.adapter.RecordingsAdapter;
import com.zalvonor.tv.model.RecordingsItem;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class RecordingsActivity extends BaseActivity {


    public RecordingsAdapter adapter;
    public ArrayList<RecordingsItem> list = new ArrayList<>();
    GridView gv;
    /**
     * Highlight overlay of the previously selected cell, hidden when another cell gets selected.
     */
    ImageView lastView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ondemand);
        RelativeLayout rl = findViewById(R.id.activity_ondemand);
        rl.setBackgroundResource(R.drawable.record_back);

        LinearLayout gridLayout = findViewById(R.id.grid_layout);
        RelativeLayout.LayoutParams gridParams = (RelativeLayout.LayoutParams) gridLayout.getLayoutParams();
        gridParams.setMargins(0, 0, 0, 0);
        gridLayout.setLayoutParams(gridParams);

        // One item per map entry, in the map's key iteration order. For a value "/rec/news_1.mp4"
        // the name is "news_1" and the thumbnail path "/rec/news_1.png". The key is kept so
        // deletion can remove the entry.
        for (String key : AppConstants.RECORED_MAP.keySet()) {
            RecordingsItem item = new RecordingsItem();
            item.recordingVideoUrl = AppConstants.RECORED_MAP.get(key);
            item.recordingVideoName = item.recordingVideoUrl.substring(item.recordingVideoUrl.lastIndexOf("/") + 1);
            item.recordingVideoName = item.recordingVideoName.replace(".mp4", "");
            item.recordingThumbUrl = item.recordingVideoUrl.replace(".mp4", ".png");
            item.recordingKey = key;

            list.add(item);
        }
        initView();
        SetKeyListener();
    }

    public void initView() {
        gv = findViewById(R.id.grid_demandthumb);
        // The first call creates the adapter and listeners; later calls only refresh the existing
        // adapter from the same list.
        if (gv.getAdapter() == null) {
            adapter = new RecordingsAdapter(this, list);
            gv.setAdapter(adapter);
            gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Moves the highlight: hides the overlay on the last selected cell and shows
                    // it on the new one.
                    if (lastView != null)
                        lastView.setVisibility(View.GONE);
                    ImageView selt = view.findViewById(R.id.img_sviewtrans);
                    selt.setVisibility(View.VISIBLE);
                    lastView = selt;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Item clicks do nothing here; playing goes through the Enter and center keys in
            // SetKeyListener.
            gv.setOnItemClickListener((parent, view, position, id) -> {

            });
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
            gv.invalidateViews();
        }

        // Selecting index 0 needs at least one recording in the grid.
        if (gv.getCount() > 0) {
            gv.setSelection(0);
        }
    }

    public void SetKeyListener() {
        View.OnKeyListener keylistener = (v, keyCode, event) -> {
            switch (event.getKeyCode()) {

                // Menu is left unhandled on key down and acts on key up.
                case KeyEvent.KEYCODE_MENU:
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        return false;
                    // Without a selected recording there is nothing to delete.
                    if (gv.getSelectedItemPosition() < 0)
                        return true;
                    showDeleteDialog(gv.getSelectedItemPosition());
                    return true;

                case KeyEvent.KEYCODE_BACK:

                    // Back is consumed on key down and finishes the activity on key up.
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;

                    Log.i("finish", "finish");
                    finish();
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    // Without a selected recording there is nothing to play.
                    if (gv.getSelectedItemPosition() < 0)
                        return true;

                    Intent intent = new Intent(RecordingsActivity.this, DemandPlayActivity.class);
                    // The extra carries the stored path taken from list at the selected grid
                    // position, so list and grid must keep the same order.
                    intent.putExtra("streamUrl", list.get(gv.getSelectedItemPosition()).recordingVideoUrl);
                    startActivity(intent);
                    break;

            }
            return false;
        };
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View view = findViewById(R.id.grid_demandthumb);
        view.setOnKeyListener(keylistener);
    }

    /**
     * Deletes the recording at index, which is fixed when the dialog opens.
     */
    public void showDeleteDialog(final int index) {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootLayout = mInflater.inflate(R.layout.recording_delete_dialog, null, false);
        final Dialog pinPopupDlg = new Dialog(this, R.style.Theme_CustomDialog);
        pinPopupDlg.setContentView(rootLayout);
        rootLayout.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(view -> {
            // The map is persisted as a JSON object and the reminder array is rewritten too. File
            // paths are read from list before list.remove, so that removal must stay last.
            AppConstants.RECORED_MAP.remove(list.get(index).recordingKey);
            Utils.setSharePreferenceValue(RecordingsActivity.this, "ReminderArray", new Gson().toJson(AppConstants.REMINDER_TOPIC_ARRAY));
            Utils.setSharePreferenceValue(RecordingsActivity.this, "RecordedMap", new JSONObject(AppConstants.RECORED_MAP).toString());
            new File(list.get(index).recordingThumbUrl).delete();
            new File(list.get(index).recordingVideoUrl).delete();
            list.remove(index);

            // Refreshes the grid from the shortened list.
            adapter.notifyDataSetChanged();
            pinPopupDlg.dismiss();
        });
        rootLayout.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(view -> pinPopupDlg.dismiss());
        pinPopupDlg.show();
    }
}
