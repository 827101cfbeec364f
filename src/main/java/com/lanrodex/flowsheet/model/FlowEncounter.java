package com.lanrodex.flowsheet.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A patient's stay or visit: where, whether inpatient, when, and what happened (such as
 * "ADMISSION" or "DISCHARGE" for a movement). The facility or department is null when it is not
 * known.
 */
public class FlowEncounter implements Serializable {

    public FlowFacility facility;
    public FlowDepartment department;
    public boolean inpatient;
    public Date date;
    public String type;

    public FlowEncounter(FlowFacility facility, FlowDepartment department, boolean inpatient, Date date, String type) {
        this.facility = facility;
        this.department = department;
        this.inpatient = inpatient;
        this.date = date;
        this.type = type;
    }
}
