// Stand-in for the vendor's date helpers: parsing, formatting, day arithmetic.
package kd.wtc.wtbs.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class WTCDateUtils {

    private WTCDateUtils() {
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    public static String date2Str(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The day of day at 00:00:00.000.
     */
    public static Date getDayStart(Date day) {
        if (day == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The date part of day joined with the time-of-day part of time.
     */
    public static Date getDate(Date day, Date time) {
        if (day == null || time == null) {
            return day;
        }
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTime(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDayStart(day));
        calendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, timeCalendar.get(Calendar.SECOND));
        return calendar.getTime();
    }

    public static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** The earliest date the attendance module stores: 1900-01-01. */
    public static Date getMinEndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(1900, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /** The latest end date the attendance module stores for an open period: 2999-12-31. */
    public static Date getMaxEndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /** The day of date at midnight. */
    public static Date getZeroDate(Date date) {
        return getDayStart(date);
    }

    /** Whole days from start to end (the 1st to the 31st is 30). */
    public static int daysBetween(Date start, Date end) {
        return (int) Math.round((getDayStart(end).getTime() - getDayStart(start).getTime()) / 86400000.0);
    }
}
