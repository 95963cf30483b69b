/*
 * Builds a due-time-sorted list of reminder entries for one owner from a stored agenda JSON.
 * entries merges the calendar arrays, derives each timed event's start and lead time, skips
 * filtered or malformed items, then adds standalone reminders; Entry.current later checks a clock
 * time against each entry's firing window.
 */
package com.mibera.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReminderPlan {
    public static final int DEFAULT_MINUTES = 15;

    public static final class Entry {
        public final String owner;
        public final String id;
        public final String key;
        public final String title;
        public final String date;
        public final long start;
        public final long due;
        public final boolean standalone;

        Entry(String owner, String id, String title, String date, long start, long due, boolean standalone) {
            this.owner = owner;
            this.id = id;
            this.title = title;
            this.date = date;
            this.start = start;
            this.due = due;
            this.standalone = standalone;
            // The key changes with the due time, so a new lead time gives the same id a new key.
            key = hash(owner + "|" + id + "|" + due);
        }

        public boolean current(long now) {
            // Not current while due is more than one second ahead.
            if (due > now + 1000L) return false;
            // After that it stays current until anchor plus window: an event at 10:00 with due
            // 9:45 runs from 9:45 to 10:05, and a standalone reminder due 10:00 runs until 10:15.
            long window = standalone ? 15L * 60_000L : 5L * 60_000L;
            long eventAnchor = standalone ? due : start;
            return now <= eventAnchor + window;
        }
    }

    public static String hash(String text) {
        try {
            StringBuilder out = new StringBuilder();
            // Two lowercase hex digits per byte, 64 characters in total.
            for (byte value : MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format(Locale.ROOT, "%02x", value));
            }
            return out.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public static List<Entry> entries(JSONObject agenda, JSONObject perItem, long now) {
        String owner = agenda.optString("ownerId");
        // No owner id means no reminders.
        if (owner.isEmpty()) return Collections.emptyList();
        Map<String, JSONObject> calendar = new LinkedHashMap<>();
        for (String name : new String[]{"items", "task_items", "phone_items"}) {
            JSONArray values = agenda.optJSONArray(name);
            if (values == null) continue;
            for (int index = 0; index < values.length(); index++) {
                JSONObject item = values.optJSONObject(index);
                // The first item per id wins across the arrays in this order, and id-less items
                // share the empty id.
                if (item != null && !calendar.containsKey(item.optString("id"))) {
                    calendar.put(item.optString("id"), item);
                }
            }
        }
        List<Entry> all = new ArrayList<>();
        Set<String> visibleProviderEvents = new HashSet<>();
        for (JSONObject item : calendar.values()) {
            try {
                if (item.optBoolean("all_day") || item.optString("time").isEmpty()
                    || item.isNull("time")) continue;
                // start_at wins; otherwise date and time are read as local time in the item's
                // timezone, UTC by default.
                long start = !item.optString("start_at").isEmpty()
                    ? Instant.parse(item.getString("start_at")).toEpochMilli()
                    : LocalDateTime.parse(item.getString("date") + "T" + item.getString("time"))
                    .atZone(ZoneId.of(item.optString("timezone", "UTC"))).toInstant().toEpochMilli();
                if (item.optBoolean("external")) {
                    String key = item.optString("provider_uid", item.optString("uid"));
                    if (key.isEmpty()) key = item.optString("title");
                    // External duplicates are keyed by provider uid, uid or title plus start,
                    // before the completed check, so a completed copy still claims the key.
                    if (!visibleProviderEvents.add(key + "|" + start)) continue;
                }
                if (item.optBoolean("completed")) continue;
                // Native items use perItem's owner|id override when present, else
                // reminder_minutes, else 15; a JSON null or non-number disables the reminder.
                Object minutesValue = item.optBoolean("native")
                    && perItem.has(owner + "|" + item.optString("id"))
                    ? perItem.opt(owner + "|" + item.optString("id"))
                    : (item.has("reminder_minutes") ? item.opt("reminder_minutes") : DEFAULT_MINUTES);
                if (minutesValue == null || minutesValue == JSONObject.NULL
                    || !(minutesValue instanceof Number)) continue;
                int minutes = ((Number) minutesValue).intValue();
                // Lead times that are negative or above one week (10,080 minutes) are skipped.
                if (minutes < 0 || minutes > 10_080) continue;
                // A start of 10:00 with 30 minutes gives a due time of 9:30.
                long due = start - minutes * 60_000L;
                // Dropped five minutes after start, matching Entry.current.
                if (start + 5L * 60_000L < now) continue;
                all.add(new Entry(owner, item.getString("id"),
                    item.optString("title", "Calendar reminder"),
                    item.optString("date"), start, due, false));
            } catch (Exception ignored) {
            }
        }
        JSONArray standalone = agenda.optJSONArray("reminders");
        if (standalone != null) {
            for (int index = 0; index < standalone.length(); index++) {
                try {
                    JSONObject item = standalone.getJSONObject(index);
                    if (item.optBoolean("completed")) continue;
                    long due = Instant.parse(item.getString("remind_at")).toEpochMilli();
                    // Kept until 15 minutes past due.
                    if (due + 15L * 60_000L < now) continue;
                    // Standalone reminders have no lead time, so start equals due; the reminder-
                    // prefix keeps their ids apart from calendar ids in the key.
                    all.add(new Entry(owner, "reminder-" + item.getString("id"),
                        item.optString("title", "Reminder"), "", due, due, true));
                } catch (Exception ignored) {
                }
            }
        }
        // The stable sort keeps merge order for equal due times.
        all.sort(Comparator.comparingLong(entry -> entry.due));
        return all;
    }

    private ReminderPlan() {
    }
}
