/*
 * Shows a grid of series fetched from the server and narrows it by a text search or by a category
 * picked from a side dialog. Start-up builds the category list, with an "All Videos" entry at
 * index 0, and requests the server's categories. If no category choice is saved, the dialog opens
 * once categories arrive; otherwise all series load at once. The activity is the callback for
 * every series request: onSuccess fills both lists and initView builds or refreshes the grid.
 * Search rebuilds the shown list from the full one, and picking a category clears both lists and
 * requests again.
 */
package com.zalvonor.tv.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvonor.tv.R;
import com.zalvonor.tv.adapter.CatMenuAdapter;
import com.zalvonor.tv.adapter.SeriesAdapter;
import com.zalvonor.tv.http.StreamZTVAPI;
import com.zalvonor.tv.http.VolleyCallback;
import com.zalvonor.tv.model.CategoryItem;
import com.zalvonor.tv.model.SeriesItem;
import com.zalvonor.tv.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetroActivity extends BaseActivity implements VolleyCallback{
    /**
     * originList holds every item from the series responses since the last category pick; list is
     * the filtered subset handed to the adapter, so changing list and notifying the adapter
     * redraws the grid.
     */
    public ArrayList<SeriesItem> originList, list;
    GridView gv;
    /**
     * lastView and lastText remember the overlay and title of the selected cell so the next
     * selection can reset them.
     */
    ImageView lastView;
    TextView lastText;
    public SeriesAdapter adapter;
    ImageView searchViewIcon;
    public ArrayList<CategoryItem> cat_list;
    EditText searchViewText;
    /**
     * Static flag that ShowDialog sets while the category dialog is open; a pick or a cancel
     * clears it.
     */
    public static boolean show_dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ondemand);
        gv = findViewById(R.id.grid_demandthumb);
        RelativeLayout ll = findViewById(R.id.activity_ondemand);
        ll.setBackgroundResource(R.drawable.urban_retro_back);
        searchViewIcon = findViewById(R.id.search_icon);
        searchViewText = findViewById(R.id.txt_username);

        searchViewIcon.setFocusable(true);
        searchViewIcon.setClickable(true);
        // The search field stays hidden until the icon is clicked; the icon is made focusable so
        // it can take focus.
        searchViewText.setVisibility(View.GONE);
        initSearch();
        loadCategories();
    }
    public void initSearch()
    {
        // Clicking swaps the icon for the text field; losing focus swaps them back in the listener
        // below.
        searchViewIcon.setOnClickListener(v -> {
            searchViewText.setVisibility(View.VISIBLE);
            searchViewIcon.setVisibility(View.GONE);
        });
        searchViewText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after){
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit reruns the filter with the field's whole current text.
                if(!s.equals(""))
                   ShowSearchList(s.toString());

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchViewText.setOnFocusChangeListener((v,hasFocus)->{
            if(!hasFocus)
            {
                searchViewText.setVisibility(View.GONE);
                searchViewIcon.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Case-insensitive substring match rebuilt from originList on each call, e.g. "man" keeps
     * "Batman"; an empty query keeps every item because contains("") is true. Both lists must
     * already exist, which loadCategories ensures from onCreate.
     */
    public void ShowSearchList(String name)
    {
        list.clear();
        for( int i = 0; i < originList.size(); i++)
        {
            if(originList.get(i).name.toLowerCase().contains(name.toLowerCase()))
            {
                list.add(originList.get(i));
            }
        }
        initView();
    }
    public void loadCategories()
    {
        // Rebuilt on each call, so index 0 is always the "All Videos" entry with id "0" before
        // server categories are appended.
        cat_list = new ArrayList<>();
        cat_list.add(new CategoryItem("0", "All Videos", 0));
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String pwd = Utils.getSharePreferenceValue(this, "pass", "");
        String favorite_name = Utils.getSharePreferenceValue(this, "favorite_name", "");
        // Runs asynchronously: each server category is appended after the "All Videos" entry. A
        // parse failure shows a toast and keeps the entries added before it.
        StreamZTVAPI.getAllSeriesCategories(username, pwd, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray j_Array = new JSONArray(result);
                    for(int i = 0; i < j_Array.length(); i++)
                    {
                        JSONObject j_Object = j_Array.getJSONObject(i);
                        CategoryItem item = new CategoryItem();
                        item.category_id = j_Object.getString("category_id");
                        item.category_name = j_Object.getString("category_name");
                        item.parent_id = j_Object.getInt("parent_id");
                        cat_list.add(item);
                    }
                    // With no saved choice, the user must pick a category from the dialog before
                    // any series are requested.
                    if(favorite_name.length() == 0)
                    {
                        ShowDialog();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object error) {
                Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            }
        });
        // The two lists are created here, after the category request has been sent; the series
        // handlers append into them.
        list = new ArrayList<>();
        originList = new ArrayList<>();
        lastView = null;
        // With a saved choice, all series are requested whatever category was saved; the saved one
        // only shapes the Favorites entry in the dialog.
        if(favorite_name.length()  > 0)
            StreamZTVAPI.getAllSeries(username, pwd, this);

    }
    /**
     * The first call creates the adapter over list and attaches the selection listener; later
     * calls only notify the adapter and redraw. Click and long-click listeners are reassigned on
     * every call, replacing earlier ones, and the selection returns to the first cell.
     */
    public void initView()
    {

        if(gv.getAdapter() == null) {
            adapter = new SeriesAdapter(this, list);
            gv.setAdapter(adapter);
            gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Moving selection hides the previous cell's overlay and greys its title, then
                    // shows the overlay and turns the title green on the new cell.
                    if (lastView != null) {
                        lastView.setVisibility(View.GONE);
                    }
                    if(lastText != null) {
                        lastText.setTextColor(Color.parseColor("#AAAAAA"));
                    }
                    ImageView iView = view.findViewById(R.id.img_sviewtrans);
                    lastView = iView;
                    iView.setVisibility(View.VISIBLE);
                    TextView tView = view.findViewById(R.id.text_title);
                    tView.setTextColor(Color.parseColor("#69FF08"));
                    lastText = tView;
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

        }else {
            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
                gv.invalidateViews();
            }
        }
        gv.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(RetroActivity.this, SeasonActivity.class);
            // position indexes the filtered list, so the opened series is the one visible at that
            // cell.
            intent.putExtra("series_id", list.get(position).series_id);
            startActivity(intent);

        });
        gv.setOnItemLongClickListener((parent, view, position, id) -> {
            ShowDialog();
            return true;
        });
        gv.setSelection(0);
    }

    @Override
    public void onError(Object error) {
        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends without clearing; the category pick clears both lists before it issues a request,
     * and the first load starts with empty lists.
     */
    @Override
    public void onSuccess(String result) {
        try {
            JSONArray j_Array = new JSONArray(result);
            for(int i = 0; i < j_Array.length(); i++)
            {
                JSONObject j_Object = j_Array.getJSONObject(i);
                SeriesItem item = new SeriesItem();
                // A missing key throws and jumps to the toast, so items parsed before it stay in
                // the lists but the grid is not refreshed.
                item.num = j_Object.getInt("num");
                item.name  = j_Object.getString("name");
                item.cover = j_Object.getString("cover");
                // Point cover URLs at the server address instead of the host name
                if(item.cover.contains("media.example"))
                    item.cover = item.cover.replace("media.example", Uri.parse(Utils.getServiceUrl(this, R.string.server_url)).getHost());
                item.rating = j_Object.getString("rating");
                item.rating_5based = j_Object.getString("rating_5based");
                item.series_id = j_Object.getString("series_id");
                list.add(item);
                originList.add(item);
            }
            initView();
        } catch (JSONException e) {
            Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the category dialog on release and is consumed.
        if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            ShowDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    /**
     * Builds the category menu. The saved category name is resolved to an id; if found, a
     * "Favorites" entry with that id is put first, replacing a Favorites entry already at index 0
     * so reopening does not stack copies. Example: saved "Action" with id "12" gives the menu
     * Favorites(12), All Videos, …, Action.
     */
    private void ShowDialog()
    {
        if(cat_list.size() == 0)return;
        show_dialog = true;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.retro_menu_dialog, null, false);
        ListView listView = dialogView.findViewById(R.id.ID_MENU);
        String favorite_name = Utils.getSharePreferenceValue(this, "favorite_name", "");
        String favorite_id  = getCategoryId(favorite_name);
        if(favorite_id.length() > 0)
        {
            CategoryItem item = new CategoryItem();
            item.category_id = favorite_id;
            item.category_name = "Favorites";
            item.parent_id = 0;
            if(cat_list.get(0).category_name.contains("Favorites"))
                cat_list.remove(0);
            // A saved "All Videos" choice still resolves to id "0", so any old Favorites entry is
            // removed but none is added.
            if(!favorite_name.contains("All Videos"))cat_list.add(0, item);
        }

        CatMenuAdapter c_Adapter =  new CatMenuAdapter(this, cat_list);
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String pwd = Utils.getSharePreferenceValue(this, "pass", "");
        listView.setAdapter(c_Adapter);

        AlertDialog.Builder dialog = new AlertDialog.Builder(RetroActivity.this, R.style.Theme_CustomDialog);
        dialog.setView(dialogView);
        AlertDialog alert = dialog.create();
        // The dialog sits on the right, spans the full width and does not dim the grid behind it.
        WindowManager.LayoutParams wlp = alert.getWindow().getAttributes();
        wlp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        // The pick clears both lists and the highlight references, since grid cells are reused,
        // saves the chosen name, then requests either all series or that category with this
        // activity as the callback.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            list.clear();
            originList.clear();
            lastView = null;
            lastText = null;
            Utils.setSharePreferenceValue(this, "favorite_name",cat_list.get(i).category_name);
            if( cat_list.get(i).category_name.contains("All Videos"))
                StreamZTVAPI.getAllSeries(username, pwd, this);
            else {
                StreamZTVAPI.getSeriesByCategory(username, pwd,
                        cat_list.get(i).category_id, this);
            }
            show_dialog = false;
            alert.dismiss();
        });
        // Back or outside cancel only clears the flag; the grid and saved choice stay as they
        // were.
        alert.setOnCancelListener(dialogInterface -> {
            show_dialog = false;
        });

        alert.show();
    }
    /**
     * Exact, case-sensitive name match returning the first hit's id, or an empty string when none
     * matches.
     */
    public String getCategoryId(String name)
    {
        for( int i = 0; i< cat_list.size(); i++)
        {
            if(cat_list.get(i).category_name.compareTo(name) == 0)
                return cat_list.get(i).category_id;
        }
        return "";
    }

}
