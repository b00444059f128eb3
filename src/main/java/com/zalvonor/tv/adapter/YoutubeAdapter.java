/*
 * Builds the grid cells for a list of YoutubeItems. Each getView call inflates a fresh single_grid
 * cell, sets the item's name as the title, and loads its icon from the network. It also stores the
 * cell's overlay image in the item, so each item keeps a link to its most recently built cell.
 */
package com.zalvonor.tv.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.model.YoutubeItem;
import com.zalvonor.tv.utils.Utils;

import java.util.ArrayList;

/**
 * Grid adapter for videos; each cell shows a YoutubeItem's icon and name in single_grid.
 */
public class YoutubeAdapter extends BaseAdapter
{
    private Activity activity;
    public ArrayList<YoutubeItem> list;

    public YoutubeAdapter(Activity activity, ArrayList<YoutubeItem> list)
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
        // The id is simply the position, so ids follow list order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A new cell is inflated on every call, and convertView is not reused.
        View view = activity.getLayoutInflater().inflate(R.layout.single_grid, parent, false);

        ImageView img_cover = view.findViewById(R.id.img_sview);
        ImageView img_trans = view.findViewById(R.id.img_sviewtrans);
        TextView text_title = view.findViewById(R.id.text_title);
        text_title.setBackgroundResource(R.drawable.trans_text);

        // A null list or a position past the end leaves an untitled cell. For example, with size 3
        // and position 3, 3-1 >= 3 fails.
        if (this.list != null && this.list.size()-1 >= position)
        {
            // The overlay is replaced each time this item's cell is rebuilt.
            this.list.get(position).itrans = img_trans;

            text_title.setText(this.list.get(position).name);
            // An icon of 5 characters or fewer, such as a movie without a backdrop, leaves the
            // layout's image.
            if (this.list.get(position).icon.length() > 5)
                Utils.setNetworkImage(img_cover, this.list.get(position).icon, R.drawable.default_thumb, 3, "");
        }

        return view;
    }
}
