package com.lanrodex.fmdomain;

import com.lanrodex.fileman.FMRecord;

import java.util.Date;

/**
 * An entry of file 53.79, BCMA MEDICATION LOG: one action (given, held, refused...) on a dose of a
 * patient's medication.
 */
public class FMMedicationLog extends FMRecord {

    public static final String FILE = "53.79";

    private Date actionDateTime;

    public FMMedicationLog() {
        super(FILE);
    }

    /**
     * Field .05, ADMINISTRATION MEDICATION.
     */
    public String getMedication() {
        return getValue(".05");
    }

    /**
     * Field .06, ACTION DATE/TIME.
     */
    public Date getActionDateTime() {
        return actionDateTime;
    }

    public void setActionDateTime(Date actionDateTime) {
        this.actionDateTime = actionDateTime;
    }

    /**
     * Field .07, ACTION BY, by name.
     */
    public String getActionBy() {
        return getValue(".07");
    }

    /**
     * Field .09, ACTION STATUS: GIVEN, HELD, REFUSED...
     */
    public String getActionStatus() {
        return getValue(".09");
    }

    /**
     * Field .12, SCHEDULE TYPE of the order: CONTINUOUS, PRN, ONE-TIME or ON CALL.
     */
    public String getOrderSchedule() {
        return getValue(".12");
    }

    /**
     * Field .13, ORDER DOSAGE.
     */
    public String getOrderDosage() {
        return getValue(".13");
    }

    /**
     * Field .21, PRN REASON; empty for a scheduled dose.
     */
    public String getPrnReason() {
        return getValue(".21");
    }
}
