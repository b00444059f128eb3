/*
 * Builds grid cells for on-demand items, each with a cover image and a title over a translucent
 * background. Each call inflates a new single_grid cell, and the cell's overlay ImageView is
 * stored back into its DemandItem so code holding the item can reach the view.
 */
package com.zalvonor.tv.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.model.DemandItem;
import com.zalvonor.tv.utils.Utils;

import java.util.ArrayList;

public class DemandAdapter extends BaseAdapter
{
    private Activity activity;
    public ArrayList<DemandItem> list;

    public DemandAdapter(Activity activity, ArrayList<DemandItem> list)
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
        // The position doubles as the id, so ids change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = activity.getLayoutInflater().inflate(R.layout.single_grid, parent, false);

        ImageView img_cover = view.findViewById(R.id.img_sview);
        ImageView img_trans = view.findViewById(R.id.img_sviewtrans);
        TextView text_title = view.findViewById(R.id.text_title);
        text_title.setBackgroundResource(R.drawable.trans_text);

        // Accepts only positions below the list size: with 3 items, positions 0 to 2 bind and any
        // higher one returns an empty cell.
        if (this.list != null && this.list.size()-1 >= position)
        {
            // Stores the overlay of the cell most recently built for this item, overwriting any
            // earlier one.
            this.list.get(position).itrans = img_trans;

            text_title.setText(this.list.get(position).name);
            // A cover is requested only when stream_icon is longer than 5 characters; otherwise
            // the layout's own image stays.
            if (this.list.get(position).stream_icon.length() > 5)
                Utils.setNetworkImage(img_cover, this.list.get(position).stream_icon, R.drawable.default_thumb, 3, "");
        }

        return view;
    }
}
