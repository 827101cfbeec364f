package com.lanrodex.fileman;

import java.util.HashMap;
import java.util.Map;

/**
 * A record of a FileMan file: its IEN and field values by field number.
 */
public class FMRecord {

    private final String file;
    private String ien;
    private final Map<String, String> values = new HashMap<String, String>();

    public FMRecord(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public String getIEN() {
        return ien;
    }

    public void setIEN(String ien) {
        this.ien = ien;
    }

    /**
     * The field's value, "" when the record has none.
     */
    public String getValue(String field) {
        String value = values.get(field);
        return value == null ? "" : value;
    }

    public void setValue(String field, String value) {
        values.put(field, value);
    }
}
