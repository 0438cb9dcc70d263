package com.selronia.libcore.android;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * An immutable instant. Calendar fields, day boundaries and strings without an offset are in the
 * working time zone: Joda's default zone, which sign-in sets to the user's zone.
 */
public class Date implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long _milliseconds;

    public Date() {
        this(System.currentTimeMillis());
    }

    public Date(long milliseconds) {
        _milliseconds = milliseconds;
    }

    public Date(java.util.Date date) {
        this(date.getTime());
    }

    private static DateTimeZone zone() {
        return DateTimeZone.getDefault();
    }

    private DateTime dateTime() {
        return new DateTime(_milliseconds, zone());
    }

    /**
     * Parses an ISO 8601 date or date-time; without an offset it is read in the given zone.
     * Null, or a string that is not such a date, gives null.
     */
    private static Date parse(String string, DateTimeZone zone) {
        if (string == null) return null;
        try {
            return new Date(ISODateTimeFormat.dateTimeParser().withZone(zone).parseMillis(string));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * e.g. "2024-03-05T09:30:00" as 09:30 in the working time zone.
     */
    public static Date dateFromWorkingTimeZoneString(String string) {
        return parse(string, zone());
    }

    /**
     * e.g. "2024-03-05T09:30:00Z"; a string without an offset is read as UTC.
     */
    public static Date dateFromISO8601UTCString(String string) {
        return parse(string, DateTimeZone.UTC);
    }

    /**
     * Midnight of 1 January 1900 in the working time zone.
     */
    public static Date firstOfJanuary1900() {
        return new Date(new DateTime(1900, 1, 1, 0, 0, zone()).getMillis());
    }

    /**
     * Midnight of 1 January 1970 in the working time zone (the epoch only when that zone is UTC).
     */
    public static Date firstOfJanuary1970() {
        return new Date(new DateTime(1970, 1, 1, 0, 0, zone()).getMillis());
    }

    /**
     * Calendar days from from's day to to's day in the working time zone; negative when to is
     * earlier.
     */
    public static int numberOfDaysBetween(Date from, Date to) {
        return Days.daysBetween(new LocalDate(from._milliseconds, zone()), new LocalDate(to._milliseconds, zone())).getDays();
    }

    /**
     * Full weekday names for the default locale, starting on Calendar's first day of the week.
     */
    public static List<String> daysofWeekNames() {
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
        int first = Calendar.getInstance().getFirstDayOfWeek();
        List<String> names = new ArrayList<String>(7);
        for (int i = 0; i < 7; i ++) {
            names.add(weekdays[(first - 1 + i) % 7 + 1]);
        }
        return names;
    }

    // Server strings

    private String format(DateTimeFormatter formatter, DateTimeZone zone) {
        return formatter.withZone(zone).print(_milliseconds);
    }

    /**
     * e.g. "2024-03-05T09:30:00Z".
     */
    public String iso8601UTCString() {
        return format(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"), DateTimeZone.UTC);
    }

    /**
     * Working time zone wall clock without an offset, e.g. "2024-03-05T09:30:00".
     */
    public String iso8601DateTimeStringForWorkingTimezone() {
        return format(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss"), zone());
    }

    public String iso8601DateString() {
        return format(DateTimeFormat.forPattern("yyyy-MM-dd"), zone());
    }

    public String ClockingAppShiftDateString() {
        return format(DateTimeFormat.forPattern("yyyyMMdd"), zone());
    }

    // Arithmetic

    /**
     * Calendar days, so the time of day stays across daylight saving changes.
     */
    public Date addDays(int days) {
        return new Date(dateTime().plusDays(days).getMillis());
    }

    public Date addMilliseconds(int milliseconds) {
        return new Date(_milliseconds + milliseconds);
    }

    public Date dateAtStartOfDay() {
        return new Date(dateTime().withTimeAtStartOfDay().getMillis());
    }

    /**
     * Midnight of the first day of this date's month.
     */
    public Date firstDayOfMonth() {
        return new Date(dateTime().withDayOfMonth(1).withTimeAtStartOfDay().getMillis());
    }

    /**
     * Midnight of the last day of this date's month.
     */
    public Date lastDayOfMonth() {
        return new Date(dateTime().dayOfMonth().withMaximumValue().withTimeAtStartOfDay().getMillis());
    }

    public long millisecondsSince1970() {
        return _milliseconds;
    }

    /**
     * This date minus date; negative when this is earlier.
     */
    public long millisecondsSinceDate(Date date) {
        return _milliseconds - date._milliseconds;
    }

    // Comparison

    /**
     * Negative, zero or positive as this is earlier than, the same as or later than date.
     */
    public int compare(Date date) {
        return _milliseconds < date._milliseconds ? -1 : (_milliseconds == date._milliseconds ? 0 : 1);
    }

    public boolean isBefore(Date date) {
        return _milliseconds < date._milliseconds;
    }

    public boolean isAfter(Date date) {
        return _milliseconds > date._milliseconds;
    }

    public boolean isSameDay(Date date) {
        return new LocalDate(_milliseconds, zone()).equals(new LocalDate(date._milliseconds, zone()));
    }

    public boolean isSameMonth(Date date) {
        DateTime a = dateTime();
        DateTime b = date.dateTime();
        return a.getYear() == b.getYear() && a.getMonthOfYear() == b.getMonthOfYear();
    }

    public boolean isToday() {
        return isSameDay(new Date());
    }

    public boolean isOnFirstOfJanuary1970() {
        return isSameDay(firstOfJanuary1970());
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Date && ((Date) object)._milliseconds == _milliseconds;
    }

    @Override
    public int hashCode() {
        return (int) (_milliseconds ^ (_milliseconds >>> 32));
    }

    // Fields

    public java.util.Date toNativeDate() {
        return new java.util.Date(_milliseconds);
    }

    public int getHours() {
        return dateTime().getHourOfDay();
    }

    public int getMinutes() {
        return dateTime().getMinuteOfHour();
    }

    public int getSeconds() {
        return dateTime().getSecondOfMinute();
    }

    // Display strings, in the default locale's styles

    private String format(DateFormat format) {
        format.setTimeZone(zone().toTimeZone());
        return format.format(toNativeDate());
    }

    public String shortDateString() {
        return format(DateFormat.getDateInstance(DateFormat.SHORT));
    }

    public String mediumDateString() {
        return format(DateFormat.getDateInstance(DateFormat.MEDIUM));
    }

    public String longDateString() {
        return format(DateFormat.getDateInstance(DateFormat.LONG));
    }

    public String shortTimeString() {
        return format(DateFormat.getTimeInstance(DateFormat.SHORT));
    }

    public String mediumTimeString() {
        return format(DateFormat.getTimeInstance(DateFormat.MEDIUM));
    }

    public String shortString() {
        return format(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT));
    }

    public String mediumString() {
        return format(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM));
    }

    /**
     * The day of the month with its English ordinal suffix, e.g. "1st", "12th", "23rd".
     */
    public String monthDayWithOrdinal() {
        int day = dateTime().getDayOfMonth();
        String suffix = "th";
        if (day < 11 || day > 13) {
            switch (day % 10) {
                case 1: suffix = "st"; break;
                case 2: suffix = "nd"; break;
                case 3: suffix = "rd"; break;
            }
        }
        return day + suffix;
    }

    /**
     * How long ago this was: "just now" under a minute (or in the future), then minutes, hours
     * and days, e.g. "5 minutes ago"; a week or more ago gives mediumDateString.
     */
    public String relativeIntervalString() {
        long minutes = (System.currentTimeMillis() - _milliseconds) / 60000L;
        if (minutes < 1) return "just now";
        if (minutes < 60) return plural(minutes, "minute");
        long hours = minutes / 60;
        if (hours < 24) return plural(hours, "hour");
        long days = hours / 24;
        if (days < 7) return plural(days, "day");
        return mediumDateString();
    }

    private static String plural(long count, String unit) {
        return String.format("%d %s%s ago", count, unit, count == 1 ? "" : "s");
    }
}
