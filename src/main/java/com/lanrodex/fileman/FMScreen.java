package com.lanrodex.fileman;

/**
 * A part of a query screen. Its text is what the FileMan resource evaluates for each record.
 */
public abstract class FMScreen {

    public abstract String getScreenText();
}
