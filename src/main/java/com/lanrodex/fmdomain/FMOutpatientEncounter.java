package com.lanrodex.fmdomain;

import com.lanrodex.fileman.FMRecord;

import java.util.Date;

/**
 * An entry of file 409.68, OUTPATIENT ENCOUNTER: a visit. Field .04 holds the name of the location
 * (usually a clinic) of the visit.
 */
public class FMOutpatientEncounter extends FMRecord {

    public static final String FILE = "409.68";

    private Date date;

    public FMOutpatientEncounter() {
        super(FILE);
    }

    /**
     * Field .01, DATE of the visit.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
