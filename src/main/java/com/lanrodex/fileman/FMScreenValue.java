package com.lanrodex.fileman;

/**
 * A literal value in a screen.
 */
public class FMScreenValue extends FMScreen {

    private final String value;

    public FMScreenValue(String value) {
        this.value = value;
    }

    public String getScreenText() {
        return "V(\"" + value.replace("\"", "\"\"") + "\")";
    }
}
