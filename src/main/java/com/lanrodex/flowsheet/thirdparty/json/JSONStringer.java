package com.lanrodex.flowsheet.thirdparty.json;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * JSONStringer is a JSONWriter that writes into a StringWriter, so the
 * produced JSON text can be obtained with <code>toString</code>.
 */
public class JSONStringer extends JSONWriter {

    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JSONStringer() {
        // Each instance owns its own StringWriter, so one stringer builds one JSON text.
        super(new StringWriter());
    }

    /**
     * Return the JSON text. It will return <code>null</code> unless the writer
     * is in the done mode ('d').
     * 
     * @return The JSON text.
     */
    @Override
    public String toString() {
        // The text is complete only in done mode 'd'. In any other mode null is returned instead
        // of partial JSON.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
