package com.lanrodex.fmdomain;

import com.lanrodex.fileman.FMRecord;

/**
 * An entry of file 44, HOSPITAL LOCATION: a ward (type W), a clinic (type C) or another place of care.
 */
public class FMHospitalLocation extends FMRecord {

    public static final String FILE = "44";

    public FMHospitalLocation() {
        super(FILE);
    }

    /**
     * Field .01, NAME.
     */
    public String getName() {
        return getValue(".01");
    }

    /**
     * Field 3, INSTITUTION: the IEN of the file 4 entry, null when the location has none.
     */
    public Integer getInstitution() {
        String ien = getValue("3");
        return ien.isEmpty() ? null : Integer.valueOf(ien);
    }
}
