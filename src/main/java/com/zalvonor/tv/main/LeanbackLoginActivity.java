/*
 * Signs a user in through StreamZTVAPI and, once the server accepts the login, fills the shared
 * AppConstants collections with categories, guide data and channels before opening
 * DashboardActivity. checkPass checks the form and sends the login with the activity itself as the
 * callback. onSuccess copies the account and server fields into Utils, stores the credentials, and
 * restores favorites, reminders and recordings from preferences. It then starts a chain in which
 * getLiveCategory, getAllEpgData and getChannelData each start the next step only on success. Any
 * failure after login goes through loadingFailed, which brings the form back; the XML guide and
 * the stream list are parsed on new threads that return with runOnUiThread.
 */
package com.zalvonor.tv.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.zalvonor.tv.R;
import com.zalvonor.tv.http.StreamZTVAPI;
import com.zalvonor.tv.http.VolleyCallback;
import com.zalvonor.tv.model.ArrayItemTopic;
import com.zalvonor.tv.model.ChannelItem;
import com.zalvonor.tv.model.ItemTopic;
import com.zalvonor.tv.model.LiveCategoryInfo;
import com.zalvonor.tv.model.ServerInfo;
import com.zalvonor.tv.model.UserInfo;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.DateUtil;
import com.zalvonor.tv.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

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

/**
 * Implements VolleyCallback so the login request reports to onSuccess and onError here; the later
 * loading requests use their own anonymous callbacks instead.
 */
public class LeanbackLoginActivity extends Activity implements VolleyCallback {

    /**
     * Each loading step reads the credentials again from these fields, so after login they are
     * hidden rather than cleared.
     */
    EditText txtUsername;

    /**
     * One ProgressDialog shared by the three loading steps; getLiveCategory or getAllEpgData
     * creates it, and getChannelData and loadingFailed use it without a null check.
     */
    ProgressDialog m_pDialog;

    EditText txtPass;
    CheckBox chk_remember;
    ImageView btn_login;
    /**
     * Spinner shown only while the login request runs; every exit from the login path hides it
     * again.
     */
    ProgressBar m_pbProgress;
    /**
     * Non-cancelable dialog built in initView from the inflated progress layout, together with the
     * two views declared below it.
     */
    Dialog m_progressDlg;
    ProgressBar m_progressLoading;
    TextView m_tvProgressLoading;
    /**
     * Orders topics by start time, earliest first; both starts must be non-null, which holds for
     * topics built from parsed guide data.
     */
    public class TopicComparator implements Comparator<ItemTopic> {
        @Override
        public int compare(ItemTopic o1, ItemTopic o2) {
            return Long.compare(o1.m_dateTopicStart.getTime(), o2.m_dateTopicStart.getTime());
        }
    }

    /**
     * Channels with an empty number, or one that is not a number, sort first, as equals. Other
     * numbers compare as integers.
     */
    public class ChannelComparator implements Comparator<ChannelItem> {
        @Override
        public int compare(ChannelItem o1, ChannelItem o2) {
            // The pattern allows at most 9 digits, so parseInt below stays within int range:
            // 999,999,999 is below 2,147,483,647.
            boolean numbered1 = o1.m_sTvNum.matches("\\d{1,9}"), numbered2 = o2.m_sTvNum.matches("\\d{1,9}");
            // Worked case: "" against "12" gives Boolean.compare(false, true) = -1.
            if (!numbered1 || !numbered2)
                return Boolean.compare(numbered1, numbered2);
            // Compared as integers, "3" sorts before "12", where a string comparison would put
            // "12" first.
            return Integer.compare(Integer.parseInt(o1.m_sTvNum), Integer.parseInt(o2.m_sTvNum));
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Binds the views first, because the preference handling below writes to chk_remember and
        // the text fields.
        initView();

        // An unset preference comes back as the "" default, which does not contain "true".
        String rchecked = Utils.getSharePreferenceValue(LeanbackLoginActivity.this, "rchecked", "");

        // onSuccess stores "true" or "false" under this key, so a saved choice to remember
        // restores the last credentials.
        if (rchecked.contains("true")) {
            chk_remember.setChecked(true);
            txtUsername.setText(Utils.getSharePreferenceValue(LeanbackLoginActivity.this, "username", ""));
            txtPass.setText(Utils.getSharePreferenceValue(LeanbackLoginActivity.this, "pass", ""));
            // Focus goes to the login button so a single press submits the filled form.
            btn_login.requestFocus();
        }
        else {
            chk_remember.setChecked(false);
        }

        // The AutoLogin extra defaults to true, so a remembered login is sent at once unless the
        // starting intent passes false.
        if(chk_remember.isChecked() && getIntent().getBooleanExtra("AutoLogin",true)){
            checkPass();
        }

    }

