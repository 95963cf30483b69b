/*
 * Lists the details of the item a widget has selected: its links, location, notes, organizer and
 * attendees, one row each, in the widget's colours. A link row fills in its URL as the data of the
 * browser template that AgendaWidgetProvider.showDetails sets.
 */
package com.mibera.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetDetailService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Without the extra the id is -1, and the preference keys built from it are read as for
        // any other id.
        return new Factory(getApplicationContext(), intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /**
     * Rows and palette are rebuilt together in onDataSetChanged. getViewAt only reads them, so the
     * widget's colours and contents change on the same refresh.
     */
    static final class Factory implements RemoteViewsFactory {
        private final Context context;
        private final int appWidgetId;
        /** Each row is a label, a text and, for links, the URL to open. */
        private final List<String[]> rows = new ArrayList<>();
        /**
         * Remains null until onDataSetChanged runs, which onCreate triggers before any row can be
         * asked for.
         */
        private Palette palette;

        Factory(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        @Override public void onCreate() { onDataSetChanged(); }

        @Override
        public void onDataSetChanged() {
            // Clearing first means a widget whose selection is gone shows no rows, rather than the
            // previous item's rows.
            rows.clear();
            JSONObject settings = Store.read(context).optJSONObject("preferences");
            // Dark comes from the night-mode bits of the current configuration, checked on every
            // refresh.
            boolean dark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            // The app preferences default to an empty object, and the widget's theme defaults to
            // "app", the same default the settings screen uses.
            palette = new Palette(settings == null ? new JSONObject() : settings, dark, Store.prefs(context).getString("widget_theme_" + appWidgetId, "app"));
            JSONObject item = WidgetDetails.selected(context, appWidgetId);
            // With no selection, or a selection saved under another owner, the list stays empty.
            if (item == null) return;
            // EventDetails.links maps URL to label, so the row shows the label above the URL, and
            // the URL is also what the row opens.
            for (Map.Entry<String, String> link : EventDetails.links(item).entrySet()) rows.add(new String[]{link.getValue(), link.getKey(), link.getKey()});
            add("Location", item.optString("location"));
            add("Notes", EventDetails.notes(item.optString("notes")));
            add("Organizer", EventDetails.person(item.optJSONObject("organizer")));
            JSONArray attendees = item.optJSONArray("attendees");
            if (attendees != null) for (int i = 0; i < attendees.length(); i++) add("Attendee", EventDetails.person(attendees.optJSONObject(i)));
        }

        private void add(String label, String text) {
            // Blank or whitespace-only text adds no row. optString returns "" for a missing key,
            // so an absent location is skipped.
            if (!text.trim().isEmpty()) rows.add(new String[]{label, text, null});
        }

        @Override public void onDestroy() { rows.clear(); }

        @Override public int getCount() { return rows.size(); }

        @Override
        public RemoteViews getViewAt(int position) {
            // A position outside the current rows, which can happen after a refresh shrinks the
            // list, gets null.
            if (position < 0 || position >= rows.size()) return null;
            String[] row = rows.get(position);
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_detail_row);
            view.setTextViewText(R.id.detail_row_label, row[0]);
            view.setTextColor(R.id.detail_row_label, palette.secondary);
            view.setTextViewText(R.id.detail_row_text, row[1]);
            // Only link rows use the accent colour, marking the rows that can be tapped.
            view.setTextColor(R.id.detail_row_text, row[2] == null ? palette.text : palette.accent);
            // The fill-in intent adds the URL as data to the browser template, so tapping opens
            // that link.
            if (row[2] != null) view.setOnClickFillInIntent(R.id.detail_row_root, new Intent().setData(Uri.parse(row[2])));
            return view;
        }

        /**
         * Null lets the host use its default loading view.
         */
        @Override public RemoteViews getLoadingView() { return null; }

        @Override public int getViewTypeCount() { return 1; }

        @Override public long getItemId(int position) { return position; }

        /**
         * Ids are positions in a list rebuilt on each refresh, so they are reported as unstable.
         */
        @Override public boolean hasStableIds() { return false; }
    }
}
