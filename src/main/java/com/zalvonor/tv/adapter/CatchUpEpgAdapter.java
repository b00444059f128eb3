/*
 * Lists the programme entries of an ArrayItemTopic for catch-up, each row showing a title and a
 * time span. Rows are recycled through a holder kept as the row's tag, and each bind rewrites both
 * texts.
 */
package com.zalvonor.tv.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.model.ArrayItemTopic;
import com.zalvonor.tv.model.ItemTopic;
import com.zalvonor.tv.utils.Utils;

public class CatchUpEpgAdapter extends BaseAdapter
{

    private ArrayItemTopic arrayItemTopic;
    Activity activity;
    String tag;
    int m_oldFocusIndex;

    public CatchUpEpgAdapter(Activity activity,
                                 ArrayItemTopic arrayItemTopic, String tag) {
        this.activity = activity;
        this.arrayItemTopic = arrayItemTopic;
        this.tag = tag;
        // Starts at -1 and is not read again in this class.
        m_oldFocusIndex = -1;
    }

    @Override
    public int getCount() {

        return this.arrayItemTopic.size();
    }

    @Override
    public Object getItem(int pos) {

        return null;
    }

    @Override
    public long getItemId(int pos) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        EpgMenuViewHolder holder;

        if (convertView == null)
        {
            // A row is inflated only when none can be recycled, and the holder then saves its two
            // text views.
            convertView = activity.getLayoutInflater().inflate(R.layout.item_catchup_epg, null);
            holder = new EpgMenuViewHolder();

            holder.tvEpgNameView = convertView.findViewById(R.id.ID_EPG_NAME);
            holder.tvEpgTimeDurationView = convertView.findViewById(R.id.ID_EPG_DURATION);

            convertView.setTag(holder);
        }
        else
        {
            holder = (EpgMenuViewHolder) convertView.getTag();
        }

        final ItemTopic itemTopic = this.arrayItemTopic.get(position);

        holder.tvEpgNameView.setText(itemTopic.m_sTitle);

        // The span is the start and end times, each formatted by Utils.getShortTime and joined by
        // " - ". Both m_dateTopicStart and m_dateTopicEnd must be set on every ItemTopic.
        String strDuration = Utils.getShortTime(itemTopic.m_dateTopicStart.getTime()) + " - " +
                Utils.getShortTime(itemTopic.m_dateTopicEnd.getTime());

        holder.tvEpgTimeDurationView.setText(strDuration);
        return convertView;
    }

    private static class EpgMenuViewHolder {

        public TextView tvEpgNameView;
        public TextView tvEpgTimeDurationView;

    }

}
