package com.lanrodex.fileman;

import java.util.List;

/**
 * The records a query found, read one at a time: next() moves to the next record.
 */
public class FMResultSet {

    private final List<String> fields;
    private final String[] lines;
    private int row = -1;
    private String[] current;

    /**
     * @param fields the field numbers in the order of the pieces after the IEN
     * @param lines one "IEN^value^value..." line per record
     */
    FMResultSet(List<String> fields, String[] lines) {
        this.fields = fields;
        this.lines = lines;
    }

    public boolean next() {
        do {
            row++;
        } while (row < lines.length && lines[row].isEmpty());
        if (row >= lines.length) {
            current = null;
            return false;
        }
        current = lines[row].split("\\^", -1);
        return true;
    }

    /**
     * The value of the current record for "IEN" or a field number asked for; "" when empty.
     */
    public String getValue(String field) {
        if (current == null) {
            throw new IllegalStateException("no current record");
        }
        int piece = "IEN".equals(field) ? 0 : fields.indexOf(field) + 1;
        if (piece == 0 && !"IEN".equals(field)) {
            throw new IllegalArgumentException("field " + field + " was not queried");
        }
        return piece < current.length ? unescape(current[piece]) : "";
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i) == 'n' ? '\n' : s.charAt(i);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