    /**
     * Binds the form views, wires the login button to checkPass and builds m_progressDlg; onCreate
     * calls it before touching any field.
     */
    public void initView() {
        txtPass = this.findViewById(R.id.txt_pass);
        txtUsername = this.findViewById(R.id.txt_username);
        chk_remember = this.findViewById(R.id.chk_remember);
        btn_login = this.findViewById(R.id.img_login);
        btn_login.setFocusable(true);
        m_pbProgress = this.findViewById(R.id.pbProgress);
        // Hidden until checkPass sends a request.
        m_pbProgress.setVisibility(View.GONE);
        btn_login.setOnClickListener(v -> checkPass());
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root because the view is handed straight to the Dialog below.
        View progress_dialog = inflater.inflate(R.layout.progress_dialog, null, false);

        m_progressLoading = progress_dialog.findViewById(R.id.ID_LOADING_PROGRESS);
        m_tvProgressLoading = progress_dialog.findViewById(R.id.ID_LOADING_TEXT_VIEW);
        m_progressDlg = new Dialog(LeanbackLoginActivity.this, R.style.Theme_CustomDialog);
        m_progressDlg.setContentView(progress_dialog);
        // Neither back nor a tap outside closes the dialog.
        m_progressDlg.setCancelable(false);
        m_progressDlg.setCanceledOnTouchOutside(false);

    }

    /**
     * Checks the form and sends the login; the result arrives asynchronously in onSuccess or
     * onError.
     */
    public void checkPass() {

        // Clicks are blocked while a request may be in flight, so repeated presses cannot send
        // several logins; each early return and both callbacks enable the button again.
        btn_login.setClickable(false);
        // length() counts the characters typed; spaces count, so a username of one space passes
        // this check.
        if (txtUsername.length() == 0) {
            Toast.makeText(this.getBaseContext(), "Please input Username", Toast.LENGTH_SHORT).show();
            btn_login.setClickable(true);
            return;
        }

        if (txtPass.length() == 0) {
            Toast.makeText(this.getBaseContext(), "Please input Password", Toast.LENGTH_SHORT).show();
            btn_login.setClickable(true);
            return;
        }
        // Shown before the request; onError and each exit of onSuccess hide it.
        m_pbProgress.setVisibility(View.VISIBLE);
        // Passes this activity as the callback, which routes the server's reply to onSuccess or
        // onError below.
        StreamZTVAPI.loginUser(txtUsername.getText().toString(),txtPass.getText().toString(),this);
    }

