/*
 * Supplies the rows of a home-screen collection widget: onGetViewFactory creates one Factory per
 * widget id, and the Factory rebuilds its row list in onDataSetChanged from the stored JSON
 * snapshot and that widget's preferences. getViewAt turns each row into either a day heading or an
 * item layout, coloured by the Palette from the same refresh. Only onDataSetChanged sets the rows,
 * zone, palette and owner fields, so rendering always reads data from the latest refresh.
 */
package com.mibera.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AgendaWidgetService extends RemoteViewsService {
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    // A missing widget id becomes -1, so the per-widget preference keys read later become, for
    // example, "widget_days_-1".
    return new Factory(getApplicationContext(), intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
  }

  public static final class Factory implements RemoteViewsFactory {
    private final Context context;
    private final int appWidgetId;
    private List<AgendaRows.Row> rows = new ArrayList<>();
    private ZoneId zone;
    private Palette palette;
    private String owner = "";

    Factory(Context context, int appWidgetId) {
      this.context = context;
      this.appWidgetId = appWidgetId;
    }

    @Override
    public void onCreate() {
      // Loads data at once so getCount and getViewAt have rows before the first explicit refresh.
      onDataSetChanged();
    }

    @Override
    public void onDataSetChanged() {
      JSONObject store = Store.read(context);
      JSONObject settings = store.optJSONObject("preferences");
      if (settings == null) settings = new JSONObject();
      owner = store.optString("ownerId");
      zone = CalendarReader.zone(settings);
      LocalDate today = LocalDate.now(zone);
      int widgetDays = Store.prefs(context).getInt("widget_days_" + appWidgetId, 7);
      // Items whose source_id equals the stored cloud_calendar_id preference are left out of the
      // merged list.
      JSONArray source = new JSONArray(); JSONArray owned = store.optJSONArray("items"); String skip = Store.prefs(context).getString("cloud_calendar_id", ""); if (owned != null) for (int i = 0; i < owned.length(); i++) { JSONObject item = owned.optJSONObject(i); if (item != null && !(item.has("source_id") && item.optString("source_id").equals(skip))) source.put(item); }
      JSONArray phone = store.optJSONArray("phone_items");
      Set<String> selected = Store.selected(context);
      // Phone calendar items are dropped entirely when calendar access is not permitted.
      if (phone == null || !CalendarReader.permitted(context)) phone = new JSONArray();
      Set<String> seen = new HashSet<>(); for (int i = 0; i < source.length(); i++) seen.add(source.optJSONObject(i).optString("id"));
      // A phone item joins only if its native calendar is selected and its id is new; seen.add
      // returns false for ids already taken by owned items or earlier phone items.
      for (int i = 0; i < phone.length(); i++) { JSONObject item = phone.optJSONObject(i); if (selected.contains(item.optString("native_calendar_id")) && seen.add(item.optString("id"))) source.put(item); }
      // Widgets whose provider class name ends in "TaskWidgetProvider" use task_items when
      // present, with mode defaulting to "uncompleted"; other widgets build a dated agenda over
      // widgetDays days, with mode defaulting to "tasks".
      android.appwidget.AppWidgetProviderInfo widgetInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId); boolean taskWidget = widgetInfo != null && widgetInfo.provider.getClassName().endsWith("TaskWidgetProvider"); source = AgendaRows.withPendingCompletions(taskWidget && store.optJSONArray("task_items") != null ? store.optJSONArray("task_items") : source, store.optJSONArray("widget_actions"), owner); rows = taskWidget ? AgendaRows.buildTasks(source, today, Store.prefs(context).getString("widget_mode_" + appWidgetId, "uncompleted")) : AgendaRows.build(source, today, widgetDays, Store.prefs(context).getString("widget_mode_" + appWidgetId, "tasks"), zone);
      boolean dark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
      palette = new Palette(settings, dark, Store.prefs(context).getString("widget_theme_" + appWidgetId, "app"));
    }

    @Override
    public void onDestroy() {
      rows.clear();
    }

    @Override
    public int getCount() {
      return rows.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
      // Out-of-range positions yield null rather than throwing.
      if (position < 0 || position >= rows.size()) return null;
      AgendaRows.Row row = rows.get(position);
      if (row.isHeading()) return heading(row.heading);
      JSONObject item = row.item;
      // Calendar events are read-only, so their check button opens them instead of completing
      // them.
      final boolean readOnly = EventDetails.isEvent(item); RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_row);
      view.setTextViewText(R.id.row_time, AgendaRows.timeLabel(item, row.date, zone));
      view.setTextColor(R.id.row_time, palette.secondary);
      view.setTextViewText(R.id.row_title, item.optString("title"));
      view.setTextColor(R.id.row_title, palette.text);
      // setPaintFlags replaces every flag, so anti-aliasing is set again alongside the optional
      // strike-through.
      view.setInt(R.id.row_title, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | (item.optBoolean("completed") ? Paint.STRIKE_THRU_TEXT_FLAG : 0));
      view.setInt(R.id.row_divider, "setBackgroundColor", palette.line); view.setViewVisibility(R.id.row_star, item.optBoolean("starred") ? android.view.View.VISIBLE : android.view.View.GONE); view.setInt(R.id.row_star, "setColorFilter", palette.accent); view.setInt(R.id.row_check, "setColorFilter", palette.secondary); view.setImageViewResource(R.id.row_check, readOnly ? R.drawable.ic_calendar : item.optBoolean("completed") ? R.drawable.ic_check : R.drawable.ic_circle); view.setContentDescription(R.id.row_check, readOnly ? "View calendar event" : "Complete or reopen " + item.optString("title"));
      view.setOnClickFillInIntent(R.id.row_root, new Intent().putExtra("operation", "open").putExtra("id", item.optString("id")).putExtra("date", row.date).putExtra("owner", owner));
      view.setOnClickFillInIntent(R.id.row_check, new Intent().putExtra("operation", !readOnly ? "complete" : "open").putExtra("id", item.optString("id")).putExtra("date", row.date).putExtra("owner", owner));
      return view;
    }

    private RemoteViews heading(String label) {
      RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_day);
      view.setTextViewText(R.id.row_heading, label);
      // Labels starting with "No " get the secondary colour and 14sp instead of 16sp.
      view.setTextColor(R.id.row_heading, label.startsWith("No ") ? palette.secondary : palette.text);
      view.setTextViewTextSize(R.id.row_heading, TypedValue.COMPLEX_UNIT_SP, label.startsWith("No ") ? 14f : 16f);
      return view;
    }

    @Override
    public RemoteViews getLoadingView() {
      // Returning null lets the widget host show its default loading view.
      return null;
    }

    @Override
    public int getViewTypeCount() {
      // Matches the two layouts used, widget_row and widget_day.
      return 2;
    }

    @Override
    public long getItemId(int position) {
      if (position < 0 || position >= rows.size()) return position;
      AgendaRows.Row row = rows.get(position);
      // Headings hash "date|heading" and items hash "date|id", so the same item on two dates gets
      // different ids, as hasStableIds requires.
      return (row.date + "|" + (row.isHeading() ? row.heading : row.item.optString("id"))).hashCode();
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }
  }
}
