/*
 * Builds the body text of a reminder notification: a relative phrase plus the event's formatted
 * date and time.
 */
package com.mibera.app;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class ReminderText {
    static String body(
        ReminderPlan.Entry entry, ZoneId zone, Locale locale, boolean use24, long now) {
        ZonedDateTime event = Instant.ofEpochMilli(entry.start).atZone(zone);
        boolean currentYear =
            event.getYear() == Instant.ofEpochMilli(now).atZone(zone).getYear();
        // The year appears only when the event falls in a different year from now, in the same
        // zone.
        String pattern = (currentYear ? "EEE d MMM" : "EEE d MMM uuuu")
            + (use24 ? ", HH:mm z" : ", h:mm a z");
        String when = event.format(DateTimeFormatter.ofPattern(pattern, locale));
        if (entry.standalone) return "Reminder due · " + when;
        long delta = entry.start - now;
        // Less than a minute either way counts as now.
        if (Math.abs(delta) < 60_000L) return "Starts now · " + when;
        // Rounds up to whole minutes, then switches to days or hours only on an exact multiple: 61
        // minutes stays as minutes, 120 becomes 2 hours and 1,440 becomes 1 day.
        long amount = (Math.abs(delta) + 59_999L) / 60_000L;
        String unit = "minute";
        if (amount % 1_440L == 0L) {
            amount /= 1_440L;
            unit = "day";
        } else if (amount % 60L == 0L) {
            amount /= 60L;
            unit = "hour";
        }
        String duration = units(amount, unit);
        String prefix = delta > 0 ? "Starts in " + duration : "Started " + duration + " ago";
        return prefix + " · " + when;
    }

    private static String units(long amount, String unit) {
        return amount + " " + unit + (amount == 1L ? "" : "s");
    }

    private ReminderText() {
    }
}
