/*
 * Robolectric tests that drive the agenda and task home-screen widgets, their settings screen and
 * the quick-add form the way a user would, then read back what the widgets show. Most tests seed
 * the app's store with Store.write or per-widget preferences, place a widget through helpers
 * inherited from Fixture, and act on it with clicks or row broadcasts. The main looper is idled
 * after each action so that work posted to the main thread finishes before the assertions run.
 * Tests that need the server sign in to an account on the CalendarService stub and run the sync
 * job through JobRunner.
 */
package com.mibera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mibera.stubs.CalendarService;
import com.mibera.stubs.JobRunner;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

public class WidgetTest extends Fixture {
    /**
     * Read once per test instance, so the dates written into the seed JSON and the dates in the
     * expected rows come from the same day. For example, today.plusDays(1) is what the Tomorrow
     * group should hold.
     */
    private final LocalDate today = LocalDate.now();

    /**
     * Finds the view by id inside the widget's hosted view and clicks it. Idling the main looper
     * afterwards lets what the click posts run before the caller checks the redrawn widget.
     */
    private void click(int widget, int view) {
        home().getViewFor(widget).findViewById(view).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends the same com.mibera.ROW broadcast a row tap would send, carrying the widget id, an
     * operation ("open" or "complete" here), the item id and its owner. WidgetActionReceiver
     * handles it only once the looper is idled.
     */
    private void row(int widget, String operation, String id, String owner) {
        app.sendBroadcast(new Intent(app, WidgetActionReceiver.class).setAction("com.mibera.ROW").putExtra("widget_id", widget)
                .putExtra("operation", operation).putExtra("id", id).putExtra("owner", owner));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** A signed-in account holding one task, synced into the store. */
    private CalendarService.Account syncedAccount(String email, JSONObject task) throws Exception {
        CalendarService.Account account = service.account(email);
        signIn(email);
        service.task(account, task);
        // The task is seeded on the service before the sync job is scheduled and run, so the store
        // already holds it when a test places a widget.
        CalendarSyncJob.schedule(app, true);
        JobRunner.runDue(app);
        return account;
    }

    @Test public void agendaWidgetListsCloudAndSelectedPhoneItemsInItsTheme() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        Store.write(app, json("{\"ownerId\":\"o1\",\"items\":[{\"id\":\"a\",\"kind\":\"task\",\"title\":\"Standup\",\"date\":\"" + today + "\",\"time\":\"09:30\"},"
                + "{\"id\":\"b\",\"kind\":\"task\",\"title\":\"Finished\",\"date\":\"" + today + "\",\"completed\":true}],"
                + "\"phone_items\":[{\"id\":\"ext-1\",\"kind\":\"event\",\"native\":true,\"title\":\"Dentist\",\"date\":\"" + today + "\",\"time\":\"14:00\",\"native_calendar_id\":\"3\"},"
                + "{\"id\":\"ext-2\",\"kind\":\"event\",\"native\":true,\"title\":\"Other calendar\",\"date\":\"" + today + "\",\"native_calendar_id\":\"4\"}]}"));
        // Only calendar "3" is selected, so ext-1 (native_calendar_id 3) is expected and ext-2
        // (calendar 4) is not. Task b is left out because it is completed. With last_sync set to
        // now, the status is expected to start with "Updated ".
        Store.prefs(app).edit().putStringSet("calendars", Collections.singleton("3")).putLong("last_sync", System.currentTimeMillis()).apply();
        int widget = widget(AgendaWidgetProvider.class);
        assertEquals("Today", text(widget, R.id.widget_title));
        assertTrue(text(widget, R.id.widget_status).startsWith("Updated "));
        // Times show in 12-hour form, so "09:30" becomes 9:30am and "14:00" becomes 2:00pm, with
        // rows in time order.
        assertEquals(Arrays.asList("9:30am | Standup", "2:00pm | Dentist"), rows(AgendaWidgetService.class, widget));
        // The theme is a per-widget preference keyed widget_theme_<id>. It shows only after
        // updateAll redraws the widgets.
        Store.prefs(app).edit().putString("widget_theme_" + widget, "dark").apply();
        AgendaWidgetProvider.updateAll(app);
        assertEquals(0xff15161b, ((ColorDrawable) home().getViewFor(widget).getBackground()).getColor());
        assertEquals(0xffc0b3ff, ((TextView) home().getViewFor(widget).findViewById(R.id.widget_title)).getCurrentTextColor());
    }

    @Test public void taskWidgetGroupsTasksByDateAndSwitchesTabs() throws Exception {
        // The items list is empty, yet t1 to t3 appear below, so this widget lists task_items.
        Store.write(app, json("{\"ownerId\":\"o1\",\"items\":[],\"task_items\":["
                + "{\"id\":\"t1\",\"kind\":\"task\",\"title\":\"Later\",\"date\":\"" + today.plusDays(1) + "\"},"
                + "{\"id\":\"t2\",\"kind\":\"task\",\"title\":\"Now\",\"date\":\"" + today + "\",\"starred\":true},"
                + "{\"id\":\"t3\",\"kind\":\"task\",\"title\":\"Someday\",\"date\":null},"
                + "{\"id\":\"t4\",\"kind\":\"task\",\"title\":\"Old\",\"date\":\"" + today + "\",\"completed\":true}]}"));
        int widget = widget(TaskWidgetProvider.class);
        assertEquals(View.VISIBLE, home().getViewFor(widget).findViewById(R.id.widget_task_tabs).getVisibility());
        assertEquals("Uncompleted", text(widget, R.id.widget_title));
        // The default Uncompleted tab leaves out the completed t4. Tasks are grouped under day
        // headers in date order with the undated group last, and a task with no time reads "Any
        // time". Starred then keeps only t2, and Completed only t4.
        assertEquals(Arrays.asList("Today", "Any time | Now", "Tomorrow", "Any time | Later", "Without a date", "Any time | Someday"),
                rows(AgendaWidgetService.class, widget));
        click(widget, R.id.widget_starred);
        assertEquals("Starred", text(widget, R.id.widget_title));
        assertEquals(Arrays.asList("Today", "Any time | Now"), rows(AgendaWidgetService.class, widget));
        click(widget, R.id.widget_completed);
        assertEquals(Arrays.asList("Today", "Any time | Old"), rows(AgendaWidgetService.class, widget));
    }

    @Test public void tappingARowShowsItsDetailsAndBackReturns() throws Exception {
        Store.write(app, json("{\"ownerId\":\"o1\",\"items\":[{\"id\":\"e1\",\"kind\":\"event\",\"title\":\"Review\",\"date\":\"" + today + "\",\"time\":\"10:00\",\"duration\":45,"
                + "\"location\":\"Room 4\",\"notes\":\"<p>Agenda</p><a href='https://docs.example/x'>doc</a>\",\"links\":[{\"url\":\"https://meet.example/abc\"}],"
                + "\"organizer\":{\"email\":\"boss@example.com\"},\"attendees\":[{\"name\":\"Ann\",\"email\":\"ann@example.com\"},{\"name\":\"\",\"email\":\"\"}]}]}"));
        int widget = widget(AgendaWidgetProvider.class);
        // Owner o2 does not match the stored ownerId o1, so this open leaves the list showing. The
        // same request with o1 opens the details.
        row(widget, "open", "e1", "o2");
        assertEquals("Today", text(widget, R.id.widget_title));
        row(widget, "open", "e1", "o1");
        assertEquals("Review", text(widget, R.id.detail_title));
        assertEquals("Calendar event", text(widget, R.id.detail_kind));
        // Only the end is compared because the line starts with the event's date. The rest shows
        // the 10:00 start as 10:00am and the 45-minute duration.
        assertTrue(text(widget, R.id.detail_when).endsWith(" · 10:00am · 45 min"));
        // Expected order is the meeting link, then the link taken from the notes' anchor,
        // location, the notes as plain text with the link target in parentheses, organizer, and
        // attendees. The second attendee, whose name and email are both empty, gives no row.
        assertEquals(Arrays.asList("Join meeting | https://meet.example/abc", "Open link | https://docs.example/x", "Location | Room 4",
                "Notes | Agenda\ndoc (https://docs.example/x)", "Organizer | boss@example.com", "Attendee | Ann · ann@example.com"),
                rows(WidgetDetailService.class, widget));
        click(widget, R.id.detail_open_app);
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("e1", open.getStringExtra("id"));
        // Back returns to the list and removes the widget_detail_id_<widget> preference that held
        // the open item.
        click(widget, R.id.detail_back);
        assertEquals("Today", text(widget, R.id.widget_title));
        assertFalse(Store.prefs(app).contains("widget_detail_id_" + widget));
    }

    @Test public void checkingATaskQueuesItAndTheSyncJobSendsIt() throws Exception {
        CalendarService.Account account = syncedAccount("tick@example.com", json("{\"id\":\"t1\",\"title\":\"Bins\",\"date\":\"" + today + "\"}"));
        int widget = widget(AgendaWidgetProvider.class);
        // Completing from the widget first queues the action locally. Before the sync job runs,
        // the status reports it waiting and the task is already hidden, so the day shows its empty
        // message.
        row(widget, "complete", "t1", account.ownerId);
        assertEquals("Completion waiting to sync.", text(widget, R.id.widget_status));
        assertEquals(Collections.singletonList("No plans for this day."), rows(AgendaWidgetService.class, widget));
        // Running the due job sends the queued completion. The service's copy turns completed, the
        // widget_actions queue empties and the local snapshot agrees.
        JobRunner.runDue(app);
        assertTrue(account.tasks.get("t1").getBoolean("completed"));
        assertEquals(0, Store.read(app).getJSONArray("widget_actions").length());
        assertTrue(SyncEngine.findSnapshot(Store.read(app), "t1").getBoolean("completed"));
    }

    @Test public void aCompletionForATaskThatIsGoneIsDroppedWithAStatus() throws Exception {
        CalendarService.Account account = syncedAccount("gone@example.com", json("{\"id\":\"t1\",\"title\":\"Bins\",\"date\":\"" + today + "\"}"));
        int widget = widget(AgendaWidgetProvider.class);
        row(widget, "complete", "t1", account.ownerId);
        // The task is removed on the service after the completion is queued but before it is sent.
        // The CalendarService stub answers a PATCH for a missing task with 404.
        account.tasks.remove("t1");
        JobRunner.runDue(app);
        // The failed completion is dropped from the queue instead of being kept for another try,
        // and the status tells the user to open the app.
        assertEquals(0, Store.read(app).getJSONArray("widget_actions").length());
        assertEquals("Task changed. Open the app to review it.", text(widget, R.id.widget_status));
    }

    @Test public void refreshShowsProgressAndRunsASync() throws Exception {
        int widget = widget(AgendaWidgetProvider.class);
        // Clearing the jobs scheduled so far means the count asserted below covers only what the
        // refresh click schedules.
        app.getSystemService(JobScheduler.class).cancelAll();
        click(widget, R.id.widget_refresh);
        // The progress indicator shows while the refresh job is pending. After the single due job
        // runs, it is hidden and the refresh button is visible again.
        assertEquals(View.VISIBLE, home().getViewFor(widget).findViewById(R.id.widget_refresh_progress).getVisibility());
        assertEquals(1, JobRunner.runDue(app));
        assertEquals(View.GONE, home().getViewFor(widget).findViewById(R.id.widget_refresh_progress).getVisibility());
        assertEquals(View.VISIBLE, home().getViewFor(widget).findViewById(R.id.widget_refresh).getVisibility());
    }

    @Test public void settingsButtonOpensWidgetSettingsWhichSaveWhatTheWidgetLists() throws Exception {
        // A completed task two days ahead falls inside the 3-day window chosen below (today
        // through today plus 2), so it appears on the Completed list.
        Store.write(app, json("{\"ownerId\":\"o1\",\"items\":[{\"id\":\"a\",\"kind\":\"task\",\"title\":\"Filed\",\"date\":\"" + today.plusDays(2) + "\",\"completed\":true}]}"));
        int widget = widget(AgendaWidgetProvider.class);
        click(widget, R.id.widget_settings);
        Intent settings = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(widget, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        ActivityController<WidgetConfigurationActivity> controller = Robolectric.buildActivity(WidgetConfigurationActivity.class, settings).setup();
        View root = controller.get().getWindow().getDecorView();
        // Picks the Completed list, a 3-day range and the Dark theme, then saves. The activity
        // reports RESULT_OK.
        withText(root, "Completed").performClick();
        withText(root, "3").performClick();
        withText(root, "Dark").performClick();
        withText(root, "Save").performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(controller.get()).getResultCode());
        // The values 7 and "app" are only the fallbacks passed to the getters. The assertions
        // expect the saved values instead.
        assertEquals(3, Store.prefs(app).getInt("widget_days_" + widget, 7));
        assertEquals("dark", Store.prefs(app).getString("widget_theme_" + widget, "app"));
        assertEquals("Completed", text(widget, R.id.widget_title));
        // Today has no completed task, so its header is followed by "No completed tasks.". The day
        // two ahead gets its title from AgendaRows.dayTitle.
        assertEquals(Arrays.asList("Today", "No completed tasks.", AgendaRows.dayTitle(today.plusDays(2), today), "Any time | Filed"),
                rows(AgendaWidgetService.class, widget));
        withText(root, "Phone calendars").performClick();
        assertEquals(CalendarSettingsActivity.class.getName(), Shadows.shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void quickAddParsesAndCreatesTheTask() throws Exception {
        CalendarService.Account account = service.account("quick@example.com");
        // The value signIn returns for this account is stored as ownerId before the form opens.
        Store.write(app, new JSONObject().put("ownerId", signIn(account.email)));
        QuickAddActivity form = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        assertEquals((long) R.style.Theme_MibeRa_QuickAdd, (long) Shadows.shadowOf(form).callGetThemeResId());
        ((EditText) form.findViewById(R.id.quick_task_title)).setText("Call mum tomorrow at 5pm");
        form.findViewById(R.id.quick_task_save).performClick();
        JobRunner.settle();
        assertTrue(form.isFinishing());
        JSONObject task = account.tasks.values().iterator().next();
        assertEquals("Call mum", task.getString("title"));
        assertEquals(today.plusDays(1).toString(), task.getString("date"));
        assertEquals("17:00", task.getString("time"));
    }

    @Test public void quickAddRefusesABlankTitleAndShowsAFailureForRetry() throws Exception {
        QuickAddActivity form = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        EditText title = form.findViewById(R.id.quick_task_title);
        // A title of only spaces is refused at once with a field error.
        title.setText("   ");
        form.findViewById(R.id.quick_task_save).performClick();
        assertEquals("Enter a task.", title.getError().toString());
        // This test signs no one in, and the expected failure is the sign-in message. The form
        // stays open and re-enables the save button, now labelled "Try again".
        title.setText("Buy milk");
        form.findViewById(R.id.quick_task_save).performClick();
        JobRunner.settle();
        assertFalse(form.isFinishing());
        assertTrue(withText(form.getWindow().getDecorView(), "Sign in to CalTik before adding tasks.") != null);
        assertEquals("Try again", ((TextView) form.findViewById(R.id.quick_task_save)).getText().toString());
        assertTrue(form.findViewById(R.id.quick_task_save).isEnabled());
    }

    @Test public void removingAWidgetDropsItsSettings() throws Exception {
        int widget = widget(AgendaWidgetProvider.class);
        Store.prefs(app).edit().putString("widget_mode_" + widget, "starred").putInt("widget_days_" + widget, 3)
                .putString("widget_theme_" + widget, "dark").putString("widget_detail_id_" + widget, "a").apply();
        // The deletion broadcast goes straight to AgendaWidgetProvider with the widget's id. Each
        // of the four per-widget keys must then be gone.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, AgendaWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (String key : new String[]{"widget_mode_", "widget_days_", "widget_theme_", "widget_detail_id_"})
            assertFalse(key, Store.prefs(app).contains(key + widget));
    }
}
