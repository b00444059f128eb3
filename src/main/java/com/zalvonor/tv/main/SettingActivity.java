/*
 * Runs a TV app's settings screen: a ListView of menu entries read from a string array, driven by
 * remote-control keys, where each row's position picks a branch in DoAction. Two rows hold on/off
 * states kept in shared preferences, and one of them is toggled only after the user's password is
 * entered. The refresh row deletes recorded files and reloads guide data in two chained steps:
 * getAllEpgData parses an XML guide into AppConstants.EPG_MAP on a worker thread, then
 * getChannelData merges a JSON stream list with that map into the static channel lists of
 * AppConstants. Both steps share one non-cancelable progress dialog, dismissed at the end of the
 * second step or on their error paths. The two comparators order guide entries by start time and
 * channels by number.
 */
package com.zalvonor.tv.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvonor.tv.R;
import com.zalvonor.tv.adapter.SettingAdapter;
import com.zalvonor.tv.http.StreamZTVAPI;
import com.zalvonor.tv.http.VolleyCallback;
import com.zalvonor.tv.model.ArrayItemTopic;
import com.zalvonor.tv.model.ChannelItem;
import com.zalvonor.tv.model.ItemTopic;
import com.zalvonor.tv.model.SettingItem;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.DateUtil;
import com.zalvonor.tv.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingActivity extends BaseActivity {
    /**
     * List control showing the menu; its selected position is what the key listener passes to
     * DoAction.
     */
    ListView m_ctr_list;
    /**
     * One SettingItem per menu string, in string-array order, so an index here is also a DoAction
     * case number; indexes 1 and 2 carry the two stored on/off states in their visible flag.
     */
    ArrayList<SettingItem> m_list;
    SettingAdapter s_adapter;
    private View.OnKeyListener m_listenerKey;
    public int curIndex;
    /**
     * Created once in onCreate and reused by both reload steps, which only change its message; it
     * cannot be cancelled, so it closes only through the dismiss calls in the callbacks.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        m_ctr_list = findViewById(R.id.m_list);
        m_ctr_list.setDivider(new ColorDrawable(0x99FFFFFF));
        m_ctr_list.setDividerHeight(3);
        m_ctr_list.setBackgroundResource(R.drawable.setting_listback);
        progressDialog = new ProgressDialog(SettingActivity.this);
        progressDialog.setCancelable(false);
        // initList must run before SetKeyListener, because the listener reads m_list and the
        // list's selected position.
        initList();
        SetKeyListener();
    }

    /**
     * Builds m_list from the menu strings and binds it to the list through a SettingAdapter; rows
     * other than 1 and 2 keep whatever visible value a new SettingItem starts with.
     */
    private void initList() {
        curIndex = 0;
        String[] menuList = getResources().getStringArray(R.array.settingmenu);
        m_list = new ArrayList<>();
        for (int i = 0; i < menuList.length; i++) {
            Log.i("start", String.valueOf(i));
            SettingItem item = new SettingItem();
            item.label = menuList[i];
            if (i == 1) {
                // Any stored text containing "false" counts as off, and the default "false" means
                // the row is off until "true" has been saved.
                if (Utils.getSharePreferenceValue(this, "HWAccelaration", "false").contains("false")) {
                    item.visible = false;
                } else {
                    item.visible = true;
                }
            } else if (i == 2) {
                if (Utils.getSharePreferenceValue(this, "ParentalLock", "false").contains("false")) {
                    item.visible = false;
                } else {
                    item.visible = true;
                }
            }
            m_list.add(item);
        }
        s_adapter = new SettingAdapter(this, R.layout.row_switch_list, m_list);
        AddSwitch();
    }

    /**
     * Only attaches the adapter built in initList; calling it before initList would pass a null
     * adapter.
     */
    private void AddSwitch() {
        m_ctr_list.setAdapter(s_adapter);
    }

    /**
     * Position is the selected row, so the cases follow the order of the menu string array; a
     * position with no case does nothing.
     */
    public void DoAction(int position) {
        switch (position) {
            case 0:
                Log.i("Action=", "Refresh App");
                // Refresh clears the icon cache, then deletes each recorded file together with a
                // thumbnail whose path swaps ".mp4" for ".png", e.g. /x/a.mp4 and /x/a.png;
                // File.delete only returns false when a file is missing, so nothing here fails on
                // it.
                AppConstants.CHANNEL_IMAGE_CACHE.clear();

                for (String key : AppConstants.RECORED_MAP.keySet()) {
                    String filePath = AppConstants.RECORED_MAP.get(key);
                    File video = new File(filePath);
                    video.delete();
                    String thumbPath = filePath.replace(".mp4", ".png");
                    File thumb = new File(thumbPath);
                    thumb.delete();
                }
                // The map is emptied only after the loop, because removing entries while iterating
                // its key set would throw a ConcurrentModificationException.
                AppConstants.RECORED_MAP.clear();
                // Starts the two-step network reload; control returns at once and the progress
                // dialog covers the wait.
                getAllEpgData();
                break;
            case 1:
                Log.i("Action=", "HW ACCELERATION");

                // Flips row 1 in memory, stores it as "true" or "false", and redraws so the switch
                // matches the stored value.
                m_list.get(position).visible = !m_list.get(position).visible;
                Utils.setSharePreferenceValue(this, "HWAccelaration", String.valueOf(m_list.get(1).visible));
                s_adapter.notifyDataSetChanged();
                break;
            case 2:
                Log.i("Action=", "Parental Lock");
                // Row 2 is not toggled here; ShowPassDialog toggles it only after a matching
                // password.
                ShowPassDialog();
                break;
            case 3:
                Log.i("Action=", "Reset Favorites Guide");
                AppConstants.FAVORITE_CHANNEL_ARRAY.clear();
                // Clears the in-memory favorites and overwrites the stored copy with an empty
                // string, so both start empty on the next read.
                Utils.setSharePreferenceValue(this, "FavoriteArray", "");
                Toast.makeText(this, "Favorite Channels Reset.", Toast.LENGTH_LONG).show();
                break;
            case 4:
                Log.i("Action=", "Reset Data");
                Toast.makeText(this, "Favorite Channels Reset.", Toast.LENGTH_LONG).show();
                break;
            case 5:
                Log.i("Action=", "Real Debrid");
                break;
            case 6:
                Log.i("Action=", "Trakt Tv");
                break;
            case 7:
                // Before moving to the login screen both on/off rows are written back, so the
                // stored values match what the switches show; the AutoLogin extra is false and
                // this screen finishes so Back won't return to it.
                Utils.setSharePreferenceValue(this, "HWAccelaration", String.valueOf(m_list.get(1).visible));
                Utils.setSharePreferenceValue(this, "ParentalLock", m_list.get(2).visible ? "true" : "false");
                Intent newScreen = new Intent(this, LoginActivity.class);
                newScreen.putExtra("AutoLogin", false);
                startActivity(newScreen);
                finish();
                break;
        }
    }

    /**
     * Installs the key handler on the list, hides the soft keyboard and drops focus from the root
     * view so remote keys reach the list.
     */
    public void SetKeyListener() {
        m_listenerKey = (v, keyCode, event) -> {
            // Reads the key from the event rather than the keyCode argument; both hold the same
            // value here.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // The press is consumed so the action fires once, on release; after the
                    // release the method returns false, so the list still gets the up event.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    // The label is logged and the action run for whichever row the list reports as
                    // selected at release time.
                    Log.i("Enter", m_list.get(m_ctr_list.getSelectedItemPosition()).label);
                    DoAction(m_ctr_list.getSelectedItemPosition());
                    break;
                case KeyEvent.KEYCODE_BACK:
                    // Back is handled the same way, down consumed and the screen closed on
                    // release.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    Log.i("finish", "finish");
                    finish();
                    break;
                case KeyEvent.KEYCODE_MENU:
                    // Menu consumes every action except the down event, which falls through to
                    // return false.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    break;
            }
            return false;
        };
        View rootView = findViewById(R.id.activity_setting).getRootView();
        rootView.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findViewById(R.id.m_list).setFocusable(true);
        findViewById(R.id.m_list).setOnKeyListener(m_listenerKey);
    }

    /**
     * Asks for the password and toggles the parental lock row on a match; either button closes the
     * dialog, so a wrong entry needs the row to be selected again.
     */
    public void ShowPassDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.pass_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        EditText editTextDialogUserInput = promptsView.findViewById(R.id.editTextDialogUserInput);
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK", (dialog, id) -> {
                    boolean isSamePass = false;
                    // With no user info loaded, any input counts as wrong and the state is left as
                    // it was.
                    if (Utils.userInfo != null) {
                        if (editTextDialogUserInput.getText().toString().equals(Utils.userInfo.password)) {
                            isSamePass = true;
                        }
                    }
                    if (!isSamePass) {
                        Toast.makeText(getBaseContext(), "Wrong Password, Input again", Toast.LENGTH_SHORT).show();
                    } else {
                        // The new stored value is the negation of the stored one, read with
                        // Boolean.valueOf so only "true" (any case) counts as on, while the row is
                        // flipped from its own visible flag.
                        boolean isParentalLock = !Boolean.valueOf(Utils.getSharePreferenceValue(SettingActivity.this, "ParentalLock", "false"));
                        m_list.get(2).visible = !m_list.get(2).visible;
                        // Inside a lambda "this" is still the activity, so it can serve as the
                        // context here.
                        Utils.setSharePreferenceValue(this, "ParentalLock", isParentalLock ? "true" : "false");
                        s_adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * First reload step: fetches the XML guide with the saved credentials and rebuilds
     * AppConstants.EPG_MAP, keyed by channel id.
     */
    private void getAllEpgData() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String pass = Utils.getSharePreferenceValue(this, "pass", "");
        progressDialog.setMessage("Stream Data Reloading...");
        progressDialog.show();

        // Emptied before the request so the map holds only this response's channels; if the
        // request fails the map stays empty.
        AppConstants.EPG_MAP.clear();

        StreamZTVAPI.getAllEpgData(username, pass, new VolleyCallback() {
            @Override
            public void onSuccess(final String result) {
                // Parsing runs on a new thread, off the UI thread; UI work such as the next
                // request and dismissing the dialog goes back through runOnUiThread.
                new Thread(() -> {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    // Do not resolve external entities; ignore if the parser does not support these features
                    try {
                        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ignored) {
                    }
                    DocumentBuilder dBuilder;

                    try {
                        dBuilder = dbFactory.newDocumentBuilder();
                        // The response string is turned into UTF-8 bytes for the parser; an
                        // encoding or parse failure reaches the outer catch.
                        Document doc = dBuilder.parse(new ByteArrayInputStream(result.getBytes("UTF-8")));
                        // normalize merges adjacent text nodes so getTextContent below returns
                        // each name or title in one piece.
                        doc.getDocumentElement().normalize();

                        // First pass over channel elements, so that the programme pass below can
                        // find each programme's channel in EPG_MAP.
                        NodeList nodeList = doc.getElementsByTagName("channel");

                        for (int n = 0; n < nodeList.getLength(); n++) {
                            Node node = nodeList.item(n);

                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) node;
                                ChannelItem itemChannel = new ChannelItem();
                                itemChannel.m_sEPGChannelID = eElement.getAttribute("id");

                                // A channel element with no child nodes is never stored, so any
                                // programmes naming its id are dropped in the second pass.
                                if (eElement.hasChildNodes()) {

                                    NodeList nDisplayName = eElement.getElementsByTagName("display-name");
                                    if (nDisplayName != null && nDisplayName.getLength() > 0) {
                                        // Only the first display-name is kept; later ones are
                                        // ignored.
                                        itemChannel.m_sTvName = nDisplayName.item(0).getTextContent();
                                    }

                                    NodeList nTvIcon = eElement.getElementsByTagName("icon");
                                    if (nTvIcon != null && nTvIcon.getLength() > 0) {
                                        Element eTvIcon = (Element) eElement.getElementsByTagName("icon").item(0);
                                        itemChannel.m_sStreamIcon = eTvIcon.getAttribute("src");
                                    }

                                    // A second channel with the same id replaces the first, along
                                    // with any programmes already attached to it.
                                    AppConstants.EPG_MAP.put(itemChannel.m_sEPGChannelID, itemChannel);
                                }

                            }
                        }

                        // Second pass: each programme is attached to the ChannelItem stored under
                        // its channel attribute.
                        nodeList = doc.getElementsByTagName("programme");

                        for (int n = 0; n < nodeList.getLength(); n++) {
                            Node node = nodeList.item(n);

                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) node;
                                ItemTopic itemTopic = new ItemTopic();
                                itemTopic.m_sChannelID = eElement.getAttribute("channel");
                                // A programme lacking a title element throws here. The outer
                                // catch then dismisses the dialog and abandons the rest of the
                                // reload. One without a desc has an empty description.
                                itemTopic.m_sTitle = eElement.getElementsByTagName("title").item(0).getTextContent();
                                NodeList nDesc = eElement.getElementsByTagName("desc");
                                itemTopic.m_sDescription = nDesc.getLength() > 0 ? nDesc.item(0).getTextContent() : "";

                                // Start and stop first go through DateUtil.UTCStringToLocalString,
                                // and the result must match this pattern: fourteen digits, a
                                // space, then a zone offset. On a parse failure the error is printed
                                // and the programme is skipped.
                                SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    itemTopic.m_dateTopicStart = utcFormat.parse(DateUtil.UTCStringToLocalString(eElement.getAttribute("start")));
                                    itemTopic.m_dateTopicEnd = utcFormat.parse(DateUtil.UTCStringToLocalString(eElement.getAttribute("stop")));

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    continue;
                                }

                                // A programme is kept only when its channel exists,
                                // hasSameTimeRange on that channel's list reports false, and its
                                // end is strictly after its start; e.g. start 20:00 and end 20:00
                                // is dropped.
                                ChannelItem channelItem = AppConstants.EPG_MAP.get(itemTopic.m_sChannelID);
                                if (channelItem != null && !channelItem.m_arrItemTopic.hasSameTimeRange(itemTopic) && !itemTopic.m_dateTopicEnd.equals(itemTopic.m_dateTopicStart)
                                        && itemTopic.m_dateTopicEnd.after(itemTopic.m_dateTopicStart)) {
                                    channelItem.m_arrItemTopic.add(itemTopic);
                                }
                            }
                        }

                        // Hands over to the channel request only after both passes finish; the
                        // dialog stays open and getChannelData changes its message.
                        runOnUiThread(() -> {
                            getChannelData("");
                        });

                    } catch (Exception e) {
                        // On any failure the dialog closes, EPG_MAP keeps the entries added before
                        // the failure, and the channel lists from the previous load stay as they
                        // were, since getChannelData never runs.
                        runOnUiThread(() -> progressDialog.dismiss());
                        e.printStackTrace();
                    }
                }).start();

            }

            @Override
            public void onError(final Object error) {
                // The request failed; EPG_MAP was already cleared above and stays empty.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Second reload step: fetches the live stream list, joins it with EPG_MAP, fills in guide gaps
     * and splits the sport and PPV groups out of AppConstants.EPGDATA; catID is passed unchanged
     * to the request.
     */
    private void getChannelData(String catID) {


        String username = Utils.getSharePreferenceValue(this, "username", "");
        String pass = Utils.getSharePreferenceValue(this, "pass", "");

        progressDialog.setMessage("EPG Data Reloading...");

        // All output lists are emptied before the request, so on failure they stay empty rather
        // than holding the earlier load.
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        AppConstants.MLBCHANNEL.clear();
        AppConstants.NBACHANNEL.clear();
        AppConstants.NHLCHANNEL.clear();
        AppConstants.NFLCHANNEL.clear();
        AppConstants.PPVCHANNEL.clear();
        AppConstants.EPLCHANNEL.clear();

        StreamZTVAPI.getLiveStreams(username, pass, catID, new VolleyCallback() {
            @Override
            public void onSuccess(final String result) {
                new Thread(() -> {
                    try {
                        JSONArray jsonArray = new JSONArray(result);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject tvChannel = jsonArray.getJSONObject(i);
                            String epgChannelId = tvChannel.has("epg_channel_id") ? tvChannel.getString("epg_channel_id") : "";
                            ChannelItem channelItem;

                            // The id is normalised for the lookup only: missing, empty or the text
                            // "null" all become "", which finds a channel only if the guide had
                            // one with an empty id.
                            if (epgChannelId == null || epgChannelId.isEmpty() || epgChannelId.equalsIgnoreCase("null")) {
                                epgChannelId = "";
                            }

                            // An EPG entry whose m_sTvNum is null is used as is and is filled
                            // below, which makes m_sTvNum non-null; a later stream with the same
                            // EPG id then gets a new ChannelItem built from it with the copy
                            // constructor, so each stream keeps its own fields.
                            if (AppConstants.EPG_MAP.get(epgChannelId) == null)
                                channelItem = new ChannelItem();
                            else if (AppConstants.EPG_MAP.get(epgChannelId) != null && AppConstants.EPG_MAP.get(epgChannelId).m_sTvNum != null) {
                                channelItem = new ChannelItem(AppConstants.EPG_MAP.get(epgChannelId));
                            } else
                                channelItem = AppConstants.EPG_MAP.get(epgChannelId);

                            // Added before its fields are set; the list holds the reference, so
                            // the values below show up in it.
                            AppConstants.EPGDATA.add(channelItem);

                            channelItem.m_sTvName = tvChannel.has("name") ? tvChannel.getString("name") : "";
                            // The stored id is the raw JSON value, not the normalised one used for
                            // the lookup, and it drives the group checks below.
                            channelItem.m_sEPGChannelID = tvChannel.has("epg_channel_id") ? tvChannel.getString("epg_channel_id") : "";
                            channelItem.m_sTvNum = tvChannel.has("num") ? tvChannel.getString("num") : "";
                            channelItem.m_sStreamType = tvChannel.has("stream_type") ? tvChannel.getString("stream_type") : "";
                            channelItem.m_sStreamID = tvChannel.has("stream_id") ? tvChannel.getString("stream_id") : "";
                            channelItem.m_sStreamIcon = tvChannel.has("stream_icon") ? tvChannel.getString("stream_icon") : "";
                            channelItem.m_sAdded = tvChannel.has("added") ? tvChannel.getString("added") : "";
                            channelItem.m_sCategory_ID = tvChannel.has("category_id") ? tvChannel.getString("category_id") : "";
                            channelItem.m_sCustomSID = tvChannel.has("custom_sid") ? tvChannel.getString("custom_sid") : "";
                            channelItem.m_sTVArchive = tvChannel.has("tv_archive") ? tvChannel.getString("tv_archive") : "";
                            channelItem.m_sDirectSource = tvChannel.has("direct_source") ? tvChannel.getString("direct_source") : "";
                            channelItem.m_sTVArchiveDuration = tvChannel.has("tv_archive_duration") ? tvChannel.getString("tv_archive_duration") : "";

                            // Channels whose tv_archive is exactly "1" are also listed for
                            // catch-up; the same object is in both lists.
                            if (channelItem.m_sTVArchive.equals("1"))
                                AppConstants.EPG_CATCH_UP_DATA.add(channelItem);

                        }

                        // Sorts each channel into at most one group and fills its guide; the first
                        // matching rule wins, e.g. "x.NFL" goes to NFLCHANNEL, and an id both
                        // starting with "nba." and ending with ".MLB" goes to MLB.
                        for (int i = 0; i < AppConstants.EPGDATA.size(); i++) {
                            boolean deleteFlag = false;
                            if (AppConstants.EPGDATA.get(i).m_sEPGChannelID.endsWith(".MLB")) {
                                AppConstants.MLBCHANNEL.add(AppConstants.EPGDATA.get(i));
                                deleteFlag = true;
                            } else if (AppConstants.EPGDATA.get(i).m_sEPGChannelID.startsWith("nba.")) {
                                AppConstants.NBACHANNEL.add(AppConstants.EPGDATA.get(i));
                                deleteFlag = true;
                            } else if (AppConstants.EPGDATA.get(i).m_sEPGChannelID.endsWith(".NFL")) {
                                AppConstants.NFLCHANNEL.add(AppConstants.EPGDATA.get(i));
                                deleteFlag = true;
                            } else if (AppConstants.EPGDATA.get(i).m_sEPGChannelID.endsWith(".NHL")) {
                                AppConstants.NHLCHANNEL.add(AppConstants.EPGDATA.get(i));
                                deleteFlag = true;
                            } else if (AppConstants.EPGDATA.get(i).m_sEPGChannelID.endsWith(".PREM")) {
                                AppConstants.EPLCHANNEL.add(AppConstants.EPGDATA.get(i));
                                deleteFlag = true;

                            } else if (AppConstants.EPGDATA.get(i).m_sTvName.startsWith("PPV ") && AppConstants.EPGDATA.get(i).m_sCategory_ID != null && AppConstants.EPGDATA.get(i).m_sCategory_ID.equals("24")) {
                                AppConstants.PPVCHANNEL.add(AppConstants.EPGDATA.get(i));
                                deleteFlag = true;
                            }

                            if (deleteFlag) {
                                // A grouped channel with no programmes gets no filler here but is
                                // still removed below.
                                if (AppConstants.EPGDATA.get(i).m_arrItemTopic.size() != 0) {

                                    // Sorting by start time first is what lets the gap pass
                                    // compare only neighbours.
                                    Collections.sort(AppConstants.EPGDATA.get(i).m_arrItemTopic, new TopicComparator());

                                    ArrayItemTopic topicList = AppConstants.EPGDATA.get(i).m_arrItemTopic;

                                    // Inserts a "No Program" entry wherever one programme ends
                                    // before the next starts; e.g. 10:00–11:00 then 11:30–12:00
                                    // gets 11:00–11:30 at index 1, and j++ skips past it.
                                    // Overlapping or touching entries get nothing.
                                    for (int j = 1; j < topicList.size(); j++) {
                                        if (!topicList.get(j - 1).m_dateTopicEnd.equals(topicList.get(j).m_dateTopicStart) && topicList.get(j - 1).m_dateTopicEnd.before(topicList.get(j).m_dateTopicStart)) {
                                            ItemTopic itemTopic = new ItemTopic();
                                            itemTopic.m_sTitle = "No Program";
                                            itemTopic.m_dateTopicStart = new Date(topicList.get(j - 1).m_dateTopicEnd.getTime());
                                            itemTopic.m_dateTopicEnd = new Date(topicList.get(j).m_dateTopicStart.getTime());
                                            itemTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                            topicList.add(j, itemTopic);
                                            j++;
                                        }
                                    }

                                    // 259200000 ms is 3 × 24 × 60 × 60 × 1000, three days before
                                    // the current time.
                                    Date prevTime = new Date(Utils.CurrentTime().getTime() - 259200000L);// add, for three days before

                                    // If the guide starts later than three days back, a filler
                                    // covers from that point up to the first programme.
                                    if (topicList.get(0).m_dateTopicStart.after(prevTime)) {
                                        ItemTopic itemTopic = new ItemTopic();
                                        itemTopic.m_sTitle = "No Program";
                                        itemTopic.m_dateTopicStart = new Date(prevTime.getTime());
                                        itemTopic.m_dateTopicEnd = new Date(topicList.get(0).m_dateTopicStart.getTime());
                                        itemTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                        topicList.add(0, itemTopic);
                                    }

                                    Date postTime = new Date(Utils.CurrentTime().getTime() + 259200000L); // add, for three days after

                                    // Likewise a filler runs from the last programme's end to
                                    // three days ahead, so the timeline reaches both edges.
                                    if (topicList.get(topicList.size() - 1).m_dateTopicEnd.before(postTime)) {
                                        ItemTopic itemTopic = new ItemTopic();
                                        itemTopic.m_sTitle = "No Program";
                                        itemTopic.m_dateTopicStart = new Date(topicList.get(topicList.size() - 1).m_dateTopicEnd.getTime());
                                        itemTopic.m_dateTopicEnd = new Date(postTime.getTime());
                                        itemTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                        topicList.add(itemTopic);
                                    }
                                }

                                // The grouped channel leaves EPGDATA, and i-- keeps the loop from
                                // skipping the element that shifts into this index.
                                AppConstants.EPGDATA.remove(i);
                                i--;
                            } else {
                                // A channel with no guide gets one "No Program" entry with null
                                // times, so every channel left in EPGDATA has at least one entry.
                                if (AppConstants.EPGDATA.get(i).m_arrItemTopic.size() == 0) {
                                    ItemTopic tvTopic = new ItemTopic();
                                    tvTopic.m_sTitle = "No Program";
                                    tvTopic.m_dateTopicStart = null;
                                    tvTopic.m_dateTopicEnd = null;
                                    tvTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                    AppConstants.EPGDATA.get(i).m_arrItemTopic.add(tvTopic);
                                } else {

                                    // Same sort and gap filling as for grouped channels above.
                                    Collections.sort(AppConstants.EPGDATA.get(i).m_arrItemTopic, new TopicComparator());

                                    ArrayItemTopic topicList = AppConstants.EPGDATA.get(i).m_arrItemTopic;

                                    for (int j = 1; j < topicList.size(); j++) {
                                        if (!topicList.get(j - 1).m_dateTopicEnd.equals(topicList.get(j).m_dateTopicStart) && topicList.get(j - 1).m_dateTopicEnd.before(topicList.get(j).m_dateTopicStart)) {
                                            ItemTopic itemTopic = new ItemTopic();
                                            itemTopic.m_sTitle = "No Program";
                                            itemTopic.m_dateTopicStart = new Date(topicList.get(j - 1).m_dateTopicEnd.getTime());
                                            itemTopic.m_dateTopicEnd = new Date(topicList.get(j).m_dateTopicStart.getTime());
                                            itemTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                            topicList.add(j, itemTopic);
                                            j++;
                                        }
                                    }


                                    Date prevTime = new Date(Utils.CurrentTime().getTime() - 259200000L); // add, for three days before

                                    // The null check guards the start time before it is compared
                                    // with the three-day bound.
                                    if (topicList.get(0).m_dateTopicStart != null && topicList.get(0).m_dateTopicStart.after(prevTime)) {
                                        ItemTopic itemTopic = new ItemTopic();
                                        itemTopic.m_sTitle = "No Program";
                                        itemTopic.m_dateTopicStart = new Date(prevTime.getTime());
                                        itemTopic.m_dateTopicEnd = new Date(topicList.get(0).m_dateTopicStart.getTime());
                                        itemTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                        topicList.add(0, itemTopic);
                                    }

                                    Date postTime = new Date(Utils.CurrentTime().getTime() + 259200000L); // add, for three days after

                                    // The trailing filler is added when the first entry has an end
                                    // time and the last entry ends before three days ahead.
                                    if (topicList.get(0).m_dateTopicEnd != null && topicList.get(topicList.size() - 1).m_dateTopicEnd.before(postTime)) {
                                        ItemTopic itemTopic = new ItemTopic();
                                        itemTopic.m_sTitle = "No Program";
                                        itemTopic.m_dateTopicStart = new Date(topicList.get(topicList.size() - 1).m_dateTopicEnd.getTime());
                                        itemTopic.m_dateTopicEnd = new Date(postTime.getTime());
                                        itemTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                        topicList.add(itemTopic);
                                    }
                                }
                            }
                        }

                        // For each group, the first member that EPGDATA.contains reports sets the
                        // flag and any later member found there is removed, so at most one member
                        // of the group stays in EPGDATA.
                        boolean mlbChannelFlag = false;

                        Iterator<ChannelItem> iterator = AppConstants.MLBCHANNEL.iterator();

                        while (iterator.hasNext()) {
                            ChannelItem mlbChannel = iterator.next();

                            if (!mlbChannelFlag && AppConstants.EPGDATA.contains(mlbChannel)) {
                                mlbChannelFlag = true;
                            } else if (mlbChannelFlag && AppConstants.EPGDATA.contains(mlbChannel)) {
                                AppConstants.EPGDATA.remove(mlbChannel);
                            }
                        }

                        // When none stayed and the group's first channel has no entries, that
                        // channel gets a title entry with null times naming the group.
                        if (!mlbChannelFlag && (AppConstants.MLBCHANNEL.size() > 0) && AppConstants.MLBCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                            ItemTopic tvMlbTopic = new ItemTopic();
                            tvMlbTopic.m_sTitle = "MLB CHANNELS";
                            tvMlbTopic.m_dateTopicStart = null;
                            tvMlbTopic.m_dateTopicEnd = null;
                            tvMlbTopic.m_sChannelNumber = AppConstants.MLBCHANNEL.get(0).m_sTvNum;
                            AppConstants.MLBCHANNEL.get(0).m_arrItemTopic.add(tvMlbTopic);
                        }

                        // Same pass for the NBA group.
                        boolean nbaChannelFlag = false;

                        iterator = AppConstants.NBACHANNEL.iterator();

                        while (iterator.hasNext()) {
                            ChannelItem nbaChannel = iterator.next();

                            if (!nbaChannelFlag && AppConstants.EPGDATA.contains(nbaChannel)) {
                                nbaChannelFlag = true;
                            } else if (nbaChannelFlag && AppConstants.EPGDATA.contains(nbaChannel)) {
                                AppConstants.EPGDATA.remove(nbaChannel);
                            }
                        }

                        if (!nbaChannelFlag && AppConstants.NBACHANNEL.size() > 0 && AppConstants.NBACHANNEL.get(0).m_arrItemTopic.size() == 0) {
                            ItemTopic tvNbaTopic = new ItemTopic();
                            tvNbaTopic.m_sTitle = "NBA CHANNELS";
                            tvNbaTopic.m_dateTopicStart = null;
                            tvNbaTopic.m_dateTopicEnd = null;
                            tvNbaTopic.m_sChannelNumber = AppConstants.NBACHANNEL.get(0).m_sTvNum;
                            AppConstants.NBACHANNEL.get(0).m_arrItemTopic.add(tvNbaTopic);
                        }


                        // Same pass for the NFL group.
                        boolean nflChannelFlag = false;

                        iterator = AppConstants.NFLCHANNEL.iterator();

                        while (iterator.hasNext()) {
                            ChannelItem nflChannel = iterator.next();

                            if (!nflChannelFlag && AppConstants.EPGDATA.contains(nflChannel)) {
                                nflChannelFlag = true;
                            } else if (nflChannelFlag && AppConstants.EPGDATA.contains(nflChannel)) {
                                AppConstants.EPGDATA.remove(nflChannel);
                            }
                        }

                        if (!nflChannelFlag && AppConstants.NFLCHANNEL.size() > 0 && AppConstants.NFLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                            ItemTopic tvNflTopic = new ItemTopic();
                            tvNflTopic.m_sTitle = "NFL CHANNELS";
                            tvNflTopic.m_dateTopicStart = null;
                            tvNflTopic.m_dateTopicEnd = null;
                            tvNflTopic.m_sChannelNumber = AppConstants.NFLCHANNEL.get(0).m_sTvNum;
                            AppConstants.NFLCHANNEL.get(0).m_arrItemTopic.add(tvNflTopic);
                        }

                        // Same pass for the NHL group.
                        boolean nhlChannelFlag = false;

                        iterator = AppConstants.NHLCHANNEL.iterator();

                        while (iterator.hasNext()) {
                            ChannelItem nhlChannel = iterator.next();

                            if (!nhlChannelFlag && AppConstants.EPGDATA.contains(nhlChannel)) {
                                nhlChannelFlag = true;
                            } else if (nhlChannelFlag && AppConstants.EPGDATA.contains(nhlChannel)) {
                                AppConstants.EPGDATA.remove(nhlChannel);
                            }
                        }

                        if (!nhlChannelFlag && AppConstants.NHLCHANNEL.size() > 0 && AppConstants.NHLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                            ItemTopic tvNhlTopic = new ItemTopic();
                            tvNhlTopic.m_sTitle = "NHL CHANNELS";
                            tvNhlTopic.m_dateTopicStart = null;
                            tvNhlTopic.m_dateTopicEnd = null;
                            tvNhlTopic.m_sChannelNumber = AppConstants.NHLCHANNEL.get(0).m_sTvNum;
                            AppConstants.NHLCHANNEL.get(0).m_arrItemTopic.add(tvNhlTopic);
                        }

                        // Same pass for the EPL group.
                        boolean eplChannelFlag = false;

                        iterator = AppConstants.EPLCHANNEL.iterator();

                        while (iterator.hasNext()) {
                            ChannelItem eplChannel = iterator.next();

                            if (!eplChannelFlag && AppConstants.EPGDATA.contains(eplChannel)) {
                                eplChannelFlag = true;
                            } else if (eplChannelFlag && AppConstants.EPGDATA.contains(eplChannel)) {
                                AppConstants.EPGDATA.remove(eplChannel);
                            }
                        }

                        if (!eplChannelFlag && AppConstants.EPLCHANNEL.size() > 0 && AppConstants.EPLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                            ItemTopic tvEplTopic = new ItemTopic();
                            tvEplTopic.m_sTitle = "EPL CHANNELS";
                            tvEplTopic.m_dateTopicStart = null;
                            tvEplTopic.m_dateTopicEnd = null;
                            tvEplTopic.m_sChannelNumber = AppConstants.EPLCHANNEL.get(0).m_sTvNum;
                            AppConstants.EPLCHANNEL.get(0).m_arrItemTopic.add(tvEplTopic);
                        }

                        // Same pass for the PPV group.
                        boolean ppvChannelFlag = false;

                        iterator = AppConstants.PPVCHANNEL.iterator();

                        while (iterator.hasNext()) {
                            ChannelItem ppvChannel = iterator.next();

                            if (!ppvChannelFlag && AppConstants.EPGDATA.contains(ppvChannel)) {
                                ppvChannelFlag = true;
                            } else if (ppvChannelFlag && AppConstants.EPGDATA.contains(ppvChannel)) {
                                AppConstants.EPGDATA.remove(ppvChannel);
                            }
                        }

                        if (!ppvChannelFlag && AppConstants.PPVCHANNEL.size() > 0 && AppConstants.PPVCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                            ItemTopic tvPpvTopic = new ItemTopic();
                            tvPpvTopic.m_sTitle = "PPV CHANNELS";
                            tvPpvTopic.m_dateTopicStart = null;
                            tvPpvTopic.m_dateTopicEnd = null;
                            tvPpvTopic.m_sChannelNumber = AppConstants.PPVCHANNEL.get(0).m_sTvNum;
                            AppConstants.PPVCHANNEL.get(0).m_arrItemTopic.add(tvPpvTopic);
                        }

                        // EPGDATA is sorted by number before the group heads are appended, so
                        // those heads sit after all plain channels in the fixed order MLB, NBA,
                        // NFL, NHL, EPL, PPV.
                        Collections.sort(AppConstants.EPGDATA, new ChannelComparator());

                        if (AppConstants.MLBCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(AppConstants.MLBCHANNEL.get(0));

                        if (AppConstants.NBACHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(AppConstants.NBACHANNEL.get(0));

                        if (AppConstants.NFLCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(AppConstants.NFLCHANNEL.get(0));

                        if (AppConstants.NHLCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(AppConstants.NHLCHANNEL.get(0));

                        if (AppConstants.EPLCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(AppConstants.EPLCHANNEL.get(0));

                        if (AppConstants.PPVCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(AppConstants.PPVCHANNEL.get(0));

                        // Closes the dialog that has stayed open since getAllEpgData showed it.
                        progressDialog.dismiss();

                    } catch (JSONException e) {
                        // A malformed stream list closes the dialog; whatever was added to the
                        // lists before the error stays there.
                        runOnUiThread(() -> progressDialog.dismiss());
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(final Object error) {
                // On a failed request the lists stay empty, as they were cleared before it.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Orders guide entries by ascending start time; an entry with a null start would throw here,
     * and Collections.sort is stable, so entries with equal starts keep their order.
     */
    public class TopicComparator implements Comparator<ItemTopic> {

        @Override
        public int compare(ItemTopic o1, ItemTopic o2) {

            return Long.compare(o1.m_dateTopicStart.getTime(), o2.m_dateTopicStart.getTime());
        }
    }

    /**
     * Channels with an empty number, or one that is not a number, sort ahead of numbered ones, as
     * equals. Otherwise the numbers compare as integers, so "10" comes after "9".
     */
    public class ChannelComparator implements Comparator<ChannelItem> {

        @Override
        public int compare(ChannelItem o1, ChannelItem o2) {

            // At most nine digits keeps parseInt within int range, since 999,999,999 is below
            // 2,147,483,647; a ten-digit number is treated as unnumbered.
            boolean numbered1 = o1.m_sTvNum.matches("\\d{1,9}"), numbered2 = o2.m_sTvNum.matches("\\d{1,9}");
            if (!numbered1 || !numbered2)
                return Boolean.compare(numbered1, numbered2);

            // Example: "7" against "12" compares 7 with 12, so "7" sorts first.
            return Integer.compare(Integer.parseInt(o1.m_sTvNum), Integer.parseInt(o2.m_sTvNum));
        }
    }

}
