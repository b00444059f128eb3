/*
 * Builds the detail screen for one video taken from a shared list, together with the URL that
 * plays it. onCreate picks the source list, fills in the name, description and images, and builds
 * the URL from the server base, the saved credentials, the item id and the container extension.
 * SetKeyListener then attaches the remote handler, which hands streamUrl and videoName to the
 * player or closes the screen.
 */
package com.zalvonor.tv.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.model.DemandItem;
import com.zalvonor.tv.model.EpisodeItem;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

/**
 * Details of the "videoIndex" entry of EPISODE_ITEM_ARRAY_LIST when that list is filled, else of
 * DEMAND_ITEM_ARRAY_LIST. Enter plays it in DemandPlayActivity.
 */
public class DemandDetailActivity extends BaseActivity {
    private String streamUrl;
    private String videoName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demanddetail);

        // videoIndex defaults to 0 and is not range-checked, so the caller must pass an index that
        // is valid for whichever list is used below.
        int videoIndex = getIntent().getIntExtra("videoIndex", 0);
        String server = Utils.getServiceUrl(this, R.string.server_url);
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "pass", "");
        String image;
        TextView txtDescription = findViewById(R.id.txt_description);

        // Whenever EPISODE_ITEM_ARRAY_LIST holds anything, the index is read from it, even if the
        // caller meant a movie.
        if (!AppConstants.EPISODE_ITEM_ARRAY_LIST.isEmpty()) {
            EpisodeItem episode = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(videoIndex);
            videoName = episode.title;
            image = episode.movie_image;
            txtDescription.setText(episode.plot);
            ((TextView) findViewById(R.id.txt_rdate)).setText(episode.releasedate);
            // For example, server S, user u, pass p, id 42 and extension mkv give
            // S/series/u/p/42.mkv. The credentials are put in without encoding.
            streamUrl = server + "/series/" + username + "/" + password + "/" + episode.id + "." + episode.container_extension;
        } else {
            DemandItem demand = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(videoIndex);
            videoName = demand.name;
            image = demand.stream_icon;
            txtDescription.setText("Rating: " + demand.rating);
            streamUrl = server + "/movie/" + username + "/" + password + "/" + demand.stream_id + "." + demand.container_extension;
        }
        ((TextView) findViewById(R.id.txt_name)).setText(videoName);
        // Images of 5 characters or fewer leave the layout's own, as in the grids.
        if (image.length() > 5) {
            Utils.setNetworkImage((ImageView) findViewById(R.id.img_sview), image, R.drawable.default_thumb, -2, "");
            Utils.setNetworkImage((ImageView) findViewById(R.id.img_back), image, R.drawable.default_thumb, 3, "");
        }
        SetKeyListener();
    }

    public void SetKeyListener() {
        View.OnKeyListener onKeyListener = (v, keyCode, event) -> {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Key-down events are consumed without action, so the key acts once, on
                    // release, and no other view handles the press.
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    Intent intent = new Intent(DemandDetailActivity.this, DemandPlayActivity.class);
                    intent.putExtra("streamUrl", streamUrl);
                    intent.putExtra("videoName", videoName);
                    startActivity(intent);
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    finish();
                    return true;
            }
            // Other keys fall through to default handling, so D-pad navigation still works.
            return false;
        };
        // The listener only sees keys while this view has focus, so focus is cleared elsewhere and
        // the root is made focusable.
        findViewById(R.id.activity_demanddetail).getRootView().clearFocus();
        findViewById(R.id.activity_demanddetail).setFocusable(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findViewById(R.id.activity_demanddetail).setOnKeyListener(onKeyListener);
    }
}
