package com.zalvonor.tv.main;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.google.gson.Gson;
import com.zalvonor.tv.model.ItemTopic;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

/**
 * Base of the screens that show reminders. While resumed it hosts a ReminderReceiver and sends the
 * "ReminderAction" broadcast when the first reminder of REMINDER_TOPIC_ARRAY starts.
 */
public class BaseActivity extends Activity {

    private final ReminderReceiver reminderReceiver = new ReminderReceiver();
    private final Handler reminderHandler = new Handler();
    private ItemTopic announcedReminder;
    private final Runnable reminderRunnable = () -> sendBroadcast(new Intent("ReminderAction").setPackage(getPackageName()));

    @Override
    protected void onResume() {
        super.onResume();
        reminderReceiver.setActivityContext(this);
        registerReceiver(reminderReceiver, new IntentFilter("ReminderAction"));
        scheduleReminder();
    }

    @Override
    protected void onPause() {
        super.onPause();
        reminderHandler.removeCallbacks(reminderRunnable);
        unregisterReceiver(reminderReceiver);
    }

    /**
     * Plans the broadcast for the first reminder's start, at once when that has passed. A later
     * call replaces the plan, so a screen that changes the reminders calls it again.
     */
    protected void scheduleReminder() {
        reminderHandler.removeCallbacks(reminderRunnable);
        if (AppConstants.REMINDER_TOPIC_ARRAY.isEmpty())
            return;
        announcedReminder = AppConstants.REMINDER_TOPIC_ARRAY.get(0);
        long delay = announcedReminder.m_dateTopicStart.getTime() - Utils.CurrentTime().getTime();
        reminderHandler.postDelayed(reminderRunnable, Math.max(delay, 0));
    }

    /**
     * Called by the ReminderReceiver when its dialog closes. Once Remind or Remove has consumed the
     * announced reminder, saves what is left where the logins load it from and plans the next one.
     * Closed with BACK, the reminder stays first and shows again at the next resume.
     */
    void reminderDialogClosed() {
        if (!AppConstants.REMINDER_TOPIC_ARRAY.isEmpty() && AppConstants.REMINDER_TOPIC_ARRAY.get(0) == announcedReminder)
            return;
        saveReminders();
    }

    /**
     * Saves REMINDER_TOPIC_ARRAY where the logins load it from, then plans its first reminder.
     */
    protected void saveReminders() {
        Utils.setSharePreferenceValue(this, AppConstants.REMINDER_ARRAY, new Gson().toJson(AppConstants.REMINDER_TOPIC_ARRAY));
        scheduleReminder();
    }
}
