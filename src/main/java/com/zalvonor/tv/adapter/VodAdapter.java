package com.zalvonor.tv.adapter;

import android.app.Activity;

import com.zalvonor.tv.model.YoutubeItem;

import java.util.ArrayList;

/**
 * Grid adapter for catalogue movies, held as YoutubeItems: the same cells as YoutubeAdapter.
 */
public class VodAdapter extends YoutubeAdapter
{
    public VodAdapter(Activity activity, ArrayList<YoutubeItem> list)
    {
        super(activity, list);
    }
}
