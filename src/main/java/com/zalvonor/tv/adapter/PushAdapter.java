/*
 * Renders notification messages as rows, each showing a title, a body and a date string from one
 * PushItem. Each call inflates a new single_news row. When the list holds exactly one message, the
 * body view's height comes from that item's height field.
 */
package com.zalvonor.tv.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.model.PushItem;

import java.util.ArrayList;

public class PushAdapter extends BaseAdapter
{
    private Activity activity;
    public ArrayList<PushItem> list;

    public PushAdapter(Activity activity, ArrayList<PushItem> list)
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
        // Ids equal positions, so the same message gets a new id after reordering.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = activity.getLayoutInflater().inflate(R.layout.single_news, parent, false);

        TextView text_title = view.findViewById(R.id.text_title);
        TextView text_content = view.findViewById(R.id.text_content);
        TextView text_days = view.findViewById(R.id.text_days);

        // Applies only to a one-item list, where position is always 0. The cast requires that
        // text_content's parent is a LinearLayout in single_news.
        if (this.list.size() == 1)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)text_content.getLayoutParams();
            // The height from item 0 is used as the body's layout height, in whatever units that
            // field carries.
            params.height = this.list.get(0).height;
            text_content.setLayoutParams(params);
        }

        if (this.list != null)
        {
            // Title, content and update text are copied as they are from the item at this
            // position.
            text_title.setText(this.list.get(position).push_title);
            text_content.setText(this.list.get(position).push_content);
            text_days.setText(this.list.get(position).push_update);
        }

        return view;
    }
}
