/*
 * Holds one entry of the nursing task list with its kind, ID, text, status and time, and is
 * marshalled by JAXB under the element names given on its fields. Only the five-argument
 * constructor sets the values; the getters read them back. An entry with no time is flagged as
 * independent of the requested time range.
 */
package com.lanrodex.flowsheet.model.domain;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "NursingTaskListItem")
public class NursingTaskListItem {

    @XmlElement(name = "Type")
    private NursingTaskListItemType type;

    @XmlElement(name = "Id")
    private String id;

    @XmlElement(name = "Message")
    private String message;

    /**
     * Never set directly; it is derived in the constructor and stays false for an instance built
     * with the no-argument constructor.
     */
    @XmlElement(name = "IsTimeRangeIndependent")
    private boolean isTimeRangeIndependent;

    @XmlElement(name = "Status")
    private String status;

    @XmlElement(name = "DateTime")
    private Date dateTime;

    /**
     * JAXB only.
     */
    public NursingTaskListItem() {
    }

    public NursingTaskListItem(NursingTaskListItemType type, String id, String message, String status, Date dateTime) {
        this.type = type;
        this.id = id;
        this.message = message;
        // Problems and allergies are built with a null time, so they get true here; alerts whose
        // date fails to parse also get true.
        this.isTimeRangeIndependent = (dateTime == null);
        this.status = status;
        this.dateTime = dateTime;
    }

    public String getId() {
        return id;
    }

    public NursingTaskListItemType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public boolean isTimeRangeIndependent() {
        return isTimeRangeIndependent;
    }

    public String getStatus() {
        return status;
    }

    public Date getDateTime() {
        return dateTime;
    }

    // these "setters" only return the current value

    public String setId() {
        return id;
    }

    public NursingTaskListItemType setType() {
        return type;
    }

    public String setMessage() {
        return message;
    }

    public String setStatus() {
        return status;
    }

    public Date setDateTime() {
        return dateTime;
    }

    @Override
    public String toString() {
        // Includes every field except the time-range flag.
        return "ID=[" + this.id + "] type=[" + this.type + "] status=[" + this.status + "] dateTime=[" + this.dateTime + "] message=[" + this.message + "]";
    }
}
