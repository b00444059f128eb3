/*
 * Shows a grid of on-demand videos fetched from the server, with a category menu and a name
 * filter. onCreate wires the search field and calls loadDemands, which fetches categories first;
 * once they arrive, either the category dialog opens or the full video list is requested with this
 * activity as the callback. onSuccess parses videos into list and originList and calls initView,
 * which builds the grid adapter once and afterwards only refreshes it. Picking a category in
 * ShowDialog clears both lists and requests videos again, and ShowSearchList refills list from
 * originList, so list is what the grid shows and originList is the unfiltered copy for the current
 * category.
 */
package com.zalvonor.tv.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.zalvonor.tv.adapter.DemandAdapter;
import com.zalvonor.tv.http.StreamZTVAPI;
import com.zalvonor.tv.http.VolleyCallback;
import com.zalvonor.tv.model.CategoryItem;
import com.zalvonor.tv.model.DemandItem;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video requests made with DemandActivity.this as the callback deliver their results to onSuccess
 * and onError below.
 */
public class DemandActivity extends BaseActivity implements VolleyCallback {
    /**
     * The overlay image and title of the last selected grid cell, kept so the next selection can
     * restore them; both are reset to null whenever the lists are rebuilt, since those views
     * belong to old cells.
     */
    ImageView lastView;
    TextView lastText;
    /**
     * The adapter wraps list itself, so filling and clearing list in place is what changes the
     * grid.
     */
    public DemandAdapter adapter;
    public ArrayList<DemandItem> list;
    /**
     * Every video of the current response minus the excluded category; the search filter reads
     * from it so a narrowed list can widen again.
     */
    public ArrayList<DemandItem> originList;

    /**
     * Menu entries for the dialog; index 0 holds All Videos with id 0 unless ShowDialog puts a
     * Favorites entry in front.
     */
    public ArrayList<CategoryItem> cat_list;
    /**
     * Set while the category dialog is open and cleared when an entry is picked or the dialog is
     * cancelled.
     */
    public static boolean show_dialog = false;
    /**
     * Id of the category whose name contains Pay Per View; null until categories arrive, or if
     * none matches.
     */
    public String cat_ppvid;

