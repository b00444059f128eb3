/*
 * Builds grid cells for the seasons of a series, each with a cover and a three-line description.
 * Every getView call inflates a new season_grid cell. Each SeasonItem's itrans field is given the
 * overlay ImageView of its latest cell, so other code can reach it through the item.
 */
package com.zalvonor.tv.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.model.SeasonItem;
import com.zalvonor.tv.utils.Utils;

import java.util.ArrayList;

public class SeasonAdapter extends BaseAdapter
{
    private Activity activity;
    public ArrayList<SeasonItem> list;

    public SeasonAdapter(Activity activity, ArrayList<SeasonItem> list)
    {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Position doubles as the id, which changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = activity.getLayoutInflater().inflate(R.layout.season_grid, parent, false);

        ImageView img_cover = view.findViewById(R.id.img_sview);
        ImageView img_trans = view.findViewById(R.id.img_sviewtrans);
        TextView text_season = view.findViewById(R.id.txt_season);

        // Only a position below the list size is bound; with 2 seasons, positions 0 and 1 bind.
        if (this.list != null && this.list.size()-1 >= position)
        {
            this.list.get(position).itrans = img_trans;
            // Covers of 5 characters or fewer are skipped, so the layout's default image remains.
            if (this.list.get(position).cover.length() > 5)
                Utils.setNetworkImage(img_cover, this.list.get(position).cover,
                        R.drawable.default_thumb, 3, "");

            // Three lines are built: for a season named "Season 1" with episode_count 8, the text
            // is "Season 1", then "Episode Counts: 8", then "Air Date: " followed by air_date as
            // stored.
            text_season.setText(this.list.get(position).name + "\n" +
                    "Episode Counts: " + this.list.get(position).episode_count + "\n" +
                    "Air Date: " + this.list.get(position).air_date);

        }

        return view;
    }
}
