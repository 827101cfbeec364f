package com.lanrodex.fmdomain;

import com.lanrodex.fileman.FMRecord;

import java.util.Date;

/**
 * An entry of file 405, PATIENT MOVEMENT: an admission, transfer or discharge. Field .06 holds the
 * name of the ward the patient moved to.
 */
public class FMPatientMovement extends FMRecord {

    public static final String FILE = "405";

    private Date dateTime;

    public FMPatientMovement() {
        super(FILE);
    }

    /**
     * Field .01, DATE/TIME of the movement.
     */
    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Field .02, TRANSACTION: ADMISSION, TRANSFER, DISCHARGE...
     */
    public String getTransaction() {
        return getValue(".02");
    }
}
