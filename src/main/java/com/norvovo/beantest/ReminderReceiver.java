/*
 * Schedules, cancels and delivers note reminders using AlarmManager broadcasts and a
 * high-importance notification channel. pending builds the same broadcast PendingIntent for a
 * given note id, so schedule and cancel address one alarm per note. onReceive either re-arms all
 * open reminders after boot or, for a reminder alarm, marks the note notified in UiStore and posts
 * a notification that opens MainActivity.
 */
package com.norvovo.beantest;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
    static final String CHANNEL = "important-marks";

    static PendingIntent pending(Context context, long id) {
        // The request code is the id cast to int, so ids equal in their low 32 bits share one
        // alarm.
        return PendingIntent.getBroadcast(context, (int) id,
                new Intent(context, ReminderReceiver.class).putExtra("note", id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(Context context, long id, long at) {
        // A time of zero or less means no reminder. Wall-clock time, waking the device and firing
        // even in idle.
        if (at > 0) ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(context, id));
    }

    static void cancel(Context context, long id) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending(context, id));
        // Removes both the alarm and any notification already posted under the same int id.
        context.getSystemService(NotificationManager.class).cancel((int) id);
    }

    static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "重要标记提醒",
                NotificationManager.IMPORTANCE_HIGH);
        // Calling this again with the same channel id does not add a second channel.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override public void onReceive(Context context, Intent intent) {
        try (UiStore store = new UiStore(context)) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                for (JSONObject note : store.rows("SELECT * FROM notes WHERE deleted=0 AND done=0 AND due>0 AND notified=0"))
                    schedule(context, note.optLong("id"), Math.max(System.currentTimeMillis() + 1000, note.optLong("due")));
                return;
            }
            long id = intent.getLongExtra("note", -1);
            // Matches only a note still open and not yet notified, so a repeated alarm posts
            // nothing.
            for (JSONObject note : store.rows("SELECT * FROM notes WHERE id=? AND deleted=0 AND done=0 AND notified=0", "" + id)) {
                // The note is marked notified before posting, so it stays marked even if posting
                // fails.
                store.notified(id); channel(context);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
                // stacking a new one.
                Intent open = new Intent(context, MainActivity.class).putExtra("open_notifications", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle("声应 · 重要标记提醒")
                        .setContentText(note.optString("text")).setStyle(new Notification.BigTextStyle().bigText(note.optString("text")))
                        .setContentIntent(PendingIntent.getActivity(context, (int) id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                        .setAutoCancel(true);
                // A SecurityException, such as when notification permission is denied, is ignored
                // and nothing is shown.
                try { context.getSystemService(NotificationManager.class).notify((int)id, builder.build()); } catch (SecurityException ignored) {}
            }
        }
    }
}
