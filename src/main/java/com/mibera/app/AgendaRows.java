/*
 * Turns a JSON array of tasks and events into a flat list of rows for the agenda and task lists.
 * Each row is either a heading or placeholder (no item) or an item tagged with the ISO date it is
 * shown under. build walks a run of consecutive days, filters by mode, places items on the days
 * onDay matches and sorts each day by time. buildTasks groups only the app's own tasks by their
 * stored date. withPendingCompletions overlays queued completion changes before either is called,
 * and dayTitle and timeLabel format headings and times.
 */
package com.mibera.app;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds the heading and item rows of the agenda and task lists. */
public final class AgendaRows {
    /**
     * A row with a null item is a heading or a placeholder message, both held in heading; date
     * always carries the ISO day the row belongs to.
     */
    public static final class Row {
        public final String heading, date;
        public final JSONObject item;
        Row(String heading, String date, JSONObject item) {
            this.heading = heading; this.date = date; this.item = item;
        }
        public boolean isHeading() { return item == null; }
    }

    private AgendaRows() {}

    /**
     * Only today, tomorrow and yesterday get relative names; other dates drop the year when it
     * matches today's, e.g. 2025-03-05 against today 2025-06-01 gives "5 March".
     */
    public static String dayTitle(LocalDate date, LocalDate today) {
        if (date.equals(today)) return "Today";
        if (date.equals(today.plusDays(1))) return "Tomorrow";
        if (date.equals(today.minusDays(1))) return "Yesterday";
        String pattern = date.getYear() == today.getYear() ? "d MMMM" : "d MMMM uuuu";
        return date.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * items is rescanned in full for every day, so cost grows with days times items. Later days
     * only produce rows when they hold items, while the first day always produces rows.
     */
    public static List<Row> build(JSONArray items, LocalDate start, int days, String mode,
                                  ZoneId zone) {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            LocalDate date = start.plusDays(i);
            List<JSONObject> day = new ArrayList<>();
            // Ids are deduplicated within one day only, so an item spanning several days appears
            // once on each of them; items without an id are never deduplicated.
            Set<String> seen = new HashSet<>();
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                if (item == null) continue;
                boolean done = item.optBoolean("completed");
                // "completed" mode keeps only completed items and every other mode keeps only
                // uncompleted ones; "starred" also requires the starred flag.
                if (mode.equals("completed") ? !done : done) continue;
                if (mode.equals("starred") && !item.optBoolean("starred")) continue;
                // Undated non-events match no day through onDay, so they are placed under the
                // first day only.
                boolean undated = !EventDetails.isEvent(item)
                        && (item.isNull("date") || item.optString("date").isEmpty());
                boolean included = (i == 0 && undated) || onDay(item, date, zone);
                if (included && (item.optString("id").isEmpty() || seen.add(item.optString("id")))) {
                    day.add(item);
                }
            }
            // A missing, empty or JSON-null time sorts as "99:99", after every HH:mm string, so
            // "08:30" comes before "14:00", which comes before an untimed task.
            day.sort(Comparator.comparing(
                    item -> item.optString("time", "").isEmpty()
                            || item.isNull("time") ? "99:99" : item.optString("time")
            ));
            if (i == 0 || !day.isEmpty()) {
                // In "tasks" mode the first day gets no heading, but its placeholder and items are
                // still added.
                if (i != 0 || !mode.equals("tasks")) {
                    rows.add(new Row(dayTitle(date, start), date.toString(), null));
                }
                if (day.isEmpty()) {
                    // Placeholder rows also have a null item, so isHeading is true for them.
                    rows.add(new Row(mode.equals("completed") ? "No completed tasks."
                            : mode.equals("starred") ? "No starred tasks." : "No plans for this day.",
                            date.toString(), null));
                }
                for (JSONObject item : day) rows.add(new Row(null, date.toString(), item));
            }
        }
        return rows;
    }

    /**
     * Returns a copy of items in which a task takes the completed value of a queued change for the
     * same id and owner, but only when the change's revision equals the item's. A change without a
     * revision (-1) never matches an item without one (0). Events, non-Boolean changes and other
     * owners' changes are ignored, and null entries are dropped. When there is nothing to apply,
     * the same array is returned rather than a copy, and a null items gives an empty array.
     */
    public static JSONArray withPendingCompletions(JSONArray items, JSONArray pending, String owner) {
        if (items == null) return new JSONArray();
        if (pending == null || pending.length() == 0 || owner.isEmpty()) return items;
        Map<String, JSONObject> queued = new HashMap<>();
        for (int i = 0; i < pending.length(); i++) {
            JSONObject change = pending.optJSONObject(i);
            if (change != null && owner.equals(change.optString("owner"))
                    && change.opt("completed") instanceof Boolean) {
                // A later change for the same id replaces an earlier one, so the last queued
                // change wins.
                queued.put(change.optString("id"), change);
            }
        }
        JSONArray merged = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            JSONObject change = queued.get(item.optString("id"));
            if (change != null && !EventDetails.isEvent(item)
                    && change.optInt("revision", -1) == item.optInt("revision", 0)) {
                try {
                    // Parsing the item's JSON text yields a new object, so the overlay does not
                    // alter the object in the input array.
                    item = new JSONObject(item.toString())
                            .put("completed", change.getBoolean("completed"));
                } catch (JSONException ignored) { }
            }
            merged.put(item);
        }
        return merged;
    }

    /** Tasks grouped under date headings, ordered by date and time; undated tasks come last. */
    public static List<Row> buildTasks(JSONArray items, LocalDate today, String mode) {
        // Only the app's own tasks are kept: kind "task" and not external, filtered by mode as in
        // build.
        List<JSONObject> tasks = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !"task".equals(item.optString("kind"))
                    || item.optBoolean("external")) continue;
            boolean completed = item.optBoolean("completed");
            if (("completed".equals(mode) ? !completed : completed)
                    || ("starred".equals(mode) && !item.optBoolean("starred"))) continue;
            tasks.add(item);
        }
        // Undated tasks sort under "9999", which is above any ISO date such as "2025-06-01", so
        // they come last; within a date, untimed tasks follow timed ones.
        tasks.sort(Comparator.comparing(
                (JSONObject item) -> item.isNull("date") || item.optString("date").isEmpty()
                        ? "9999" : item.optString("date"))
                .thenComparing(item -> item.isNull("time") || item.optString("time").isEmpty()
                        ? "99:99" : item.optString("time")));
        List<Row> rows = new ArrayList<>();
        String last = "";
        for (JSONObject task : tasks) {
            String date = task.isNull("date") ? "" : task.optString("date");
            // Sorting makes equal dates adjacent, so each date gets one heading; rows.isEmpty()
            // forces a heading before the first task even when it is undated, because last starts
            // as "".
            if (!date.equals(last) || rows.isEmpty()) {
                // Stored dates must be ISO yyyy-MM-dd, otherwise LocalDate.parse throws out of
                // this method.
                String heading = date.isEmpty() ? "Without a date"
                        : dayTitle(LocalDate.parse(date), today);
                // Undated headings and rows carry today's ISO date as their date.
                rows.add(new Row(heading, date.isEmpty() ? today.toString() : date, null));
                last = date;
            }
            rows.add(new Row(null, date.isEmpty() ? today.toString() : date, task));
        }
        return rows;
    }

    public static boolean onDay(JSONObject item, LocalDate date, ZoneId zone) {
        String day = item.optString("date", "");
        if (item.isNull("date") || day.isEmpty()) return false;
        // Native all-day items cover whole days from a duration in minutes, at least one day; e.g.
        // duration 4320 starting 2025-06-01 covers 1, 2 and 3 June. A parse failure gives false.
        if (item.optBoolean("native") && item.optBoolean("all_day")) {
            try {
                LocalDate first = LocalDate.parse(day);
                long span = Math.max(1, item.optLong("duration", 1440) / 1440);
                return !date.isBefore(first) && date.isBefore(first.plusDays(span));
            } catch (Exception ignored) { return false; }
        }
        // Items with both instants count on every day their start-to-end interval overlaps in
        // zone; an item ending exactly at midnight is not on the next day, because end must be
        // after that day's start. A parse failure falls through to the plain date match.
        if (item.has("start_at") && !item.isNull("start_at") && item.has("end_at")) {
            try {
                Instant start = Instant.parse(item.getString("start_at"));
                Instant end = Instant.parse(item.getString("end_at"));
                return start.isBefore(date.plusDays(1).atStartOfDay(zone).toInstant())
                        && end.isAfter(date.atStartOfDay(zone).toInstant());
            } catch (Exception ignored) { }
        }
        return day.equals(date.toString());
    }

    /**
     * With no time, external items read "All day" and others "Any time". A start_at instant, read
     * in zone, overrides the stored time and shows 00:00 when it began before day. The result
     * looks like "2:30pm", and an unparseable value returns the raw time string.
     */
    public static String timeLabel(JSONObject item, String day, ZoneId zone) {
        if (item.isNull("time") || item.optString("time").isEmpty()) {
            return item.optBoolean("external") ? "All day" : "Any time";
        }
        try {
            String value = item.optString("time");
            if (item.has("start_at")) {
                ZonedDateTime start = Instant.parse(item.getString("start_at")).atZone(zone);
                boolean priorDay = start.toLocalDate().isBefore(LocalDate.parse(day));
                value = priorDay ? "00:00" : start.toLocalTime().toString();
            }
            return LocalTime.parse(value)
                    .format(DateTimeFormatter.ofPattern("h:mma"))
                    .toLowerCase(Locale.getDefault());
        } catch (Exception ignored) {
            return item.optString("time");
        }
    }
}
