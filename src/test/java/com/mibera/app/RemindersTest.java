/*
 * Robolectric tests of the reminder path: writing an agenda through Store arms one AlarmManager
 * alarm, delivering that alarm posts a notification, and later writes or settings decide what is
 * armed or shown. Each test inherits app, json, drain, awaitReminders, widget and text from
 * Fixture. phone() runs before every test, so each starts with exact alarms allowed and
 * notification permission granted, and a test denies or re-grants the permission itself. fire()
 * stands in for the alarm going off, then waits for the queued reminder work so the assertions
 * that follow see its result.
 */
package com.mibera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import java.time.Instant;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

public class RemindersTest extends Fixture {
    /**
     * Shadow of the app's AlarmManager, rebuilt in phone() before each test; tests read armed
     * alarms and their trigger times through it.
     */
    private ShadowAlarmManager alarms;

    @Before public void phone() {
        alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        // This is a static setting on the shadow, so it is set again before every test rather than
        // kept from an earlier one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** A meeting starting in ten minutes with the default 15-minute reminder, so it is due now. */
    private JSONObject meetingSoon() {
        // With the 15-minute default the due time is start minus 900,000 ms, which is now minus
        // 300,000 ms, five minutes in the past, so the plan treats the reminder as due at once.
        long start = System.currentTimeMillis() + 10 * 60_000L;
        // start_at is written with Instant.toString as an ISO-8601 UTC instant, and it does not
        // match the date and time fields; the "Starts in 10 minutes" check below only passes
        // because the reminder is timed from start_at.
        return json("{\"ownerId\":\"o1\",\"preferences\":{\"timezone\":\"UTC\"},\"items\":[{\"id\":\"m\",\"title\":\"Planning\",\"date\":\"2026-12-17\",\"time\":\"10:00\",\"start_at\":\""
                + Instant.ofEpochMilli(start) + "\"}]}");
    }

    /**
     * Notifications the shadow NotificationManager currently holds; cancelAll empties this list,
     * which the later emptiness checks depend on.
     */
    private List<Notification> posted() {
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The armed alarm goes off: its broadcast reaches ReminderReceiver. */
    private void fire() throws Exception {
        // Fails first if nothing is armed, so a test cannot pass by sending the broadcast with no
        // alarm behind it.
        assertNotNull(alarms.peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(app, ReminderReceiver.class).setAction(NativeReminders.ACTION));
        // Idling the main looper runs the receiver's onReceive; draining the queue afterwards
        // waits for the background work it started.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        drain(NativeReminders.QUEUE);
    }

    @Test public void thePlanArmsOneAlarmWhichPostsTheDueReminderAndWithdrawsItWhenItLeaves() throws Exception {
        Store.write(app, meetingSoon());
        awaitReminders();
        // One item due now gives exactly one alarm, and next_reminder_at records that an alarm is
        // armed.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(Store.prefs(app).contains("next_reminder_at"));
        fire();
        Notification reminder = posted().get(0);
        assertEquals("Planning", reminder.extras.getString(Notification.EXTRA_TITLE));
        // Only the prefix is checked, because the time after the separator is formatted from a
        // start that depends on the current clock.
        assertTrue(reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Starts in 10 minutes · "));
        assertEquals(Notification.VISIBILITY_PRIVATE, reminder.visibility);
        // The public version replaces the title and time with this text on a locked screen, while
        // the private notification keeps them.
        assertEquals("Unlock to view the reminder title and time.", reminder.publicVersion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // After delivery nothing else is pending, so the receiver leaves no alarm armed.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A delivered reminder is posted once.
        app.getSystemService(NotificationManager.class).cancelAll();
        NativeReminders.fire(app, () -> { });
        // Notifications were cleared first, so an empty list here shows the delivered reminder was
        // not posted a second time.
        drain(NativeReminders.QUEUE);
        assertTrue(posted().isEmpty());
        NativeReminders.fire(app, () -> { });
        Store.write(app, json("{\"ownerId\":\"o1\",\"items\":[]}"));
        // The queued fire is left undrained while the items are emptied; once reminders settle,
        // nothing is posted for the item that left.
        awaitReminders();
        assertTrue(posted().isEmpty());
    }

    @Test public void withNotificationsOffNothingIsArmedAndAPublicChoiceShowsTheText() throws Exception {
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Store.write(app, meetingSoon());
        awaitReminders();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // With permission denied no alarm is armed and next_reminder_at is not written.
        assertFalse(Store.prefs(app).contains("next_reminder_at"));

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject open = meetingSoon();
        // privateNotifications false switches the notification to public visibility with no
        // separate public version.
        open.getJSONObject("preferences").put("privateNotifications", false);
        Store.write(app, open);
        awaitReminders();
        fire();
        assertEquals(Notification.VISIBILITY_PUBLIC, posted().get(0).visibility);
        assertNull(posted().get(0).publicVersion);
    }

    @Test public void aPhoneOverrideReplacesTheReminderOfANativeItem() throws Exception {
        // Dividing by 1000, adding 6,000 seconds (100 minutes) and multiplying back gives a start
        // with no millisecond part.
        long start = (System.currentTimeMillis() / 1000 + 100 * 60) * 1000;
        Store.write(app, json("{\"ownerId\":\"o1\",\"phone_items\":[{\"id\":\"ext-1\",\"native\":true,\"title\":\"Flight\",\"date\":\"2026-12-17\",\"time\":\"10:00\",\"start_at\":\""
                + Instant.ofEpochMilli(start) + "\"}]}"));
        NativeReminders.local(app, "o1", "ext-1", 90);
        awaitReminders();
        // A 90-minute override gives a trigger of start minus 5,400,000 ms, which is 10 minutes
        // from now.
        assertEquals(start - 90 * 60_000L, alarms.peekNextScheduledAlarm().triggerAtTime);
        JSONObject item = Store.read(app).getJSONArray("phone_items").getJSONObject(0);
        NativeReminders.decorate(app, item);
        // decorate copies the stored override onto the item as reminder_minutes.
        assertEquals(90, item.getInt("reminder_minutes"));
        NativeReminders.local(app, "o1", "ext-1", null);
        awaitReminders();
        // Passing null removes the override, and the native item, which has no reminder_minutes of
        // its own, is then left unarmed.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void rebootRearmsRemindersAndTheSyncScheduleAndRedrawsWidgets() throws Exception {
        int widget = widget(AgendaWidgetProvider.class);
        // Jobs are cancelled first, so the pending-job checks below can only pass if the boot
        // receiver scheduled them again.
        app.getSystemService(JobScheduler.class).cancelAll();
        Store.write(app, meetingSoon());
        awaitReminders();
        // The armed alarm is cancelled to stand in for its loss at reboot, so the single alarm
        // counted later comes from the boot path.
        app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        // Status is set before the boot broadcast, so finding it in the widget shows the widget
        // was redrawn.
        Store.status(app, "Offline \u00b7 showing saved plans.");
        // setClass addresses the boot action straight to BootReceiver, bypassing any manifest
        // filter lookup.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        awaitReminders();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(CalendarSyncJob.PERIODIC));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(CalendarSyncJob.IMMEDIATE));
        assertEquals("Offline \u00b7 showing saved plans.", text(widget, R.id.widget_status));
    }
}
