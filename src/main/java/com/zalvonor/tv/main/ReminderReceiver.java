/*
 * Shows a reminder dialog for the program at the head of AppConstants.REMINDER_TOPIC_ARRAY when a
 * "ReminderAction" broadcast arrives, on the activity registered through setActivityContext. The
 * dialog and its views are built on the first broadcast and reused. Each show refreshes them from
 * the head topic and its channel in EPGDATA. Confirming opens or switches to that channel
 * depending on the host activity, while cancelling does not. Both buttons remove the head topic
 * and dismiss the dialog, which notifies the host.
 */
package com.zalvonor.tv.main;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zalvonor.tv.R;
import com.zalvonor.tv.model.ChannelItem;
import com.zalvonor.tv.model.ItemTopic;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Objects;

public class ReminderReceiver extends BroadcastReceiver {

    private TextView tvReminderBtn;
    private TextView tvCurrentTime;
    /**
     * Host activity for the dialog; while it is null every broadcast is ignored.
     */
    private BaseActivity activityContext;
    private Dialog reminderDlg;
    /**
     * Position of the reminder's channel in EPGDATA, set by updateCurrentTopicInfo and passed on
     * as "ChannelIndex".
     */
    private int streamIndex = -1;
    private TextView tvChannelNumber;
    private TextView tvChannelName;
    private TextView tvEpgName;
    private TextView tvEpgDuration;
    private TextView tvEpgDescription;
    private ImageView ivChannelThumb;

    public void setActivityContext(BaseActivity activityContext)
    {
        this.activityContext = activityContext;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!Objects.equals(intent.getAction(), "ReminderAction") || activityContext == null) return;
        // Built once; later broadcasts reuse the dialog and only update its contents.
        if (reminderDlg == null) {
            LayoutInflater layoutInflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rootLayout = layoutInflater.inflate(R.layout.reminder_alert_dialog, null, false);
            ivChannelThumb = rootLayout.findViewById(R.id.ID_CHANNEL_THUMBNAIL);
            tvChannelName = rootLayout.findViewById(R.id.ID_CHANNEL_NAME);
            tvChannelNumber = rootLayout.findViewById(R.id.ID_CHANNEL_NUMBER);
            tvEpgName = rootLayout.findViewById(R.id.ID_TEXT_VIEW_EPG_NAME);
            tvEpgDuration = rootLayout.findViewById(R.id.ID_TEXT_VIEW_TIME);
            tvEpgDescription = rootLayout.findViewById(R.id.ID_TEXT_VIEW_DESCRIPTION);
            tvReminderBtn = rootLayout.findViewById(R.id.ID_BUTTON_REMIND);
            TextView tvCancelBtn = rootLayout.findViewById(R.id.ID_BUTTON_REMOVE);
            tvCurrentTime = rootLayout.findViewById(R.id.ID_TEXT_VIEW_CURRENT_TIME);
            tvReminderBtn.setOnClickListener(view -> {
                // From the guide, the channel filter resets to all channels before the player
                // opens for a result. Inside the live player, the channel switches in place. From
                // any other screen, the filtered EPG list becomes an in-order copy of EPGDATA, so
                // streamIndex points at the same channel in both.
                if (activityContext instanceof TvGuideActivity) {
                    ((TvGuideActivity) activityContext).filterChannel(activityContext.getString(R.string.all_channels));
                    Intent playerIntent = new Intent(activityContext, LivePlayerActivity.class);
                    playerIntent.putExtra("ChannelIndex", streamIndex);
                    activityContext.startActivityForResult(playerIntent, AppConstants.REQUEST_LIVE_CODE);
                } else if (activityContext instanceof LivePlayerActivity) {
                    ((LivePlayerActivity) activityContext).updatedCurrentChannel(streamIndex);
                } else  {

                    AppConstants.EPG_FILTERED_DATA.clear();
                    AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);

                    Intent playerIntent = new Intent(activityContext, LivePlayerActivity.class);
                    playerIntent.putExtra("ChannelIndex", streamIndex);
                    activityContext.startActivity(playerIntent);
                }
                // Index 0 is the topic being shown, so removing it advances the queue to the next
                // reminder.
                AppConstants.REMINDER_TOPIC_ARRAY.remove(0);
                reminderDlg.dismiss();
            });

