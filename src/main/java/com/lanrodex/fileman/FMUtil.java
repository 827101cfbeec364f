/*
 * Converts between FileMan dates and Dates in the default time zone, in both directions through a
 * Calendar. Milliseconds are not carried into a FileMan date.
 */
package com.lanrodex.fileman;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FileMan dates: YYYMMDD.HHMMSS in local time, where YYY is the year less 1700 and the time's trailing zeros
 * are dropped (3120315.083 is 15 March 2012 08:30).
 */
public class FMUtil {

    private static final Pattern FM_DATE = Pattern.compile("(\\d{3})(\\d\\d)(\\d\\d)(?:\\.(\\d{1,6}))?");

    public static Date fmDateToDate(String fmDate) throws ParseException {
        // Null becomes "", which fails the match and throws ParseException instead of a
        // NullPointerException.
        Matcher m = FM_DATE.matcher(fmDate == null ? "" : fmDate.trim());
        if (!m.matches()) {
            throw new ParseException("Not a FileMan date [" + fmDate + "]", 0);
        }
        String time = m.group(4) == null ? "" : m.group(4);
        // The fraction is padded on the right to six digits, so ".083" becomes "083000", which is
        // 08:30:00.
        time = (time + "000000").substring(0, 6);
        // A month or day of 00 is read as 1, so 3120000 gives 1 January 2012.
        Calendar cal = new GregorianCalendar(1700 + Integer.parseInt(m.group(1)),
            Math.max(Integer.parseInt(m.group(2)), 1) - 1, Math.max(Integer.parseInt(m.group(3)), 1),
            Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(2, 4)), Integer.parseInt(time.substring(4, 6)));
        return cal.getTime();
    }

    public static String dateToFMDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String day = String.format("%03d%02d%02d", cal.get(Calendar.YEAR) - 1700, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        String time = String.format("%02d%02d%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        // Trailing zeros are dropped, so 08:30:00 gives "083", and midnight gives "" with no dot.
        time = time.replaceAll("0+$", "");
        return time.isEmpty() ? day : day + "." + time;
    }
}
