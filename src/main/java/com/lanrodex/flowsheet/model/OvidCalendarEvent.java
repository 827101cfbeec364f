package com.lanrodex.flowsheet.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A dated event of a patient's calendar.
 */
public class OvidCalendarEvent implements Serializable {

    public Date date;
    public CalendarEventType type;

    /**
     * An event of no particular kind.
     */
    public OvidCalendarEvent(Date date) {
        this(date, CalendarEventType.None);
    }

    public OvidCalendarEvent(Date date, CalendarEventType type) {
        this.date = date;
        this.type = type;
    }
}
