/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar): Calendars,
 * Instances (begin and end in the path), Events and Attendees over an in-memory SQLite database.
 * It answers the projections, selections and arguments CalendarReader sends and throws
 * IllegalArgumentException for a column it does not hold, or one a test lists in REJECTED, as an
 * older provider does. Runs and tests seed it through ContentResolver.insert.
 */
package com.mibera.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CalendarProvider extends ContentProvider {
    /** Columns this provider refuses in a projection, to play an older provider. */
    public static final Set<String> REJECTED = new HashSet<>();
    private static final List<String> CALENDARS = Arrays.asList("_id", "calendar_displayName", "account_name", "account_type");
    private static final List<String> EVENTS = Arrays.asList("_id", "calendar_id", "title", "dtstart", "dtend", "allDay", "eventStatus",
            "description", "eventLocation", "organizer", "customAppUri", "uid2445");
    private static final List<String> INSTANCES = Arrays.asList("event_id", "title", "begin", "end", "allDay", "calendar_id", "uid2445", "eventStatus");
    private static final List<String> ATTENDEES = Arrays.asList("_id", "event_id", "attendeeName", "attendeeEmail");
    private SQLiteDatabase database;

    @Override public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT, account_type TEXT)");
        database.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, "
                + "eventStatus INTEGER, description TEXT, eventLocation TEXT, organizer TEXT, customAppUri TEXT, uid2445 TEXT)");
        database.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (first.equals("calendars") || first.equals("events") || first.equals("attendees") || first.equals("instances")) return first;
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String columns(String[] projection, List<String> known) {
        StringBuilder select = new StringBuilder();
        for (String column : projection == null ? known.toArray(new String[0]) : projection) {
            if (!known.contains(column) || REJECTED.contains(column)) throw new IllegalArgumentException("Invalid column " + column);
            select.append(select.length() == 0 ? "" : ", ").append('"').append(column).append('"');
        }
        return select.toString();
    }

    /**
     * No calendar permission is checked here, whereas the platform calendar provider refuses
     * queries from apps that lack READ_CALENDAR.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
        String table = table(uri);
        String source = table;
        List<String> known = table.equals("calendars") ? CALENDARS : table.equals("events") ? EVENTS : table.equals("attendees") ? ATTENDEES : INSTANCES;
        if (table.equals("instances")) {
            // instances/when/<begin>/<end>: one instance for each event overlapping the window.
            List<String> path = uri.getPathSegments();
            long begin = Long.parseLong(path.get(2)), end = Long.parseLong(path.get(3));
            // Each overlapping event yields exactly one instance, with no recurrence expansion.
            // The platform provider gives one row per occurrence of a repeating event.
            source = "(SELECT _id AS event_id, title, dtstart AS \"begin\", dtend AS \"end\", allDay, calendar_id, uid2445, eventStatus FROM events "
                    + "WHERE dtstart < " + end + " AND dtend > " + begin + ")";
        }
        String sql = "SELECT " + columns(projection, known) + " FROM " + source
                + (selection == null ? "" : " WHERE " + selection) + (sort == null ? "" : " ORDER BY " + sort);
        return database.rawQuery(sql, arguments);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table.equals("instances")) throw new UnsupportedOperationException("Instances are read only.");
        return Uri.withAppendedPath(uri, String.valueOf(database.insertOrThrow(table, null, values)));
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return database.delete(table(uri), selection, arguments); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return database.update(table(uri), values, selection, arguments); }
}
