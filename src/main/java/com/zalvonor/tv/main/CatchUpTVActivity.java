/*
 * Browses catch-up TV in three levels: two category panels with channel counts, a channel list,
 * and an EPG list split into date tabs. Channels come from AppConstants.EPG_CATCH_UP_DATA and are
 * filtered by category ID "14" or "5" against a time fixed at creation. The two filtered lists are
 * the same objects the adapters display, so they are cleared and refilled in place and then
 * notified. Back steps up one level at a time. Picking an EPG entry starts the player and
 * publishes the channel and entry list through AppConstants.
 */
package com.zalvonor.tv.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.adapter.CatchUpChannelAdapter;
import com.zalvonor.tv.adapter.CatchUpEpgAdapter;
import com.zalvonor.tv.model.ArrayChannelItem;
import com.zalvonor.tv.model.ArrayItemTopic;
import com.zalvonor.tv.model.ChannelItem;
import com.zalvonor.tv.model.ItemTopic;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class CatchUpTVActivity
		extends BaseActivity
		implements
		TabLayout.OnTabSelectedListener{
	/**
	 * Fixed once in onCreate. A channel or topic counts as past only relative to this time, so it
	 * does not advance while the activity stays open.
	 */
	private Date								currentTime;
	private LinearLayout						llUs, llSports, llEpgLayout;
	private TabLayout							tabLayout;
	private ListView							lvChannelView;
	private ListView							lvEpgView;
	/**
	 * These lists are handed to the adapters, so they must be changed in place, never reassigned.
	 */
	private ArrayChannelItem filteredChannelItem= new ArrayChannelItem();
	private ArrayItemTopic filteredEpgItem = new ArrayItemTopic();
    private CatchUpChannelAdapter       catchUpChannelAdapter;
    private CatchUpEpgAdapter           catchUpEpgAdapter;
	/**
	 * 0 for the US panel, 1 for sports. Back uses it to refocus the panel that was opened.
	 */
	private int currentId;
	/**
	 * Set by a channel click. It is read by filterDate and by the EPG click to build the stream
	 * URL.
	 */
	private ChannelItem selectedChannelItem;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catchup_tv);
		currentId = 0;
		// currentTime must be set before initControl, which counts channels against it.
		// initControl must run before setEventListener, which uses the views it finds.
		currentTime = Utils.CurrentTime();
		initControl();
		setEventListener();
	}

    @Override
	public void onBackPressed(){
		// Back first closes the EPG list, then the channel list, and only leaves the activity from
		// the category panels.
		if(llEpgLayout.getVisibility() == View.VISIBLE){
			llEpgLayout.setVisibility(View.GONE);
			lvChannelView.setVisibility(View.VISIBLE);
			return;
		}

		if(lvChannelView.getVisibility() == View.VISIBLE){
			lvChannelView.setVisibility(View.GONE);
			llUs.setVisibility(View.VISIBLE);
			llSports.setVisibility(View.VISIBLE);
			if(currentId == 0){
				llUs.requestFocus();
			}else {

				llSports.requestFocus();
			}
			return;
		}

		super.onBackPressed();
	}

    private void initControl() {
        llUs = findViewById(R.id.ID_CATEGORY_US_ENTERTAINMENT);
        llSports = findViewById(R.id.ID_CATEGORY_SPORTS);
        TextView textCountUs = findViewById(R.id.ID_TEXT_COUNT_US);
        TextView textCountSports = findViewById(R.id.ID_TEXT_COUNT_SPORTS);
        llEpgLayout = findViewById(R.id.ID_LL_EPG_LAYOUT);
        lvChannelView = findViewById(R.id.ID_CHANNLE_LIST);
        lvEpgView = findViewById(R.id.ID_EPG_LIST);
        tabLayout = findViewById(R.id.ID_TAB_DATE);

        //Tab View
        tabLayout.removeAllTabs();

        // These tallies use the same skip rules as filterCategory, so each shown count matches the
        // length of the list that panel opens.
        int countUs = 0;
        int countSports = 0;
        //Category Count
        for(ChannelItem item : AppConstants.EPG_CATCH_UP_DATA){
            // Skips channels whose only topic has no start time.
            if((item.m_arrItemTopic.size() == 1) && (item.m_arrItemTopic.get(0).m_dateTopicStart == null)){
                continue;
            }

            // A channel is listed only when its first topic has already ended by currentTime.
            if((item.m_arrItemTopic.get(0).m_dateTopicEnd).after(currentTime)){
                continue;
            }

            //US
            if(item.m_sCategory_ID != null && item.m_sCategory_ID.equals("14")){
                countUs++;
            }else if(item.m_sCategory_ID != null&& item.m_sCategory_ID.equals("5")){
                //Sports
                countSports++;
            }
        }

        textCountUs.setText(String.valueOf(countUs));
        textCountSports.setText(String.valueOf(countSports));

        //adapter create
        catchUpChannelAdapter = new CatchUpChannelAdapter(this, filteredChannelItem, "");
        lvChannelView.setAdapter(catchUpChannelAdapter);

        catchUpEpgAdapter = new CatchUpEpgAdapter(this, filteredEpgItem, "");
        lvEpgView.setAdapter(catchUpEpgAdapter);

        // Preloads the US channel list so it is ready before any panel is clicked.
        filterCategory(0);
    }

    private void setEventListener() {

	    //Category Item
		View.OnFocusChangeListener viewFocusListener = (v, hasFocus) -> {
            if(hasFocus){
                v.setBackgroundColor(getResources().getColor(R.color.item_back_selected_color));
                // One listener serves both panels. It tells them apart by which logo view the
                // focused panel contains.
                if(v.findViewById(R.id.ID_LOGO_US) != null)
                    ((ImageView)v.findViewById(R.id.ID_LOGO_US)).setImageResource(R.drawable.tv_active);
                else if(v.findViewById(R.id.ID_LOGO_SPORTS) != null)
                    ((ImageView)v.findViewById(R.id.ID_LOGO_SPORTS)).setImageResource(R.drawable.tv_active);
            }else{
                v.setBackgroundColor(getResources().getColor(R.color.topic_panel_back));
                if(v.findViewById(R.id.ID_LOGO_US) != null)
                    ((ImageView)v.findViewById(R.id.ID_LOGO_US)).setImageResource(R.drawable.tv);
                else if(v.findViewById(R.id.ID_LOGO_SPORTS) != null)
                    ((ImageView)v.findViewById(R.id.ID_LOGO_SPORTS)).setImageResource(R.drawable.tv);
            }
		};

		llUs.setOnFocusChangeListener(viewFocusListener);
		llSports.setOnFocusChangeListener(viewFocusListener);

		llUs.setOnClickListener(v -> {
			filterCategory(0);
			llUs.setVisibility(View.GONE);
			llSports.setVisibility(View.GONE);
			lvChannelView.setVisibility(View.VISIBLE);
		});

		llSports.setOnClickListener(v -> {
            filterCategory(1);
			llUs.setVisibility(View.GONE);
			llSports.setVisibility(View.GONE);
            lvChannelView.setVisibility(View.VISIBLE);
        });

		//Channel Item Click
        lvChannelView.setOnItemClickListener((parent, view, position, id) -> {
            // Tabs are rebuilt for each channel picked. Each tab's text is its day in the "dd MMM
            // yyyy" format that filterDate compares against.
            tabLayout.removeAllTabs();
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            String last_topic_date_str = null;
            Date first_date = null;

            //Data For Date Tab
            selectedChannelItem = filteredChannelItem.get(position);
            // A tab is skipped only when its day equals the previous tab's. For example, topics on
            // day A, day A, day B give two tabs, A and B.
            for(ItemTopic topicItem : selectedChannelItem.m_arrItemTopic){
                if(topicItem.m_dateTopicStart == null){
                    continue;
                }
                if(topicItem.m_dateTopicStart.after(currentTime)){
                    // Stops at the first topic that has not started yet, so later entries are
                    // never examined.
                    break;
                }

                String current_topic_date_str = sdf.format(topicItem.m_dateTopicStart);
                if(last_topic_date_str != null && last_topic_date_str.equals(current_topic_date_str)){
                    continue;
                }

                if(last_topic_date_str == null){
                    // Remembers the earliest tab's topic so its day can be loaded below.
                    first_date = topicItem.m_dateTopicStart;
                }

                tabLayout.addTab(tabLayout.newTab().setText(current_topic_date_str));
                last_topic_date_str = current_topic_date_str;
            }

            // If no topic has started, no tab is added and filterDate is not called here.
            if(first_date != null){
                filterDate(sdf.format(first_date));
            }
            lvChannelView.setVisibility(View.GONE);
            llEpgLayout.setVisibility(View.VISIBLE);
        });

        //EPG Item CLicked
        lvEpgView.setOnItemClickListener((parent, view, position, id) -> {

            // position indexes filteredEpgItem, the same list the EPG adapter shows.
            final String url = Utils.makeCatchUpTVURL(CatchUpTVActivity.this, selectedChannelItem.m_sStreamID,
                    filteredEpgItem.get(position).m_dateTopicStart,
                    filteredEpgItem.get(position).m_dateTopicEnd);

            Intent intent = new Intent(CatchUpTVActivity.this, CatchUpTVPlayerActivity.class);
            intent.putExtra("streamUrl", url);
            intent.putExtra("videoName", filteredEpgItem.get(position).m_sTitle);
            // catchUpIndex is the entry's position within the list stored in
            // AppConstants.currentCatchUpList below.
            intent.putExtra("catchUpIndex", position);

            AppConstants.currentCatchUpItem = selectedChannelItem;
            // This stores a reference to filteredEpgItem itself, so refiltering here also changes
            // what the player sees.
            AppConstants.currentCatchUpList = filteredEpgItem;
            startActivity(intent);
        });

        //Tab View
        tabLayout.addOnTabSelectedListener(this);
    }

    /**
     * Any i other than 0 selects sports. Clearing and notifying first means the adapter never
     * shows channels from the previous category.
     */
    private void filterCategory(int i) {
        //filter Channel Item
	    currentId = i;
	    filteredChannelItem.clear();
	    catchUpChannelAdapter.notifyDataSetChanged();
        for(ChannelItem item : AppConstants.EPG_CATCH_UP_DATA){
            if((item.m_arrItemTopic.size() == 1) && (item.m_arrItemTopic.get(0).m_dateTopicStart == null)){
                continue;
            }

            if((item.m_arrItemTopic.get(0).m_dateTopicEnd).after(currentTime)){
                continue;
            }

            // The skip rules above match the counting in initControl.
            if(i == 0){
                //US
                if(item.m_sCategory_ID != null && item.m_sCategory_ID.equals("14")){
                    filteredChannelItem.add(item);
                }
            }else{
                //Sports
                if(item.m_sCategory_ID != null && item.m_sCategory_ID.equals("5")){
                    filteredChannelItem.add(item);
                }
            }
        }

        catchUpChannelAdapter.notifyDataSetChanged();
    }

    /**
     * A topic matches when its start, formatted as "dd MMM yyyy" in the default locale and zone,
     * equals the tab text. Topics without a start, or not started by currentTime, are never listed.
     */
    private void filterDate(String dateString) {
        filteredEpgItem.clear();
        // The list is emptied first. If no channel has been picked yet, it stays empty.
        catchUpEpgAdapter.notifyDataSetChanged();

        if(selectedChannelItem != null){
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            for(ItemTopic topicItem: selectedChannelItem.m_arrItemTopic){
                if(topicItem.m_dateTopicStart == null || topicItem.m_dateTopicStart.after(currentTime)){
                    continue;
                }

                String current_topic_date_str = sdf.format(topicItem.m_dateTopicStart);
                if(dateString.equals(current_topic_date_str)){
                    filteredEpgItem.add(topicItem);
                }
            }
        }

        catchUpEpgAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
		// The tab text is the formatted day, so it can be passed straight to filterDate. Every tab
		// added here is given text.
		filterDate(Objects.requireNonNull(tab.getText()).toString());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
