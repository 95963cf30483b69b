/*
 * Plain JUnit tests, with no Android host, of the static rules behind agenda rows, pending
 * completions, reminder planning and text, palette contrast, ICS export and line folding, event
 * details and launch appearance cleaning. Every case is pinned to the fixed TODAY and to UTC or a
 * named zone, so results never depend on the machine's clock or zone. Agenda output is flattened
 * by names() into strings in which headings carry a "# " prefix, so each expected order can be
 * written as one list.
 */
package com.mibera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on, checked without a host. */
public class RulesTest {
    /**
     * Fixed day every agenda and day-title case is measured against as "today".
     */
    private static final LocalDate TODAY = LocalDate.of(2026, 12, 17);
    private static final ZoneId UTC = ZoneOffset.UTC;

    private static JSONObject json(String text) { return Fixture.json(text); }

    /**
     * Wraps the checked JSON exception in an unchecked one so literal arrays can be built inline
     * in assertions.
     */
    private static JSONArray array(String text) {
        try { return new JSONArray(text); } catch (Exception error) { throw new IllegalArgumentException(error); }
    }

    private static List<String> names(List<AgendaRows.Row> rows) {
        List<String> names = new ArrayList<>();
        // Headings become "# " plus their text; item rows become their title, or an empty string
        // when the title is missing, through optString.
        for (AgendaRows.Row row : rows) names.add(row.isHeading() ? "# " + row.heading : row.item.optString("title"));
        return names;
    }

    /**
     * Parses an ISO-8601 instant ending in Z into epoch milliseconds for the reminder cases.
     */
    private static long at(String instant) { return Instant.parse(instant).toEpochMilli(); }

    @Test public void agendaDaysPlaceUndatedTasksFirstSortByTimeAndFilterByMode() {
        JSONArray items = array("[{\"id\":\"u\",\"kind\":\"task\",\"title\":\"Undated\",\"date\":null},"
                + "{\"id\":\"a\",\"title\":\"Afternoon\",\"date\":\"2026-12-17\",\"time\":\"14:00\"},"
                + "{\"id\":\"b\",\"title\":\"Morning\",\"date\":\"2026-12-17\",\"time\":\"09:30\"},"
                + "{\"id\":\"b\",\"title\":\"Morning again\",\"date\":\"2026-12-17\",\"time\":\"09:30\"},"
                + "{\"id\":\"c\",\"title\":\"Whenever\",\"date\":\"2026-12-17\"},"
                + "{\"id\":\"e\",\"title\":\"Done\",\"date\":\"2026-12-17\",\"completed\":true},"
                + "{\"id\":\"trip\",\"kind\":\"event\",\"native\":true,\"all_day\":true,\"title\":\"Trip\",\"date\":\"2026-12-18\",\"duration\":2880},"
                + "{\"id\":\"d\",\"title\":\"Later\",\"date\":\"2026-12-19\",\"starred\":true}]");
        // In "tasks" mode over 4 days, today's timed items come first by time, then the undated
        // task and the untimed item; the second "b" is dropped as a duplicate id and the completed
        // "Done" is left out. The all-day trip with duration 2880 appears under both following
        // days.
        assertEquals(Arrays.asList("Morning", "Afternoon", "Undated", "Whenever", "# Tomorrow", "Trip", "# 19 December", "Trip", "Later"),
                names(AgendaRows.build(items, TODAY, 4, "tasks", UTC)));
        // In "starred" mode an empty today keeps its heading with a placeholder row, tomorrow is
        // left out entirely, and only the starred "Later" is listed.
        assertEquals(Arrays.asList("# Today", "# No starred tasks.", "# 19 December", "Later"), names(AgendaRows.build(items, TODAY, 3, "starred", UTC)));
        assertEquals(Arrays.asList("# Today", "Done"), names(AgendaRows.build(items, TODAY, 7, "completed", UTC)));
        // Days outside the current year include the year in their title, and the day before TODAY
        // is called "Yesterday".
        assertEquals("5 January 2027", AgendaRows.dayTitle(LocalDate.of(2027, 1, 5), TODAY));
        assertEquals("Yesterday", AgendaRows.dayTitle(TODAY.minusDays(1), TODAY));
    }

