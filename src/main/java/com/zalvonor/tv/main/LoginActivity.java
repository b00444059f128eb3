/*
 * Signs a user in against the streaming API, then fills the shared static collections in
 * AppConstants and Utils that the dashboard reads. A button press, or an auto-login from onCreate,
 * calls checkPass, and its request answers through this activity's own onSuccess and onError.
 * After an accepted login, onSuccess restores favourites, reminders and recordings from
 * preferences and starts getLiveCategory; that step's callback calls getAllEpgData, whose callback
 * calls getChannelData. The guide and stream responses are parsed on background threads that
 * return to the UI thread through runOnUiThread. Channels built from the stream list reuse or copy
 * the ChannelItem objects that the guide step put in EPG_MAP.
 */
package com.zalvonor.tv.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import java.io.InputStream;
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
 * Login screen that also loads all startup data. A successful login runs three loading steps in a
 * fixed order: categories, then the XML programme guide, then live streams. Only when the last
 * step finishes does the dashboard open. Any failure dismisses the dialog, stops the chain and
 * shows the form again.
 */
public class LoginActivity extends Activity  implements VolleyCallback {
    /**
     * Each loading step reads these fields again for its own request. They stay hidden while the
     * chain runs, so the text sent later is the text that was accepted at login.
     */
    EditText txtPass, txtUsername;
    /**
     * Restored from the stored "rchecked" flag in onCreate, and written back to that flag after
     * every accepted login.
     */
    CheckBox chk_remember;
    /**
     * Made unclickable while a login request is pending, so a second press cannot send a second
     * request.
     */
    ImageView btn_login;
    /**
     * Small spinner shown only while the login request itself is pending. Every outcome of that
     * request hides it again.
     */
    ProgressBar m_pbProgress;
    Dialog m_progressDlg;
    ProgressBar						m_progressLoading;
    TextView	m_tvProgressLoading;
    /**
     * Created by the first loading step and reused by the later ones. getChannelData and
     * loadingFailed call it without a null check. This works because they only run after
     * getLiveCategory has created it.
     */
    ProgressDialog m_pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        // The flag is stored as the text "true" or "false". A missing flag falls back to the
        // default given here, which does not contain "true", so the box starts unchecked.
        String rchecked = Utils.getSharePreferenceValue(this,"rchecked","");
        if (rchecked.contains("true")){
            chk_remember.setChecked(true);
            txtUsername.setText(Utils.getSharePreferenceValue(this,"username",""));
            txtPass.setText(Utils.getSharePreferenceValue(this,"pass",""));
            // Focus moves to the button because both fields are already filled.
            btn_login.requestFocus();
        }else {
            chk_remember.setChecked(false);
        }
        // Auto-login needs remembered details. The AutoLogin extra defaults to true, so a plain
        // launch signs in at once. A caller must pass false to show the form instead.
        if (chk_remember.isChecked() && getIntent().getBooleanExtra("AutoLogin", true))
            checkPass();
    }


    /**
     * Finds the form views and builds the progress dialog. It runs first in onCreate because every
     * other method here uses these fields.
     */
    public void initView() {
        txtPass = findViewById(R.id.txt_pass);
        txtUsername = findViewById(R.id.txt_username);
        chk_remember = findViewById(R.id.chk_remember);
        btn_login =  findViewById(R.id.img_login);
        btn_login.setFocusable(true);
        m_pbProgress = findViewById(R.id.pbProgress);
        m_pbProgress.setVisibility(View.GONE);
        // A click goes through the same validation as auto-login.
        btn_login.setOnClickListener(view -> {checkPass();});
        LayoutInflater inf = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View formsView = inf.inflate(R.layout.progress_dialog, null, false);
        m_progressLoading = formsView.findViewById(R.id.ID_LOADING_PROGRESS);
        m_tvProgressLoading = formsView.findViewById(R.id.ID_LOADING_TEXT_VIEW);
        // The dialog ignores the back key and outside touches, so it can only be closed from code.
        m_progressDlg = new Dialog(LoginActivity.this, R.style.Theme_CustomDialog);
        m_progressDlg.setContentView(formsView);
        m_progressDlg.setCancelable(false);
        m_progressDlg.setCanceledOnTouchOutside(false);
    }

    /**
     * Disables the button, then re-enables it on every path that ends the attempt: each validation
     * failure here, onError, and onSuccess. length() counts characters, so a field holding only
     * spaces passes this check.
     */
    public void checkPass() {
        btn_login.setClickable(false);
        if (txtUsername.length() == 0) {
            Toast.makeText(getBaseContext(), "Please input Username", Toast.LENGTH_SHORT).show();
            btn_login.setClickable(true);
        } else if (txtPass.length() == 0) {
            Toast.makeText(getBaseContext(), "Please input Password", Toast.LENGTH_SHORT).show();
            btn_login.setClickable(true);
        } else  {
            m_pbProgress.setVisibility(View.VISIBLE);
            // This activity is the callback, so the result arrives in onSuccess or onError below.
            StreamZTVAPI.loginUser(txtUsername.getText().toString(),txtPass.getText().toString(),this);
        }
    }

    /**
     * Only the login request reaches this method; the loading steps pass their own callback
     * objects.
     */
    @Override
    public void onError(Object error) {
        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
        m_pbProgress.setVisibility(View.GONE);
        btn_login.setClickable(true);
    }

    @Override
    public void onSuccess(String result) {
        // Re-enabled at once even for an accepted login, where the button is hidden a few steps
        // later.
        btn_login.setClickable(true);
        try {
            // A missing key or a malformed body throws JSONException, which the catch at the end
            // reports as a connection failure. Any fields copied before the throw stay in the new
            // UserInfo.
            JSONObject object = new JSONObject(result);
            // New objects replace the shared ones before auth is checked, so a rejected login
            // leaves empty user and server info behind.
            Utils.userInfo = new UserInfo();
            Utils.serverInfo = new ServerInfo();
            Utils.userInfo.auth = object.getJSONObject("user_info").getString("auth"); // "0" means the login was rejected
            if (Utils.userInfo.auth.equals("0")) {
                Toast.makeText(getBaseContext(), "Invalid Username or password. Try again.", Toast.LENGTH_SHORT).show();
                m_pbProgress.setVisibility(View.GONE);
            } else {
                Utils.userInfo.username = object.getJSONObject("user_info").getString("username");
                Utils.userInfo.password = object.getJSONObject("user_info").getString("password");
                Utils.userInfo.message = object.getJSONObject("user_info").getString("message");
                Utils.userInfo.status = object.getJSONObject("user_info").getString("status");
                // A status containing "Expired" stops here, before server info or preferences are
                // touched, so the new ServerInfo stays empty.
                if (Utils.userInfo.status.contains("Expired")){
                    Toast.makeText(getBaseContext(), "Expired", Toast.LENGTH_SHORT).show();
                    m_pbProgress.setVisibility(View.GONE);
                    return;
                }
                Utils.userInfo.exp_date = object.getJSONObject("user_info").getString("exp_date");
                // A value longer than five characters is read as Unix seconds and replaced by a
                // dd/MM/yyyy date. Shorter values are kept as received. For example, "1700000000"
                // has ten characters and is converted. A longer value that is not a number makes
                // Long.valueOf throw NumberFormatException, which the JSONException catch does not
                // handle.
                if (Utils.userInfo.exp_date.length() > 5)
                    Utils.userInfo.exp_date = convertTime(Long.valueOf(Utils.userInfo.exp_date));

                Utils.userInfo.is_trial = object.getJSONObject("user_info").getString("is_trial");
                Utils.userInfo.active_cons = object.getJSONObject("user_info").getString("active_cons");
                Utils.userInfo.created_at = object.getJSONObject("user_info").getString("created_at");
                Utils.userInfo.max_connections = object.getJSONObject("user_info").getString("max_connections");

                //server informations
                Utils.serverInfo.url = object.getJSONObject("server_info").getString("url");
                Utils.serverInfo.port = object.getJSONObject("server_info").getString("port");
                Utils.serverInfo.https_port = object.getJSONObject("server_info").getString("https_port");
                Utils.serverInfo.server_protocol = object.getJSONObject("server_info").getString("server_protocol");
                Utils.serverInfo.rtmp_port = object.getJSONObject("server_info").getString("rtmp_port");
                Utils.serverInfo.timezone = object.getJSONObject("server_info").getString("timezone");
                Utils.serverInfo.timestamp_now = object.getJSONObject("server_info").getString("timestamp_now");
                Utils.serverInfo.time_now = object.getJSONObject("server_info").getString("time_now");

                // Stores the name as typed, not the username returned by the server.
                Utils.UserName = txtUsername.getText().toString();

                // The username and password are always saved: every later request reads "pass".
                // The "rchecked" flag alone drives refilling the fields and auto-login in onCreate.
                if (chk_remember.isChecked()) {
                    Utils.setSharePreferenceValue(this,"username",txtUsername.getText().toString());
                    Utils.setSharePreferenceValue(this,"pass",txtPass.getText().toString());
                    Utils.setSharePreferenceValue(this,"rchecked","true");
                } else {
                    Utils.setSharePreferenceValue(this,"username",txtUsername.getText().toString());
                    Utils.setSharePreferenceValue(this,"pass",txtPass.getText().toString());
                    Utils.setSharePreferenceValue(this,"rchecked","false");
                }

                // Favourites are stored as comma-separated ids. Empty pieces, including the result
                // of an empty preference, are skipped. The shared lists are refilled from the
                // preferences, so signing in again does not repeat their entries.
                AppConstants.FAVORITE_CHANNEL_ARRAY.clear();
                // Favourites and reminders are cleared together, just before both are reloaded
                // from preferences.
                AppConstants.REMINDER_TOPIC_ARRAY.clear();
                String favIds = Utils.getSharePreferenceValue(LoginActivity.this, "FavoriteArray", "");
                // split drops trailing empty pieces but keeps inner ones. For example, "12,,34,"
                // yields "12", "" and "34", and the check below skips the middle piece.
                String[] favArr = favIds.split(",");
                for (String favId : favArr) {
                    if (!favId.isEmpty()) {
                        AppConstants.FAVORITE_CHANNEL_ARRAY.add(favId);
                    }
                }

                // Reminder Load
                String reminderStr = Utils.getSharePreferenceValue(this, "ReminderArray", "");
                // The TypeToken comes from Guava, not Gson. Gson only needs the
                // java.lang.reflect.Type that getType returns, so the list elements are built as
                // ItemTopic.
                Type type = new TypeToken<List<ItemTopic>>() {}.getType();
                // Gson yields null rather than a list when the stored text is empty, which the
                // null check covers.
                List<ItemTopic> topicList = new Gson().fromJson(reminderStr, type);
                if (topicList != null) {
                    AppConstants.REMINDER_TOPIC_ARRAY.addAll(topicList);
                }

                // Recorded Load
                String recordedStr = Utils.getSharePreferenceValue(this, "RecordedMap", "");
                // The map is stored as a JSON object from key to file path. Malformed stored text
                // throws JSONException, and the whole login then ends with the connection-failure
                // toast.
                if (!recordedStr.isEmpty()) {
                    JSONObject jsonObj = new JSONObject(recordedStr);
                    Iterator<String> keys = jsonObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String path = jsonObj.getString(key);
                        File file = new File(path);
                        // Entries whose file is gone are skipped. Expired files are deleted. The
                        // stored preference is not rewritten here in either case.
                        if (file.exists()) {
                            // Age is measured from the file's last-modified time.
                            Date fileCreateDate = new Date(file.lastModified());
                            // recordings older than seven days are deleted
                            if (Utils.CurrentTime().getTime() - fileCreateDate.getTime() > 604800000L) {
                                file.delete();
                            } else {
                                // Only recordings that still exist and are seven days old or newer
                                // reach the shared map.
                                AppConstants.RECORED_MAP.put(key, path);
                            }
                        }
                    }
                }


                // The form is hidden and a loading background is shown; loadingFailed reverses
                // both.
                txtUsername.setVisibility(View.GONE);
                txtPass.setVisibility(View.GONE);
                chk_remember.setVisibility(View.GONE);
                btn_login.setVisibility(View.GONE);
                findViewById(R.id.activity_login).setBackgroundResource(R.drawable.land);
                m_pbProgress.setVisibility(View.GONE);
                // Starts the loading chain. The dashboard opens only from the last step.
                getLiveCategory();
            }
        }catch (JSONException e){
            Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            m_pbProgress.setVisibility(View.GONE);
            e.printStackTrace();
        }

    }

    /**
     * First loading step. It rebuilds CHANNEL_CATEGORY_LIST from the server's JSON array, then
     * hands over to getAllEpgData.
     */
    private void getLiveCategory() {
        String username = txtUsername.getText().toString();
        String password = txtPass.getText().toString();
        // Created here on the first run and kept for the later steps, and for a retry after a
        // failure.
        if (m_pDialog == null) {
            m_pDialog = new ProgressDialog(this);
        }
        m_pDialog.setMessage("Loading Category Data");
        // Set only here, but later steps reuse this same dialog, so it stays non-cancelable for
        // the whole chain.
        m_pDialog.setCancelable(false);
        m_pDialog.show();
        // Cleared before the request, so a retry after a failed chain does not add the categories
        // twice.
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        StreamZTVAPI.getLiveCategory(username, password, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        LiveCategoryInfo channel = new LiveCategoryInfo();
                        // Missing keys become empty strings. getString also turns numeric JSON
                        // values into text, so an id sent as 14 still equals "14".
                        channel.m_sCategroyID = (obj.has("category_id")) ? obj.getString("category_id"):"";
                        channel.m_sCategroyName =(obj.has("category_name")) ? obj.getString("category_name"):"";
                        channel.m_sParentCategroyID =(obj.has("parent_id")) ? obj.getString("parent_id"):"";
                        // A category with id "14" is moved to the front, and the others keep
                        // server order. If several have that id, each goes to index 0, so the last
                        // one ends first.
                        if (channel.m_sCategroyID.equals("14"))
                            AppConstants.CHANNEL_CATEGORY_LIST.add(0, channel);
                        else
                            AppConstants.CHANNEL_CATEGORY_LIST.add(channel);
                    }
                    // Dismissed before the next step, which shows the same dialog again with its
                    // own message.
                    m_pDialog.dismiss();
                    getAllEpgData();
                } catch (JSONException e) {
                    // Parsing failed, so the guide step is never started.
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
     * Second loading step. It rebuilds EPG_MAP from the XML guide: first one ChannelItem per
     * channel element, then the programmes attached to those items.
     */
    private void getAllEpgData() {
        String username = txtUsername.getText().toString();
        String password = txtPass.getText().toString();
        if (m_pDialog == null) {
            m_pDialog = new ProgressDialog(this);
        }
        m_pDialog.setMessage("Loading Programming Data");
        m_pDialog.show();
        // Cleared before the request, so channels from an earlier attempt cannot survive into this
        // one.
        AppConstants.EPG_MAP.clear();
        StreamZTVAPI.getAllEpgData(username, password, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The XML is parsed on a new thread, and EPG_MAP is filled from that thread. The
                // UI thread only resumes through the runOnUiThread calls below.
                new Thread(() -> {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    // keep external entities out of the server-supplied XML
                    dbFactory.setExpandEntityReferences(false);
                    try {
                        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    } catch (ParserConfigurationException ignored) {
                        // the platform parser does not support these features
                    }
                    try {
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        InputStream is = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                        Document doc = dBuilder.parse(is);
                        // Merges adjacent text nodes across the document before any content is
                        // read.
                        doc.getDocumentElement().normalize();

                        //Load Channel Info
                        NodeList nList = doc.getElementsByTagName("channel");
                        for (int temp = 0; temp < nList.getLength(); temp++) {
                            Node nNode = nList.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                                Element eElement = (Element) nNode;
                                ChannelItem chItem = new ChannelItem();
                                // getAttribute returns an empty string when id is absent, and that
                                // string becomes the map key.
                                chItem.m_sEPGChannelID = eElement.getAttribute("id");
                                // A channel element with no child nodes is never put in the map.
                                // Programmes that point at it are then dropped further down.
                                if (eElement.hasChildNodes()) {
                                    // getElementsByTagName searches every descendant, and only the
                                    // first match is used.
                                    NodeList displayList = eElement.getElementsByTagName("display-name");
                                    if (displayList!=null&&displayList.getLength()>0)
                                        chItem.m_sTvName = displayList.item(0).getTextContent();
                                    NodeList iconList = eElement.getElementsByTagName("icon");
                                    if (iconList!=null&&iconList.getLength()>0)
                                        chItem.m_sStreamIcon = ((Element) eElement.getElementsByTagName("icon").item(0)).getAttribute("src");
                                    AppConstants.EPG_MAP.put(chItem.m_sEPGChannelID, chItem);
                                }
                            }
                        }

                        //Load EPG Data
                        NodeList pList = doc.getElementsByTagName("programme");
                        for (int temp = 0; temp < pList.getLength(); temp++) {
                            Node nNode = pList.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;
                                ItemTopic topic = new ItemTopic();
                                topic.m_sChannelID = eElement.getAttribute("channel");
                                // Only the first title and desc element of a programme is used. A
                                // programme without a desc has an empty description.
                                topic.m_sTitle = eElement.getElementsByTagName("title").item(0).getTextContent();
                                NodeList descList = eElement.getElementsByTagName("desc");
                                topic.m_sDescription = descList.getLength() > 0 ? descList.item(0).getTextContent() : "";
                                String strStartDate = eElement.getAttribute("start");
                                String strEndDate = eElement.getAttribute("stop");
                                // The converted start and stop strings must match this pattern:
                                // fourteen digits, a space, then an offset such as +0000. A
                                // programme whose times do not parse is skipped.
                                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                // A ParseException skips only this programme. Any other exception
                                // reaches the outer catch and fails the whole step.
                                try {
                                    String convStart =  DateUtil.UTCStringToLocalString(strStartDate);
                                    topic.m_dateTopicStart = inputFormat.parse(convStart);
                                    String convEnd =  DateUtil.UTCStringToLocalString(strEndDate);
                                    topic.m_dateTopicEnd = inputFormat.parse(convEnd);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    continue;
                                }

                                // Programmes whose channel attribute is not a key in the map are
                                // dropped.
                                ChannelItem chItem = AppConstants.EPG_MAP.get(topic.m_sChannelID);
                                if (chItem != null) {
                                    // A programme for which hasSameTimeRange reports true against
                                    // the channel's stored list is skipped before the range test.
                                    if (chItem.m_arrItemTopic.hasSameTimeRange(topic)) {
                                        continue;
                                    }
                                    // Only programmes that end strictly after they start are kept.
                                    // For example, a start and stop both at 10:00 is dropped, and
                                    // so is a stop before its start.
                                    if (!topic.m_dateTopicEnd.equals(topic.m_dateTopicStart)
                                            && topic.m_dateTopicEnd.after(topic.m_dateTopicStart))
                                        chItem.m_arrItemTopic.add(topic);
                                }
                            }
                        }
                        // The next step starts on the UI thread, after the dialog is dismissed.
                        runOnUiThread(() -> {
                            m_pDialog.dismiss();
                            getChannelData();
                        });
                    } catch (Exception e) {
                        // Any failure while parsing stops the chain, so the dashboard is not
                        // opened.
                        runOnUiThread(() -> loadingFailed());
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
     * Final loading step. It builds EPGDATA from the stream list and moves some categories into
     * their own lists. It fills gaps in each programme list, sorts the channels, then opens the
     * dashboard. It shows m_pDialog without a null check, which relies on the earlier steps having
     * created it.
     */
    private void getChannelData() {
        String username = txtUsername.getText().toString();
        String password = txtPass.getText().toString();
        m_pDialog.setMessage("Loading Channel Data");
        m_pDialog.show();
        // Every list this step fills is cleared before the request, so a retry starts from empty
        // lists.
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
            public void onSuccess(String result) {
                // Building the lists runs off the UI thread. The dashboard starts only through
                // runOnUiThread once every list is complete.
                new Thread(() -> {
            try {
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Missing ids, and ids that read as the text "null" in any letter case, become
                    // "". org.json returns "null" from getString for a JSON null.
                    String epgID = obj.has("epg_channel_id") ? obj.getString("epg_channel_id") : "";
                    if (epgID == null || epgID.isEmpty() || epgID.equalsIgnoreCase("null")) epgID = "";

                    ChannelItem channelItem;

                    // The first stream for a guide id takes the guide item itself, which already
                    // holds its programmes. Its m_sTvNum is then set below and is never null after
                    // that, so every later stream with the same id falls into case 2 and gets a
                    // copy.
                    if (AppConstants.EPG_MAP.get(epgID) == null) {
                        // Case 1: EPG_MAP has no entry for this epgID
                        channelItem = new ChannelItem(); // Create a new item
                    } else if (AppConstants.EPG_MAP.get(epgID) != null && Objects.requireNonNull(AppConstants.EPG_MAP.get(epgID)).m_sTvNum != null) {
                        // Case 2: EPG_MAP has m_sTvNum already set
                        channelItem = new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(epgID))); // Copy the existing EPG map item
                    } else {
                        // Case 3: EPG_MAP has the item but m_sTvNum is null
                        channelItem = AppConstants.EPG_MAP.get(epgID); // Reuse the existing item
                    }

                    // Add the item to EPGDATA
                    AppConstants.EPGDATA.add(channelItem);
                    channelItem.m_sTvName = obj.has("name") ? obj.getString("name") : "";
                    // The raw epg_channel_id is stored, so an item looked up under "" because its
                    // id read as "null" keeps the text "null" here.
                    channelItem.m_sEPGChannelID = obj.has("epg_channel_id") ? obj.getString("epg_channel_id") : "";
                    channelItem.m_sTvNum = obj.has("num")?obj.getString("num"):"";
                    channelItem.m_sStreamType = obj.has("stream_type")?obj.getString("stream_type"):"";
                    channelItem.m_sStreamID = obj.has("stream_id")? obj.getString("stream_id") :"";
                    channelItem.m_sStreamIcon = obj.has("stream_icon") ? obj.getString("stream_icon") : "";
                    channelItem.m_sAdded = obj.has("added")? obj.getString("added"):"";
                    channelItem.m_sCategory_ID = obj.has("category_id") ? obj.getString("category_id") : "";
                    channelItem.m_sCustomSID = obj.has("custom_sid") ? obj.getString("custom_sid") : "";
                    channelItem.m_sTVArchive = obj.has("tv_archive") ? obj.getString("tv_archive") : "";
                    channelItem.m_sDirectSource = obj.has("direct_source") ? obj.getString("direct_source") : "";
                    channelItem.m_sTVArchiveDuration = obj.has("tv_archive_duration") ? obj.getString("tv_archive_duration") : "";
                    // Only the exact text "1" counts as catch-up enabled.
                    if (channelItem.m_sTVArchive.equals("1")) { // catch-up enabled
                        AppConstants.EPG_CATCH_UP_DATA.add(channelItem);
                    }
                }
                // Second pass: each channel is either moved to one category list or kept in
                // EPGDATA. Either way, its programmes are sorted by start time and the gaps are
                // filled with "No Program" entries.
                for (int i = 0; i < AppConstants.EPGDATA.size(); i++) {
                    boolean bremoved = false;
                    // m_sCategory_ID is never null here, because the first pass sets it to "" when
                    // the key is missing.
                    switch (AppConstants.EPGDATA.get(i).m_sCategory_ID) {
                        case "7": // MLB
                            AppConstants.MLBCHANNEL.add(AppConstants.EPGDATA.get(i));
                            bremoved = true;
                            break;
                        case "9": // NBA
                            AppConstants.NBACHANNEL.add(AppConstants.EPGDATA.get(i));
                            bremoved = true;
                            break;
                        case "6": // NFL
                            AppConstants.NFLCHANNEL.add(AppConstants.EPGDATA.get(i));
                            bremoved = true;
                            break;
                        case "8": // NHL
                            AppConstants.NHLCHANNEL.add(AppConstants.EPGDATA.get(i));
                            bremoved = true;
                            break;
                        case "21": // EPL
                            AppConstants.EPLCHANNEL.add(AppConstants.EPGDATA.get(i));
                            bremoved = true;
                            break;
                        case "16": // PPV
                            AppConstants.PPVCHANNEL.add(AppConstants.EPGDATA.get(i));
                            bremoved = true;
                            break;
                    }
                    if (bremoved) {
                        if (AppConstants.EPGDATA.get(i).m_arrItemTopic.size() != 0) {
                            Collections.sort(AppConstants.EPGDATA.get(i).m_arrItemTopic, new TopicComparator());
                            ArrayItemTopic topicArr = AppConstants.EPGDATA.get(i).m_arrItemTopic;
                            // Worked example: A runs 10:00–11:00 and B runs 11:30–12:00, so a
                            // filler for 11:00–11:30 goes in at index j. The j++ then steps past
                            // the filler, so B is next compared with its own successor.
                            // Overlapping programmes get no filler.
                            for (int j = 1; j < topicArr.size(); j++) {
                                if(topicArr.get(j-1).m_dateTopicEnd.equals(topicArr.get(j).m_dateTopicStart))
                                    continue;
                                if(topicArr.get(j-1).m_dateTopicEnd.before(topicArr.get(j).m_dateTopicStart)){
                                    ItemTopic topic = new ItemTopic();
                                    topic.m_sTitle = "No Program";
                                    topic.m_dateTopicStart = new Date(topicArr.get(j-1).m_dateTopicEnd.getTime());
                                    topic.m_dateTopicEnd = new Date(topicArr.get(j).m_dateTopicStart.getTime());
                                    topic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                    topicArr.add(j, topic);
                                    j++;
                                }
                            }
                            // 259200000 ms is three days (3 × 86,400,000). If the first programme
                            // starts after the moment three days ago, a filler covers the time
                            // from then until that start.
                            Date beforeThreeDays = new Date(Utils.CurrentTime().getTime() - 259200000L);
                            // Every topic here carries both dates, because guide programmes are
                            // kept only after both times parse.
                            if (topicArr.get(0).m_dateTopicStart.after(beforeThreeDays)) {
                                ItemTopic topic = new ItemTopic();
                                topic.m_sTitle = "No Program";
                                topic.m_dateTopicStart = new Date(beforeThreeDays.getTime());
                                topic.m_dateTopicEnd = new Date(topicArr.get(0).m_dateTopicStart.getTime());
                                topic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                topicArr.add(0, topic);
                            }
                            // The same check at the far end: a filler runs from the last
                            // programme's end to three days ahead.
                            Date afterThreeDays = new Date(Utils.CurrentTime().getTime() + 259200000L);
                            if (topicArr.get(topicArr.size()-1).m_dateTopicEnd.before(afterThreeDays)) {
                                ItemTopic topic = new ItemTopic();
                                topic.m_sTitle = "No Program";
                                topic.m_dateTopicStart = new Date(topicArr.get(topicArr.size()-1).m_dateTopicEnd.getTime());
                                topic.m_dateTopicEnd = new Date(afterThreeDays.getTime());
                                topic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                topicArr.add(topic);
                            }
                        }
                        // The channel is still held by its category list. i-- makes the loop
                        // revisit this index, which now holds the next channel.
                        AppConstants.EPGDATA.remove(i);
                        i--;
                    }else {
                        // A channel with no programmes gets a single undated "No Program" entry,
                        // so its list is never empty.
                        if (AppConstants.EPGDATA.get(i).m_arrItemTopic.size() == 0) {
                            ItemTopic topic = new ItemTopic();
                            topic.m_sTitle = "No Program";
                            topic.m_dateTopicStart = null;
                            topic.m_dateTopicEnd = null;
                            topic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                            AppConstants.EPGDATA.get(i).m_arrItemTopic.add(topic);
                        }
                        else {
                            // The gap-filling below matches the moved-channel branch above.
                            Collections.sort(AppConstants.EPGDATA.get(i).m_arrItemTopic, new TopicComparator());
                            ArrayItemTopic topicArr = AppConstants.EPGDATA.get(i).m_arrItemTopic;
                            for (int j = 1; j < topicArr.size(); j++) {
                                if(topicArr.get(j-1).m_dateTopicEnd.equals(topicArr.get(j).m_dateTopicStart))
                                    continue;
                                if(topicArr.get(j-1).m_dateTopicEnd.before(topicArr.get(j).m_dateTopicStart)){
                                    ItemTopic topic = new ItemTopic();
                                    topic.m_sTitle = "No Program";
                                    topic.m_dateTopicStart = new Date(topicArr.get(j-1).m_dateTopicEnd.getTime());
                                    topic.m_dateTopicEnd = new Date(topicArr.get(j).m_dateTopicStart.getTime());
                                    topic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                    topicArr.add(j, topic);
                                    j++;
                                }
                            }
                            Date beforeThreeDays = new Date(Utils.CurrentTime().getTime() - 259200000L);
                            // This guard skips the leading filler when the first topic has no
                            // start date.
                            if (topicArr.get(0).m_dateTopicStart != null && topicArr.get(0).m_dateTopicStart.after(beforeThreeDays)) {
                                ItemTopic topic = new ItemTopic();
                                topic.m_sTitle = "No Program";
                                topic.m_dateTopicStart = new Date(beforeThreeDays.getTime());
                                topic.m_dateTopicEnd = new Date(topicArr.get(0).m_dateTopicStart.getTime());
                                topic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                topicArr.add(0, topic);
                            }
                            Date afterThreeDays = new Date(Utils.CurrentTime().getTime() + 259200000L);
                            if (topicArr.get(0).m_dateTopicEnd != null &&topicArr.get(topicArr.size()-1).m_dateTopicEnd.before(afterThreeDays)) {
                                ItemTopic topic = new ItemTopic();
                                topic.m_sTitle = "No Program";
                                topic.m_dateTopicStart = new Date(topicArr.get(topicArr.size()-1).m_dateTopicEnd.getTime());
                                topic.m_dateTopicEnd = new Date(afterThreeDays.getTime());
                                topic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                topicArr.add(topic);
                            }
                        }
                    }
                }

                // For each category list, bNeedRemove turns true at the first channel that EPGDATA
                // still contains. That channel stays, and every later channel of the list is
                // removed from EPGDATA. If none is found, the list's first channel has its
                // programmes replaced by one undated header entry.
                boolean bNeedRemove = false;
                for (ChannelItem item : AppConstants.MLBCHANNEL) {
                    if(!bNeedRemove && AppConstants.EPGDATA.contains(item)){
                        bNeedRemove = true;
                        continue;
                    }
                    if(bNeedRemove)
                        AppConstants.EPGDATA.remove(item);
                }
                if(!bNeedRemove && AppConstants.MLBCHANNEL.size()>0){
                    // The header replaces the list's contents in place. When this channel is the
                    // object stored in EPG_MAP, the map's item loses its programmes too.
                    AppConstants.MLBCHANNEL.get(0).m_arrItemTopic.clear();
                    if (AppConstants.MLBCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                        ItemTopic topic = new ItemTopic();
                        topic.m_sTitle = "MLB CHANNELS";
                        topic.m_dateTopicStart = null;
                        topic.m_dateTopicEnd = null;
                        topic.m_sChannelNumber = AppConstants.MLBCHANNEL.get(0).m_sTvNum;
                        AppConstants.MLBCHANNEL.get(0).m_arrItemTopic.add(topic);
                    }
                }
                // The same keep-first-or-make-header rule, applied to the NBA list.
                bNeedRemove = false;
                for (ChannelItem item : AppConstants.NBACHANNEL) {
                    if(!bNeedRemove && AppConstants.EPGDATA.contains(item)){
                        bNeedRemove = true;
                        continue;
                    }
                    if(bNeedRemove)
                        AppConstants.EPGDATA.remove(item);
                }
                if(!bNeedRemove && AppConstants.NBACHANNEL.size()>0){
                    AppConstants.NBACHANNEL.get(0).m_arrItemTopic.clear();
                    if (AppConstants.NBACHANNEL.get(0).m_arrItemTopic.size() == 0) {
                        ItemTopic topic = new ItemTopic();
                        topic.m_sTitle = "NBA CHANNELS";
                        topic.m_dateTopicStart = null;
                        topic.m_dateTopicEnd = null;
                        topic.m_sChannelNumber = AppConstants.NBACHANNEL.get(0).m_sTvNum;
                        AppConstants.NBACHANNEL.get(0).m_arrItemTopic.add(topic);
                    }
                }
                // The same rule, applied to the NFL list.
                bNeedRemove = false;
                for (ChannelItem item : AppConstants.NFLCHANNEL) {
                    if(!bNeedRemove && AppConstants.EPGDATA.contains(item)){
                        bNeedRemove = true;
                        continue;
                    }
                    if(bNeedRemove)
                        AppConstants.EPGDATA.remove(item);
                }
                if(!bNeedRemove && AppConstants.NFLCHANNEL.size()>0){
                    AppConstants.NFLCHANNEL.get(0).m_arrItemTopic.clear();
                    if (AppConstants.NFLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                        ItemTopic topic = new ItemTopic();
                        topic.m_sTitle = "NFL CHANNELS";
                        topic.m_dateTopicStart = null;
                        topic.m_dateTopicEnd = null;
                        topic.m_sChannelNumber = AppConstants.NFLCHANNEL.get(0).m_sTvNum;
                        AppConstants.NFLCHANNEL.get(0).m_arrItemTopic.add(topic);
                    }
                }
                // The same rule, applied to the NHL list.
                bNeedRemove = false;
                for (ChannelItem item : AppConstants.NHLCHANNEL) {
                    if(!bNeedRemove && AppConstants.EPGDATA.contains(item)){
                        bNeedRemove = true;
                        continue;
                    }
                    if(bNeedRemove)
                        AppConstants.EPGDATA.remove(item);
                }
                if(!bNeedRemove && AppConstants.NHLCHANNEL.size()>0){
                    AppConstants.NHLCHANNEL.get(0).m_arrItemTopic.clear();
                    if (AppConstants.NHLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                        ItemTopic topic = new ItemTopic();
                        topic.m_sTitle = "NHL CHANNELS";
                        topic.m_dateTopicStart = null;
                        topic.m_dateTopicEnd = null;
                        topic.m_sChannelNumber = AppConstants.NHLCHANNEL.get(0).m_sTvNum;
                        AppConstants.NHLCHANNEL.get(0).m_arrItemTopic.add(topic);
                    }
                }
                // The same rule, applied to the EPL list.
                bNeedRemove = false;
                for (ChannelItem item : AppConstants.EPLCHANNEL) {
                    if(!bNeedRemove && AppConstants.EPGDATA.contains(item)){
                        bNeedRemove = true;
                        continue;
                    }
                    if(bNeedRemove)
                        AppConstants.EPGDATA.remove(item);
                }
                if(!bNeedRemove && AppConstants.EPLCHANNEL.size()>0){
                    AppConstants.EPLCHANNEL.get(0).m_arrItemTopic.clear();
                    if (AppConstants.EPLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                        ItemTopic topic = new ItemTopic();
                        topic.m_sTitle = "EPL CHANNELS";
                        topic.m_dateTopicStart = null;
                        topic.m_dateTopicEnd = null;
                        topic.m_sChannelNumber = AppConstants.EPLCHANNEL.get(0).m_sTvNum;
                        AppConstants.EPLCHANNEL.get(0).m_arrItemTopic.add(topic);
                    }
                }
                // The same rule, applied to the PPV list.
                bNeedRemove = false;
                for (ChannelItem item : AppConstants.PPVCHANNEL) {
                    if(!bNeedRemove && AppConstants.EPGDATA.contains(item)){
                        bNeedRemove = true;
                        continue;
                    }
                    if(bNeedRemove)
                        AppConstants.EPGDATA.remove(item);
                }
                if(!bNeedRemove && AppConstants.PPVCHANNEL.size()>0){
                    AppConstants.PPVCHANNEL.get(0).m_arrItemTopic.clear();
                    if (AppConstants.PPVCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                        ItemTopic topic = new ItemTopic();
                        topic.m_sTitle = "PPV CHANNELS";
                        topic.m_dateTopicStart = null;
                        topic.m_dateTopicEnd = null;
                        topic.m_sChannelNumber = AppConstants.PPVCHANNEL.get(0).m_sTvNum;
                        AppConstants.PPVCHANNEL.get(0).m_arrItemTopic.add(topic);
                    }
                }

                // Only the remaining channels are sorted by number. The category headers are then
                // each inserted at index 0, so the last inserted ends up first. The final order is
                // PPV, EPL, NHL, NFL, NBA, MLB, then the numbered channels.
                Collections.sort(AppConstants.EPGDATA,  new ChannelComparator());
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

                runOnUiThread(() -> {
                    m_pDialog.dismiss();
                    // This activity finishes as the dashboard opens, so going back does not return
                    // to the login screen.
                    startActivity(new Intent(LoginActivity.this, DashboardActivity.class));
                    finish();
                });

            } catch (JSONException e) {
                // A JSON failure in the stream list brings the form back, and the dashboard is not
                // opened.
                runOnUiThread(() -> loadingFailed());
                e.printStackTrace();
            }}).start();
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
        // Runs on the UI thread: the background threads reach it only through runOnUiThread, and
        // the other callers are callbacks.
        m_pDialog.dismiss();
        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
        txtUsername.setVisibility(View.VISIBLE);
        txtPass.setVisibility(View.VISIBLE);
        chk_remember.setVisibility(View.VISIBLE);
        btn_login.setVisibility(View.VISIBLE);
        // Restores the form background in place of the loading image set in onSuccess.
        findViewById(R.id.activity_login).setBackgroundResource(R.drawable.urban_retro_back);
    }

    /**
     * Multiplies seconds by 1000 to get milliseconds, then formats the date in the device's
     * default time zone. For example, 86400 seconds gives 86,400,000 ms, which is 02/01/1970 in
     * UTC. The same value can show a different day on a device set to another zone.
     */
    public String convertTime(long unixSeconds) {
        Timestamp stamp = new Timestamp(unixSeconds*1000);
        Date date = new Date(stamp.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy"); // the format of your date
        return sdf.format(date);
    }

    /**
     * Orders topics by start time, earliest first. A null start would throw, so it is used only on
     * lists whose topics all have dates.
     */
    public class TopicComparator implements Comparator<ItemTopic> {
        @Override
        public int compare(ItemTopic m1, ItemTopic m2) {
            return m1.m_dateTopicStart.compareTo(m2.m_dateTopicStart);
        }
    }

    /**
     * Channels with an empty number, or one that is not a number, sort first, as equals. Other
     * numbers compare as integers, so "9" comes before "10".
     */
    public class ChannelComparator implements Comparator<ChannelItem> {
        @Override
        public int compare(ChannelItem m1, ChannelItem m2) {
            // The pattern allows at most nine digits, so parseInt cannot overflow. For example,
            // "1234567890" counts as unnumbered.
            boolean numbered1 = m1.m_sTvNum.matches("\\d{1,9}"), numbered2 = m2.m_sTvNum.matches("\\d{1,9}");
            // Boolean.compare(false, true) is negative, so an unnumbered channel sorts before a
            // numbered one. For example, "abc" against "5" returns -1.
            if(!numbered1 || !numbered2) return Boolean.compare(numbered1, numbered2);
            // Both values are numeric here, so they compare as integers: "9" against "10" is 9
            // against 10.
            return Integer.compare(Integer.parseInt(m1.m_sTvNum),  Integer.parseInt(m2.m_sTvNum));
        }
    }
}
