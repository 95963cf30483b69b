/*
 * Looks up the item a widget shows in its detail view. The selection is kept per widget in Store
 * preferences by WidgetActionReceiver; an item is only handed out for the account it was chosen
 * under.
 */
package com.mibera.app;

import android.content.Context;

import org.json.JSONObject;

final class WidgetDetails {
    private WidgetDetails() {}

    /**
     * Searches "items", then "task_items", then "phone_items". A null id, an unknown id or an
     * owner other than the stored one gives null.
     */
    static JSONObject find(Context context, String id, String owner) {
        JSONObject state = Store.read(context);
        if (!state.optString("ownerId").equals(owner)) return null;
        JSONObject found = SyncEngine.findSnapshot(state, id);
        return found != null ? found : SyncEngine.find(state.optJSONArray("phone_items"), id);
    }

    static JSONObject selected(Context context, int widgetId) {
        String id = Store.prefs(context).getString("widget_detail_id_" + widgetId, null);
        return find(context, id, Store.prefs(context).getString("widget_detail_owner_" + widgetId, null));
    }

    static void clear(Context context, int widgetId) {
        Store.prefs(context).edit().remove("widget_detail_id_" + widgetId)
                .remove("widget_detail_owner_" + widgetId).apply();
    }
}