    @Test public void onDayFollowsSpansAndTheZone() {
        // Runs from 23:30 to midnight UTC; the end is exclusive, so in UTC it sits on its own day
        // only, while in Berlin, one hour ahead in winter, it becomes 00:30 to 01:00 on the next
        // day.
        JSONObject late = json("{\"date\":\"2026-12-17\",\"start_at\":\"2026-12-17T23:30:00Z\",\"end_at\":\"2026-12-18T00:00:00Z\"}");
        assertTrue(AgendaRows.onDay(late, TODAY, UTC));
        assertFalse(AgendaRows.onDay(late, TODAY.plusDays(1), UTC));
        assertTrue(AgendaRows.onDay(late, TODAY.plusDays(1), ZoneId.of("Europe/Berlin")));
        assertFalse(AgendaRows.onDay(late, TODAY, ZoneId.of("Europe/Berlin")));
        // Unlike the 2880 trip above, a duration of 2000 keeps this all-day item to its single
        // day.
        JSONObject oneDay = json("{\"native\":true,\"all_day\":true,\"date\":\"2026-12-17\",\"duration\":2000}");
        assertTrue(AgendaRows.onDay(oneDay, TODAY, UTC));
        assertFalse(AgendaRows.onDay(oneDay, TODAY.plusDays(1), UTC));
        // An item with a null date is on no day.
        assertFalse(AgendaRows.onDay(json("{\"date\":null}"), TODAY, UTC));
    }

    @Test public void pendingCompletionsApplyOnlyToTheOwnersUnchangedTasks() throws Exception {
        // t1 matches owner and revision and is completed; t2 is queued by another owner; t3 was
        // queued at revision 2 but is now at 3; ev is an event.
        JSONArray items = array("[{\"id\":\"t1\",\"revision\":2},{\"id\":\"t2\",\"revision\":1},{\"id\":\"t3\",\"revision\":3},{\"id\":\"ev\",\"kind\":\"event\"}]");
        JSONArray pending = array("[{\"id\":\"t1\",\"owner\":\"o1\",\"revision\":2,\"completed\":true},{\"id\":\"t2\",\"owner\":\"o2\",\"revision\":1,\"completed\":true},"
                + "{\"id\":\"t3\",\"owner\":\"o1\",\"revision\":2,\"completed\":true},{\"id\":\"ev\",\"owner\":\"o1\",\"revision\":0,\"completed\":true}]");
        JSONArray merged = AgendaRows.withPendingCompletions(items, pending, "o1");
        assertTrue(merged.getJSONObject(0).getBoolean("completed"));
        assertFalse(merged.getJSONObject(1).optBoolean("completed"));
        assertFalse(merged.getJSONObject(2).optBoolean("completed"));
        assertFalse(merged.getJSONObject(3).optBoolean("completed"));
        // The input array is left unchanged; only the returned array carries the completion.
        assertFalse(items.getJSONObject(0).has("completed"));
    }

