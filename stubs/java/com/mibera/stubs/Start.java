/*
 * The start: does the host's part of launching the app, under Robolectric, with the stand-ins.
 * The calendar service stand-in holds an account with two tasks; a home screen holds an agenda
 * widget; the launcher opens MainActivity; the page asks for Google sign-in and the account chooser
 * stand-in picks that account; the sync the app schedules runs as JobScheduler would run
 * CalendarSyncJob. It prints the page loaded, the store's sync status and the widget's rows.
 * Run it with: mvn -q test-compile exec:exec@start
 */
package com.mibera.stubs;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import com.mibera.app.AgendaWidgetProvider;
import com.mibera.app.AgendaWidgetService;
import com.mibera.app.MainActivity;
import com.mibera.app.R;
import com.mibera.app.Store;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.out.println("Start failed: " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CalendarService service = CalendarService.start();
        CalendarService.Account account = service.account("ana@example.com");
        service.task(account, new JSONObject().put("title", "Water the plants").put("date", LocalDate.now().toString()).put("time", "18:00"));
        service.task(account, new JSONObject().put("title", "Book the dentist"));
        ShadowCredentialManager.account = account.email;

        ShadowAppWidgetManager home = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        int widget = home.createWidget(AgendaWidgetProvider.class, R.layout.agenda_widget);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Page: " + Shadows.shadowOf(Page.web(activity)).getLastLoadedUrl());
        Page page = Page.of(activity);
        Page.send(activity, new JSONObject().put("type", "googleSignIn").put("mode", "signin"));
        JobRunner.idleUntil(() -> page.googleEvents().stream().anyMatch(event -> !event.optBoolean("busy")));
        for (JSONObject event : page.googleEvents()) if (!event.optString("error").isEmpty()) System.out.println("Sign-in: " + event.optString("error"));
        System.out.println("Page: " + Shadows.shadowOf(Page.web(activity)).getLastLoadedUrl() + " (reloaded, signed in as " + account.email + ")");
        System.out.println("Jobs run: " + JobRunner.runDue(activity));
        String status = Store.prefs(app).getString("status", "");
        System.out.println("Sync status: " + (status.isEmpty() ? "synced" : status) + ", owner " + Store.read(app).optString("ownerId"));

        TextView title = home.getViewFor(widget).findViewById(R.id.widget_title);
        System.out.println("Widget: " + title.getText());
        for (String row : Rows.of(app, AgendaWidgetService.class, widget)) System.out.println("  " + row);
    }
}
