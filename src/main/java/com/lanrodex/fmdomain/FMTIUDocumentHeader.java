package com.lanrodex.fmdomain;

import com.lanrodex.fileman.FMRecord;

import java.util.Date;

/**
 * The header of an entry of file 8925, TIU DOCUMENT: a progress note or an addendum, without its
 * text.
 */
public class FMTIUDocumentHeader extends FMRecord {

    public static final String FILE = "8925";

    private Date referenceDate;

    public FMTIUDocumentHeader() {
        super(FILE);
    }

    /**
     * Field .01, DOCUMENT TYPE: the title of the note, e.g. NURSING NOTE or ADDENDUM.
     */
    public String getDocumentType() {
        return getValue(".01");
    }

    /**
     * Field 1202, AUTHOR/DICTATOR, by name.
     */
    public String getAuthorName() {
        return getValue("1202");
    }

    /**
     * Field 1301, REFERENCE DATE: the date the note is about.
     */
    public Date getReferenceDate() {
        return referenceDate;
    }

    public void setReferenceDate(Date referenceDate) {
        this.referenceDate = referenceDate;
    }
}
