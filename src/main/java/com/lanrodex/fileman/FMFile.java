package com.lanrodex.fileman;

/**
 * A FileMan file by number. A subfile is named by its multiple's field number and carries the parent record.
 */
public class FMFile {

    private final String number;
    private FMRecord parentRecord;

    public FMFile(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public FMRecord getParentRecord() {
        return parentRecord;
    }

    public void setParentRecord(FMRecord parentRecord) {
        this.parentRecord = parentRecord;
    }
}
