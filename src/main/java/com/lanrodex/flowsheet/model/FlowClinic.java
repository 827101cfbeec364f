package com.lanrodex.flowsheet.model;

/**
 * A clinic, where outpatients are seen.
 */
public class FlowClinic extends FlowDepartment {

    public FlowClinic(String id, String name) {
        super(id, name);
    }
}
