package com.lanrodex.fileman;

/**
 * True when both sides are equal: as numbers when both are numeric, otherwise as text.
 */
public class FMScreenEquals extends FMScreen {

    private final FMScreen left;
    private final FMScreen right;

    public FMScreenEquals(FMScreen left, FMScreen right) {
        this.left = left;
        this.right = right;
    }

    public String getScreenText() {
        return "EQ(" + left.getScreenText() + "," + right.getScreenText() + ")";
    }
}
