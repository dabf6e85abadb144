/*
 * Returns the current moment moved back by calendar units, in the default time zone.
 */
package com.evnerel.tools;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * Now less 7 days.
     */
    public static Date getWeekAgo() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -7);
        return calendar.getTime();
    }

    /**
     * Now less one month.
     */
    public static Date getMonthAgo() {
        Calendar calendar = Calendar.getInstance();
        // Calendar clamps the day, so from a 31st it lands on the last day of a shorter month.
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTime();
    }
}
