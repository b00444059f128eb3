/*
 * Feeds catch-up channel rows to a list widget, each showing a logo, a channel number and a name
 * for one ChannelItem of the given ArrayChannelItem. getView reuses rows through a view holder
 * stored as the row's tag. Logos come from two static maps in AppConstants keyed by icon URL:
 * CHANNEL_IMAGE_CACHE holds finished bitmaps, and CHANNEL_IMAGE_TARGET_CACHE holds the Picasso
 * Target of each load still running. A cached bitmap is drawn at once, otherwise a Target is
 * registered and Utils.loadImageInto starts the load, whose callbacks fill the cache and clear the
 * pending entry.
 */
package com.zalvonor.tv.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zalvonor.tv.R;
import com.zalvonor.tv.model.ArrayChannelItem;
import com.zalvonor.tv.model.ChannelItem;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

public class CatchUpChannelAdapter extends BaseAdapter
{

    private ArrayChannelItem channelInfoList;
    Activity activity;
    String tag;
    /**
     * Starts at -1; nothing in this file reads or changes it afterwards.
     */
    int m_oldFocusIndex;

    public CatchUpChannelAdapter(Activity activity,
                          ArrayChannelItem channelInfoList, String tag) {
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

        // No item objects are exposed, so the list's getItemAtPosition yields null and every row
        // reports id 0.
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

        // A new row is inflated only when the widget has none to recycle; its three child views
        // are looked up once and kept in the holder.
        if (convertView == null)
        {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_catchup_channel, null);
            holder = new ChannelMenuViewHolder();

            holder.ivchannelThumbnailView = convertView.findViewById(R.id.ID_LOGO_IMAGE);
            holder.tvchannelNumberView = convertView.findViewById(R.id.ID_CHANNEL_NUMBER);
            holder.tvchannelNameView = convertView.findViewById(R.id.ID_CHANNEL_NAME);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ChannelMenuViewHolder) convertView.getTag();
        }

        final ChannelItem channelItem = this.channelInfoList.get(position);
        // A recycled row drops the previous channel's logo and default image, and is marked with
        // this channel's icon so a late load for another channel leaves it alone.
        holder.ivchannelThumbnailView.setImageDrawable(null);
        holder.ivchannelThumbnailView.setBackground(null);
        // This tag sits on the ImageView, not on the row, so it does not collide with the holder
        // stored on convertView.
        holder.ivchannelThumbnailView.setTag(channelItem.m_sStreamIcon);

        if (channelItem.m_sStreamIcon != null && !channelItem.m_sStreamIcon.isEmpty())
        {
            // Logos are drawn as the ImageView's background, while the default thumbnail below
            // goes in as its image drawable.
            if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {

                Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(channelItem.m_sStreamIcon);
                BitmapDrawable mBitDrawable = new BitmapDrawable(activity.getResources(), bitmap);
                holder.ivchannelThumbnailView.setBackground(mBitDrawable);

            } else {
                if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon))
                {

                    // Keyed by URL, so while a load for the same URL is still pending, a second
                    // row asking for it replaces the entry and starts another load; the map keeps
                    // the Target reachable until a callback removes it.
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(channelItem.m_sStreamIcon, new Target() {

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }

                                // On success the bitmap is cached for later rows with the same
                                // URL, and its target entry is removed, so the map holds only
                                // pending loads. The row shows it only while it still shows this
                                // channel.
                                @Override
                                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                                            AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, bitmap);

                                            BitmapDrawable mBitDrawable = new BitmapDrawable(activity.getResources(), bitmap);

                                            if (channelItem.m_sStreamIcon.equals(holder.ivchannelThumbnailView.getTag()))
                                                holder.ivchannelThumbnailView.setBackground(mBitDrawable);
                                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                                }

                                // A failed load caches nothing, leaves the row's current image as it
                                // is and drops its target entry.
                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                                }
                            });

                    if (channelItem.m_sStreamIcon != null && !channelItem.m_sStreamIcon.isEmpty()) {

                        // Both sizes convert dp to pixels: getDimensionPixelOffset truncates and
                        // getDimensionPixelSize rounds. The Target passed is the one put in the
                        // map just above.
                        Utils.loadImageInto(activity,
                                channelItem.m_sStreamIcon,
                                activity.getResources().getDimensionPixelOffset(R.dimen.img_size_170dp),
                                activity.getResources().getDimensionPixelSize(R.dimen.img_size_45dp),
                                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(channelItem.m_sStreamIcon));
                    }

                }
            }

        } else {
            // With no icon URL the row shows the bundled default thumbnail; the earlier resets
            // keep a recycled row from also showing an old logo behind it.
            holder.ivchannelThumbnailView.setImageResource(R.drawable.default_thumb);
        }


        if (channelItem.m_sTvNum != null && !channelItem.m_sTvNum.isEmpty())
        {
            holder.tvchannelNumberView.setText(channelItem.m_sTvNum);

        }else
        {
            // Empty text is set explicitly so a recycled row never keeps the previous channel's
            // number; the name below follows the same rule.
            holder.tvchannelNumberView.setText("");
        }

        if (channelItem.m_sTvName != null && !channelItem.m_sTvName.isEmpty())
        {
            holder.tvchannelNameView.setText(channelItem.m_sTvName);
        }
        else
        {
            holder.tvchannelNameView.setText("");
        }

        return convertView;
    }

    /**
     * Stored as the row's tag so findViewById runs only when a row is first inflated, not on each
     * bind.
     */
    private static class ChannelMenuViewHolder {

        public ImageView ivchannelThumbnailView;
        public TextView tvchannelNumberView;
        public TextView tvchannelNameView;

    }

}
