/*
 * Robolectric tests of calendar sync against stub calendar provider, service and job runner. The
 * settings screen requests calendar access and saves the ticked calendars; the background job then
 * reads phone events, uploads them as ICS when sharing is on, stores the snapshot and writes a
 * status line. Other cases cover being signed out, offline, switching accounts and queued
 * completions. Fixture supplies app, service, signIn, background and withText, and most cases
 * reach the job through runSync().
 */
package com.mibera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mibera.stubs.CalendarProvider;
import com.mibera.stubs.CalendarService;
import com.mibera.stubs.JobRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

public class SyncTest extends Fixture {
    /**
     * Tied to the real current day, so the phone meeting and tasks land on dates relative to the
     * clock at test time.
     */
    private final LocalDate today = LocalDate.now();

    /** The phone holds calendar 3 ("Work") with one meeting today at 9:00 and its attendee. */
    private void phoneCalendar() {
        ContentValues calendar = new ContentValues();
        // Calendar id 3 is what the event's calendar_id and the saved selection both refer to.
        calendar.put("_id", 3); calendar.put("calendar_displayName", "Work"); calendar.put("account_name", "me@work.example"); calendar.put("account_type", "com.google");
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        // 9:00 in the system default zone, and the event ends 1,800,000 ms (30 minutes) later.
        long start = today.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        ContentValues event = new ContentValues();
        event.put("_id", 41); event.put("calendar_id", 3); event.put("title", "Team sync"); event.put("dtstart", start); event.put("dtend", start + 1_800_000);
        event.put("description", "Weekly, see https://wiki.example/sync"); event.put("eventLocation", "Room 2"); event.put("organizer", "lead@work.example");
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        ContentValues attendee = new ContentValues();
        // Tied to the event by event_id 41, the same value as the event's _id.
        attendee.put("event_id", 41); attendee.put("attendeeName", "Ann"); attendee.put("attendeeEmail", "ann@example.com");
        app.getContentResolver().insert(CalendarContract.Attendees.CONTENT_URI, attendee);
    }

    private void runSync() throws Exception {
        // Schedules an immediate sync, then lets the stub runner run whatever jobs are due.
        CalendarSyncJob.schedule(app, true);
        JobRunner.runDue(app);
    }

    @Test public void phoneCalendarSettingsAskForAccessThenSaveTheTickedCalendars() throws Exception {
        phoneCalendar();
        ActivityController<CalendarSettingsActivity> controller = Robolectric.buildActivity(CalendarSettingsActivity.class).setup();
        CalendarSettingsActivity screen = controller.get();
        withText(screen.getWindow().getDecorView(), "Allow calendar access").performClick();
        // The button asks only for READ_CALENDAR; the result is then granted and delivered by
        // hand, where 0 is PERMISSION_GRANTED.
        assertEquals(Manifest.permission.READ_CALENDAR, Shadows.shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        screen.onRequestPermissionsResult(41, new String[]{Manifest.permission.READ_CALENDAR}, new int[]{0});
        View root = screen.getWindow().getDecorView();
        ((CheckBox) withText(root, "Work\nme@work.example")).setChecked(true);
        // The sharing box starts ticked.
        assertTrue(((CheckBox) withText(root, "Also sync selected calendars to my private CalTik workspace")).isChecked());
        // Jobs are cleared before saving, so the pending immediate job checked at the end comes
        // from the save.
        app.getSystemService(JobScheduler.class).cancelAll();
        withText(root, "Save calendars").performClick();
        assertTrue(screen.isFinishing());
        JobRunner.settle();
        // Calendar ids are saved as strings.
        assertEquals(Collections.singleton("3"), Store.selected(app));
        assertTrue(Store.prefs(app).getBoolean("share_calendars", false));
        JSONObject meeting = Store.read(app).getJSONArray("phone_items").getJSONObject(0);
        assertEquals("Team sync", meeting.getString("title"));
        // The attendee row was read and attached to the stored meeting.
        assertEquals("Ann", meeting.getJSONArray("attendees").getJSONObject(0).getString("name"));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(CalendarSyncJob.IMMEDIATE));
    }

    @Test public void backgroundSyncUploadsSharedCalendarsAndSavesTheSnapshot() throws Exception {
        CalendarService.Account account = service.account("sync@example.com");
        service.task(account, json("{\"id\":\"t1\",\"title\":\"Report\",\"date\":\"" + today + "\"}"));
        service.task(account, json("{\"id\":\"t2\",\"title\":\"Old\",\"date\":\"" + today.minusDays(90) + "\"}"));
        signIn(account.email);
        phoneCalendar();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Selection and sharing are written straight to preferences, skipping the settings screen.
        Store.prefs(app).edit().putStringSet("calendars", Collections.singleton("3")).putBoolean("share_calendars", true).apply();
        runSync();
        JSONObject stored = Store.read(app);
        assertEquals(account.ownerId, stored.getString("ownerId"));
        assertEquals(1, stored.getJSONArray("items").length());
        assertEquals(2, stored.getJSONArray("task_items").length());
        // A successful sync leaves the status empty.
        assertEquals("", Store.prefs(app).getString("status", "?"));
        // The uploaded calendar's content is ICS, and each expected line is checked with its CRLF
        // ending.
        String ics = account.calendars.values().iterator().next().getString("content");
        assertTrue(ics.contains("SUMMARY:Team sync\r\n") && ics.contains("ATTENDEE;CN=\"Ann\":mailto:ann@example.com\r\n") && ics.contains("LOCATION:Room 2\r\n"));
        assertTrue(Store.prefs(app).contains("cloud_calendar_id"));

        Store.prefs(app).edit().putBoolean("share_calendars", false).apply();
        runSync();
        // With sharing off, the next sync removes the uploaded calendar and forgets its id.
        assertTrue(account.calendars.isEmpty());
        assertFalse(Store.prefs(app).contains("cloud_calendar_id"));
    }

