/*
 * Plays a live, catch-up or recorded stream picked from the shared filtered channel list, and lets
 * the remote browse channels and programmes while it plays. Arrow keys move selectedChannelIndex
 * and selectedTopicIndex to preview a channel in the details panel. Channel moves and typed digits
 * fill channelNumber and queue a one-second delayed runnable, which rebuilds
 * AppConstants.EPG_FILTERED_DATA and restarts the player. currentChannelIndex tracks the channel
 * actually playing: the chat poll and chat posts use it, and finish() returns it to the caller.
 * The details panel hides itself after a few seconds without input, and a chat panel opened by the
 * menu key or a long press polls posts while it is visible.
 */
package com.zalvonor.tv.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zalvonor.tv.R;
import com.zalvonor.tv.http.StreamZTVAPI;
import com.zalvonor.tv.http.VolleyCallback;
import com.zalvonor.tv.model.ChannelItem;
import com.zalvonor.tv.model.ItemTopic;
import com.zalvonor.tv.model.MessageItem;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;
import com.zalvonor.tv.view.MessageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LivePlayerActivity extends PlayerBaseActivity {

    /**
     * Index into AppConstants.EPG_FILTERED_DATA of the channel being played. It is set from the
     * "ChannelIndex" extra, by channelSwitchRunnable and by updatedCurrentChannel.
     */
    private int currentChannelIndex;
    /**
     * Channel shown in the details panel. Arrow keys move it at once, while currentChannelIndex
     * only follows when the delayed switch runs.
     */
    private int selectedChannelIndex;
    /**
     * Index into the selected channel's m_arrItemTopic. At launch it may hold the catch-up
     * programme from "WatchFromBeginning", where -1 means none.
     */
    private int selectedTopicIndex;

    private LinearLayout msgLayout;
    private MessageView messageView;
    EditText messageEdit;
    /**
     * The poll clears and refills this same list instead of assigning a new one, then asks
     * messageView to redraw.
     */
    private ArrayList<MessageItem> messageData = new ArrayList<>();

    /**
     * Schedules messageRunnable. removeCallbacks is called before every postDelayed on it, so only
     * one poll is queued at a time.
     */
    private Handler messageHandler = new Handler();

    /**
     * Polls posts for the playing channel. Each reply, success or error, schedules the next poll 5
     * s later. If the index guard fails, or the activity is destroyed, nothing is rescheduled and
     * polling stops until the panel is opened again.
     */
    private Runnable messageRunnable = new Runnable() {
        public void run() {
            // The size and index checks keep the get() below from throwing after the filtered list
            // has been rebuilt shorter or emptied.
            if(!isDestroyed() && AppConstants.EPG_FILTERED_DATA.size() > 0  && currentChannelIndex < AppConstants.EPG_FILTERED_DATA.size()) {
                // Posts are fetched for the playing channel, not for one only previewed with the
                // arrow keys.
                StreamZTVAPI.getUserPost(AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_sStreamID, new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // An empty body leaves the old messages on screen, and the next poll
                            // is still scheduled below.
                            if (!result.isEmpty()) {
                                JSONArray jsonArray = new JSONArray(result);
                                // Items are parsed into a temporary list first, so a JSONException
                                // part way through leaves messageData as it was.
                                ArrayList<MessageItem> tempMessageArray = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    MessageItem item = new MessageItem();
                                    item.username = jsonObject.optString("email");
                                    item.message = jsonObject.optString("content");
                                    String date_str = jsonObject.optString("time");
                                    // The server time is read as UTC and written back in the
                                    // device zone with the same pattern. In a zone at UTC+2,
                                    // 10:00:00 becomes 12:00:00. If parsing fails, item.time stays
                                    // unset and the item is still added.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    try {
                                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        Date date = sdf.parse(date_str);
                                        sdf.setTimeZone(TimeZone.getDefault());
                                        item.time = sdf.format(date);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }


                                    tempMessageArray.add(item);
                                }

                                messageData.clear();
                                messageData.addAll(tempMessageArray);
                                messageView.recalculateAndRedraw();
                            }

                        } catch (JSONException e) {
                            Log.e("error", e.toString());
                            e.printStackTrace();
                        }
                        // Removing first means a poll queued by reopening the panel during this
                        // request is replaced, not doubled.
                        messageHandler.removeCallbacks(messageRunnable);
                        messageHandler.postDelayed(messageRunnable, 5000);
                    }

                    @Override
                    public void onError(Object error) {
                        Log.e("error", error.toString());
                        messageHandler.removeCallbacks(messageRunnable);
                        messageHandler.postDelayed(messageRunnable, 5000);
                    }
                });
            }
        }
    };

    private ImageView ivChannelThumb;
    private TextView tvChannelName, tvChannelNumber;
    private TextView tvEpgName, tvEpgTime, tvEpgDetails,tvCurrentTime, tvSelChannelNumber;
    private LinearLayout llDetails;

    private String oldChannelNumber = "";

    private String channelNumber = "";
    private Handler channelSwitchHandler = new Handler();

    /**
     * Runs one second after the last number, arrow or previous-channel key and switches to the
     * channel in channelNumber. The category comes from the first EPGDATA entry with that number;
     * if none matches, nothing changes.
     */
    private Runnable channelSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            // This default only matters when no channel carries the number, and that case returns
            // early below.
            String categoryId = getString(R.string.all_channels);
            boolean numberFound = false;
            // The first match wins: if two channels share a number, the category of the earlier
            // EPGDATA entry is used.
            for(ChannelItem channelItem : AppConstants.EPGDATA){
                if(channelItem.m_sTvNum.equals(channelNumber)){
                    categoryId = channelItem.m_sCategory_ID;
                    numberFound = true;
                    break;
                }
            }
            // A number no channel carries keeps the list and the indexes. Category "17" is
            // blocked while the parental lock is on
            if(!numberFound || categoryId.equals("17") && Utils.getSharePreferenceValue(LivePlayerActivity.this, "ParentalLock", "false").equals("true")){
                channelNumber = "";
                tvSelChannelNumber.setText(channelNumber);
                return;
            }
            // The shared filtered list is rebuilt for that category, so both indexes below refer
            // to the new list.
            AppConstants.EPG_FILTERED_DATA.clear();
            for (ChannelItem channelItem :AppConstants.EPGDATA) {
                // With the all-channels id every EPGDATA entry passes, so the list becomes all
                // channels in EPGDATA order. Entries with a null category are kept only in that
                // case.
                if ((channelItem.m_sCategory_ID != null && channelItem.m_sCategory_ID.equalsIgnoreCase(categoryId)) ||categoryId.equals(getString(R.string.all_channels))) {
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
                }
            }
            // The number is searched again in the rebuilt list, and index counts positions there.
            // For a category holding channels 101, 105 and 110, "105" gives index 1.
            int index = 0;
            for(ChannelItem channel : AppConstants.EPG_FILTERED_DATA){
                if(channel.m_sTvNum.equals(channelNumber)){
                    currentChannelIndex = index;
                    selectedChannelIndex = index;
                    if(llDetails.getVisibility() != View.VISIBLE){
                        llDetails.setVisibility(View.VISIBLE);
                    }
                    // The panel jumps to the programme airing now on the new channel.
                    selectedTopicIndex = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).getCurrentTopicIndex();
                    updateCurrentTopicInfo();
                    // streamUrl is the inherited field that initializePlayer reads, so it must be
                    // set before the player is rebuilt.
                    streamUrl = Utils.makeStreamURL(LivePlayerActivity.this, AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_sStreamID);
                    initializePlayer();
                    break;
                }
                index++;
            }

            // The typed number is cleared after every run, so the next digit starts a fresh
            // number.
            channelNumber = "";
            tvSelChannelNumber.setText(channelNumber);
        }
    };

    private Handler detailHandler = new Handler();

    /**
     * Posted 3 s after creation and again 4 s after each user interaction, so the panel disappears
     * once the user stops pressing keys.
     */
    private Runnable detailRunnable = new Runnable() {

        public void run() {
            if(llDetails.getVisibility() == View.VISIBLE){
                llDetails.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_player);

        // The views looked up here are used by updateCurrentTopicInfo and the listeners set up
        // below, so this call must come first.
        initControl();


        currentChannelIndex = getIntent().getIntExtra("ChannelIndex", 0);
        // A programme index here means catch-up playback of that programme. -1, also the default,
        // means live or recorded playback.
        selectedTopicIndex = getIntent().getIntExtra("WatchFromBeginning", -1);

        if(selectedTopicIndex > -1){
            // The catch-up URL is built from the channel's stream id and the chosen programme's
            // start and end times.
            streamUrl = Utils.makeCatchUpTVURL(this, AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_sStreamID, AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_arrItemTopic.get(selectedTopicIndex).m_dateTopicStart, AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_arrItemTopic.get(selectedTopicIndex).m_dateTopicEnd);
            selectedChannelIndex = currentChannelIndex;
            Log.i("stream URL",streamUrl);
        }
        else{
            // A non-empty "RecordedMap" extra is played as given. Otherwise the live URL of the
            // channel is built and the current programme is selected.
            streamUrl = getIntent().getStringExtra("RecordedMap");
            selectedChannelIndex = currentChannelIndex;
            if(streamUrl == null || streamUrl.isEmpty()){
                streamUrl = Utils.makeStreamURL(this, AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_sStreamID);
                selectedTopicIndex = AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).getCurrentTopicIndex();
            }
            else{
                Log.e("Url", streamUrl);
                // During a recording, the panel shows the channel's first programme entry.
                selectedTopicIndex = 0;
            }
        }
        updateCurrentTopicInfo();


        super.setEventListener();

        // Done on the keyboard posts the text for the playing channel, and the field is cleared
        // whether the post succeeds or fails. It returns true only when a post was sent. With an
        // empty field or an invalid index it returns false, so normal editor handling goes on.
        messageEdit.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                if(AppConstants.EPG_FILTERED_DATA.size() > 0  && currentChannelIndex < AppConstants.EPG_FILTERED_DATA.size()){
                    if(!messageEdit.getText().toString().isEmpty()){
                        StreamZTVAPI.insertUserPost(AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_sStreamID, Utils.userInfo.username, messageEdit.getText().toString(), new VolleyCallback() {
                            @Override
                            public void onSuccess(String result) {
                                messageEdit.setText("");
                            }

                            @Override
                            public void onError(Object error) {
                                messageEdit.setText("");
                            }
                        });
                        return true;
                    }
                }


            }
            return false;
        });

        SetKeyListener();
        // First auto-hide of the details panel. Later ones use the 4 s delay from
        // onUserInteraction.
        detailHandler.postDelayed(detailRunnable, 3000);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the chat panel and stops its polling. Only a press while the panel is
        // hidden leaves the activity.
        if(msgLayout.getVisibility() == View.VISIBLE){
            messageHandler.removeCallbacks(messageRunnable);
            msgLayout.setVisibility(View.GONE);
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * A pending channel switch, panel hide or chat poll does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        channelSwitchHandler.removeCallbacks(channelSwitchRunnable);
        detailHandler.removeCallbacks(detailRunnable);
        messageHandler.removeCallbacks(messageRunnable);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The caller receives the playing channel's index, not the previewed one, as
        // "ChannelIndex".
        Intent intent = new Intent();
        intent.putExtra("ChannelIndex", currentChannelIndex);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press restarts the 4 s countdown, so the details panel stays up while
        // the user is browsing.
        detailHandler.removeCallbacks(detailRunnable);
        detailHandler.postDelayed(detailRunnable, 4000);
    }

    @Override
    protected void initControl() {
        super.initControl();
        msgLayout = findViewById(R.id.ID_MSG_LAYOUT);
        messageView = findViewById(R.id.ID_MESSAGE_VIEW);
        messageEdit = findViewById(R.id.ID_EDIT_TEXT);
        llDetails = findViewById(R.id.ID_LL_DETAILS);
        ivChannelThumb = findViewById(R.id.ID_CHANNEL_THUMBNAIL);
        tvChannelName = findViewById(R.id.ID_CHANNEL_NAME);
        tvChannelNumber = findViewById(R.id.ID_CHANNEL_NUMBER);
        tvEpgName = findViewById(R.id.ID_TEXT_VIEW_EPG_NAME);
        tvEpgTime = findViewById(R.id.ID_TEXT_VIEW_TIME);
        tvEpgDetails = findViewById(R.id.ID_TEXT_VIEW_DESCRIPTION);
        tvCurrentTime = findViewById(R.id.ID_TEXT_VIEW_CURRENT_TIME);
        tvSelChannelNumber = findViewById(R.id.ID_TEXT_VEW_SEL_CHANNEL_NUMBER);
        // The chat view is handed messageData once here. Later polls only change the list's
        // content.
        messageView.setMessageData(messageData);
        messageView.recalculateAndRedraw();



        // These inherited fields are filled here because the base player code uses them.
        progressBar = findViewById(R.id.pbProgress);
        playerView = findViewById(R.id.player_view);
    }

    @Override
    protected void initializePlayer() {
        super.initializePlayer();
        // Subtitles show only when the "ClosedCaption" preference reads "true" in any letter case.
        // A missing preference defaults to "false".
        playerView.getSubtitleView().setVisibility(Boolean.valueOf(Utils.getSharePreferenceValue(this, "ClosedCaption", String.valueOf(false)))?View.VISIBLE:View.GONE);
    }

    private void SetKeyListener() {
        // The switch runs on the event's key code. Most branches act only on ACTION_UP but still
        // return true for the down event, so the default handling never sees either half.
        View.OnKeyListener listener = (v, keyCode, event) -> {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU :

                    // The menu key toggles the chat panel. Opening it starts the first poll after
                    // 1 s and focuses the text field. Closing it cancels the queued poll and gives
                    // focus back to the player.
                    if(event.getAction() == KeyEvent.ACTION_UP && msgLayout.getVisibility() == View.VISIBLE){
                        msgLayout.setVisibility(View.GONE);
                        messageHandler.removeCallbacks(messageRunnable);
                        playerView.requestFocus();

                    }else if (event.getAction() == KeyEvent.ACTION_UP && msgLayout.getVisibility() == View.GONE){
                        msgLayout.setVisibility(View.VISIBLE);
                        messageHandler.removeCallbacks(messageRunnable);
                        messageHandler.postDelayed(messageRunnable, 1000);
                        messageEdit.requestFocus();

                    }
                    return true;
                case KeyEvent.KEYCODE_BACK :


                    // Back hides the details panel if it is shown, otherwise it closes the
                    // activity. The press is consumed either way.
                    if(event.getAction() == KeyEvent.ACTION_UP && llDetails.getVisibility() == View.VISIBLE){
                        llDetails.setVisibility(View.GONE);
                        return true;
                    }else if (event.getAction() == KeyEvent.ACTION_UP && llDetails.getVisibility() == View.GONE){
                        finish();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    // Left and right walk the selected channel's programme list without touching
                    // the stream. The index is clamped to 0 and size - 1, and at a bound the panel
                    // is shown but its text is not refreshed.
                    selectedTopicIndex--;
                    if(llDetails.getVisibility() != View.VISIBLE){
                        llDetails.setVisibility(View.VISIBLE);
                    }

                    if(selectedTopicIndex < 0){
                        selectedTopicIndex = 0;
                        return true;
                    }

                    updateCurrentTopicInfo();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    selectedTopicIndex++;
                    if(llDetails.getVisibility() != View.VISIBLE){
                        llDetails.setVisibility(View.VISIBLE);
                    }

                    // With 3 programmes, index 2 plus right gives 3, which is set back to 2 with
                    // no update.
                    if(selectedTopicIndex > AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).m_arrItemTopic.size() - 1){
                        selectedTopicIndex = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).m_arrItemTopic.size() - 1;
                        return true;
                    }

                    updateCurrentTopicInfo();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }

                    // The number is recorded before the move, so the previous-channel key can
                    // return to it.
                    oldChannelNumber = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).m_sTvNum;
                    // Up moves to the previous entry of the filtered list. The panel previews it
                    // at once and the real switch is queued for 1 s, so quick repeated presses
                    // keep restarting the timer and only the last channel is played.
                    selectedChannelIndex--;
                    if(llDetails.getVisibility() != View.VISIBLE){
                        llDetails.setVisibility(View.VISIBLE);
                    }

                    if(selectedChannelIndex < 0){
                        selectedChannelIndex = 0;
                        return true;
                    }
                    selectedTopicIndex = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).getCurrentTopicIndex();
                    updateCurrentTopicInfo();

                    channelSwitchHandler.removeCallbacks(channelSwitchRunnable);
                    // The switch goes by channel number, so the runnable looks the number up again
                    // in EPGDATA and may rebuild the filtered list for that channel's category.
                    channelNumber = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).m_sTvNum;
                    tvSelChannelNumber.setText(channelNumber);
                    channelSwitchHandler.postDelayed(channelSwitchRunnable, 1000);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }

                    oldChannelNumber = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).m_sTvNum;
                    // Down mirrors up, clamped to the last entry of the filtered list.
                    selectedChannelIndex++;
                    if(llDetails.getVisibility() != View.VISIBLE){
                        llDetails.setVisibility(View.VISIBLE);
                    }

                    if(selectedChannelIndex > AppConstants.EPG_FILTERED_DATA.size() - 1){
                        selectedChannelIndex = AppConstants.EPG_FILTERED_DATA.size() - 1;
                        return true;
                    }
                    selectedTopicIndex = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).getCurrentTopicIndex();
                    updateCurrentTopicInfo();



                    channelSwitchHandler.removeCallbacks(channelSwitchRunnable);
                    channelNumber = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).m_sTvNum;
                    tvSelChannelNumber.setText(channelNumber);
                    channelSwitchHandler.postDelayed(channelSwitchRunnable, 1000);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    // Jump back to the previously watched channel
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }

                    // Does nothing until an arrow or digit key has recorded a previous channel.
                    if(oldChannelNumber.isEmpty()){
                        return true;
                    }

                    // The stored number becomes the target and the selected channel becomes the
                    // new previous one, so pressing again toggles between two channels.
                    channelNumber = oldChannelNumber;
                    oldChannelNumber = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).m_sTvNum;

                    channelSwitchHandler.removeCallbacks(channelSwitchRunnable);
                    tvSelChannelNumber.setText( channelNumber);
                    channelSwitchHandler.postDelayed(channelSwitchRunnable, 1000);
                    return true;
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:{
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }

                    // Every digit records the selected channel as the previous one, even when more
                    // digits follow.
                    oldChannelNumber = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).m_sTvNum;

                    channelSwitchHandler.removeCallbacks(channelSwitchRunnable);
                    // KEYCODE_0 to KEYCODE_9 are consecutive, so the subtraction yields the digit.
                    // Pressing 1, 0 and 5 less than a second apart builds "105", and the switch
                    // runs 1 s after the last digit.
                    channelNumber += String.valueOf(event.getKeyCode() - KeyEvent.KEYCODE_0);
                    tvSelChannelNumber.setText(channelNumber);
                    channelSwitchHandler.postDelayed(channelSwitchRunnable, 1000);
                }
                return true;
                default:
                    // Other keys return false so the default handling still receives them.
                    return false;
            }
        };

        findViewById(R.id.ID_LIVE_ACTIVITY).getRootView().clearFocus();
        // The root layout is made focusable so it can receive the key events handled above.
        findViewById(R.id.ID_LIVE_ACTIVITY).setFocusable(true);
        findViewById(R.id.ID_LIVE_ACTIVITY).setOnKeyListener(listener);
        // A long press toggles the chat panel the same way as the menu key.
        findViewById(R.id.ID_LIVE_ACTIVITY).setOnLongClickListener(v -> {
            if(msgLayout.getVisibility() == View.VISIBLE){
                msgLayout.setVisibility(View.GONE);
                messageHandler.removeCallbacks(messageRunnable);
                playerView.requestFocus();
            }
            else if (msgLayout.getVisibility() == View.GONE){
                msgLayout.setVisibility(View.VISIBLE);
                messageHandler.removeCallbacks(messageRunnable);
                messageHandler.postDelayed(messageRunnable, 1000);
                messageEdit.requestFocus();
            }
            return true;
        });


    }

    /**
     * Fills the details panel from selectedChannelIndex and selectedTopicIndex. It returns with
     * nothing changed when either index is past the end of its list.
     */
    private void updateCurrentTopicInfo(){
        if(selectedChannelIndex > AppConstants.EPG_FILTERED_DATA.size() - 1)
            return;
        ChannelItem curChannelItem = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex);
        if(selectedTopicIndex > curChannelItem.m_arrItemTopic.size() - 1){
            return;
        }

        ItemTopic curTopic = curChannelItem.m_arrItemTopic.get(selectedTopicIndex);

        // Channel icons are cached as bitmaps keyed by icon URL. On a miss, a Picasso Target is
        // stored in CHANNEL_IMAGE_TARGET_CACHE, which holds a strong reference while the load
        // runs, because Picasso keeps only a weak one.
        if(AppConstants.CHANNEL_IMAGE_CACHE.containsKey(curChannelItem.m_sStreamIcon)){
            Bitmap bmpImage = AppConstants.CHANNEL_IMAGE_CACHE.get(curChannelItem.m_sStreamIcon);
            Drawable icon = new BitmapDrawable(getResources(), bmpImage);
            ivChannelThumb.setBackground(icon);
        }else if(!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(curChannelItem.m_sStreamIcon)){
            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(curChannelItem.m_sStreamIcon, new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The loaded bitmap is cached so later calls skip the load, and the Target
                    // entry is dropped.
                    AppConstants.CHANNEL_IMAGE_CACHE.put(curChannelItem.m_sStreamIcon, bitmap);
                    Drawable icon = new BitmapDrawable(getResources(), bitmap);
                    ivChannelThumb.setBackground(icon);
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(curChannelItem.m_sStreamIcon);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(curChannelItem.m_sStreamIcon);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
            // Without an icon URL no load starts, and the Target leaves the map again.
            if (curChannelItem.m_sStreamIcon != null && !curChannelItem.m_sStreamIcon.isEmpty()) {
                Utils.loadImageInto(this, curChannelItem.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(curChannelItem.m_sStreamIcon));
            } else {
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(curChannelItem.m_sStreamIcon);
            }
        }

        tvChannelName.setText(curChannelItem.m_sTvName);
        tvChannelNumber.setText(curChannelItem.m_sTvNum);
        tvEpgName.setText(curTopic.m_sTitle);
        // The time line reads as day, short month and weekday, then start and end in 12-hour time
        // with AM/PM. It is blanked when either end is missing.
        if(curTopic.m_dateTopicStart != null && curTopic.m_dateTopicEnd != null){
            String dayName  = (String) DateFormat.format("EEEE", curTopic.m_dateTopicStart);
            String day = (String) DateFormat.format("dd", curTopic.m_dateTopicStart);
            String month = (String) DateFormat.format("MMM", curTopic.m_dateTopicStart);

            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            String time = day + " " + month + ", " + dayName + " " + sdf.format(curTopic.m_dateTopicStart) + " - " + sdf.format(curTopic.m_dateTopicEnd);
            tvEpgTime.setText(time);
        }
        else {
            tvEpgTime.setText("");
        }
        tvEpgDetails.setText(curTopic.m_sDescription);
        // The clock is refreshed each time the panel is filled, not on a timer.
        Date curTime = Utils.CurrentTime();
        tvCurrentTime.setText(Utils.getShortTime(curTime.getTime()));
    }

    /**
     * Switches playback straight to the given index of the filtered list, with no delay and no
     * list rebuild. Both indexes follow, and the programme becomes the one airing now. The details
     * panel is not refreshed here.
     */
    public void updatedCurrentChannel(int selectedChannelIndex) {
        this.selectedChannelIndex = selectedChannelIndex;
        selectedTopicIndex = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).getCurrentTopicIndex();
        currentChannelIndex = selectedChannelIndex;
        streamUrl = Utils.makeStreamURL(this, AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_sStreamID);
        initializePlayer();


    }
}