    @Test public void taskListsSkipEventsAndExternalItemsAndLabelTimes() {
        JSONArray items = array("[{\"id\":\"x\",\"kind\":\"task\",\"external\":true,\"title\":\"Imported\"},{\"id\":\"ev\",\"kind\":\"event\",\"title\":\"Event\"},"
                + "{\"id\":\"t\",\"kind\":\"task\",\"title\":\"Mine\",\"date\":\"2026-12-16\",\"time\":\"08:00\"}]");
        // buildTasks drops the external task and the event, and heads the remaining task from the
        // day before TODAY with "Yesterday".
        assertEquals(Arrays.asList("# Yesterday", "Mine"), names(AgendaRows.buildTasks(items, TODAY, "uncompleted")));
        // Starting at 23:00 UTC, the item is labelled 12:00am when shown on the following day and
        // 11:00pm on its own day.
        assertEquals("12:00am", AgendaRows.timeLabel(json("{\"time\":\"23:00\",\"start_at\":\"2026-12-16T23:00:00Z\"}"), "2026-12-17", UTC));
        assertEquals("11:00pm", AgendaRows.timeLabel(json("{\"time\":\"23:00\",\"start_at\":\"2026-12-16T23:00:00Z\"}"), "2026-12-16", UTC));
        // An external item with no time reads "All day", while a null time on an ordinary item
        // reads "Any time".
        assertEquals("All day", AgendaRows.timeLabel(json("{\"external\":true}"), "2026-12-17", UTC));
        assertEquals("Any time", AgendaRows.timeLabel(json("{\"time\":null}"), "2026-12-17", UTC));
    }

    /**
     * Now is 09:00 UTC. b is due 08:30 (60 minutes), r1 08:50, a 09:45 (15-minute default), n
     * 10:55 through the 5-minute "o1|n" override, and g 11:45. c has a null lead time, d is
     * completed and e is all day. h shares g's uid and is not kept. The 08:00 item's window closed
     * at 08:05, and r2's, under the 15-minute standalone rule below, at 08:55.
     */
    @Test public void reminderPlanTakesLeadTimesOverridesAndStandaloneRemindersInDueOrder() {
        JSONObject agenda = json("{\"ownerId\":\"o1\",\"items\":["
                + "{\"id\":\"a\",\"title\":\"A\",\"date\":\"2026-12-17\",\"time\":\"10:00\"},"
                + "{\"id\":\"b\",\"title\":\"B\",\"time\":\"09:30\",\"start_at\":\"2026-12-17T09:30:00Z\",\"reminder_minutes\":60},"
                + "{\"id\":\"c\",\"title\":\"C\",\"time\":\"10:00\",\"start_at\":\"2026-12-17T10:00:00Z\",\"reminder_minutes\":null},"
                + "{\"id\":\"d\",\"title\":\"D\",\"time\":\"10:00\",\"start_at\":\"2026-12-17T10:00:00Z\",\"completed\":true},"
                + "{\"id\":\"e\",\"title\":\"E\",\"time\":\"10:00\",\"start_at\":\"2026-12-17T10:00:00Z\",\"all_day\":true},"
                + "{\"id\":\"i\",\"title\":\"Over\",\"time\":\"08:00\",\"start_at\":\"2026-12-17T08:00:00Z\"}],"
                + "\"phone_items\":[{\"id\":\"n\",\"native\":true,\"title\":\"N\",\"time\":\"11:00\",\"start_at\":\"2026-12-17T11:00:00Z\",\"reminder_minutes\":30},"
                + "{\"id\":\"g\",\"external\":true,\"uid\":\"same\",\"title\":\"G\",\"time\":\"12:00\",\"start_at\":\"2026-12-17T12:00:00Z\"},"
                + "{\"id\":\"h\",\"external\":true,\"uid\":\"same\",\"title\":\"H\",\"time\":\"12:00\",\"start_at\":\"2026-12-17T12:00:00Z\"}],"
                + "\"reminders\":[{\"id\":\"r1\",\"title\":\"Call\",\"remind_at\":\"2026-12-17T08:50:00Z\"},{\"id\":\"r2\",\"remind_at\":\"2026-12-17T08:40:00Z\"}]}");
        List<String> ids = new ArrayList<>();
        for (ReminderPlan.Entry entry : ReminderPlan.entries(agenda, json("{\"o1|n\":5}"), at("2026-12-17T09:00:00Z"))) ids.add(entry.id);
        assertEquals(Arrays.asList("b", "reminder-r1", "a", "n", "g"), ids);
        // An agenda without ownerId yields no entries, even with now at the epoch.
        assertTrue(ReminderPlan.entries(json("{\"items\":[{\"id\":\"a\",\"time\":\"10:00\",\"start_at\":\"2026-12-17T10:00:00Z\"}]}"), new JSONObject(), 0).isEmpty());
    }

