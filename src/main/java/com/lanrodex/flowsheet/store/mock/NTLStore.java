/*
 * Serves fake nursing task list data from memory, keyed by patient DFN. The first read for a
 * patient generates a fixed set of sample items with random dates inside the requested window. It
 * then keeps those items, so later reads, updates, removals and creations for that patient all act
 * on the same stored collection. Every method is static and synchronized on the class, so the
 * shared map and the id counter are changed by one caller at a time.
 */
package com.lanrodex.flowsheet.store.mock;

import com.lanrodex.flowsheet.model.domain.NursingTaskListItem;
import com.lanrodex.flowsheet.model.domain.NursingTaskListItemType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Faked Storage class for Nursing Task List data elements.
 */
public final class NTLStore {

    /**
     * Per-patient item lists; each list is filled once on its first read and then changed in place
     * by the update, remove and create methods.
     */
    private static Map<String, Collection<NursingTaskListItem>> items = new HashMap<String, Collection<NursingTaskListItem>>();
    /**
     * Shared across all patients, so generated ids do not repeat within the store: the first
     * patient read gets ids 0 to 32 and the next starts at 33.
     */
    private static int id = 0;

    /**
     * Returns the stored collection itself, not a copy. Later calls ignore the dates passed in, so
     * items keep the dates drawn on the first call. On that first call start_date and stop_date
     * must be non-null, because DateRandomizer reads their times.
     */
    static synchronized Collection<NursingTaskListItem> getNursingTaskListItems(String patient_dfn, Date start_date, Date stop_date) {
        Collection<NursingTaskListItem> retVal = items.get(patient_dfn);

        if (retVal == null) {
            retVal = new ArrayList<NursingTaskListItem>();

            // One randomizer serves every dated item, so all of them fall between start_date and
            // stop_date inclusive; problems and allergies get a null date instead.
            DateRandomizer dr = new DateRandomizer(start_date, stop_date);
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Alert, Integer.toString(id++), "Fake Alert 1.", "Active", dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Alert, Integer.toString(id++), "Fake Alert 2.", "Pending", dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Alert, Integer.toString(id++), "Fake Alert 3.", "Canceled", dr.date()));

            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Problem, Integer.toString(id++), "Fake Problem 1.", null, null));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Problem, Integer.toString(id++), "Fake Problem 2.", null, null));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Problem, Integer.toString(id++), "Fake Problem 3.", null, null));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Problem, Integer.toString(id++), "Fake Problem 4.", null, null));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Problem, Integer.toString(id++), "Fake Problem 5.", null, null));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Problem, Integer.toString(id++), "Fake Problem 6.", null, null));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Problem, Integer.toString(id++), "Fake Problem 7.", null, null));

            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Allergy, Integer.toString(id++), "Fake Allergy 1.", null, null));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Allergy, Integer.toString(id++), "Fake Allergy 2.", null, null));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Allergy, Integer.toString(id++), "Fake Allergy 3.", null, null));

            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Medication, Integer.toString(id++), "Fake Medication 1.", null, dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Medication, Integer.toString(id++), "Fake Medication 2.", null, dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Medication, Integer.toString(id++), "Fake Medication 3.", null, dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Medication, Integer.toString(id++), "Fake Medication 4.", null, dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Medication, Integer.toString(id++), "Fake Medication 5.", null, dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Medication, Integer.toString(id++), "Fake Medication 6.", null, dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Medication, Integer.toString(id++), "Fake Medication 7.", null, dr.date()));

            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Order, Integer.toString(id++), "Fake Order 1.", "Active", dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Order, Integer.toString(id++), "Fake Order 2.", "Pending", dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Order, Integer.toString(id++), "Fake Order 3.", "Canceled", dr.date()));

            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Result, Integer.toString(id++), "Fake Result 1.", null, dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Result, Integer.toString(id++), "Fake Result 2.", null, dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Result, Integer.toString(id++), "Fake Result 3.", null, dr.date()));

            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Task, Integer.toString(id++), "Fake Nursing Task 1.", "Low|0", dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Task, Integer.toString(id++), "Fake Nursing Task 2.", "High|0", dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Task, Integer.toString(id++), "Fake Nursing Task 3.", "Medium|0", dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Task, Integer.toString(id++), "Fake Nursing Task 4.", "Medium|0", dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Task, Integer.toString(id++), "Fake Nursing Task 5.", "High|1", dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Task, Integer.toString(id++), "Fake Nursing Task 6.", "Low|1", dr.date()));
            retVal.add(new NursingTaskListItem(NursingTaskListItemType.Task, Integer.toString(id++), "Fake Nursing Task 7.", "Medium|0", dr.date()));

            // Stored before returning, so the next call for this patient gets the same 33 items
            // and ids.
            items.put(patient_dfn, retVal);
        }

        return retVal;
    }

    /**
     * Matches by id across every patient and swaps the stored item for the given one, which moves
     * it to the end of its list. Returns null on success or an error message when no id matches,
     * including when the task's id is null.
     */
    static synchronized String updateNursingTaskListTask(NursingTaskListItem task) {
        for (Collection<NursingTaskListItem> dfnGroup : items.values()) {
            for (NursingTaskListItem item : dfnGroup) {
                if (item.getId().equals(task.getId())) {
                    // Returning right after the removal matters, because continuing the for-each
                    // loop over the changed ArrayList would throw ConcurrentModificationException.
                    dfnGroup.remove(item);
                    dfnGroup.add(task);
                    return null;
                }
            }
        }

        return "Task not found";
    }

    /**
     * Uses the same id search as the update and returns right after removing, giving null on
     * success and the error message otherwise.
     */
    static synchronized String removeNursingTaskListTask(NursingTaskListItem task) {
        for (Collection<NursingTaskListItem> dfnGroup : items.values()) {
            for (NursingTaskListItem item : dfnGroup) {
                if (item.getId().equals(task.getId())) {
                    dfnGroup.remove(item);
                    return null;
                }
            }
        }

        return "Task not found";
    }

    /**
     * Adds the task as given, with no id assigned here. When the patient's list has not yet been
     * generated by a read, nothing is stored, yet null is still returned.
     */
    static synchronized String createNursingTaskListTask(String patientDfn, NursingTaskListItem task) {
        Collection<NursingTaskListItem> existingItems = items.get(patientDfn);
        if (existingItems != null) {
            existingItems.add(task);
        }
        return null;
    }

    private static class DateRandomizer {

        private long start;
        private long span;
        private Random r;

        public DateRandomizer(Date start, Date end) {
            this.start = start.getTime();
            // Adding 1 makes the end date reachable: with start 1000 and end 1009 the span is 10,
            // so offsets 0 to 9 give times 1000 to 1009.
            this.span = 1 + end.getTime() - start.getTime();
            // Seeded from the clock, so each first read for a patient yields different dates.
            this.r = new Random(System.currentTimeMillis());
        }

        public Date date() {
            long offset = r.nextLong();
            // The sign is dropped before taking the remainder, so the offset lands in 0 to span-1
            // rather than falling below start.
            return new Date(start + (offset < 0 ? -offset : offset) % span);
        }
    }
}
