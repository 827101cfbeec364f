/*
 * Part of the VistA stand-in (a replacement for a VistA server, which can't be had here): a
 * FileMan-like file, its field definitions and its records in IEN order. A subfile's key is
 * "<parent file>:<multiple field>", e.g. "8992:1".
 */
package stubs.vista;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FileData {

    public final String key;
    public final String name;
    private final Store store;
    final Map<String, Field> fields = new LinkedHashMap<String, Field>();
    /** Keyed "ien", or "parent,ien" in a subfile; ordered by parent, then IEN, numerically. */
    private final TreeMap<String, Record> records = new TreeMap<String, Record>(FileData::compareKeys);

    FileData(Store store, String key, String name) {
        this.store = store;
        this.key = key;
        this.name = name;
    }

    public Collection<Record> records() {
        return records.values();
    }

    public Record get(String ien) {
        return records.get(ien);
    }

    /** The records whose field holds this internal value. */
    public List<Record> find(String field, String internal) {
        List<Record> found = new ArrayList<Record>();
        for (Record r : records.values()) {
            if (r.get(field).equals(internal)) {
                found.add(r);
            }
        }
        return found;
    }

    /** A new record with the next IEN (under the parent, in a subfile); parentIen is null for a top-level file. */
    public Record add(String parentIen) {
        long next = 1;
        for (Record r : records.values()) {
            if (parentIen == null || parentIen.equals(r.parent())) {
                next = Math.max(next, (long) Math.floor(Double.parseDouble(r.ien())) + 1);
            }
        }
        return put(Long.toString(next), parentIen);
    }

    Record put(String ien, String parentIen) {
        String k = parentIen == null ? ien : parentIen + "," + ien;
        Record r = records.get(k);
        if (r == null) {
            r = new Record(ien, parentIen);
            records.put(k, r);
        }
        return r;
    }

    private static int compareKeys(String a, String b) {
        String[] pa = a.split(",");
        String[] pb = b.split(",");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            int c = compareNumbers(pa[i], pb[i]);
            if (c != 0) {
                return c;
            }
        }
        return pa.length - pb.length;
    }

    private static int compareNumbers(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException ex) {
            return a.compareTo(b);
        }
    }

    /** The external form of an internal value of a field. */
    public String external(String field, String internal) {
        Field f = fields.get(field);
        if (f == null || internal.isEmpty()) {
            return internal;
        }
        if (f.type.equals("S")) {
            String meaning = f.codes.get(internal);
            return meaning == null ? internal : meaning;
        }
        if (f.type.equals("P")) {
            FileData target = store.file(f.pointsTo);
            Record r = target == null ? null : target.get(internal);
            return r == null ? internal : target.external(".01", r.get(".01"));
        }
        if (f.type.equals("D")) {
            boolean timed = internal.contains(".");
            String pattern = timed ? "MMM dd, yyyy@HH:mm" : "MMM dd, yyyy";
            return new SimpleDateFormat(pattern, Locale.US).format(Dates.fromFM(internal)).toUpperCase(Locale.US);
        }
        return internal;
    }
}
