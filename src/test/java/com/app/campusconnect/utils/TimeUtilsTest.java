/*
 * Feeds TimeUtils timestamps made relative to the current clock and checks the relative label and
 * day section at each unit or midnight boundary, plus null and unreadable input.
 */
package com.app.campusconnect.utils;

import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;

/**
 * Relative times and day sections at their boundaries, for timestamps in the backend's format.
 */
public class TimeUtilsTest {

    /**
     * Writes instants in UTC with six fraction digits and an offset such as +00:00, the shape of
     * timestamp the code parses.
     */
    private static final DateTimeFormatter PG =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx").withZone(ZoneOffset.UTC);

    private static String ago(Duration d) {
        return PG.format(Instant.now().minus(d));
    }

    @Test
    public void relativeTimeSwitchesUnitAtEachBoundary() {
        assertEquals("Just now", TimeUtils.getRelativeTime(ago(Duration.ofSeconds(59))));
        assertEquals("1m ago", TimeUtils.getRelativeTime(ago(Duration.ofSeconds(60))));
        // Ages sit five seconds under a boundary so the time spent between formatting and parsing
        // cannot push them into the next unit.
        assertEquals("59m ago", TimeUtils.getRelativeTime(ago(Duration.ofMinutes(60).minusSeconds(5))));
        assertEquals("1h ago", TimeUtils.getRelativeTime(ago(Duration.ofMinutes(60))));
        assertEquals("23h ago", TimeUtils.getRelativeTime(ago(Duration.ofDays(1).minusSeconds(5))));
        assertEquals("1d ago", TimeUtils.getRelativeTime(ago(Duration.ofDays(1))));
        assertEquals("6d ago", TimeUtils.getRelativeTime(ago(Duration.ofDays(7).minusSeconds(5))));
        // A US default locale makes the month name English; an old timestamp gives a date instead,
        // and a plain Z suffix without a fraction is read too.
        Locale.setDefault(Locale.US);
        assertEquals("Jan 15, 2020", TimeUtils.getRelativeTime("2020-01-15T12:00:00Z"));
    }

    @Test
    public void relativeTimeIsEmptyForNullOrUnreadable() {
        assertEquals("", TimeUtils.getRelativeTime(null));
        assertEquals("", TimeUtils.getRelativeTime("yesterday"));
    }

    @Test
    public void timeSectionFollowsLocalCalendarDays() {
        // Midnight comes from the system zone, so sections follow local days even though the
        // strings are written in UTC.
        Instant startOfToday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant();
        Instant startOfYesterday = startOfToday.minus(Duration.ofDays(1));
        assertEquals("Today", TimeUtils.getTimeSection(PG.format(startOfToday)));
        // One second before midnight counts as Yesterday though it is only a second old.
        assertEquals("Yesterday", TimeUtils.getTimeSection(PG.format(startOfToday.minusSeconds(1))));
        assertEquals("Yesterday", TimeUtils.getTimeSection(PG.format(startOfYesterday)));
        assertEquals("Earlier", TimeUtils.getTimeSection(PG.format(startOfYesterday.minusSeconds(1))));
        assertEquals("Earlier", TimeUtils.getTimeSection(null));
    }
}
