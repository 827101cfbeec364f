/*
 * Part of the VistA stand-in (a replacement for a VistA server, which can't be had here): FileMan
 * dates (YYYMMDD.HHMMSS, local time) and HL7 times (yyyyMMddHHmmss with a +/-hhmm zone).
 */
package stubs.vista;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class Dates {

    private Dates() {
    }

    public static String toFM(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        String time = String.format("%02d%02d%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))
            .replaceAll("0+$", "");
        return String.format("%03d%02d%02d", c.get(Calendar.YEAR) - 1700, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
            + (time.isEmpty() ? "" : "." + time);
    }

    public static Date fromFM(String fm) {
        String[] p = fm.split("\\.");
        String t = ((p.length > 1 ? p[1] : "") + "000000").substring(0, 6);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(1700 + Integer.parseInt(p[0].substring(0, 3)), Integer.parseInt(p[0].substring(3, 5)) - 1,
            Integer.parseInt(p[0].substring(5, 7)), Integer.parseInt(t.substring(0, 2)), Integer.parseInt(t.substring(2, 4)),
            Integer.parseInt(t.substring(4, 6)));
        return c.getTime();
    }

    public static String toHL7(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmssZ").format(date);
    }

    /** Digits padded to 14 with zeros; a missing zone means local time. */
    public static Date fromHL7(String hl7) {
        String[] p = hl7.split("(?=[+-])", 2);
        String digits = (p[0] + "00000000000000").substring(0, 14);
        try {
            return p.length > 1 ? new SimpleDateFormat("yyyyMMddHHmmssZ").parse(digits + p[1])
                : new SimpleDateFormat("yyyyMMddHHmmss").parse(digits);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("Not an HL7 time [" + hl7 + "]", ex);
        }
    }
}
