/*
 * Reads the Android calendar provider and turns it into JSON and iCalendar text. calendars lists
 * the device's calendars, and events reads instances from the calendars chosen in Store for an
 * inclusive date range. events then calls enrich, which adds notes, location, organizer, URL and
 * attendees to the same JSON objects in place. ics serialises such an array to VCALENDAR text and
 * runs fold on the result last. Shared state lives in Store: the selected calendar ids, the
 * timezone preference, the device id, and a "calendar_read_failed" flag that events resets on
 * entry and sets when a read fails.
 */
package com.mibera.app;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CalendarReader {
    /**
     * Immutable row from the Calendars table. id is the provider _ID read as a string, so it
     * matches the Instances CALENDAR_ID that events also reads with getString.
     */
    public static final class CalendarInfo {
        public final String id;
        public final String name;
        public final String account;
        public final String type;

        CalendarInfo(String id, String name, String account, String type) {
            this.id = id;
            this.name = name;
            this.account = account;
            this.type = type;
        }
    }

    /**
     * Every read path calls this first, so a caller without READ_CALENDAR gets an empty result
     * instead of a SecurityException.
     */
    public static boolean permitted(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static List<CalendarInfo> calendars(Context context) {
        List<CalendarInfo> result = new ArrayList<>();
        if (!permitted(context)) return result;
        // Rows are sorted by display name, and the getString indexes 0 to 3 below follow this
        // projection's order.
        try (Cursor cursor = context.getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI,
                new String[]{
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Calendars.ACCOUNT_NAME,
                        CalendarContract.Calendars.ACCOUNT_TYPE
                },
                null,
                null,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC"
        )) {
            // A null cursor leaves the list empty.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result.add(new CalendarInfo(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3)
                    ));
                }
            }
        } catch (SecurityException ignored) {
        }
        // If permission is revoked between the check and the query, the ignored SecurityException
        // returns whatever rows were collected before it, possibly none.
        return result;
    }

    public static ZoneId zone(Context context) { return zone(Store.read(context).optJSONObject("preferences")); }

    public static ZoneId zone(JSONObject preferences) {
        try {
            // A null preferences object, a missing key or the value "auto" all select the device
            // zone.
            String requested = preferences == null ? "auto" : preferences.optString("timezone", "auto");
            // ZoneId.of throws for an id it does not know, such as "Mars/Base", and the catch then
            // falls back to the device zone rather than failing the caller.
            return requested.equals("auto") ? ZoneId.systemDefault() : ZoneId.of(requested);
        } catch (Exception ignored) {
            return ZoneId.systemDefault();
        }
    }

    /**
     * Produces a lowercase hex SHA-256 digest of 64 characters; any failure, including a null
     * input, is rethrown unchecked.
     */
    public static String hash(String input) {
        try {
            StringBuilder result = new StringBuilder();
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            // Masking with 0xff stops sign extension, so byte -1 prints as "ff" instead of a
            // negative value.
            for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return result.toString();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Formats epoch milliseconds as a UTC ISO instant with exactly three fraction digits. For
     * example, 0 becomes "1970-01-01T00:00:00.000Z", a form that Instant.parse in stamp and ics
     * reads back.
     */
    public static String instant(long millis) {
        return DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
                .withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(millis));
    }

    public static JSONArray events(Context context, LocalDate start, LocalDate end) {
        // The flag is cleared before any early return, so it reports only the outcome of this
        // call.
        Store.prefs(context).edit().putBoolean("calendar_read_failed", false).apply();
        JSONArray result = new JSONArray();
        Set<String> selected = Store.selected(context);
        // With no permission or no selected calendars, the empty array returns without running
        // enrich.
        if (!permitted(context) || selected.isEmpty()) return result;

        Map<String, CalendarInfo> calendars = new HashMap<>();
        for (CalendarInfo calendar : calendars(context)) calendars.put(calendar.id, calendar);
        ZoneId preferred = zone(context);
        Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes begin and end milliseconds as path segments. The window runs
        // from midnight of start to midnight after end in the preferred zone, so end is inclusive.
        // When start equals end, it covers that one day: 24 hours, or 23 or 25 across a DST
        // change.
        ContentUris.appendId(uriBuilder, start.atStartOfDay(preferred).toInstant().toEpochMilli());
        ContentUris.appendId(uriBuilder, end.plusDays(1).atStartOfDay(preferred).toInstant().toEpochMilli());

        // One placeholder per selected id. STATUS IS NULL is tested separately because a SQL
        // inequality against NULL is never true, and those rows would otherwise be lost.
        String selection = CalendarContract.Instances.CALENDAR_ID + " IN ("
                + String.join(",", Collections.nCopies(selected.size(), "?"))
                + ") AND (" + CalendarContract.Instances.STATUS + " IS NULL OR "
                + CalendarContract.Instances.STATUS + "!=" + CalendarContract.Events.STATUS_CANCELED + ")";
        String[] arguments = selected.toArray(new String[0]);
        // Keys already emitted in this call, used to drop repeated instances.
        Set<String> seen = new HashSet<>();
        String[] fullProjection = {
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.CALENDAR_ID,
                // Optional column; a second query drops it if the provider rejects it.
                CalendarContract.Instances.UID_2445
        };
        Cursor cursor = null;
        try {
            try {
                cursor = context.getContentResolver().query(uriBuilder.build(), fullProjection,
                        selection, arguments, CalendarContract.Instances.BEGIN + " ASC");
            } catch (IllegalArgumentException rejected) {
                // The fallback projection keeps the first six columns and drops UID_2445, which is
                // why the column count is checked before reading index 6.
                cursor = context.getContentResolver().query(uriBuilder.build(),
                        Arrays.copyOf(fullProjection, 6), selection, arguments,
                        CalendarContract.Instances.BEGIN + " ASC");
            }
            // A null cursor adds nothing, but enrich still runs on the empty array.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long eventId = cursor.getLong(0);
                    long begin = cursor.getLong(2);
                    long finish = cursor.getLong(3);
                    boolean allDay = cursor.getInt(4) == 1;
                    String calendarId = cursor.getString(5);
                    CalendarInfo source = calendars.get(calendarId);
                    String exportedUid = cursor.getColumnCount() > 6 ? cursor.getString(6) : null;
                    if (exportedUid == null || exportedUid.trim().isEmpty()) {
                        // The fallback uid is built from the device id and the event id. Every
                        // instance of a recurring event therefore shares a uid and differs only by
                        // its begin time in the key below.
                        exportedUid = "android-" + Store.deviceId(context) + "-" + eventId;
                    }
                    // Keys on uid plus begin instant. The same uid at the same moment, for example
                    // one event synced into two selected calendars, is kept once, and the earliest
                    // row in BEGIN order wins.
                    String duplicateKey = exportedUid + "@" + instant(begin);
                    if (!seen.add(duplicateKey)) continue;
                    // All-day instances are stored at UTC midnight, so reading them in UTC yields
                    // the intended date. Timed events are shown in the preferred zone.
                    ZonedDateTime beginDate = Instant.ofEpochMilli(begin)
                            .atZone(allDay ? ZoneOffset.UTC : preferred);
                    // The id is "ext-" plus the first 32 hex digits of the key's hash, so the same
                    // instance gets the same id on every read.
                    JSONObject event = new JSONObject()
                            .put("id", "ext-" + hash(duplicateKey).substring(0, 32))
                            .put("uid", exportedUid)
                            .put("title", cursor.getString(1) == null ? "Busy" : cursor.getString(1))
                            .put("date", beginDate.toLocalDate().toString())
                            .put("time", allDay ? JSONObject.NULL
                                    : beginDate.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")))
                            .put("duration", Math.max(1, (finish - begin) / 60_000))
                            .put("timezone", preferred.getId())
                            .put("start_at", instant(begin))
                            .put("end_at", instant(finish))
                            .put("all_day", allDay)
                            .put("kind", "event")
                            .put("external", true)
                            .put("native", true)
                            .put("import_method", "android")
                            .put("native_event_id", eventId)
                            .put("starred", false)
                            .put("completed", false)
                            .put("source_names", new JSONArray().put(source == null
                                    ? "Phone calendar" : source.name));
                    // Stored as the string read from the cursor, matching CalendarInfo.id.
                    event.put("native_calendar_id", calendarId);
                    result.put(event);
                }
            }
        } catch (Exception exception) {
            // Any failure, including one partway through the cursor, keeps the events already
            // added, raises the flag and posts a status message. The finally block still closes
            // the cursor.
            Store.prefs(context).edit().putBoolean("calendar_read_failed", true).apply();
            Store.status(context, "Check calendar permission and sync settings.");
        } finally {
            if (cursor != null) cursor.close();
        }
        // Enrichment runs even after a failure, on whatever partial results exist.
        enrich(context, result);
        return result;
    }

    private static void enrich(Context context, JSONArray events) {
        // optString turns the numeric native_event_id into its decimal string, so keys match the
        // _ID values read with getString below. One key can hold several instances of a recurring
        // event.
        Map<String, List<JSONObject>> eventsByAndroidId = new HashMap<>();
        for (int index = 0; index < events.length(); index += 1) {
            JSONObject event = events.optJSONObject(index);
            eventsByAndroidId.computeIfAbsent(event.optString("native_event_id"), ignored -> new ArrayList<>())
                    .add(event);
        }
        // Provider lookups run in batches of 400 event ids.
        List<String> eventIds = new ArrayList<>(eventsByAndroidId.keySet());
        // Splitting into chunks keeps the number of bound "?" arguments per query bounded. For
        // example, 950 ids run as chunks of 400, 400 and 150.
        for (int offset = 0; offset < eventIds.size(); offset += 400) {
            List<String> chunk = eventIds.subList(offset, Math.min(offset + 400, eventIds.size()));
            String[] arguments = chunk.toArray(new String[0]);
            String selection = CalendarContract.Events._ID + " IN ("
                    + String.join(",", Collections.nCopies(arguments.length, "?")) + ")";
            String[] fullProjection = {
                    CalendarContract.Events._ID,
                    CalendarContract.Events.DESCRIPTION,
                    CalendarContract.Events.EVENT_LOCATION,
                    CalendarContract.Events.ORGANIZER,
                    // Optional column; a second query drops it if the provider rejects it.
                    CalendarContract.Events.CUSTOM_APP_URI
            };
            Cursor cursor = null;
            try {
                try {
                    cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                            fullProjection, selection, arguments, null);
                } catch (IllegalArgumentException rejected) {
                    // Drops CUSTOM_APP_URI, which is why index 4 is read only when the column
                    // count exceeds 4.
                    cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                            Arrays.copyOf(fullProjection, 4), selection, arguments, null);
                }
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Each instance that shares the event id receives the same details.
                        for (JSONObject event : eventsByAndroidId.getOrDefault(
                                cursor.getString(0), Collections.emptyList())) {
                            event.put("notes", cursor.getString(1) == null ? "" : cursor.getString(1));
                            event.put("location", cursor.getString(2) == null ? "" : cursor.getString(2));
                            String organizerEmail = cursor.getString(3);
                            if (organizerEmail != null && !organizerEmail.isEmpty()) {
                                event.put("organizer", new JSONObject().put("email", organizerEmail));
                            }
                            // The URL is copied only when EventDetails.safeURL returns non-null
                            // for it, and it is stored as the raw column value.
                            if (cursor.getColumnCount() > 4 && EventDetails.safeURL(cursor.getString(4)) != null) {
                                event.put("url", cursor.getString(4));
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // A failed chunk marks each of its events as details_limited. get cannot return
                // null here because every chunk id is a key of the map, and put gets its own try
                // because JSONObject.put declares a checked exception.
                for (String eventId : chunk) {
                    for (JSONObject event : eventsByAndroidId.get(eventId)) {
                        try { event.put("details_limited", true); } catch (Exception ignore2) {}
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }

            // The attendee query reuses the chunk's arguments. Its failures are swallowed without
            // setting details_limited.
            String attendeeSelection = Attendees.EVENT_ID + " IN ("
                    + String.join(",", Collections.nCopies(arguments.length, "?")) + ")";
            try (Cursor attendeeCursor = context.getContentResolver().query(Attendees.CONTENT_URI, new String[]{
                    Attendees.EVENT_ID,
                    Attendees.ATTENDEE_NAME,
                    Attendees.ATTENDEE_EMAIL
            }, attendeeSelection, arguments, null)) {
                if (attendeeCursor != null) {
                    while (attendeeCursor.moveToNext()) {
                        for (JSONObject event : eventsByAndroidId.getOrDefault(
                                attendeeCursor.getString(0), Collections.emptyList())) {
                            // The array is created lazily, so events without attendees have no
                            // "attendees" key and ics writes no ATTENDEE lines.
                            JSONArray people = event.optJSONArray("attendees");
                            if (people == null) {
                                people = new JSONArray();
                                event.put("attendees", people);
                            }
                            // Caps each event at 200 attendees; any further rows are dropped
                            // without notice.
                            if (people.length() < 200) {
                                people.put(new JSONObject()
                                        .put("name", attendeeCursor.getString(1) == null ? "" : attendeeCursor.getString(1))
                                        .put("email", attendeeCursor.getString(2) == null ? "" : attendeeCursor.getString(2)));
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Backslashes are escaped first so the backslashes added later are not doubled, and CRLF is
     * replaced before lone CR or LF so it becomes a single "\n". For example, "a;b,c" followed by
     * CRLF and "d" becomes "a\;b\,c\nd".
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\r\n", "\\n")
                .replace("\n", "\\n").replace("\r", "\\n").replace(";", "\\;").replace(",", "\\,");
    }

    /**
     * Reformats an ISO instant into the basic UTC form and drops the milliseconds:
     * "T09:30:15.250Z" becomes "T093015Z".
     */
    private static String stamp(String isoInstant) {
        return DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'", Locale.ROOT)
                .withZone(ZoneOffset.UTC).format(Instant.parse(isoInstant));
    }

    public static String ics(JSONArray events) {
        StringBuilder output = new StringBuilder();
        output.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//CalTik//Android Sync//EN\r\n")
                .append("CALSCALE:GREGORIAN\r\n");
        for (int index = 0; index < events.length(); index += 1) {
            JSONObject event = events.optJSONObject(index);
            output.append("BEGIN:VEVENT\r\nUID:").append(escape(event.optString("uid"))).append("\r\n");
            // All-day events write DATE values taken from the UTC dates of start_at and end_at,
            // with the dashes removed to leave eight digits.
            if (event.optBoolean("all_day")) {
                output.append("DTSTART;VALUE=DATE:").append(Instant.parse(event.optString("start_at"))
                        .atZone(ZoneOffset.UTC).toLocalDate().toString().replace("-", ""))
                        .append("\r\nDTEND;VALUE=DATE:").append(Instant.parse(event.optString("end_at"))
                                .atZone(ZoneOffset.UTC).toLocalDate().toString().replace("-", ""))
                        .append("\r\n");
            } else {
                output.append("DTSTART:").append(stamp(event.optString("start_at")))
                        .append("\r\nDTEND:").append(stamp(event.optString("end_at"))).append("\r\n");
            }
            // optString returns "" for missing keys, so events without notes or location still get
            // empty DESCRIPTION and LOCATION lines.
            output.append("SUMMARY:").append(escape(event.optString("title"))).append("\r\n")
                    .append("DESCRIPTION:").append(escape(event.optString("notes"))).append("\r\n")
                    .append("LOCATION:").append(escape(event.optString("location"))).append("\r\n")
                    .append("X-ZYRAPLAN-SOURCE:ANDROID\r\n");
            if (event.optBoolean("details_limited")) {
                output.append("X-ZYRAPLAN-DETAILS-LIMITED:TRUE\r\n");
            }
            // The URL is not text-escaped; only CR and LF are removed so it stays on one content
            // line.
            if (EventDetails.safeURL(event.optString("url")) != null) {
                output.append("URL:").append(event.optString("url").replaceAll("[\r\n]", "")).append("\r\n");
            }
            JSONObject organizer = event.optJSONObject("organizer");
            if (organizer != null) person(output, "ORGANIZER", organizer);
            JSONArray attendees = event.optJSONArray("attendees");
            if (attendees != null) {
                for (int attendeeIndex = 0; attendeeIndex < attendees.length(); attendeeIndex += 1) {
                    person(output, "ATTENDEE", attendees.optJSONObject(attendeeIndex));
                }
            }
            // Every event is written with CLASS:PRIVATE.
            output.append("CLASS:PRIVATE\r\nEND:VEVENT\r\n");
        }
        output.append("END:VCALENDAR\r\n");
        // Folding runs once over the whole document, after every line is complete.
        return fold(output.toString());
    }

    /**
     * Entries without an email are skipped. The name falls back to the email only when the "name"
     * key is absent, so the empty name that enrich stores for a null column gives CN="".
     */
    private static void person(StringBuilder output, String property, JSONObject person) {
        if (person == null || person.optString("email").isEmpty()) return;
        // Carets are doubled first so the carets introduced for quotes (^') and newlines (^n) are
        // not doubled again.
        String common = person.optString("name", person.optString("email"))
                .replace("^", "^^")
                .replace("\"", "^'")
                .replaceAll("[\r\n]", "^n");
        output.append(property).append(";CN=\"").append(common).append("\":mailto:")
                .append(person.optString("email").replaceAll("[\r\n]", ""))
                .append("\r\n");
    }

    /**
     * Splits on CRLF and folds each line by UTF-8 bytes counted per code point, so a multi-byte
     * character or surrogate pair is never split. Each continuation starts with a space that
     * counts as one byte. An 80-character ASCII line becomes 73 characters, then CRLF, a space and
     * the remaining 7. Trailing empty lines vanish in split, and every kept line ends with CRLF.
     */
    static String fold(String value) {
        StringBuilder output = new StringBuilder();
        for (String line : value.split("\r\n")) {
            int lineLength = 0;
            for (int index = 0; index < line.length();) {
                int codePoint = line.codePointAt(index);
                String character = new String(Character.toChars(codePoint));
                int size = character.getBytes(StandardCharsets.UTF_8).length;
                if (lineLength + size > 73) {
                    output.append("\r\n ");
                    lineLength = 1;
                }
                output.append(character);
                lineLength += size;
                index += Character.charCount(codePoint);
            }
            output.append("\r\n");
        }
        return output.toString();
    }

    private CalendarReader() {
    }
}