    @Override
    public void onError(Object error) {
        Toast.makeText(this.getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
        m_pbProgress.setVisibility(View.GONE);
        btn_login.setClickable(true);
    }

    @Override
    public void onSuccess(String response) {
        // Enabled again on any reply, whether or not the login is accepted.
        btn_login.setClickable(true);
        try {
            JSONObject loginUserData = new JSONObject(response);
            // Fresh objects replace those of any earlier login, so no field carries over from it.
            Utils.userInfo = new UserInfo();
            Utils.serverInfo = new ServerInfo();
            Utils.userInfo.auth = loginUserData.getJSONObject("user_info").getString("auth");
            // An auth value of "0" means the server refused the credentials; the form stays
            // visible for another try.
            if (Utils.userInfo.auth.equals("0")) {
                Toast.makeText(getBaseContext(), "Invalid Username or password. Try again.", Toast.LENGTH_SHORT).show();
                m_pbProgress.setVisibility(View.GONE);
                return;
            }
            Utils.userInfo.username = loginUserData.getJSONObject("user_info").getString("username");
            Utils.userInfo.password = loginUserData.getJSONObject("user_info").getString("password");
            Utils.userInfo.message = loginUserData.getJSONObject("user_info").getString("message");
            Utils.userInfo.status = loginUserData.getJSONObject("user_info").getString("status");

            // contains matches the word anywhere in the status text, so any status that includes
            // "Expired" stops the login here.
            if (Utils.userInfo.status.contains("Expired")) {
                Toast.makeText(getBaseContext(), "Expired", Toast.LENGTH_SHORT).show();
                m_pbProgress.setVisibility(View.GONE);
                return;
            }

            Utils.userInfo.exp_date = loginUserData.getJSONObject("user_info").getString("exp_date");
            // A value longer than five characters is read as epoch seconds and replaced by a
            // dd/MM/yyyy string from convertTime; a shorter value is kept as it stands.
            if (Utils.userInfo.exp_date.length() > 5)
                Utils.userInfo.exp_date = convertTime(Long.valueOf(Utils.userInfo.exp_date));
            Utils.userInfo.is_trial = loginUserData.getJSONObject("user_info").getString("is_trial");
            Utils.userInfo.active_cons = loginUserData.getJSONObject("user_info").getString("active_cons");
            Utils.userInfo.created_at = loginUserData.getJSONObject("user_info").getString("created_at");
            Utils.userInfo.max_connections = loginUserData.getJSONObject("user_info").getString("max_connections");

            Utils.serverInfo.url = loginUserData.getJSONObject("server_info").getString("url");
            Utils.serverInfo.port = loginUserData.getJSONObject("server_info").getString("port");
            Utils.serverInfo.https_port = loginUserData.getJSONObject("server_info").getString("https_port");
            Utils.serverInfo.server_protocol = loginUserData.getJSONObject("server_info").getString("server_protocol");
            Utils.serverInfo.rtmp_port = loginUserData.getJSONObject("server_info").getString("rtmp_port");
            Utils.serverInfo.timezone = loginUserData.getJSONObject("server_info").getString("timezone");
            Utils.serverInfo.timestamp_now = loginUserData.getJSONObject("server_info").getString("timestamp_now");
            Utils.serverInfo.time_now = loginUserData.getJSONObject("server_info").getString("time_now");

            // Utils.UserName takes the typed name rather than the username returned by the server.
            Utils.UserName = txtUsername.getText().toString();
            // Both branches store the username and password; only the rchecked flag differs, and
            // onCreate reads that flag to decide whether to fill the form.
            if (chk_remember.isChecked()) {
                Utils.setSharePreferenceValue(LeanbackLoginActivity.this, "username", txtUsername.getText().toString());
                Utils.setSharePreferenceValue(LeanbackLoginActivity.this, "pass", txtPass.getText().toString());
                Utils.setSharePreferenceValue(LeanbackLoginActivity.this, "rchecked", "true");
            } else {
                Utils.setSharePreferenceValue(LeanbackLoginActivity.this, "username", txtUsername.getText().toString());
                Utils.setSharePreferenceValue(LeanbackLoginActivity.this, "pass", txtPass.getText().toString());
                Utils.setSharePreferenceValue(LeanbackLoginActivity.this, "rchecked", "false");
            }

            // The shared lists are refilled from the preferences, so signing in again does not
            // repeat their entries.
            AppConstants.FAVORITE_CHANNEL_ARRAY.clear();
            AppConstants.REMINDER_TOPIC_ARRAY.clear();
            // A comma-separated list; splitting an empty preference gives one empty string, which
            // the isEmpty check drops, so no favorites are added.
            String[] favorite_array = Utils.getSharePreferenceValue(LeanbackLoginActivity.this, "FavoriteArray", "").split(",");
            for (String s : favorite_array) {
                if (!s.isEmpty())
                    AppConstants.FAVORITE_CHANNEL_ARRAY.add(s);
            }
            String str_reminder = Utils.getSharePreferenceValue(LeanbackLoginActivity.this, "ReminderArray", "");
            Type listType = new TypeToken<List<ItemTopic>>() {
            }.getType();
            // Gson returns null for an empty string, which is what an unset preference yields
            // here, hence the null check.
            List<ItemTopic> reminderArray = new Gson().fromJson(str_reminder, listType);
            if (reminderArray != null)
                AppConstants.REMINDER_TOPIC_ARRAY.addAll(reminderArray);

            String recorded_map = Utils.getSharePreferenceValue(LeanbackLoginActivity.this, "RecordedMap", "");
            if (!recorded_map.isEmpty()) {
                // A JSON object from key to file path; each entry is checked against the file on
                // disk.
                JSONObject jsonObject = new JSONObject(recorded_map);
                Iterator<String> iterator = jsonObject.keys();

                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = jsonObject.getString(key);
                    File file = new File(value);
                    // Entries whose file no longer exists are not put back into RECORED_MAP.
                    if (file.exists()){
                        // Age is measured from the file's last modification time, not from when
                        // the entry was stored.
                        Date createdDate = new Date(file.lastModified());
                        Date currentData = Utils.CurrentTime();
                        long diff = currentData.getTime() - createdDate.getTime();
                        // recordings older than seven days are deleted
                        if(diff > 604800000L) {
                            file.delete();
                            continue;
                        }
                        AppConstants.RECORED_MAP.put(key, value);
                    }
                }

            }

            // The form is hidden, not cleared, because the loading steps read the credentials from
            // it; loadingFailed shows it again.
            txtUsername.setVisibility(View.GONE);
            txtPass.setVisibility(View.GONE);
            chk_remember.setVisibility(View.GONE);
            btn_login.setVisibility(View.GONE);
            View view = findViewById(R.id.activity_login);
            view.setBackgroundResource(R.drawable.land);
            m_pbProgress.setVisibility(View.GONE);
            // Starts the loading chain; control leaves this method while the requests run.
            getLiveCategory();

        } catch (JSONException e) {
            Toast.makeText(this.getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            m_pbProgress.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * First loading step: fetches the category list into CHANNEL_CATEGORY_LIST, then continues
     * with getAllEpgData.
     */
    private void getLiveCategory() {
        String username = txtUsername.getText().toString();
        String password = txtPass.getText().toString();
        // Created once and reused by the later steps, which set only a new message.
        if(m_pDialog == null) {
            m_pDialog = new ProgressDialog(this);
        }
        m_pDialog.setMessage("Loading Category Data");
        m_pDialog.setCancelable(false);
        m_pDialog.show();
        // Cleared before the request so a second attempt after loadingFailed does not add
        // categories twice.
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        StreamZTVAPI.getLiveCategory(username,password,new VolleyCallback(){
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray categories = new JSONArray(response);
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject item = categories.getJSONObject(i);
                        LiveCategoryInfo live_category_item = new LiveCategoryInfo();

                        // Missing keys become empty strings here, unlike the login fields, so a
                        // partial category entry does not abort loading.
                        live_category_item.m_sCategroyID = item.has("category_id") ? item.getString("category_id") : "";
                        live_category_item.m_sCategroyName = item.has("category_name") ? item.getString("category_name") : "";
                        live_category_item.m_sParentCategroyID = item.has("parent_id") ? item.getString("parent_id") : "";
                        // The category with id "14" is put at index 0 and every other one keeps
                        // the server's order after it. Example: ids 3, 14, 5 end up as 14, 3, 5.
                        if (live_category_item.m_sCategroyID.equals("14")) {
                            AppConstants.CHANNEL_CATEGORY_LIST.add(0, live_category_item);
                        } else
                            AppConstants.CHANNEL_CATEGORY_LIST.add(live_category_item);
                    }

                    // Dismissed here and shown again by getAllEpgData with a new message.
                    m_pDialog.dismiss();
                    getAllEpgData();
                } catch (JSONException e) {
                    // A response that is not a JSON array of objects ends loading through
                    // loadingFailed.
                    loadingFailed();
                    e.printStackTrace();

                }
            }

            @Override
            public void onError(Object error) {
                loadingFailed();
            }
        });
    }

