/*
 * Shows a simple channel list in which each row holds a name and a thumbnail for one ChannelItem.
 * Rows are reused through a holder kept as their tag. Thumbnails with a URL go through
 * Utils.setNetworkImage, which is given the adapter's tag string; all others get the bundled
 * default.
 */
package com.zalvonor.tv.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.model.ChannelItem;
import com.zalvonor.tv.utils.Utils;

import java.util.ArrayList;

public class ChannelAdapter extends BaseAdapter
{

    private ArrayList<ChannelItem> channelInfoList;

    Activity activity;
    String tag;
    /**
     * Set to -1 at construction and not used elsewhere in this class.
     */
    int m_oldFocusIndex;

    public ChannelAdapter(Activity activity,
                          ArrayList<ChannelItem> channelInfoList, String tag) {
        this.activity = activity;
        this.channelInfoList = channelInfoList;
        this.tag = tag;
        m_oldFocusIndex = -1;
    }

    @Override
    public int getCount() {

        return this.channelInfoList.size();
    }

    @Override
    public Object getItem(int pos) {

        // No item objects or stable ids are offered, so every row reports id 0.
        return null;
    }

    @Override
    public long getItemId(int pos) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ChannelMenuViewHolder holder;

        if (convertView == null)
        {
            convertView = activity.getLayoutInflater().inflate(R.layout.channel_item_layout, null);
            holder = new ChannelMenuViewHolder();

            holder.tvchannelNameView = convertView.findViewById(R.id.ID_CHANNEL_NAME);
            holder.ivchannelThumbnailView = convertView.findViewById(R.id.ID_CHANNEL_THUMBNAIL);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ChannelMenuViewHolder) convertView.getTag();
        }

        ChannelItem channelItem = this.channelInfoList.get(position);
        if (channelItem.m_sStreamIcon != null && !channelItem.m_sStreamIcon.isEmpty())
        {
            // The URL is handed to Utils.setNetworkImage together with default_thumb as the
            // fallback, the number 2, and this adapter's tag; how they are applied is up to Utils.
            Utils.setNetworkImage(holder.ivchannelThumbnailView, channelItem.m_sStreamIcon, R.drawable.default_thumb, 2, this.tag);
        } else {
            // Resetting to the default image here keeps a recycled row from showing the previous
            // channel's logo.
            holder.ivchannelThumbnailView.setImageResource(R.drawable.default_thumb);
        }

        if (channelItem.m_sTvName != null && !channelItem.m_sTvName.isEmpty())
        {
            holder.tvchannelNameView.setText(channelItem.m_sTvName);
        }
        else
        {
            // A blank name is written for a null or empty m_sTvName so that recycled rows are
            // cleared.
            holder.tvchannelNameView.setText("");
        }

        return convertView;
    }

    private static class ChannelMenuViewHolder {

        public TextView tvchannelNameView;
        public ImageView ivchannelThumbnailView;

    }

}