    @Test public void reminderWindowsOpenAtDueAndCloseAfterTheStart() {
        // Arguments run owner, id, title, day, start, due and the standalone flag; this one starts
        // at 10:00 and is due at 09:45.
        ReminderPlan.Entry event = new ReminderPlan.Entry("o1", "a", "A", "2026-12-17", at("2026-12-17T10:00:00Z"), at("2026-12-17T09:45:00Z"), false);
        // An event's window opens at its due time and closes five minutes after its start:
        // 10:05:00 is still inside, 10:05:01 is not.
        assertFalse(event.current(at("2026-12-17T09:44:58Z")));
        assertTrue(event.current(at("2026-12-17T09:45:00Z")));
        assertTrue(event.current(at("2026-12-17T10:05:00Z")));
        assertFalse(event.current(at("2026-12-17T10:05:01Z")));
        ReminderPlan.Entry standalone = new ReminderPlan.Entry("o1", "r", "R", "", at("2026-12-17T10:00:00Z"), at("2026-12-17T10:00:00Z"), true);
        // A standalone reminder instead stays current until 15 minutes after its due time.
        assertTrue(standalone.current(at("2026-12-17T10:15:00Z")));
        assertFalse(standalone.current(at("2026-12-17T10:15:01Z")));
        // The key includes the due time, so moving the lead time by one minute gives a different
        // key.
        assertFalse(event.key.equals(new ReminderPlan.Entry("o1", "a", "A", "2026-12-17", event.start, event.due - 60_000, false).key));
    }

    @Test public void reminderTextSaysHowFarAwayTheStartIs() {
        long start = at("2026-12-17T10:00:00Z");
        ReminderPlan.Entry event = new ReminderPlan.Entry("o1", "a", "A", "", start, start, false);
        String when = " · Thu 17 Dec, 10:00 UTC";
        // 7,200,000 ms is exactly two hours and reads as hours; the 3,660,000 ms case stays at 61
        // minutes rather than rounding to hours.
        assertEquals("Starts in 2 hours" + when, ReminderText.body(event, ZoneId.of("UTC"), Locale.ENGLISH, true, start - 7_200_000));
        assertEquals("Starts in 61 minutes" + when, ReminderText.body(event, ZoneId.of("UTC"), Locale.ENGLISH, true, start - 3_660_000));
        assertEquals("Starts in 1 day" + when, ReminderText.body(event, ZoneId.of("UTC"), Locale.ENGLISH, true, start - 86_400_000));
        // After the start the wording turns to the past, and 30 seconds before the start it reads
        // "Starts now".
        assertEquals("Started 5 minutes ago" + when, ReminderText.body(event, ZoneId.of("UTC"), Locale.ENGLISH, true, start + 300_000));
        assertEquals("Starts now" + when, ReminderText.body(event, ZoneId.of("UTC"), Locale.ENGLISH, true, start - 30_000));
        // This call differs in the standalone flag, the false boolean and a now one year earlier;
        // its text says the reminder is due and carries the year and a 12-hour time.
        assertEquals("Reminder due · Thu 17 Dec 2026, 10:00 AM UTC", ReminderText.body(new ReminderPlan.Entry("o1", "r", "R", "", start, start, true),
                ZoneId.of("UTC"), Locale.ENGLISH, false, at("2025-12-17T10:00:00Z")));
    }

