package com.lanrodex.flowsheet.xml;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XmlAdapter converting between a Java Date and a date-time string.
 */
public class DateWithTimezoneAdapter extends XmlAdapter<String, Date> {

    /**
     * The pattern carries no zone, so formatting and parsing use the JVM default time zone.
     */
    private String pattern = "yyyy-MM-dd HH:mm:ss";

    @Override
    public String marshal(Date date) throws Exception {
        // A new formatter on each call keeps calls from sharing a SimpleDateFormat, which is not
        // thread-safe.
        String formatted = new SimpleDateFormat(pattern).format(date);
        //replace first space with a 'T' to make it xsd (schema) compatible
        formatted = formatted.replaceFirst(" ", "T");
        return formatted;
    }

    @Override
    public Date unmarshal(String dateString) throws Exception {
        // marshal puts a 'T' in place of the first space
        return new SimpleDateFormat(pattern).parse(dateString.replaceFirst("T", " "));
    }
}
