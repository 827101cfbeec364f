package com.lanrodex.flowsheet.layout;

import java.io.Serializable;

/**
 * A flowsheet tab as the client shows it. Only one tab of a user's set is active; a mandatory tab
 * is always visible.
 */
public class Flowsheet implements Serializable {

    public String id;
    public String title;
    public boolean isActive;
    public boolean isVisible;
    public boolean isMandatory;

    public Flowsheet(String id, String title, boolean isActive, boolean isVisible, boolean isMandatory) {
        this.id = id;
        this.title = title;
        this.isActive = isActive;
        this.isVisible = isVisible;
        this.isMandatory = isMandatory;
    }
}