    @Test public void paletteKeepsTextReadableAndFollowsTheTheme() {
        // Near-white text on a white background is adjusted until the text reaches contrast 7 and
        // the accent and secondary colours reach 4.5.
        Palette custom = new Palette(json("{\"theme\":\"custom\",\"customTheme\":{\"background\":\"#ffffff\",\"text\":\"#eeeeee\",\"accent\":\"#ffff00\"}}"), false, "app");
        assertEquals(0xffffffff, custom.background);
        assertTrue(Palette.contrast(custom.text, custom.background) >= 7);
        assertTrue(Palette.contrast(custom.accent, custom.background) >= 4.5);
        assertTrue(Palette.contrast(custom.secondary, custom.background) >= 4.5);
        // The "system" theme follows the dark flag, while the "warm" mode keeps a light background
        // even with a dark theme and dark flag.
        assertEquals(0xff15161b, new Palette(json("{\"theme\":\"system\"}"), true, "app").background);
        assertEquals(0xffffffff, new Palette(json("{\"theme\":\"system\"}"), false, "app").background);
        assertEquals(0xfffbf7f0, new Palette(json("{\"theme\":\"dark\"}"), true, "warm").background);
        // The three-digit form is rejected here and the fallback returned; six digits are parsed
        // with full alpha added.
        assertEquals(0xff123456, Palette.parse("#ABC", 0xff123456));
        assertEquals(0xffa0b0c0, Palette.parse("#A0B0C0", 0));
        // White on black is the top of the contrast scale at 21.
        assertEquals(21.0, Palette.contrast(0xffffffff, 0xff000000), 1e-9);
    }

    @Test public void icsEscapesTextEncodesPeopleAndLeavesOutUnsafeUrls() {
        // The first event needs escaping and has an unsafe URL and an attendee without email; the
        // second is all day with an https URL.
        String ics = CalendarReader.ics(array("[{\"uid\":\"u;1\",\"title\":\"Lunch, maybe\",\"notes\":\"line1\\nline2\",\"location\":\"Café\","
                + "\"start_at\":\"2026-12-17T12:00:00.000Z\",\"end_at\":\"2026-12-17T13:00:00.000Z\",\"url\":\"javascript:alert(1)\","
                + "\"organizer\":{\"email\":\"o@x.example\"},\"attendees\":[{\"name\":\"A \\\"B\\\"\",\"email\":\"a@x.example\"},{\"name\":\"No mail\",\"email\":\"\"}]},"
                + "{\"uid\":\"u2\",\"all_day\":true,\"title\":\"Holiday\",\"start_at\":\"2026-12-24T00:00:00.000Z\",\"end_at\":\"2026-12-25T00:00:00.000Z\",\"url\":\"https://x.example/e\"}]"));
        // Each line must appear whole between CRLFs: semicolons, commas and newlines are
        // backslash-escaped, quotes in a CN become ^', and an organizer without a name uses the
        // email as its CN.
        for (String line : new String[]{"UID:u\\;1", "DTSTART:20261217T120000Z", "DTEND:20261217T130000Z", "SUMMARY:Lunch\\, maybe", "DESCRIPTION:line1\\nline2",
                "ORGANIZER;CN=\"o@x.example\":mailto:o@x.example", "ATTENDEE;CN=\"A ^'B^'\":mailto:a@x.example",
                "DTSTART;VALUE=DATE:20261224", "DTEND;VALUE=DATE:20261225", "URL:https://x.example/e", "CLASS:PRIVATE"})
            assertTrue(line, ics.contains("\r\n" + line + "\r\n"));
        assertFalse(ics.contains("javascript"));
        // Splitting on ATTENDEE and subtracting one counts occurrences, so the attendee without an
        // email is left out.
        assertEquals(1, ics.split("ATTENDEE").length - 1);
    }

    @Test public void foldingKeepsLinesWithin73BytesWithoutSplittingCharacters() {
        String folded = CalendarReader.fold("a".repeat(100));
        // 100 ASCII characters fold into 73 bytes, then a continuation line starting with one
        // space and holding the other 27.
        assertEquals("a".repeat(73) + "\r\n " + "a".repeat(27) + "\r\n", folded);
        String emoji = CalendarReader.fold("a".repeat(71) + "\uD83D\uDE00b");
        // The emoji takes four UTF-8 bytes, so 71 + 4 would pass 73; the break comes before the
        // surrogate pair and keeps it whole.
        assertEquals("a".repeat(71) + "\r\n \uD83D\uDE00b\r\n", emoji);
        for (String line : emoji.split("\r\n")) assertTrue(line.getBytes(StandardCharsets.UTF_8).length <= 73);
    }

