/*
 * Builds one "LIST" request from the file number, the parent record for a subfile, a field spec
 * and an optional screen, sends it through the resource adapter, and wraps the returned lines in
 * an FMResultSet. A field's internal flag is read only when execute runs, so it can be set through
 * getField after addField.
 */
package com.lanrodex.fileman;

import com.lanrodex.resource.ResAdapter;
import com.lanrodex.resource.ResException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query of a file's records through the FileMan resource: the fields added, of the records the screen lets
 * through (all records when there is none), in IEN order. A subfile's records are those of its parent record.
 */
public class FMQueryList {

    private final ResAdapter resAdapter;
    private final FMFile file;
    /**
     * The insertion order sets both the order of the FIELDS pieces and the field list handed to
     * FMResultSet, so the two stay matched; adding a number again replaces its type but keeps its
     * place.
     */
    private final Map<String, FMField> fields = new LinkedHashMap<String, FMField>();
    private FMScreen screen;

    public FMQueryList(ResAdapter resAdapter, FMFile file) {
        this.resAdapter = resAdapter;
        this.file = file;
    }

    public void addField(String number, FMField.FIELDTYPE type) {
        fields.put(number, new FMField(number, type));
    }

    public FMField getField(String number) {
        return fields.get(number);
    }

    public void setScreen(FMScreen screen) {
        this.screen = screen;
    }

    public FMResultSet execute() throws ResException {
        Map<String, String> request = new LinkedHashMap<String, String>();
        request.put("FILE", file.getNumber());
        FMRecord parent = file.getParentRecord();
        // For a subfile, the parent's file and IEN go with the request so the listing covers only
        // that parent's records.
        if (parent != null) {
            request.put("PARENTFILE", parent.getFile());
            request.put("PARENT", parent.getIEN());
        }
        StringBuilder spec = new StringBuilder();
        for (FMField field : fields.values()) {
            if (spec.length() > 0) {
                spec.append(";");
            }
            // Dates are always requested internal; e.g. a free-text field .01 and a date field 2
            // give ".01E;2I".
            boolean internal = field.isInternal() || field.getType() == FMField.FIELDTYPE.DATE;
            spec.append(field.getNumber()).append(internal ? "I" : "E");
        }
        request.put("FIELDS", spec.toString());
        if (screen != null) {
            request.put("SCREEN", screen.getScreenText());
        }
        String[] lines = resAdapter.execute("LIST", request);
        // The keys are copied in the same order as the spec, so piece n after the IEN is the nth
        // field added.
        return new FMResultSet(new ArrayList<String>(fields.keySet()), lines);
    }
}