    EditText edtSearch;
    ImageView searchViewIcon;
    GridView gv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ondemand);
        RelativeLayout mainLayout = findViewById(R.id.activity_ondemand);
        mainLayout.setBackgroundResource(R.drawable.urban_retro_back);

        searchViewIcon = findViewById(R.id.search_icon);
        edtSearch = findViewById(R.id.txt_username);
        searchViewIcon.setFocusable(true);
        searchViewIcon.setClickable(true);
        // The field stays hidden until the search icon is clicked.
        edtSearch.setVisibility(View.GONE);
        initSearch();

        loadDemands();
    }

    public void initSearch()
    {
        // Swaps the icon for the field; the focus listener below swaps them back when the field
        // loses focus.
        searchViewIcon.setOnClickListener((View view)->{
            edtSearch.setVisibility(View.VISIBLE);
            searchViewIcon.setVisibility(View.GONE);
        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.equals("")) {
                    // Each keystroke refilters the whole list from originList.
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

        edtSearch.setOnFocusChangeListener((View v, boolean hasFocus)->{
            if(hasFocus==false)
            {
                edtSearch.setVisibility(View.GONE);
                searchViewIcon.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Case-insensitive substring match on the name: a search of sea keeps Deep Sea and SEASON ONE.
     * Empty text keeps every item.
     */
    public void ShowSearchList(String srchText)
    {
        // Emptied in place rather than replaced so the adapter keeps pointing at the same list.
        list.clear();
        for(int i=0;i<originList.size();i++)
        {
            if(originList.get(i).name.toLowerCase().contains(srchText.toLowerCase()))
            {
                list.add(originList.get(i));
            }
        }
        // initView only refreshes the grid once the adapter exists, and moves the selection back
        // to the first cell.
        initView();
    }

    public void loadDemands()
    {
        //all category items
        cat_list =new ArrayList<CategoryItem>();
        // All Videos is added before the request, so it heads the menu ahead of the server's
        // categories.
        CategoryItem cat_all =new CategoryItem("0","All Videos",0);
        cat_list.add(cat_all);
        // Credentials and the saved menu choice come from shared preferences, with an empty string
        // when unset.
        final String username =Utils.getSharePreferenceValue(DemandActivity.this,"username","");
        final String pass =Utils.getSharePreferenceValue(DemandActivity.this,"pass","");
        final String fav_name =Utils.getSharePreferenceValue(DemandActivity.this,"favorite_nameurban","");

        StreamZTVAPI.getAllCategories(username, pass, new VolleyCallback() {
            @Override
            public void onSuccess(@Nullable String response) {
                try {
                    JSONArray array =new JSONArray(response);
                    for(int i=0;i<array.length();i++)
                    {
                        JSONObject vObj=array.getJSONObject(i);
                        CategoryItem item=new CategoryItem();
                        item.category_id=vObj.getString("category_id");
                        item.category_name=vObj.getString("category_name");
                        item.parent_id=vObj.getInt("parent_id");
                        // Categories whose name contains Pay Per View are left out of the menu,
                        // and their id is kept so onSuccess can drop their videos; if several
                        // match, the last id wins.
                        if(item.category_name.contains("Pay Per View")==false)
                            cat_list.add(item);
                        else
                            cat_ppvid =item.category_id;
                    }
                    // The films are asked for only now, so the Pay Per View id is known when they arrive.
                    if(fav_name.length()==0)
                        ShowDialog();
                    else
                        StreamZTVAPI.getAllDemands(username,pass,DemandActivity.this);

                } catch (JSONException e) {
                    // A malformed response ends the parse here, so neither the dialog nor the
                    // video request runs.
                    Log.e("Login Error",e.toString());
                    Toast.makeText(getBaseContext(),"Can not connect to Server",Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }            }

            @Override
            public void onError(@Nullable Object error) {
                Log.e("Login Error",error.toString());
                Toast.makeText(getBaseContext(),"Can not connect to Server",Toast.LENGTH_SHORT).show();
            }
        });
        // list and originList are created empty here; onSuccess appends to them and never
        // allocates new ones.
        list =new ArrayList<DemandItem>();
        originList =new ArrayList<DemandItem>();
        lastView =null;
        lastText =null;
    }

    public void initView()
    {
        // The grid is looked up on each call; the adapter and listeners are set only the first
        // time, when it has no adapter.
        gv= findViewById(R.id.grid_demandthumb);
        if(gv.getAdapter()==null) {
            adapter = new DemandAdapter(DemandActivity.this, list);
            gv.setAdapter(adapter);

            gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Restores the previous cell: hides its overlay and greys its title.
                    if(lastView!=null) {
                        lastView.setVisibility(View.GONE);
                    }
                    if(lastText!=null)
                    {
                        lastText.setTextColor(Color.parseColor("#AAAAAA"));
                    }
                    // Highlights the new cell with its overlay and a green title, and remembers
                    // both for the next selection.
                    ImageView imgView =view.findViewById(R.id.img_sviewtrans);
                    lastView =imgView;
                    imgView.setVisibility(View.VISIBLE);

                    TextView textTitle= view.findViewById(R.id.text_title);
                    textTitle.setTextColor(Color.parseColor("#69FF08"));
                    lastText =textTitle;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            gv.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                // Hands the current, possibly filtered, list to the detail screen through shared
                // static lists and empties the episode list; videoIndex indexes into this copy.
                AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                AppConstants.DEMAND_ITEM_ARRAY_LIST.addAll(list);
                Intent i=new Intent(DemandActivity.this,DemandDetailActivity.class);
                i.putExtra("videoIndex",position);
                i.putExtra("vod_id",list.get(position).stream_id);
                startActivity(i);
            });

            // A long press opens the category menu, the same as the menu key.
            gv.setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) ->{
                ShowDialog();
                return true;
            });
        }
        else if(adapter!=null)
        {
            // Later calls keep the adapter and only redraw it over the changed list.
            adapter.notifyDataSetChanged();
            gv.invalidateViews();
        }
        // Selection returns to the first cell on each call, after a load or a filter.
        gv.setSelection(0);
        gv.setItemChecked(0,true);
    }

    @Override
    public void onError(@Nullable Object error) {
        Toast.makeText(getBaseContext(),"Can not connect to Server",Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles each video response, whether from the full list or one category. Each object must
     * have every key read below: a missing one throws, ending the loop with earlier items kept in
     * the lists but the grid not refreshed.
     */
    @Override
    public void onSuccess(@Nullable String response) {
        try {
            JSONArray array =new JSONArray(response);
            for(int i=0;i<array.length();i++)
            {
                JSONObject vObj=array.getJSONObject(i);
                DemandItem item=new DemandItem();
                item.num=vObj.getInt("num");
                item.name=vObj.getString("name");
                item.stream_type=vObj.getString("stream_type");
                item.stream_icon=vObj.getString("stream_icon");
                item.stream_id=vObj.getString("stream_id");
                item.rating=vObj.getString("rating");
                item.rating_5based=vObj.getString("rating_5based");
                item.added=vObj.getString("added");
                item.category_id=vObj.getString("category_id");
                item.container_extension=vObj.getString("container_extension");
                item.custom_sid=vObj.getString("custom_sid");
                item.direct_source=vObj.getString("direct_source");
                // Videos of the Pay Per View category are dropped; when cat_ppvid is null, equals
                // returns false and every video is kept.
                if(!item.category_id.equals(cat_ppvid))
                {
                    list.add(item);
                    originList.add(item);
                }
            }
            initView();
        } catch (JSONException e) {
            Toast.makeText(getBaseContext(),"Can not connect to Server",Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * The remote's menu key opens the category dialog; other keys go to the default handling.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                ShowDialog();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
    private void ShowDialog()
    {
        // No menu is built while there are no categories.
        if(cat_list.size()==0)
            return;
        show_dialog =true;
        AlertDialog.Builder builder;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dv = inflater.inflate(R.layout.retro_menu_dialog, null,false);

        builder = new AlertDialog.Builder(this,R.style.Theme_CustomDialog);

        final ListView listView =dv.findViewById(R.id.ID_MENU);
        // The saved choice names a menu entry; getCategoryId maps it back to that entry's id, or
        // to an empty string when no entry has that exact name.
        final String categoryname =Utils.getSharePreferenceValue(DemandActivity.this,"favorite_nameurban","");
        String catId =getCategoryId(categoryname);
        if(catId.length()>0)
        {
            CategoryItem item=new CategoryItem();
            item.category_id=catId;
            item.category_name="Favorites";
            item.parent_id=0;
            // Drops an earlier Favorites entry at the top, so repeated openings keep just one; a
            // saved All Videos choice gets no Favorites entry because that entry already heads the
            // menu.
            if(cat_list.get(0).category_name.contains("Favorites"))
                cat_list.remove(0);
            if(!categoryname.contains("All Videos"))
                cat_list.add(0,item);
        }

        CatMenuAdapter adapter =new CatMenuAdapter(DemandActivity.this, cat_list);
        final String username =Utils.getSharePreferenceValue(DemandActivity.this,"username","");
        final String pass =Utils.getSharePreferenceValue(DemandActivity.this,"pass","");
        listView.setAdapter(adapter);

        builder.setView(dv);
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        // The dialog sits at the left edge, vertically centred, at full width, and with the dim
        // flag cleared the screen behind it is not darkened.
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
        wlp.width= ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        // Picking an entry saves its name as the new choice, empties both lists and requests
        // videos again, so onSuccess fills them from scratch; All Videos fetches everything and
        // any other entry fetches by its id.
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id)  ->{
            list.clear();
            originList.clear();
            lastView =null;
            lastText =null;
            Utils.setSharePreferenceValue(DemandActivity.this,"favorite_nameurban",cat_list.get(position).category_name);
            if(cat_list.get(position).category_name.contains("All Videos"))
            {
                StreamZTVAPI.getAllDemands(username,pass,DemandActivity.this);
            }
            else {
                StreamZTVAPI.getDemandsByCategory(username,pass, cat_list.get(position).category_id,DemandActivity.this);
            }
            show_dialog =false;
            dialog.dismiss();
        });

        // Backing out of the dialog clears the flag without changing the saved choice or the
        // lists.
        dialog.setOnCancelListener((DialogInterface dialogInterface) -> show_dialog =false);
        dialog.show();
    }
    /**
     * Exact, case-sensitive match on the name; the first matching entry wins.
     */
    public  String getCategoryId(String name)
    {
        for(int k=0;k< cat_list.size();k++)
        {
            if(cat_list.get(k).category_name.compareTo(name)==0)
                return cat_list.get(k).category_id;
        }
        return "";
    }
}
