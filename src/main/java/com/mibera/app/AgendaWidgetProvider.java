/*
 * Draws the agenda and task home-screen widgets with RemoteViews. update reads the stored data and
 * this widget's saved mode and theme. It then shows either the detail layout for a selected item
 * or the list layout, whose rows come from a remote adapter service. Taps reach a broadcast
 * receiver or activities through PendingIntents with per-widget request codes. updateAll redraws
 * every instance of both providers, and onDeleted removes per-widget settings.
 */
package com.mibera.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

public class AgendaWidgetProvider extends AppWidgetProvider {
    /**
     * Both widget providers share the static update, so one call refreshes every placed instance
     * of either kind.
     */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Class<?>[] providers = new Class<?>[] { AgendaWidgetProvider.class, TaskWidgetProvider.class };
        for (Class<?> provider : providers) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            for (int id : ids) update(context, manager, id);
        }
    }

    public static void update(Context context, AppWidgetManager manager, int id) {
        // The widget kind is inferred from the provider's class name; when no widget info is found
        // it is treated as an agenda widget.
        boolean taskWidget = manager.getAppWidgetInfo(id) != null
                && manager.getAppWidgetInfo(id).provider.getClassName().endsWith("TaskWidgetProvider");
        // A minimum width below 280dp, or 320 when the option is absent, selects compact labels
        // and hides the settings button.
        boolean veryNarrow = manager.getAppWidgetOptions(id).getInt(
                AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320) < 280;
        JSONObject data = Store.read(context);
        JSONObject preferences = data.optJSONObject("preferences");
        if (preferences == null) preferences = new JSONObject();
        // Mode is stored per widget id; task widgets default to "uncompleted" and agenda widgets
        // to "tasks".
        String defaultMode = taskWidget ? "uncompleted" : "tasks";
        String mode = Store.prefs(context).getString("widget_mode_" + id, defaultMode);

        String theme = Store.prefs(context).getString("widget_theme_" + id, "app");
        boolean appNight = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // The palette combines the widget's theme choice ("app" by default) with whether the
        // system is in night mode.
        Palette palette = new Palette(preferences, appNight, theme);
        LocalDate today = LocalDate.now(CalendarReader.zone(preferences));
        JSONObject selected = WidgetDetails.selected(context, id);
        // A selected item replaces the whole widget with the detail layout and skips building the
        // list; otherwise the selection is cleared before the list is drawn.
        if (selected != null) {
            showDetails(context, manager, id, selected, palette,
                    CalendarReader.zone(preferences));
            return;
        }
        WidgetDetails.clear(context, id);
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.agenda_widget);
        v.setInt(R.id.widget_root, "setBackgroundColor", palette.background);
        // "tasks" and any unrecognised mode are titled "Today".
        String title = mode.equals("starred") ? "Starred"
                : mode.equals("completed") ? "Completed"
                : mode.equals("uncompleted") ? "Uncompleted" : "Today";
        v.setTextViewText(R.id.widget_title, title);
        v.setTextColor(R.id.widget_title, palette.accent);
        v.setTextViewText(R.id.widget_date, today.format(DateTimeFormatter.ofPattern("EEE d MMM")));
        v.setTextColor(R.id.widget_date, palette.secondary);
        v.setTextColor(R.id.widget_status, palette.secondary);
        v.setTextColor(R.id.widget_empty, palette.secondary);
        v.setInt(R.id.widget_refresh, "setColorFilter", palette.secondary);
        v.setInt(R.id.widget_settings, "setColorFilter", palette.secondary);
        v.setViewVisibility(R.id.widget_settings, veryNarrow ? View.GONE : View.VISIBLE);

        if (veryNarrow) {
            String compact = mode.equals("uncompleted") ? "To do"
                    : mode.equals("completed") ? "Done"
                    : mode.equals("starred") ? "Starred" : "Today";
            v.setTextViewText(R.id.widget_title, compact);
        }
        v.setTextViewText(R.id.widget_uncompleted, veryNarrow ? "To do" : "Uncompleted");
        v.setTextViewText(R.id.widget_completed, veryNarrow ? "Done" : "Completed");
        v.setViewVisibility(R.id.widget_task_tabs, taskWidget ? View.VISIBLE : View.GONE);
        int[] tabIds = new int[] { R.id.widget_uncompleted, R.id.widget_starred,
                R.id.widget_completed };
        String[] tabModes = new String[] { "uncompleted", "starred", "completed" };
        // Each tab sends a TAB broadcast carrying its mode, and the active tab is tinted with the
        // accent colour. Intent equality ignores extras, so the distinct request codes id*100+20
        // to 22 keep FLAG_UPDATE_CURRENT from overwriting one tab's mode with another's.
        for (int i = 0; i < tabModes.length; i++) {
            v.setTextColor(tabIds[i], mode.equals(tabModes[i]) ? palette.accent : palette.secondary);
            Intent switchTab = new Intent(context, WidgetActionReceiver.class)
                    .setAction("com.mibera.TAB").putExtra("widget_id", id)
                    .putExtra("mode", tabModes[i]);
            v.setOnClickPendingIntent(tabIds[i], PendingIntent.getBroadcast(context,
                    id * 100 + 20 + i, switchTab, PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // The progress spinner shows for 90 seconds after refresh_started; e.g. a refresh started
        // 30 s ago shows it, while the refresh button turns invisible but keeps its space.
        boolean syncing = System.currentTimeMillis()
                - Store.prefs(context).getLong("refresh_started", 0) < 90000;
        v.setViewVisibility(R.id.widget_refresh, syncing ? View.INVISIBLE : View.VISIBLE);
        v.setViewVisibility(R.id.widget_refresh_progress, syncing ? View.VISIBLE : View.GONE);
        v.setInt(R.id.widget_add, "setColorFilter", palette.accent);
        Intent quickAdd = new Intent(context, QuickAddActivity.class);
                v.setOnClickPendingIntent(R.id.widget_add, PendingIntent.getActivity(context,
                        id * 100 + 23, quickAdd, PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT));
        // Counts as signed in with either an owner id or phone calendars selected, which picks
        // between the mode's empty text and the sign-in hint.
        boolean signedIn = !data.optString("ownerId").isEmpty() || !Store.selected(context).isEmpty();
        v.setTextViewText(R.id.widget_empty, signedIn
                ? mode.equals("uncompleted") ? "No unfinished tasks."
                : mode.equals("completed") ? "No completed tasks."
                : mode.equals("starred") ? "No starred tasks." : "No plans for these days."
                : "Sign in to view tasks, or choose phone calendars in widget settings.");
        String status = Store.prefs(context).getString("status", "");
        long lastSuccess = Store.prefs(context).getLong("last_sync", 0);
        // When no status text is stored, the last successful sync time is shown as "Updated
        // 3:05pm"; a last_sync of 0 leaves the status empty.
        status = status.isEmpty() && lastSuccess > 0
                ? "Updated " + Instant.ofEpochMilli(lastSuccess).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("h:mma")).toLowerCase()
                : status;
        v.setTextViewText(R.id.widget_status, status);

        Intent service = new Intent(context, AgendaWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Extras do not count in intent equality, so the per-widget data URI gives each widget its
        // own adapter instead of sharing one.
        service.setData(Uri.parse("mibera://widget/" + id));
        v.setRemoteAdapter(R.id.widget_list, service);
        v.setEmptyView(R.id.widget_list, R.id.widget_empty);

        // Tapping the title opens the app on today; task widgets pass their current mode as the
        // pane, and agenda widgets always pass "tasks".
        PendingIntent open = PendingIntent.getActivity(context, id * 10,
                new Intent(context, MainActivity.class).putExtra("date", today.toString())
                        .putExtra("pane", taskWidget ? mode : "tasks"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(R.id.widget_title, open);

        PendingIntent configure = PendingIntent.getActivity(context, id * 10 + 1,
                new Intent(context, WidgetConfigurationActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(R.id.widget_settings, configure);

        PendingIntent refresh = PendingIntent.getBroadcast(context, id * 10 + 2,
                new Intent(context, WidgetActionReceiver.class).setAction(
                        "com.mibera.REFRESH").putExtra("widget_id", id),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(R.id.widget_refresh, refresh);

        // The template must be mutable so each list row's fill-in intent can add its own extras to
        // the ROW broadcast.
        PendingIntent collectionTemplate = PendingIntent.getBroadcast(context, id * 10 + 3,
                new Intent(context, WidgetActionReceiver.class).setAction("com.mibera.ROW")
                        .putExtra("widget_id", id),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        v.setPendingIntentTemplate(R.id.widget_list, collectionTemplate);
        manager.updateAppWidget(id, v);
        // Notifying after updateAppWidget makes the list service reload its rows even when the
        // adapter intent itself is unchanged.
        manager.notifyAppWidgetViewDataChanged(id, R.id.widget_list);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) update(context, manager, id);
        CalendarSyncJob.schedule(context, true);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id,
                                          Bundle options) {
        update(context, manager, id);
    }

    /**
     * Fills the detail layout for one item. Its back button sends DETAIL_BACK for the widget, and
     * its open button launches the app with the item's id, date and current owner. Its list comes
     * from a service keyed by widget and encoded item id.
     */
    private static void showDetails(Context context, AppWidgetManager manager, int widget,
                                    JSONObject item, Palette palette, ZoneId zone) {
        RemoteViews details = new RemoteViews(context.getPackageName(), R.layout.widget_detail);
        details.setInt(R.id.widget_root, "setBackgroundColor", palette.background);
        details.setTextViewText(R.id.detail_title, item.optString("title"));
        details.setTextColor(R.id.detail_title, palette.text);
        details.setTextViewText(R.id.detail_when, EventDetails.when(item, zone));
        details.setTextColor(R.id.detail_when, palette.secondary);
        String kind = EventDetails.isEvent(item) ? "Calendar event"
                : item.optBoolean("completed") ? "Completed task" : "Uncompleted task";
        details.setTextViewText(R.id.detail_kind, kind);
        details.setTextColor(R.id.detail_kind, palette.secondary);
        details.setInt(R.id.detail_back, "setColorFilter", palette.secondary);
        details.setTextColor(R.id.detail_open_app, palette.accent);

        Intent back = new Intent(context, WidgetActionReceiver.class)
                .setAction("com.mibera.DETAIL_BACK").putExtra("widget_id", widget);
        details.setOnClickPendingIntent(R.id.detail_back, PendingIntent.getBroadcast(context,
                widget * 100 + 40, back, PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT));
        // CLEAR_TOP with SINGLE_TOP reuses a running main activity, and the item-specific data URI
        // keeps intents for different items distinct.
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setData(Uri.parse("zyraplan://widget/" + widget + "/"
                        + Uri.encode(item.optString("id"))))
                .putExtra("id", item.optString("id"))
                .putExtra("date", item.optString("date"))
                .putExtra("owner", Store.read(context).optString("ownerId"));
        details.setOnClickPendingIntent(R.id.detail_open_app, PendingIntent.getActivity(context,
                widget * 100 + 41, open, PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT));
        Intent service = new Intent(context, WidgetDetailService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
                .setData(Uri.parse("zyraplan://widget-detail/" + widget + "/"
                        + Uri.encode(item.optString("id"))));
        details.setRemoteAdapter(R.id.detail_list, service);
        // Resolve the browser once so list rows can fill in their own link.
        Intent prototype = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://example.invalid/"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // If no activity handles browsable links, detail rows get no click template.
        ComponentName handler = prototype.resolveActivity(
                context.getPackageManager());
        if (handler != null) {
            // Pinning the resolved component and clearing the data lets each row's fill-in intent
            // supply its own link, since fillIn only sets data that is still empty; FLAG_MUTABLE
            // permits that.
            prototype.setComponent(handler).setData(null);
            details.setPendingIntentTemplate(R.id.detail_list, PendingIntent.getActivity(
                    context, widget * 100 + 42, prototype, PendingIntent.FLAG_MUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        manager.updateAppWidget(widget, details);
        manager.notifyAppWidgetViewDataChanged(widget, R.id.detail_list);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        for (int id : ids) {
            WidgetDetails.clear(context, id);
            Store.prefs(context).edit().remove("widget_mode_" + id)
                    .remove("widget_days_" + id).remove("widget_theme_" + id).apply();
        }
    }
}
