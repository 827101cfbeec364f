package com.lanrodex.flowsheet.model;

/**
 * The kind of event a patient's calendar shows on a day.
 */
public enum CalendarEventType {
    None,
    InpatientAdmission,
    OutpatientVisit,
    OutpatientProcedure
}
