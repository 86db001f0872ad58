package com.cydetia.sfc.Utils.Tools;

import android.content.Context;
import android.text.format.DateUtils;

import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LBDateUtils {
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    /**
     * The product is computed in int: 86,400,000 fits, and the long type keeps later
     * multiplications by day counts in long.
     */
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * Distinct return codes of getDateInformation; callers only compare against these constants.
     */
    public static final int DATE_YESTERDAY = 1294;
    public static final int DATE_TODAY = 1295;
    public static final int DATE_TOMORROW = 1296;
    public static final int DATE_OTHER = 1297;

    /**
     * LBDateUtils Constructor
     */
    public LBDateUtils() {
    }

    // region Public Methods

    /**
     * Returns a long day label (day of month) for a given date
     * @param context : Context
     * @param date : Date
     * @return Gives the vocal form for the given date like : [Thursday 29 May 2014]
     */
    public static String dayStyle(Context context, Date date) {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());

        Calendar concernedDay = Calendar.getInstance();
        concernedDay.setTime(date);

        String dateString;

        // Same year and either today or the day after today. Across a year boundary (Dec 31 to Jan
        // 1) the years differ, so the formatted branch is used.
        if (concernedDay.get(Calendar.YEAR) == today.get(Calendar.YEAR) && (concernedDay.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) || concernedDay.get(Calendar.DAY_OF_YEAR) - 1 == today.get(Calendar.DAY_OF_YEAR))) {
            // A minimum resolution of one day makes the relative text whole days, not hours.
            dateString = LBStringUtils.toTitleCase(DateUtils.getRelativeTimeSpanString(concernedDay.getTimeInMillis(), today.getTimeInMillis(), DAY_MILLIS).toString());
        } else {

            SimpleDateFormat dateFormat;

            // The year is printed only for dates outside the current year.
            if (concernedDay.get(Calendar.YEAR) == today.get(Calendar.YEAR))
                dateFormat = new SimpleDateFormat("EEEE d MMMM", Locale.getDefault());
            else
                dateFormat = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault());

            dateString = LBStringUtils.toTitleCase(dateFormat.format(date));
        }

        return dateString;
    }

    /**
     * Returns a long day label (day of month + hourStyle) for a given date
     * @param context : Context
     * @param date : Date
     * @return Gives the vocal form for the given date like : [Thursday 29 May 2014 - 14:30]
     */
    public static String dayWithHourStyle(Context context, Date date) {
        String fragment;
        SimpleDateFormat finalFormat;

        // The label comes from fixed 24-hour windows around local midnight, not from calendar
        // fields.
        switch (LBDateUtils.getDateInformation(date)) {
            case DATE_TODAY: {
                fragment = context.getString(R.string.common_dates_today);
                // The format starts with " - ", so the result reads e.g. "Today - 14:30" after
                // title casing.
                finalFormat = new SimpleDateFormat(" - HH:mm", Locale.getDefault());
            } break;
            case DATE_YESTERDAY: {
                fragment = context.getString(R.string.common_dates_yesterday);
                finalFormat = new SimpleDateFormat(" - HH:mm", Locale.getDefault());
            } break;
            case DATE_TOMORROW: {
                fragment = context.getString(R.string.common_dates_tomorrow);
                finalFormat = new SimpleDateFormat(" - HH:mm", Locale.getDefault());
            } break;
            default: {
                fragment = "";

                Calendar today = Calendar.getInstance();
                today.setTime(new Date());

                Calendar concernedDay = Calendar.getInstance();
                concernedDay.setTime(date);

                if (concernedDay.get(Calendar.YEAR) == today.get(Calendar.YEAR))
                    finalFormat = new SimpleDateFormat("EEEE d MMMM - HH:mm", Locale.getDefault());
                else
                    finalFormat = new SimpleDateFormat("EEEE d MMMM yyyy - HH:mm", Locale.getDefault());
            } break;
        }

        return LBStringUtils.toTitleCase(fragment + finalFormat.format(date));
    }

    /**
     * Returns a relative label for a given date
     * @param date : Date
     * @return Gives the relative form for the given date like : [5 minutes ago]
     */
    public static String relativeDateStyle(Date date) {

        // Null is treated as now, which yields the less-than-a-minute label.
        if (date == null)
            date = new Date();

        Calendar today = Calendar.getInstance();
        today.setTime(new Date());

        Calendar concernedDay = Calendar.getInstance();
        concernedDay.setTime(date);

        long diff = concernedDay.getTimeInMillis() - today.getTimeInMillis();

        // Applies within 60,000 ms on either side, so near-future dates get the same label.
        if (Math.abs(diff) < MINUTE_MILLIS) {
            return SFC.getAppContext().getString(R.string.common_dates_less_than_a_minute_ago);
        } else {
            return DateUtils.getRelativeTimeSpanString(concernedDay.getTimeInMillis(), today.getTimeInMillis(), MINUTE_MILLIS).toString();
        }
    }

    /**
     * Returns vocal form for a given date
     * @param date : Date
     * @return Gives the vocal form for the given date like : [02:35]
     */
    public static String hourStyle(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return format.format(date);
    }

    /**
     * Returns the info class for a given date
     * @param date : Date
     * @return Gives the type of date
     */
    public static int getDateInformation(Date date) {
        int dateInformation = LBDateUtils.DATE_OTHER;

        Date now = LBDateUtils.beginingOfTheDay();
        // The offset from today's midnight selects a window: [-1 day, 0) is yesterday, [0, 1 day)
        // today, [1, 2 days) tomorrow, anything else other. For example, yesterday 23:00 gives
        // -3,600,000 and so yesterday.
        long diff = date.getTime() - now.getTime();

        if (diff >= -LBDateUtils.DAY_MILLIS) {
            if (diff < 0)
                dateInformation = LBDateUtils.DATE_YESTERDAY;
            else if (diff < LBDateUtils.DAY_MILLIS)
                dateInformation = LBDateUtils.DATE_TODAY;
            else if (diff < 2 * LBDateUtils.DAY_MILLIS)
                dateInformation = LBDateUtils.DATE_TOMORROW;
        }

        return dateInformation;
    }

    /**
     * Returns the beginning time of day
     * @return Gives the beginning time of day
     */
    public static Date beginingOfTheDay() {
        return beginingOfTheDay(null);
    }

    /**
     * Returns the beginning time of day from the specified time
     * @return Gives the beginning time of day
     */
    public static Date beginingOfTheDay(Date date) {
        // A null date means now.
        final Calendar c = LBDateUtils.getCalendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
    // endregion

    // region Private Methods
    private static Calendar getCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        if (date != null) {
            calendar.setTime(date);
        }

        return calendar;
    }
    // endregion

    // region Date Operations
    public static Date dateByAddingDays(final int nbDays) {
        // DAY_MILLIS is long, so the product is computed in long. The offset is a fixed 24 hours
        // per day, not a calendar day.
        return new Date((new Date()).getTime() + (LBDateUtils.DAY_MILLIS * nbDays));
    }

    /**
     * Returns epoch milliseconds rather than a Date.
     */
    public static long dateMinusHour(final int nbHour) {
        // Both operands are int, so nbHour must stay at or below 596 to keep 3,600,000 * nbHour
        // within int range.
        return new Date((new Date()).getTime() - (LBDateUtils.HOUR_MILLIS * nbHour)).getTime();
    }

    public static Date dateMinusHours(final int nbHour) {
        return new Date((new Date()).getTime() - (LBDateUtils.HOUR_MILLIS * nbHour));
    }

    /**
     * Events are shown from two hours before now onward.
     */
    public static Date dateLimitForDisplayingEvents() {
        return LBDateUtils.dateMinusHours(2);
    }
    // endregion
}
