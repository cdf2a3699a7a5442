/*
 * Drives ReminderReceiver directly against notes written through UiStore. A reminder intent for an
 * open note posts one notification carrying the note's text. Repeated, deleted and done notes post
 * nothing. A boot broadcast schedules alarms only for notes that are open, have a due time and
 * have not yet been notified.
 */
package com.norvovo.beantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void postsOnceAndSkipsDeletedAndDoneNotes() {
        long open, deleted, done;
        try (UiStore store = new UiStore(app)) {
            // The arguments are text, due time and two empty strings; a due time of 1 ms is long
            // past, so the reminder is already due.
            open = store.addNote("取药", 1, "", "");
            deleted = store.addNote("已删", 1, "", "");
            done = store.addNote("已办", 1, "", "");
            store.noteFlag(deleted, "deleted", 1);
            store.done(done, true);
        }
        ReminderReceiver receiver = new ReminderReceiver();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        receiver.onReceive(app, new Intent(app, ReminderReceiver.class).putExtra("note", open));
        // The notification's text must be the note text, and tapping it must open an intent
        // flagged open_notifications.
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("取药", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(posted.contentIntent).getSavedIntent().getBooleanExtra("open_notifications", false));
        // Clearing the shadow's list means the count below sees only what the next intents post.
        manager.cancelAll();
        // The open note is asked for again and must stay silent because it was already posted
        // once; the deleted and done notes must never post.
        for (long id : new long[]{open, deleted, done})
            receiver.onReceive(app, new Intent(app, ReminderReceiver.class).putExtra("note", id));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test public void bootReschedulesOpenNotes() {
        // Now is read once, so the due times below and the trigger checks share one reference
        // point.
        long now = System.currentTimeMillis(), later, overdue;
        try (UiStore store = new UiStore(app)) {
            // Five notes are made, but only later and overdue should be scheduled: the others are
            // done, have no due time (0) or are already notified.
            later = store.addNote("稍后", now + 600_000, "", "");
            overdue = store.addNote("过期", now - 60_000, "", "");
            store.done(store.addNote("已办", now + 600_000, "", ""), true);
            store.addNote("无提醒", 0, "", "");
            store.notified(store.addNote("已提醒", now - 60_000, "", ""));
        }
        new ReminderReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // The note id is read back from the alarm's PendingIntent extra, with -1 when it is
            // absent.
            long id = shadowOf(alarm.operation).getSavedIntent().getLongExtra("note", -1);
            // A future note keeps its exact due time, but the overdue one must be set at least
            // 1000 ms ahead rather than in the past.
            if (id == later) assertEquals(now + 600_000, alarm.getTriggerAtMs());
            else assertTrue(id == overdue && alarm.getTriggerAtMs() >= now + 1000);
        }
    }
}
