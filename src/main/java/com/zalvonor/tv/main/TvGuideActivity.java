package com.zalvonor.tv.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvonor.tv.R;
import com.zalvonor.tv.adapter.ChannelAdapter;
import com.zalvonor.tv.adapter.MainMenuAdapter;
import com.zalvonor.tv.model.ChannelItem;
import com.zalvonor.tv.model.ItemTopic;
import com.zalvonor.tv.model.LiveCategoryInfo;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Live TV guide: categories, the channels of the chosen one (AppConstants.EPG_FILTERED_DATA) and
 * the selected channel's programmes. A channel plays in LivePlayerActivity; a programme sets a
 * reminder, plays from its beginning, or plays its channel, by its time.
 */
public class TvGuideActivity extends BaseActivity {
    private ListView lvChannel, lvProgramme;
    private ChannelAdapter channelAdapter;
    private ArrayAdapter<String> programmeAdapter;
    private final ArrayList<String> programmeRows = new ArrayList<>();
    /**
     * Index into EPG_FILTERED_DATA of the channel whose programmes are shown.
     */
    private int selectedChannelIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_guide);
        ListView lvCategory = findViewById(R.id.ID_CATEGORY_LIST);
        lvChannel = findViewById(R.id.ID_CHANNLE_LIST);
        lvProgramme = findViewById(R.id.ID_EPG_LIST);

        // The first two entries are filters of their own; each server category filters by its id.
        final ArrayList<String> categoryIds = new ArrayList<>();
        ArrayList<String> categoryNames = new ArrayList<>();
        categoryIds.add(getString(R.string.all_channels));
        categoryIds.add(getString(R.string.favorites));
        categoryNames.addAll(categoryIds);
        for (LiveCategoryInfo category : AppConstants.CHANNEL_CATEGORY_LIST) {
            categoryIds.add(category.m_sCategroyID);
            categoryNames.add(category.m_sCategroyName);
        }
        lvCategory.setAdapter(new MainMenuAdapter(this, categoryNames));
        lvCategory.setOnItemClickListener((parent, view, position, id) -> filterChannel(categoryIds.get(position)));

        channelAdapter = new ChannelAdapter(this, AppConstants.EPG_FILTERED_DATA, "guide");
        lvChannel.setAdapter(channelAdapter);
        lvChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedChannelIndex = position;
                showProgrammes();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        lvChannel.setOnItemClickListener((parent, view, position, id) -> {
            selectChannel(position);
            playChannel(position, -1);
        });
        lvChannel.setOnItemLongClickListener((parent, view, position, id) -> {
            toggleFavorite(position);
            return true;
        });

        programmeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, programmeRows);
        lvProgramme.setAdapter(programmeAdapter);
        lvProgramme.setOnItemClickListener((parent, view, position, id) -> openProgramme(position));

        filterChannel(getString(R.string.all_channels));
    }

    /**
     * Refills EPG_FILTERED_DATA from EPGDATA: every channel for all_channels, the favourite ones for
     * favorites, else those of categoryId. Category "17" is refused while the parental lock is on.
     */
    public void filterChannel(String categoryId) {
        if (categoryId.equals("17") && Utils.getSharePreferenceValue(this, AppConstants.PARENTAL_LOCK, "false").equals("true")) {
            Toast.makeText(this, "Parental Lock is on", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean all = categoryId.equals(getString(R.string.all_channels));
        boolean favorites = categoryId.equals(getString(R.string.favorites));
        AppConstants.EPG_FILTERED_DATA.clear();
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            if (favorites ? AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sStreamID)
                    : all || (channelItem.m_sCategory_ID != null && channelItem.m_sCategory_ID.equalsIgnoreCase(categoryId))) {
                AppConstants.EPG_FILTERED_DATA.add(channelItem);
            }
        }
        channelAdapter.notifyDataSetChanged();
        selectChannel(0);
    }

    private void selectChannel(int index) {
        selectedChannelIndex = index;
        lvChannel.setSelection(index);
        showProgrammes();
    }

    /**
     * Lists the selected channel's programmes as "day start - end  title", selecting the current
     * one. Undated entries, such as "No Program" or a sports header, show their title alone.
     */
    private void showProgrammes() {
        programmeRows.clear();
        int current = 0;
        if (selectedChannelIndex < AppConstants.EPG_FILTERED_DATA.size()) {
            ChannelItem channelItem = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex);
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEE dd MMM hh:mm a");
            for (ItemTopic topic : channelItem.m_arrItemTopic) {
                programmeRows.add(topic.m_dateTopicStart == null || topic.m_dateTopicEnd == null ? topic.m_sTitle
                        : dayFormat.format(topic.m_dateTopicStart) + " - " + Utils.getShortTime(topic.m_dateTopicEnd.getTime()) + "  " + topic.m_sTitle);
            }
            current = Math.max(channelItem.getCurrentTopicIndex(), 0);
        }
        programmeAdapter.notifyDataSetChanged();
        lvProgramme.setSelection(current);
    }

    /**
     * watchFromBeginning is the programme index to replay, or -1 for the live stream.
     */
    private void playChannel(int channelIndex, int watchFromBeginning) {
        Intent intent = new Intent(this, LivePlayerActivity.class);
        intent.putExtra(AppConstants.TAG_CHANNEL_INDEX, channelIndex);
        intent.putExtra(AppConstants.TAG_WATCH_FROM_BEGINNING, watchFromBeginning);
        startActivityForResult(intent, AppConstants.REQUEST_LIVE_CODE);
    }

    /**
     * A programme still to come sets a reminder. One that has started plays from its beginning
     * on an archive channel, and live while it airs on another. Fillers do nothing.
     */
    private void openProgramme(int position) {
        ChannelItem channelItem = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex);
        ItemTopic topic = channelItem.m_arrItemTopic.get(position);
        if (topic.m_dateTopicStart == null || topic.m_sTitle.equals("No Program"))
            return;
        Date now = Utils.CurrentTime();
        if (topic.m_dateTopicStart.after(now)) {
            addReminder(topic);
        } else if ("1".equals(channelItem.m_sTVArchive)) {
            playChannel(selectedChannelIndex, position);
        } else if (topic.m_dateTopicEnd.after(now)) {
            playChannel(selectedChannelIndex, -1);
        }
    }

    /**
     * Keeps REMINDER_TOPIC_ARRAY in start order and saves it where the logins load it from.
     */
    private void addReminder(ItemTopic topic) {
        int index = 0;
        while (index < AppConstants.REMINDER_TOPIC_ARRAY.size()
                && !AppConstants.REMINDER_TOPIC_ARRAY.get(index).m_dateTopicStart.after(topic.m_dateTopicStart))
            index++;
        AppConstants.REMINDER_TOPIC_ARRAY.add(index, topic);
        saveReminders();
        Toast.makeText(this, "Reminder set: " + topic.m_sTitle, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds or removes the channel's stream id, saved comma-joined where the logins load it from.
     */
    private void toggleFavorite(int channelIndex) {
        if (channelIndex < 0 || channelIndex >= AppConstants.EPG_FILTERED_DATA.size())
            return;
        String streamId = AppConstants.EPG_FILTERED_DATA.get(channelIndex).m_sStreamID;
        boolean removed = AppConstants.FAVORITE_CHANNEL_ARRAY.remove(streamId);
        if (!removed)
            AppConstants.FAVORITE_CHANNEL_ARRAY.add(streamId);
        Utils.setSharePreferenceValue(this, AppConstants.FAVORITE_ARRAY, TextUtils.join(",", AppConstants.FAVORITE_CHANNEL_ARRAY));
        Toast.makeText(this, removed ? "Removed from Favorites" : "Added to Favorites", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleFavorite(selectedChannelIndex);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The player returns the channel it was on last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.REQUEST_LIVE_CODE && resultCode == RESULT_OK && data != null) {
            channelAdapter.notifyDataSetChanged();
            selectChannel(data.getIntExtra(AppConstants.TAG_CHANNEL_INDEX, 0));
        }
    }
}