    @Test public void signedOutAndOfflineSyncsAreShownAsStatus() throws Exception {
        Store.write(app, json("{\"ownerId\":\"o1\",\"items\":[{\"id\":\"a\"}]}"));
        runSync();
        assertEquals("Sign in to refresh CalTik tasks.", Store.prefs(app).getString("status", ""));
        // Signed out, the sync shows a sign-in status and empties the stored cloud items.
        assertEquals(0, Store.read(app).getJSONArray("items").length());

        signIn("offline@example.com");
        phoneCalendar();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        Store.prefs(app).edit().putStringSet("calendars", Collections.singleton("3")).apply();
        // The phone's calendar provider fails every instance query.
        CalendarProvider.REJECTED.add("calendar_id");
        runSync();
        // Even while signed in, a failing provider turns the status into the offline message.
        assertEquals("Offline \u00b7 showing saved plans.", Store.prefs(app).getString("status", ""));
    }

    @Test public void anAccountSwitchClearsThePreviousAccountsCloudData() throws Exception {
        // The stored agenda, queued widget action and sharing settings all belong to a different
        // owner.
        Store.write(app, json("{\"ownerId\":\"someone-else\",\"items\":[{\"id\":\"theirs\"}],\"widget_actions\":[{\"id\":\"theirs\",\"owner\":\"someone-else\"}]}"));
        Store.prefs(app).edit().putBoolean("share_calendars", true).putString("cloud_calendar_id", "c9").apply();
        signIn("switch@example.com");
        // background() runs the sync off the main thread and returns its result.
        assertTrue(background(() -> SyncEngine.sync(app, SyncEngine.cookie())));
        JSONObject stored = Store.read(app);
        assertEquals(service.account("switch@example.com").ownerId, stored.getString("ownerId"));
        assertEquals(0, stored.getJSONArray("items").length());
        // The previous owner's items and queued widget actions are dropped, and sharing is turned
        // off.
        assertFalse(stored.has("widget_actions"));
        assertFalse(Store.prefs(app).getBoolean("share_calendars", true));
    }

    @Test public void queuedCompletionsTheServiceRefusesAreDroppedAndOtherFailuresWait() throws Exception {
        CalendarService.Account account = service.account("queue@example.com");
        service.task(account, json("{\"id\":\"t1\",\"title\":\"One\"}"));
        service.task(account, json("{\"id\":\"s1-2026-12-20\",\"series_id\":\"s1\",\"occurrence_date\":\"2026-12-20\",\"title\":\"Weekly\"}"));
        signIn(account.email);
        assertTrue(background(() -> SyncEngine.sync(app, SyncEngine.cookie())));
        JSONObject state = Store.read(app);
        // Both completions are queued at revision 1, as the first sync stored them.
        state.put("widget_actions", new JSONArray()
                .put(json("{\"id\":\"t1\",\"owner\":\"" + account.ownerId + "\",\"revision\":1,\"completed\":true}"))
                .put(json("{\"id\":\"s1-2026-12-20\",\"owner\":\"" + account.ownerId + "\",\"revision\":1,\"completed\":true}")));
        Store.write(app, state);
        // Edited elsewhere since the sync: the service answers 409. The occurrence is gone: 404.
        account.tasks.get("t1").put("revision", 4);
        account.tasks.get("s1-2026-12-20").put("occurrence_date", "2026-12-27");
        background(() -> { SyncEngine.processQueued(app, SyncEngine.cookie()); return null; });
        // Both refusals remove their entries from the queue, and the status asks the user to
        // review; t1 stays uncompleted on the service.
        assertEquals(0, Store.read(app).getJSONArray("widget_actions").length());
        assertEquals("Task changed. Open the app to review it.", Store.prefs(app).getString("status", ""));
        assertFalse(account.tasks.get("t1").getBoolean("completed"));

        state = Store.read(app);
        state.getJSONArray("widget_actions").put(json("{\"id\":\"t1\",\"owner\":\"" + account.ownerId + "\",\"revision\":1,\"completed\":true}"));
        Store.write(app, state);
        // With a null cookie the failure is not a refusal, so the entry stays queued and the
        // status asks the user to reconnect.
        background(() -> { SyncEngine.processQueued(app, null); return null; });
        assertEquals("Completion waiting to sync. Open the app to reconnect.", Store.prefs(app).getString("status", ""));
        assertEquals(1, Store.read(app).getJSONArray("widget_actions").length());
    }
}
