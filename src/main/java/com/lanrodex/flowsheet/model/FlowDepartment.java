package com.lanrodex.flowsheet.model;

import java.io.Serializable;

/**
 * A hospital location where a patient is seen: a unit (ward) or a clinic.
 */
public class FlowDepartment implements Serializable {

    public String id;
    public String name;

    public FlowDepartment(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