            tvCancelBtn.setOnClickListener(view -> {
                AppConstants.REMINDER_TOPIC_ARRAY.remove(0);
                reminderDlg.dismiss();
            });
            reminderDlg = new Dialog(activityContext, R.style.Theme_CustomDialog);
            reminderDlg.setContentView(rootLayout);
            // Every dismissal, by either button or otherwise, reports back to the host activity.
            reminderDlg.setOnDismissListener(dialog -> activityContext.reminderDialogClosed());
        }
        // Shown only when the topic's channel exists and the dialog is not already up; a broadcast
        // while it is showing just refreshes its text.
        if (updateCurrentTopicInfo(activityContext) && !reminderDlg.isShowing()) {
            reminderDlg.show();
            tvReminderBtn.requestFocus();
        }

    }

    private boolean updateCurrentTopicInfo (Context context) {

        // Requires at least one queued reminder at index 0.
        ItemTopic topic = AppConstants.REMINDER_TOPIC_ARRAY.get(0);
        ChannelItem channelItem = null;
        streamIndex = 0;
        // Linear search by EPG channel ID, counting skipped items: a match at the third channel
        // leaves streamIndex at 2. Without a match it returns false and the dialog keeps its old
        // contents.
        for (ChannelItem item : AppConstants.EPGDATA) {
            if (item.m_sEPGChannelID.equals(topic.m_sChannelID)) {
                channelItem = item;
                break;
            }
            streamIndex++;
        }
        if (channelItem == null) {
            return false;
        }

        // A cached bitmap is used directly. Otherwise a Picasso target is stored in
        // CHANNEL_IMAGE_TARGET_CACHE, which keeps a strong reference until it loads or fails,
        // since Picasso holds targets only weakly.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {

            Bitmap loadedBitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(channelItem.m_sStreamIcon);
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), loadedBitmap);
            ivChannelThumb.setBackground(drawable);

        } else if  (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {

            final ChannelItem targetItem = channelItem;
            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(channelItem.m_sStreamIcon, new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Caches the bitmap so later reminders for this icon skip loading, then drops
                    // the target.
                    AppConstants.CHANNEL_IMAGE_CACHE.put(targetItem.m_sStreamIcon, bitmap);
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    ivChannelThumb.setBackground(drawable);
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(targetItem.m_sStreamIcon);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(targetItem.m_sStreamIcon);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
            // Loading starts only for a non-empty icon URL; without one the target leaves the map
            // again.
            if (channelItem.m_sStreamIcon != null && !channelItem.m_sStreamIcon.isEmpty()) {
                Utils.loadImageInto(context, channelItem.m_sStreamIcon,
                        context.getResources().getDimensionPixelOffset(R.dimen.img_size_170dp),
                        context.getResources().getDimensionPixelSize(R.dimen.img_size_45dp),
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(channelItem.m_sStreamIcon));
            } else {
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
            }

        }

        tvChannelName.setText(channelItem.m_sTvName);
        tvChannelNumber.setText(channelItem.m_sTvNum);
        tvEpgName.setText(topic.m_sTitle);
        // The time line reads day of month, short month and weekday name, then the 12-hour start
        // and end such as "09:30 PM - 10:00 PM", all in the default locale.
        String epgDay = (String) DateFormat.format("EEEE", topic.m_dateTopicStart);
        String epgDate = (String) DateFormat.format("dd", topic.m_dateTopicStart);
        String epgMonth = (String) DateFormat.format("MMM", topic.m_dateTopicStart);

        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        tvEpgDuration.setText(epgDate + " " + epgMonth + ", " + epgDay + " " + sdf.format(topic.m_dateTopicStart) + " - " + sdf.format(topic.m_dateTopicEnd));
        tvEpgDescription.setText(topic.m_sDescription);
        // Current clock time shown alongside the program.
        String time = Utils.getShortTime(Utils.CurrentTime().getTime());
        tvCurrentTime.setText(time);
        return true;
    }
}
