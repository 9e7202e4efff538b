package com.app.campusconnect.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Turns backend timestamps (ISO-8601 with an offset, e.g. "2024-05-01T10:00:00.123456+00:00")
 * into short relative texts and day-section headers.
 */
public final class TimeUtils {

    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    private TimeUtils() {}

    /** "Just now", "5m ago", "3h ago", "2d ago", then the date; "" for null or unreadable input. */
    public static String getRelativeTime(String isoTimestamp) {
        Date time = parse(isoTimestamp);
        if (time == null) return "";
        long diff = System.currentTimeMillis() - time.getTime();
        if (diff < MINUTE) return "Just now";
        if (diff < HOUR) return (diff / MINUTE) + "m ago";
        if (diff < DAY) return (diff / HOUR) + "h ago";
        if (diff < 7 * DAY) return (diff / DAY) + "d ago";
        return new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(time);
    }

    /** "Today", "Yesterday" or "Earlier" by the local calendar day; never null. */
    public static String getTimeSection(String isoTimestamp) {
        Date time = parse(isoTimestamp);
        if (time == null) return "Earlier";
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        if (!time.before(day.getTime())) return "Today";
        day.add(Calendar.DAY_OF_MONTH, -1);
        if (!time.before(day.getTime())) return "Yesterday";
        return "Earlier";
    }

    /**
     * Drops the fraction and writes the offset as "+hh:mm" ("Z" stays), so Postgres' forms
     * "…+00:00", "…+00" and "… 10:00:00+00" all parse.
     */
    private static Date parse(String isoTimestamp) {
        if (isoTimestamp == null) return null;
        String s = isoTimestamp.replace(' ', 'T').replaceFirst("\\.\\d+", "");
        if (s.matches(".*[+-]\\d\\d")) s += ":00";
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
