package com.lanrodex.flowsheet.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The readings of one row of a flowsheet grid, in the order added.
 */
public class FlowsheetRow implements Serializable {

    public String id;
    public Collection<FlowsheetReading> readings = new ArrayList<FlowsheetReading>();

    public FlowsheetRow(String id) {
        this.id = id;
    }

    public void add(FlowsheetReading reading) {
        readings.add(reading);
    }
}
