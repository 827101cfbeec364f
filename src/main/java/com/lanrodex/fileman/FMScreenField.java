package com.lanrodex.fileman;

/**
 * The internal value of a field of the record being screened.
 */
public class FMScreenField extends FMScreen {

    private final String number;

    public FMScreenField(String number) {
        this.number = number;
    }

    public String getScreenText() {
        return "F(" + number + ")";
    }
}
