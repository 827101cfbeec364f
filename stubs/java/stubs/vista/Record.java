/*
 * Part of the VistA stand-in (a replacement for a VistA server, which can't be had here): one record
 * of a FileMan-like file, its values kept in internal form by field number.
 */
package stubs.vista;

import java.util.HashMap;
import java.util.Map;

public class Record {

    private final String ien;
    private final String parent;
    private final Map<String, String> values = new HashMap<String, String>();

    Record(String ien, String parent) {
        this.ien = ien;
        this.parent = parent;
    }

    public String ien() {
        return ien;
    }

    /** The parent record's IEN for a subfile record, else null. */
    public String parent() {
        return parent;
    }

    /** The internal value, "" when empty; field .001 (NUMBER) is the IEN. */
    public String get(String field) {
        if (field.equals(".001")) {
            return ien;
        }
        String v = values.get(field);
        return v == null ? "" : v;
    }

    public void set(String field, String value) {
        values.put(field, value == null ? "" : value);
    }
}
