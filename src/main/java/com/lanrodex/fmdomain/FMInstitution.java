package com.lanrodex.fmdomain;

import com.lanrodex.fileman.FMRecord;

/**
 * An entry of file 4, INSTITUTION.
 */
public class FMInstitution extends FMRecord {

    public static final String FILE = "4";

    public FMInstitution() {
        super(FILE);
    }

    /**
     * Field .01, NAME.
     */
    public String getName() {
        return getValue(".01");
    }
}
