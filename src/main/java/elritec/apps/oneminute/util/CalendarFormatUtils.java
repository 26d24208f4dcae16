/*
 * Turns timestamps into short display labels: getDayString names a calendar instant as TODAY,
 * YESTERDAY or a month/day string relative to the device's current local date, and
 * getCommentDateShortText gives the time elapsed since a millisecond timestamp in one coarse unit.
 * Both private helpers work on clones, so neither the caller's Calendar nor the current calendar
 * is changed while the day boundaries are built.
 */
package elritec.apps.oneminute.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarFormatUtils {
    private static final long MILLS_IN_SECOND = 1000;
    private static final long MILLS_IN_MINUTE = 60 * MILLS_IN_SECOND;
    private static final long MILLS_IN_HOUR = 60 * MILLS_IN_MINUTE;
    private static final long MILLS_IN_DAY = 24 * MILLS_IN_HOUR;
    /**
     * A "month" here is a fixed 31 days, so the largest unit in getCommentDateShortText counts
     * whole 31-day spans.
     */
    private static final long MILLS_IN_MONTH = 31 * MILLS_IN_DAY;

    public static String getDayString(Calendar cal) {
        Calendar currentCalendar = Calendar.getInstance();

        long postTimeInMilliseconds = cal.getTimeInMillis();
        Date today, tomorrow, yesterday;
        today = CalendarFormatUtils.getStartOfDay(currentCalendar);
        tomorrow = CalendarFormatUtils.getStartOfDay(CalendarFormatUtils.addTime(currentCalendar, Calendar.DATE,
                1));
        yesterday = CalendarFormatUtils.getStartOfDay(CalendarFormatUtils.addTime(currentCalendar, Calendar.DATE
                , -1));
        String dayString;
        // Each range is half-open, from midnight inclusive to the next midnight exclusive: a post
        // at 23:59:59.999 yesterday is YESTERDAY and one at 00:00 today is TODAY. Times after
        // today or before yesterday fall through to the month/day format.
        if (today.getTime() <= postTimeInMilliseconds && postTimeInMilliseconds < tomorrow.getTime()) {
            dayString = "TODAY";
        } else if (yesterday.getTime() <= postTimeInMilliseconds && postTimeInMilliseconds < today.getTime()) {
            dayString = "YESTERDAY";
        } else {
            SimpleDateFormat dayFormat = new SimpleDateFormat("MM/dd");
            dayString = dayFormat.format(cal.getTime());
        }

        return dayString;
    }

    public static String getCommentDateShortText(long timeInMillis) {
        long currentTimeInMillis = System.currentTimeMillis();
        long delta = currentTimeInMillis - timeInMillis;
        // A delta of one second or less reads "0s", and so does a future timestamp, whose delta is
        // negative. Otherwise integer division truncates: 90,000 ms gives "1m", and 3 days 5 hours
        // gives "3d".
        return delta <= MILLS_IN_SECOND ? "0s"
                : delta < MILLS_IN_MINUTE ? (delta / MILLS_IN_SECOND) + "s"
                : delta < MILLS_IN_HOUR ? (delta / MILLS_IN_MINUTE) + "m"
                : delta < MILLS_IN_DAY ? (delta / MILLS_IN_HOUR) + "h"
                : delta < MILLS_IN_MONTH ? (delta / MILLS_IN_DAY) + "d"
                : (delta / MILLS_IN_MONTH) + "months";
    }
    private static Calendar addTime(Calendar cal, int field, int amount) {
        Calendar newCal = (Calendar) cal.clone();
        newCal.add(field, amount);
        return newCal;
    }

    /**
     * Clears hour, minute, second and millisecond in the clone's own time zone, which gives local
     * midnight of that day.
     */
    private static Date getStartOfDay(Calendar cal) {
        Calendar newCal = (Calendar) cal.clone();
        newCal.set(Calendar.HOUR_OF_DAY, 0);
        newCal.set(Calendar.MINUTE, 0);
        newCal.set(Calendar.SECOND, 0);
        newCal.set(Calendar.MILLISECOND, 0);
        return newCal.getTime();
    }
}
