package com.lanrodex.fileman;

/**
 * A field asked for in a query. Values come back in external form unless the field is set internal;
 * dates always come back as internal FileMan dates.
 */
public class FMField {

    public enum FIELDTYPE {
        DATE, SET_OF_CODES, FREE_TEXT, POINTER_TO_FILE
    }

    private final String number;
    private final FIELDTYPE type;
    private boolean internal;

    public FMField(String number, FIELDTYPE type) {
        this.number = number;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public FIELDTYPE getType() {
        return type;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
