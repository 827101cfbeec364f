package com.lanrodex.flowsheet.model;

/**
 * A ward, where inpatients stay.
 */
public class FlowUnit extends FlowDepartment {

    public FlowUnit(String id, String name) {
        super(id, name);
    }
}
