/*
 * Handles widget broadcasts: refresh, leaving a detail view, switching tabs, opening a task's
 * details and toggling completion. A completion is not sent from here; it is appended to the
 * stored widget_actions queue under the same Store.class lock SyncEngine uses. A sync job is then
 * scheduled and widgets are redrawn. Broadcasts with an unknown action are ignored.
 */
package com.mibera.app;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if ("com.mibera.REFRESH".equals(intent.getAction())) {
            // Records when the refresh began before redrawing all widgets and scheduling the sync
            // job.
            Store.prefs(context).edit().putLong("refresh_started", System.currentTimeMillis()).apply();
            AgendaWidgetProvider.updateAll(context);
            CalendarSyncJob.schedule(context, true);
            return;
        }
        if ("com.mibera.DETAIL_BACK".equals(intent.getAction())) {
            // The -1 default marks a missing extra, which is ignored.
            int widgetId = intent.getIntExtra("widget_id", -1);
            if (widgetId >= 0) {
                WidgetDetails.clear(context, widgetId);
                AgendaWidgetProvider.update(context, AppWidgetManager.getInstance(context), widgetId);
            }
            return;
        }
        if ("com.mibera.TAB".equals(intent.getAction())) {
            int widgetId = intent.getIntExtra("widget_id", -1);
            String mode = intent.getStringExtra("mode");
            // Only the three known modes are saved per widget; any other value or a missing widget
            // id is ignored.
            if (widgetId < 0 || !("uncompleted".equals(mode) || "starred".equals(mode) || "completed".equals(mode))) return;
            Store.prefs(context).edit().putString("widget_mode_" + widgetId, mode).apply();
            AgendaWidgetProvider.updateAll(context);
            return;
        }
        if (!"com.mibera.ROW".equals(intent.getAction())) return;
        String id = intent.getStringExtra("id");
        String operation = intent.getStringExtra("operation");
        // A null id or one longer than 90 characters is ignored.
        if (id == null || id.length() > 90) return;
        // Any operation other than "complete", including null, opens the detail view if the task
        // can be found for that owner.
        if (!"complete".equals(operation)) {
            int widgetId = intent.getIntExtra("widget_id", -1);
            String owner = intent.getStringExtra("owner");
            if (widgetId < 0 || WidgetDetails.find(context, id, owner) == null) return;
            Store.prefs(context).edit().putString("widget_detail_id_" + widgetId, id)
                    .putString("widget_detail_owner_" + widgetId, owner).apply();
            AgendaWidgetProvider.update(context, AppWidgetManager.getInstance(context), widgetId);
            return;
        }
        synchronized (Store.class) {
            try {
                JSONObject state = Store.read(context);
                String owner = intent.getStringExtra("owner");
                // The toggle is queued only for the owner currently stored.
                if (owner == null || !owner.equals(state.optString("ownerId"))) return;
                JSONObject item = SyncEngine.findSnapshot(state, id);
                if (item == null || item.optBoolean("external")) return;
                JSONArray queue = state.optJSONArray("widget_actions");
                if (queue == null) queue = new JSONArray();
                // At most 50 pending actions; further taps only show a status.
                if (queue.length() >= 50) {
                    Store.status(context, "Open the app to finish syncing tasks.");
                    return;
                }
                // One pending action per task: a second tap while one is queued is ignored instead
                // of toggling back.
                for (int index = 0; index < queue.length(); index++) {
                    if (id.equals(queue.optJSONObject(index).optString("id"))) return;
                }
                // Records the revision seen now and the flipped completed value, which
                // processQueued later checks and sends.
                queue.put(new JSONObject().put("id", id).put("owner", owner)
                        .put("revision", item.optInt("revision"))
                        .put("completed", !item.optBoolean("completed")));
                state.put("widget_actions", queue);
                Store.write(context, state);
                Store.status(context, "Completion waiting to sync.");
            } catch (Exception ignored) {
                // Any failure returns before the sync job and redraw below.
                return;
            }
        }
        // Runs outside the lock, only after the action was stored.
        CalendarSyncJob.schedule(context, true);
        AgendaWidgetProvider.updateAll(context);
    }
}