    /**
     * Second step: fetches guide data as XML, builds EPG_MAP from its channel elements and
     * attaches each programme to its channel, then continues with getChannelData.
     */
    private void getAllEpgData() {
        String username = txtUsername.getText().toString();
        String password = txtPass.getText().toString();
        if(m_pDialog == null) {
            m_pDialog = new ProgressDialog(this);
        }
        m_pDialog.setMessage("Loading Programming Data");
        m_pDialog.show();
        // Cleared on the UI thread before the request; the parse thread below fills it.
        AppConstants.EPG_MAP.clear();
        StreamZTVAPI.getAllEpgData(username, password, new VolleyCallback() {
            @Override
            public void onSuccess(String response) {

                // The XML is parsed on a new thread; both outcomes return to the UI thread through
                // runOnUiThread before touching views or the dialog.
                new Thread(() -> {

// Load XML file
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    // do not resolve external entities from the server response
                    try {
                        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ignored) {
                        // parser does not support these features
                    }
                    DocumentBuilder dBuilder = null;
                    try {
                        dBuilder = dbFactory.newDocumentBuilder();

                        // The response string is encoded as UTF-8 bytes, and the parser reads
                        // those bytes.
                        Document doc = dBuilder.parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));

                        // normalize merges adjacent text nodes and drops empty ones before the
                        // lookups below.
                        doc.getDocumentElement().normalize();

                        // getElementsByTagName searches the whole document, not just the root's
                        // direct children.
                        NodeList nodeList = doc.getElementsByTagName("channel");
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node item = nodeList.item(i);
                            if (item.getNodeType() == Node.ELEMENT_NODE) {

                                Element element = (Element) item;
                                ChannelItem channelItem = new ChannelItem();
                                channelItem.m_sEPGChannelID = element.getAttribute("id");

                                // A channel element with no child nodes never enters EPG_MAP, so
                                // its programmes are dropped further down.
                                if (element.hasChildNodes()) {
                                    NodeList node_display = element.getElementsByTagName("display-name");
                                    if (node_display != null && node_display.getLength() > 0)
                                        channelItem.m_sTvName = node_display.item(0).getTextContent();
                                    NodeList node_icon = element.getElementsByTagName("icon");
                                    if (node_icon != null && node_icon.getLength() > 0) {
                                        // Only the first icon's src attribute is kept;
                                        // getAttribute returns an empty string when the attribute
                                        // is missing.
                                        Element e_icon = (Element) element.getElementsByTagName("icon").item(0);
                                        channelItem.m_sStreamIcon = e_icon.getAttribute("src");
                                    }
                                    // Keyed by the id attribute; a later channel with the same id
                                    // replaces the earlier one.
                                    AppConstants.EPG_MAP.put(channelItem.m_sEPGChannelID, channelItem);
                                }
                            }
                        }
                        // Programmes are read only after all channels, because each one looks up
                        // its channel in EPG_MAP.
                        NodeList programmeList = doc.getElementsByTagName("programme");
                        for (int i = 0; i < programmeList.getLength(); i++) {
                            Node item = programmeList.item(i);
                            if (item.getNodeType() == Node.ELEMENT_NODE) {

                                Element element = (Element) item;
                                ItemTopic topicItem = new ItemTopic();
                                topicItem.m_sChannelID = element.getAttribute("channel");

                                topicItem.m_sTitle = element.getElementsByTagName("title").item(0).getTextContent();
                                NodeList node_desc = element.getElementsByTagName("desc");
                                // A missing desc element gives an empty description.
                                topicItem.m_sDescription = node_desc.getLength() > 0 ? node_desc.item(0).getTextContent() : "";
                                // The pattern expects 14 digits for year through second, a space
                                // and a numeric zone offset such as +0000;
                                // DateUtil.UTCStringToLocalString supplies the string that is
                                // parsed.
                                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    topicItem.m_dateTopicStart = format.parse(DateUtil.UTCStringToLocalString(element.getAttribute("start")));
                                    topicItem.m_dateTopicEnd = format.parse(DateUtil.UTCStringToLocalString(element.getAttribute("stop")));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    // A programme whose start or stop does not parse is skipped
                                    // without failing the whole load.
                                    continue;
                                }
                                // Programmes for a channel id not in EPG_MAP are dropped.
                                ChannelItem channelItem = AppConstants.EPG_MAP.get(topicItem.m_sChannelID);
                                if (channelItem == null)
                                    continue;
                                // Skipped when hasSameTimeRange reports a topic with the same
                                // range already on this channel, so duplicate listings are not
                                // kept.
                                if (channelItem.m_arrItemTopic.hasSameTimeRange(topicItem))
                                    continue;
                                // Zero-length programmes are dropped here, and the check below
                                // adds a topic only when its end is after its start.
                                if (topicItem.m_dateTopicEnd.equals(topicItem.m_dateTopicStart))
                                    continue;
                                if (topicItem.m_dateTopicEnd.after(topicItem.m_dateTopicStart))
                                    channelItem.m_arrItemTopic.add(topicItem);

                            }
                        }
                        // The next step starts only after the whole document has been processed.
                        runOnUiThread(() -> {
                            m_pDialog.dismiss();
                            getChannelData();
                        });
                    } catch (Exception e) {
                        // Any exception, from building the parser to reading a node, ends loading
                        // through loadingFailed on the UI thread.
                        runOnUiThread(() -> {
                            loadingFailed();
                        });
                        e.printStackTrace();

                    }
                }).start();
            }

