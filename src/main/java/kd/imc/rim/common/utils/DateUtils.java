/*
 * Static date helpers built on Calendar and SimpleDateFormat in the default time zone: formatting,
 * parsing, adding units, truncating to 00:00:00, and month, week and day boundaries. Day and month
 * ends are made by truncating and adding 86399 seconds, so they land on 23:59:59 with zero
 * milliseconds. Each call creates its own formatter, so no formatter instance is shared between
 * threads. Parsing returns null on blank or unparsable input instead of throwing.
 */
package kd.imc.rim.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日期工具
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        // A null date gives null rather than an exception.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String value, String pattern) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** 是否为年月 yyyyMM */
    public static boolean matchyyyyMM(String value) {
        // Requires four digits followed by a month 01–12, so "202312" matches and "202313" does
        // not.
        return value != null && value.matches("\\d{4}(0[1-9]|1[0-2])");
    }

    /** 当月第一天 00:00:00 */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return trunc(c);
    }

    /** 当月最后一天 23:59:59，作为月末的截止时间 */
    public static Date getLastDateOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // getActualMaximum gives 28 to 31 depending on the month, including leap-year February.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.setTime(trunc(c));
        // Starting from 00:00:00, adding 86399 seconds reaches 23:59:59.000 of the same day.
        c.add(Calendar.SECOND, 24 * 3600 - 1);
        return c.getTime();
    }

    /** yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss */
    public static Date stringToDate(String value) {
        // More than 10 characters after trimming selects the date-time pattern; a plain
        // 10-character yyyy-MM-dd value uses the date pattern.
        return stringToDate(value, value != null && value.trim().length() > 10 ? YYYY_MM_DD_HH_MM_SS : YYYY_MM_DD);
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /**
     * 自 begin 所在月到本月，每月一组 {startDate, endDate}（首月自 begin 起，本月至今天）
     */
    public static void getMonthGroup(Date begin, List<Map<String, Date>> groups) {
        Date today = getDayStart(new Date());
        // The first start is begin's day start, and each later start is the first of the following
        // month. A begin date after today produces no groups. For a begin on the 20th two months
        // back, this yields [20th..month end], [1st..month end], [1st..today].
        for (Date start = getDayStart(begin); !start.after(today); start = getFirstDateOfMonth(addMonth(start, 1))) {
            Date end = getDayStart(getLastDateOfMonth(start));
            Map<String, Date> group = new HashMap<>(2);
            group.put("startDate", start);
            // Clips the current month's end to today.
            group.put("endDate", end.after(today) ? today : end);
            groups.add(group);
        }
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date addSecond(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    public static Date addHour(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    /** 比较两个时间：前者早为负数，相同为 0，晚为正数 */
    public static int compare(Date date1, Date date2) {
        return date1.compareTo(date2);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** 昨天此时 */
    public static Date getLastDay() {
        return addDay(new Date(), -1);
    }

    /** 当天 00:00:00 */
    public static Date getDayStart(Date date) {
        return trunc(date);
    }

    /** 当天 23:59:59 */
    public static Date getDayEnd(Date date) {
        return add(trunc(date), Calendar.SECOND, 24 * 3600 - 1);
    }

    /** 当天 00:00:00 */
    public static Date trunc(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return trunc(c);
    }

    private static Date trunc(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 三个月前那个月的第一天 00:00:00 */
    public static Date getFirstDateOfThreeMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, -3);
        return getFirstDateOfMonth(c.getTime());
    }

    /** 当天 23:59:59 */
    public static Date getDayEndTime(Date date) {
        return getDayEnd(date);
    }

    /**
     * 两日期相隔的天数（后者减前者）
     */
    public static long daysBetween(Date start, Date end) {
        // Both sides are truncated first, so the time of day is ignored; the result is negative
        // when end is earlier than start.
        return (trunc(end).getTime() - trunc(start).getTime()) / (24L * 60 * 60 * 1000);
    }

    /** 半年前那个月的第一天 00:00:00 */
    public static Date getFirstDateOfHalfYear(Date date) {
        return getFirstDateOfMonth(add(date, Calendar.MONTH, -6));
    }

    /** 一年前那个月的第一天 00:00:00 */
    public static Date getFirstDateOfOneYear(Date date) {
        return getFirstDateOfMonth(add(date, Calendar.MONTH, -12));
    }

    /** 本周一 00:00:00 */
    public static Date getFirstDayOfWeek() {
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        // With Monday as the first day, setting DAY_OF_WEEK moves to Monday of the current week,
        // so on a Sunday it goes back six days.
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return trunc(c);
    }

    /** 本周日 23:59:59 */
    public static Date getLastDayOfWeek() {
        // Monday plus six days is Sunday, taken at 23:59:59.
        return getDayEnd(addDay(getFirstDayOfWeek(), 6));
    }
}
