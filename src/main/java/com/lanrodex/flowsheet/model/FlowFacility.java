package com.lanrodex.flowsheet.model;

import java.io.Serializable;

/**
 * A facility (institution) as the client shows it.
 */
public class FlowFacility implements Serializable {

    public String id;
    public String name;

    public FlowFacility(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