    @Test public void eventDetailsAcceptSafeLinksAndFlattenNotes() {
        // Links are trimmed; a javascript scheme, user info in the authority, a missing host and
        // null all give null.
        assertEquals("https://trim.example", EventDetails.safeURL(" https://trim.example "));
        assertNull(EventDetails.safeURL("javascript:alert(1)"));
        assertNull(EventDetails.safeURL("https://user:pw@x.example/"));
        assertNull(EventDetails.safeURL("http:///nohost"));
        assertNull(EventDetails.safeURL(null));
        // Script content and tags are removed, paragraphs become line breaks and entities are
        // decoded, while a lone "<" in plain text is kept.
        assertEquals("A\nB & C", EventDetails.notes("<script>bad()</script><p>A</p><p>B &amp; C</p>"));
        assertEquals("a < b", EventDetails.notes("a < b"));
        LinkedHashMap<String, String> links = EventDetails.links(json("{\"links\":[\"https://a.example\",{\"url\":\"https://b.example\",\"label\":\"Docs\"},"
                + "{\"url\":\"https://a.example\"}],\"url\":\"https://b.example\",\"notes\":\"see https://c.example/x).\"}"));
        // Links gather from the links array, the url field and URLs in the notes, in order of
        // first appearance, without duplicates; trailing ")." is cut from the notes URL, and
        // unlabelled links read "Open link".
        assertEquals(Arrays.asList("https://a.example", "https://b.example", "https://c.example/x"), new ArrayList<>(links.keySet()));
        assertEquals(Arrays.asList("Open link", "Docs", "Open link"), new ArrayList<>(links.values()));
        // 14:05 is shown as 2:05pm, and an item with no duration is listed as 30 minutes.
        assertTrue(EventDetails.when(json("{\"date\":\"2026-12-17\",\"time\":\"14:05\"}"), UTC).endsWith(" · 2:05pm · 30 min"));
        assertEquals("Without a date · All day", EventDetails.when(json("{\"kind\":\"event\",\"date\":null}"), UTC));
        // A date that does not parse is returned as it stands.
        assertEquals("17/12", EventDetails.when(json("{\"date\":\"17/12\"}"), UTC));
        assertEquals("Ann · ann@x.example", EventDetails.person(json("{\"name\":\"Ann\",\"email\":\"ann@x.example\"}")));
        // A person with a name shows the name and email; without a name, just the email.
        assertEquals("ann@x.example", EventDetails.person(json("{\"email\":\"ann@x.example\"}")));
    }

    @Test public void launchAppearanceKeepsKnownThemesAndValidColoursOnly() throws Exception {
        // The unknown theme falls back to "system", the three-digit colour expands to six digits
        // and the missing accent is filled with a default.
        JSONObject cleaned = LaunchAppearance.clean(json("{\"theme\":\"neon\",\"customTheme\":{\"background\":\"#fff\",\"text\":\"#123456\"}}"));
        assertEquals("system", cleaned.getString("theme"));
        assertEquals("#ffffff", cleaned.getJSONObject("customTheme").getString("background"));
        assertEquals("#123456", cleaned.getJSONObject("customTheme").getString("text"));
        assertEquals("#5946bc", cleaned.getJSONObject("customTheme").getString("accent"));
        assertEquals("midnight", LaunchAppearance.clean(json("{\"theme\":\"midnight\"}")).getString("theme"));
        // A null appearance cleans to the "system" theme too.
        assertEquals("system", LaunchAppearance.clean(null).getString("theme"));
    }
}
