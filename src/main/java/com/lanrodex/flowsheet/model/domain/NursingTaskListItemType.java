/*
 * Kinds of entry in the list; only Task can be updated.
 */
package com.lanrodex.flowsheet.model.domain;

public enum NursingTaskListItemType { Alert, Order, Allergy, Problem, Medication, Result, Task }
