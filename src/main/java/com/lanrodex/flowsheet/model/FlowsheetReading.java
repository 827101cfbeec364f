package com.lanrodex.flowsheet.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One cell of a flowsheet grid: a reading of a row at a time.
 */
public class FlowsheetReading implements Serializable {

    public String id;
    public String rowId;
    public String value;
    public Date date;

    public FlowsheetReading(String id, String rowId, String value, Date date) {
        this.id = id;
        this.rowId = rowId;
        this.value = value;
        this.date = date;
    }
}