            @Override
            public void onError(Object error) {
                loadingFailed();
            }
        });
    }

    /**
     * Final step: fetches the stream list, fills EPGDATA, the catch-up list and the category
     * lists, pads each channel's topics, then opens DashboardActivity.
     */
    private void getChannelData() {
        String username = txtUsername.getText().toString();
        String password = txtPass.getText().toString();
        // Relies on m_pDialog from the earlier steps; in this code it is reached only from
        // getAllEpgData.
        m_pDialog.setMessage("Loading Channel Data");
        m_pDialog.show();

        // Every list this step fills is cleared first, so a retry starts empty.
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        AppConstants.MLBCHANNEL.clear();
        AppConstants.NBACHANNEL.clear();
        AppConstants.NHLCHANNEL.clear();
        AppConstants.NFLCHANNEL.clear();
        AppConstants.PPVCHANNEL.clear();
        AppConstants.EPLCHANNEL.clear();
        StreamZTVAPI.getLiveStreams(username, password, "", new VolleyCallback() {
            @Override
            public void onSuccess(String response) {
                new Thread(() -> {
                    try {
                        JSONArray streams = new JSONArray(response);

                        for (int i = 0; i < streams.length(); i++) {
                            JSONObject item = streams.getJSONObject(i);
                            // The literal text "null", an empty id and a missing key all become
                            // "", which is then used as the EPG_MAP lookup key.
                            String epg_id = item.has("epg_channel_id") ? item.getString("epg_channel_id") : "";
                            if (epg_id == null || epg_id.isEmpty() || epg_id.equalsIgnoreCase("null"))
                                epg_id = "";
                            ChannelItem live_item;
                            // A stream without guide data gets an empty ChannelItem. A guide entry
                            // whose m_sTvNum is already set, as after an earlier stream with the
                            // same EPG id filled it in below, is passed to the ChannelItem
                            // constructor that takes a ChannelItem, so the second stream gets a
                            // new object; otherwise the EPG_MAP entry itself is used and filled in
                            // below.
                            if (AppConstants.EPG_MAP.get(epg_id) == null)
                                live_item = new ChannelItem();
                            else if (AppConstants.EPG_MAP.get(epg_id) != null && Objects.requireNonNull(AppConstants.EPG_MAP.get(epg_id)).m_sTvNum != null)
                                live_item = new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(epg_id)));
                            else
                                live_item = AppConstants.EPG_MAP.get(epg_id);

                            AppConstants.EPGDATA.add(live_item);
                            // These assignments overwrite values taken from the guide, such as its
                            // display name and icon, with the stream's own.
                            live_item.m_sTvName = item.has("name") ? item.getString("name") : "";
                            live_item.m_sEPGChannelID = item.has("epg_channel_id") ? item.getString("epg_channel_id") : "";
                            live_item.m_sTvNum = item.has("num") ? item.getString("num") : "";
                            live_item.m_sStreamType = item.has("stream_type") ? item.getString("stream_type") : "";
                            live_item.m_sStreamID = item.has("stream_id") ? item.getString("stream_id") : "";
                            live_item.m_sStreamIcon = item.has("stream_icon") ? item.getString("stream_icon") : "";
                            live_item.m_sAdded = item.has("added") ? item.getString("added") : "";
                            live_item.m_sCategory_ID = item.has("category_id") ? item.getString("category_id") : "";
                            live_item.m_sCustomSID = item.has("custom_sid") ? item.getString("custom_sid") : "";
                            live_item.m_sTVArchive = item.has("tv_archive") ? item.getString("tv_archive") : "";
                            live_item.m_sDirectSource = item.has("direct_source") ? item.getString("direct_source") : "";
                            live_item.m_sTVArchiveDuration = item.has("tv_archive_duration") ? item.getString("tv_archive_duration") : "";

                            // Channels with tv_archive "1" also go to EPG_CATCH_UP_DATA; it holds
                            // the same object as EPGDATA, so later changes to its topics show in
                            // both.
                            if (live_item.m_sTVArchive.equals("1"))
                                AppConstants.EPG_CATCH_UP_DATA.add(live_item);
                        }
                        // Second pass over EPGDATA: routes channels by category, fills topic gaps,
                        // and takes the category channels out of the main list.
                        for (int i = 0; i < AppConstants.EPGDATA.size(); i++) {
                            boolean bMakeSortTopic = false;
                            // Category ids 9, 8, 6, 7, 21 and 16 send a channel into NBACHANNEL,
                            // NHLCHANNEL, NFLCHANNEL, MLBCHANNEL, EPLCHANNEL and PPVCHANNEL in
                            // that order; any other id keeps it in the main list.
                            switch (AppConstants.EPGDATA.get(i).m_sCategory_ID) {
                                case "9":
                                    AppConstants.NBACHANNEL.add(AppConstants.EPGDATA.get(i));
                                    bMakeSortTopic = true;
                                    break;
                                case "8":
                                    AppConstants.NHLCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    bMakeSortTopic = true;
                                    break;
                                case "6":
                                    AppConstants.NFLCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    bMakeSortTopic = true;
                                    break;
                                case "7":
                                    AppConstants.MLBCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    bMakeSortTopic = true;
                                    break;
                                case "21":
                                    AppConstants.EPLCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    bMakeSortTopic = true;
                                    break;
                                case "16":
                                    AppConstants.PPVCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    bMakeSortTopic = true;
                                    break;
                            }
                            if (bMakeSortTopic) {
                                // sports channels are taken out of the main list after their topics are completed
                                if (AppConstants.EPGDATA.get(i).m_arrItemTopic.size() != 0) {
                                    // Sorting by start lets the gap search below compare only
                                    // neighbours.
                                    Collections.sort(AppConstants.EPGDATA.get(i).m_arrItemTopic, new TopicComparator());
                                    ArrayItemTopic topics = AppConstants.EPGDATA.get(i).m_arrItemTopic;
                                    // Inserts a "No Program" filler wherever a topic ends before
                                    // the next starts. Example: 10:00–11:00 then 11:30–12:00 gets
                                    // a filler 11:00–11:30 at index j, and j++ moves onto the
                                    // 11:30 topic, so the next pass compares it with the one after
                                    // it.
                                    for (int j = 1; j < topics.size(); j++) {
                                        if (!topics.get(j - 1).m_dateTopicEnd.equals(topics.get(j).m_dateTopicStart) && topics.get(j - 1).m_dateTopicEnd.before(topics.get(j).m_dateTopicStart)) {
                                            ItemTopic itemTopic = new ItemTopic();
                                            itemTopic.m_sTitle = "No Program";
                                            itemTopic.m_dateTopicStart = new Date(topics.get(j - 1).m_dateTopicEnd.getTime());
                                            itemTopic.m_dateTopicEnd = new Date(topics.get(j).m_dateTopicStart.getTime());
                                            itemTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                            topics.add(j++, itemTopic);
                                        }
                                    }
                                    // 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, three days, still
                                    // within int range before it is subtracted from the long time.
                                    // If the first topic starts after that point, a filler covers
                                    // the time from it up to the first start.
                                    Date threeDaysAway = new Date(Utils.CurrentTime().getTime() - 3 * 24 * 60 * 60 * 1000);
                                    if (topics.get(0).m_dateTopicStart.after(threeDaysAway)) {
                                        ItemTopic itemTopic = new ItemTopic();
                                        itemTopic.m_sTitle = "No Program";
                                        itemTopic.m_dateTopicStart = new Date(threeDaysAway.getTime());
                                        itemTopic.m_dateTopicEnd = new Date(topics.get(0).m_dateTopicStart.getTime());
                                        itemTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                        topics.add(0, itemTopic);
                                    }
                                    // Same three days forward: a filler runs from the last topic's
                                    // end to that point when the guide ends sooner.
                                    threeDaysAway = new Date(Utils.CurrentTime().getTime() + 3 * 24 * 60 * 60 * 1000);
                                    if (topics.get(topics.size() - 1).m_dateTopicEnd.before(threeDaysAway)) {
                                        ItemTopic itemTopic = new ItemTopic();
                                        itemTopic.m_sTitle = "No Program";
                                        itemTopic.m_dateTopicStart = new Date(topics.get(topics.size() - 1).m_dateTopicEnd.getTime());
                                        itemTopic.m_dateTopicEnd = new Date(threeDaysAway.getTime());
                                        itemTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                        topics.add(itemTopic);
                                    }
                                }
                                // Removing at i shifts the next channel into index i, so i-- keeps
                                // the loop from skipping it; the channel stays in its category
                                // list.
                                AppConstants.EPGDATA.remove(i);
                                i--;
                            } else {
                                // A channel with no guide data gets one "No Program" topic with
                                // null start and end.
                                if (AppConstants.EPGDATA.get(i).m_arrItemTopic.size() == 0) {
                                    ItemTopic itemTopic = new ItemTopic();
                                    itemTopic.m_sTitle = "No Program";
                                    itemTopic.m_dateTopicStart = null;
                                    itemTopic.m_dateTopicEnd = null;
                                    itemTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                    AppConstants.EPGDATA.get(i).m_arrItemTopic.add(itemTopic);
                                } else {
                                    // Same sorting and padding as for the category channels above.
                                    Collections.sort(AppConstants.EPGDATA.get(i).m_arrItemTopic, new TopicComparator());
                                    ArrayItemTopic topics = AppConstants.EPGDATA.get(i).m_arrItemTopic;
                                    for (int j = 1; j < topics.size(); j++) {
                                        if (!topics.get(j - 1).m_dateTopicEnd.equals(topics.get(j).m_dateTopicStart) && topics.get(j - 1).m_dateTopicEnd.before(topics.get(j).m_dateTopicStart)) {
                                            ItemTopic itemTopic = new ItemTopic();
                                            itemTopic.m_sTitle = "No Program";
                                            itemTopic.m_dateTopicStart = new Date(topics.get(j - 1).m_dateTopicEnd.getTime());
                                            itemTopic.m_dateTopicEnd = new Date(topics.get(j).m_dateTopicStart.getTime());
                                            itemTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                            topics.add(j++, itemTopic);
                                        }
                                    }
                                    Date threeDaysAway = new Date(Utils.CurrentTime().getTime() - 3 * 24 * 60 * 60 * 1000);
                                    if (topics.get(0).m_dateTopicStart != null && topics.get(0).m_dateTopicStart.after(threeDaysAway)) {
                                        ItemTopic itemTopic = new ItemTopic();
                                        itemTopic.m_sTitle = "No Program";
                                        itemTopic.m_dateTopicStart = new Date(threeDaysAway.getTime());
                                        itemTopic.m_dateTopicEnd = new Date(topics.get(0).m_dateTopicStart.getTime());
                                        itemTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                        topics.add(0, itemTopic);
                                    }
                                    threeDaysAway = new Date(Utils.CurrentTime().getTime() + 3 * 24 * 60 * 60 * 1000);
                                    if (topics.get(0).m_dateTopicEnd != null && topics.get(topics.size() - 1).m_dateTopicEnd.before(threeDaysAway)) {
                                        ItemTopic itemTopic = new ItemTopic();
                                        itemTopic.m_sTitle = "No Program";
                                        itemTopic.m_dateTopicStart = new Date(topics.get(topics.size() - 1).m_dateTopicEnd.getTime());
                                        itemTopic.m_dateTopicEnd = new Date(threeDaysAway.getTime());
                                        itemTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                        topics.add(itemTopic);
                                    }
                                }
                            }
                        }
                        // Of the MLBCHANNEL entries, the first one that EPGDATA contains marks
                        // success and stays; each later entry is removed from EPGDATA.
                        // EPGDATA.contains relies on ChannelItem's equals.
                        boolean bSuccess = false;
                        for (ChannelItem channelItem : AppConstants.MLBCHANNEL) {
                            if (!bSuccess && AppConstants.EPGDATA.contains(channelItem))
                                bSuccess = true;
                            else if (bSuccess)
                                AppConstants.EPGDATA.remove(channelItem);
                        }
                        // When no entry was found in EPGDATA, the list's first channel has its
                        // topics, padded above, replaced by one "MLB CHANNELS" topic with null
                        // times, making it the group entry inserted into EPGDATA below.
                        if (!bSuccess && AppConstants.MLBCHANNEL.size() > 0) {
                            AppConstants.MLBCHANNEL.get(0).m_arrItemTopic.clear();
                            if (AppConstants.MLBCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                                ItemTopic itemTopic = new ItemTopic();
                                itemTopic.m_sTitle = "MLB CHANNELS";
                                itemTopic.m_dateTopicStart = null;
                                itemTopic.m_dateTopicEnd = null;
                                itemTopic.m_sChannelNumber = AppConstants.MLBCHANNEL.get(0).m_sTvNum;
                                AppConstants.MLBCHANNEL.get(0).m_arrItemTopic.add(itemTopic);
                            }
                        }

                        // The same first-match rule and group topic follow for NBACHANNEL,
                        // NFLCHANNEL, NHLCHANNEL, EPLCHANNEL and PPVCHANNEL.
                        bSuccess = false;
                        for (ChannelItem channelItem : AppConstants.NBACHANNEL) {
                            if (!bSuccess && AppConstants.EPGDATA.contains(channelItem))
                                bSuccess = true;
                            else if (bSuccess)
                                AppConstants.EPGDATA.remove(channelItem);
                        }

                        if (!bSuccess && AppConstants.NBACHANNEL.size() > 0) {
                            AppConstants.NBACHANNEL.get(0).m_arrItemTopic.clear();
                            if (AppConstants.NBACHANNEL.get(0).m_arrItemTopic.size() == 0) {
                                ItemTopic itemTopic = new ItemTopic();
                                itemTopic.m_sTitle = "NBA CHANNELS";
                                itemTopic.m_dateTopicStart = null;
                                itemTopic.m_dateTopicEnd = null;
                                itemTopic.m_sChannelNumber = AppConstants.NBACHANNEL.get(0).m_sTvNum;
                                AppConstants.NBACHANNEL.get(0).m_arrItemTopic.add(itemTopic);
                            }
                        }

                        bSuccess = false;
                        for (ChannelItem channelItem : AppConstants.NFLCHANNEL) {
                            if (!bSuccess && AppConstants.EPGDATA.contains(channelItem))
                                bSuccess = true;
                            else if (bSuccess)
                                AppConstants.EPGDATA.remove(channelItem);
                        }
                        if (!bSuccess && AppConstants.NFLCHANNEL.size() > 0) {
                            AppConstants.NFLCHANNEL.get(0).m_arrItemTopic.clear();
                            if (AppConstants.NFLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                                ItemTopic itemTopic = new ItemTopic();
                                itemTopic.m_sTitle = "NFL CHANNELS";
                                itemTopic.m_dateTopicStart = null;
                                itemTopic.m_dateTopicEnd = null;
                                itemTopic.m_sChannelNumber = AppConstants.NFLCHANNEL.get(0).m_sTvNum;
                                AppConstants.NFLCHANNEL.get(0).m_arrItemTopic.add(itemTopic);
                            }
                        }

                        bSuccess = false;
                        for (ChannelItem channelItem : AppConstants.NHLCHANNEL) {
                            if (!bSuccess && AppConstants.EPGDATA.contains(channelItem))
                                bSuccess = true;
                            else if (bSuccess)
                                AppConstants.EPGDATA.remove(channelItem);
                        }

                        if (!bSuccess && AppConstants.NHLCHANNEL.size() > 0) {
                            AppConstants.NHLCHANNEL.get(0).m_arrItemTopic.clear();
                            if (AppConstants.NHLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                                ItemTopic itemTopic = new ItemTopic();
                                itemTopic.m_sTitle = "NHL CHANNELS";
                                itemTopic.m_dateTopicStart = null;
                                itemTopic.m_dateTopicEnd = null;
                                itemTopic.m_sChannelNumber = AppConstants.NHLCHANNEL.get(0).m_sTvNum;
                                AppConstants.NHLCHANNEL.get(0).m_arrItemTopic.add(itemTopic);
                            }
                        }

                        bSuccess = false;
                        for (ChannelItem channelItem : AppConstants.EPLCHANNEL) {
                            if (!bSuccess && AppConstants.EPGDATA.contains(channelItem))
                                bSuccess = true;
                            else if (bSuccess)
                                AppConstants.EPGDATA.remove(channelItem);
                        }
                        if (!bSuccess && AppConstants.EPLCHANNEL.size() > 0) {
                            AppConstants.EPLCHANNEL.get(0).m_arrItemTopic.clear();
                            if (AppConstants.EPLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                                ItemTopic itemTopic = new ItemTopic();
                                itemTopic.m_sTitle = "EPL CHANNELS";
                                itemTopic.m_dateTopicStart = null;
                                itemTopic.m_dateTopicEnd = null;
                                itemTopic.m_sChannelNumber = AppConstants.EPLCHANNEL.get(0).m_sTvNum;
                                AppConstants.EPLCHANNEL.get(0).m_arrItemTopic.add(itemTopic);
                            }
                        }

                        bSuccess = false;
                        for (ChannelItem channelItem : AppConstants.PPVCHANNEL) {
                            if (!bSuccess && AppConstants.EPGDATA.contains(channelItem))
                                bSuccess = true;
                            else if (bSuccess)
                                AppConstants.EPGDATA.remove(channelItem);
                        }
                        if (!bSuccess && AppConstants.PPVCHANNEL.size() > 0) {
                            AppConstants.PPVCHANNEL.get(0).m_arrItemTopic.clear();
                            if (AppConstants.PPVCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                                ItemTopic itemTopic = new ItemTopic();
                                itemTopic.m_sTitle = "PPV CHANNELS";
                                itemTopic.m_dateTopicStart = null;
                                itemTopic.m_dateTopicEnd = null;
                                itemTopic.m_sChannelNumber = AppConstants.PPVCHANNEL.get(0).m_sTvNum;
                                AppConstants.PPVCHANNEL.get(0).m_arrItemTopic.add(itemTopic);
                            }
                        }

                        // The remaining channels are sorted by number before the group entries are
                        // put in front.
                        Collections.sort(AppConstants.EPGDATA, new ChannelComparator());
                        // Each add(0, …) pushes the earlier ones down, so the list ends up
                        // starting with the PPVCHANNEL, EPLCHANNEL, NHLCHANNEL, NFLCHANNEL,
                        // NBACHANNEL and MLBCHANNEL heads in that order, skipping any empty list.
                        if (AppConstants.MLBCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(0, AppConstants.MLBCHANNEL.get(0));

                        if (AppConstants.NBACHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(0, AppConstants.NBACHANNEL.get(0));

                        if (AppConstants.NFLCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(0, AppConstants.NFLCHANNEL.get(0));

                        if (AppConstants.NHLCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(0, AppConstants.NHLCHANNEL.get(0));

                        if (AppConstants.EPLCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(0, AppConstants.EPLCHANNEL.get(0));

                        if (AppConstants.PPVCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(0, AppConstants.PPVCHANNEL.get(0));


                        // finish removes the login screen, so going back from DashboardActivity
                        // does not return here.
                        runOnUiThread(() -> {
                            m_pDialog.dismiss();
                            Intent intent = new Intent(LeanbackLoginActivity.this, DashboardActivity.class);
                            startActivity(intent);
                            finish();
                        });

                    } catch (JSONException e) {
                        // A malformed stream list ends loading the same way as a network error.
                        runOnUiThread(() -> {
                            loadingFailed();
                        });
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object error) {
                loadingFailed();
            }
        });
    }

    /**
     * A loading step failed after the login was accepted: the dialog goes, and the form that the
     * login hid comes back so the user can try again.
     */
    private void loadingFailed() {
        // Every caller runs after getLiveCategory has created m_pDialog, so it is set here.
        m_pDialog.dismiss();
        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
        txtUsername.setVisibility(View.VISIBLE);
        txtPass.setVisibility(View.VISIBLE);
        chk_remember.setVisibility(View.VISIBLE);
        btn_login.setVisibility(View.VISIBLE);
        // Restores the background that onSuccess replaced after the login was accepted.
        findViewById(R.id.activity_login).setBackgroundResource(R.drawable.urban_retro_back);
    }


    /**
     * Turns epoch seconds into a dd/MM/yyyy string in the device's default time zone.
     */
    public String convertTime(long transtime) {
        // Seconds are multiplied by 1000 because Timestamp and Date take milliseconds: 86,400
        // seconds becomes 86,400,000 ms.
        Timestamp timestamp = new Timestamp(transtime * 1000);
        Date date = new Date(timestamp.getTime());
        SimpleDateFormat simp = new SimpleDateFormat("dd/MM/yyyy");
        String timeformat = simp.format(date);
        return timeformat;
    }

}
