/*
 * Exercises the store's public methods through one shared instance, asserting the fixed data it
 * serves and what it keeps for tabs, profiles, row settings, preferences, versioned readings,
 * nursing tasks and notes. Saved data files are deleted and the store rebuilt before the first
 * test and after the last. Tests that save profiles read them back through fresh instances, so
 * saved data must outlast the instance that wrote it. rowSettings runs only after the profile
 * test, and newProcess uses reflection to clear a static cache between calls.
 */
package com.lanrodex.flowsheet.store.mock;

import com.lanrodex.flowsheet.configuration.model.GraphStateType;
import com.lanrodex.flowsheet.domain.database.EventNoteHeader;
import com.lanrodex.flowsheet.layout.Flowsheet;
import com.lanrodex.flowsheet.layout.FlowsheetDataType;
import com.lanrodex.flowsheet.layout.FlowsheetRowLayout;
import com.lanrodex.flowsheet.model.DateTimeFormats;
import com.lanrodex.flowsheet.model.FlowEncounter;
import com.lanrodex.flowsheet.model.FlowFacility;
import com.lanrodex.flowsheet.model.FlowUnit;
import com.lanrodex.flowsheet.model.FlowsheetRow;
import com.lanrodex.flowsheet.model.SerializableEventReading;
import com.lanrodex.flowsheet.model.domain.NursingTaskListItem;
import com.lanrodex.flowsheet.model.domain.NursingTaskListItemType;
import com.lanrodex.flowsheet.model.domain.NursingTaskListTimeSettings;
import com.lanrodex.flowsheet.model.domain.OvidTimeRange;
import com.lanrodex.flowsheet.model.range.EventReferenceRange;
import com.lanrodex.flowsheet.model.type.DoubleValue;
import com.lanrodex.flowsheet.model.type.SerializableValueContainer;
import com.lanrodex.ovid.ws.service.FlowsheetException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.security.auth.Subject;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Jobs 5 to 14 of the flowsheet store library through MockFlowsheetStore, with the caller's
 * part: readings and tabs the client sends come back over the wire as copies.
 */
public class MockFlowsheetStoreTest {

    /**
     * Relative names, so they resolve against the working directory the tests run in;
     * removeMockFiles deletes each one.
     */
    private static final String[] FILES = {"Flowsheets.dat", "FacilityProfiles.dat", "UnitProfiles.dat", "PersonalProfiles.dat"};
    /**
     * Milliseconds in an hour (60 * 60 * 1000), used for dates, time-range spans and reading
     * windows.
     */
    private static final long HOUR = 3600000L;
    /**
     * Shared by every test and replaced only in removeMockFiles, so readings, tasks and profiles
     * one test adds stay visible to later tests.
     */
    private MockFlowsheetStore store;

    /**
     * Runs both before the first test and after the last, so a run starts without saved files and
     * leaves none behind.
     */
    @BeforeClass
    @AfterClass
    public void removeMockFiles() {
        // A missing file is not an error here: File.delete just returns false, and that result is
        // ignored.
        for (String name : FILES) {
            new File(name).delete();
        }
        store = new MockFlowsheetStore();
    }

    /** What the web service layer does between client and store. */
    @SuppressWarnings("unchecked")
    private static <T> T overTheWire(T o) throws Exception {
        // Java serialization round trip: the returned object is rebuilt from bytes and shares no
        // references with the argument, so the store cannot depend on identity with client
        // objects; a value that is not Serializable fails with NotSerializableException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /**
     * Builds a serialized value for row "1" (the Temp row in these tests) by taking the store's
     * empty container and setting its first item, which must be a DoubleValue or the cast throws
     * ClassCastException.
     */
    private String temperature(double value) throws Exception {
        SerializableValueContainer svc = store.createNewSerializableValueContainerForRow("1");
        ((DoubleValue) svc.getItems().iterator().next()).setValue(value);
        return svc.serialize();
    }

    /**
     * Depth-first search that checks a row before its children and finishes each subtree before
     * the next sibling, so the first row with that title in that order wins; returns null when no
     * row at any depth matches.
     */
    private FlowsheetRowLayout find(Collection<FlowsheetRowLayout> rows, String title) {
        for (FlowsheetRowLayout row : rows) {
            if (row.getTitle().equals(title)) {
                return row;
            }
            FlowsheetRowLayout found = find(row.getChildren(), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void sessionAndAccess() {
        // Asserts the fixed name and description, and that access is granted for user 42 but
        // refused for 0.
        store.setSubject(new Subject());
        Assert.assertEquals(store.getVistaJAASName(), "flowsheetMock");
        Assert.assertEquals(store.getHTMLDescription(), "Mock data store");
        Assert.assertTrue(store.userHasFlowsheetsAccess(42));
        Assert.assertFalse(store.userHasFlowsheetsAccess(0));
        store.dispose();
    }

    @Test
    public void tabsKeepOneActiveAndTheirNames() throws Exception {
        // The tabs come back as copies and are wrapped in an ArrayList so the test can add to and
        // replace them.
        List<Flowsheet> tabs = new ArrayList<Flowsheet>(overTheWire(store.getFlowsheets(1)));
        Assert.assertEquals(tabs.size(), 9);
        Assert.assertTrue(tabs.get(0).isActive);
        // A second tab is made active while the first still is; the count below requires the store
        // to keep exactly one active.
        tabs.get(3).isActive = true;
        Assert.assertTrue(store.setFlowsheets(tabs));
        int active = 0;
        for (Flowsheet tab : store.getFlowsheets(1)) {
            active += tab.isActive ? 1 : 0;
        }
        Assert.assertEquals(active, 1);

        // Each refusal check changes one field and restores it before the next, so every attempt
        // carries a single fault.
        tabs.get(1).title = "Emergency";
        assertRefused(tabs, "The name of a tab cannot be changed");
        tabs.get(1).title = "ED";
        tabs.get(0).isMandatory = false;
        assertRefused(tabs, "from mandatory to non-mandatory");
        tabs.get(0).isMandatory = true;
        tabs.get(0).isVisible = false;
        assertRefused(tabs, "cannot be set to invisible");
        tabs.get(0).isVisible = true;
        tabs.get(0).isActive = false;
        assertRefused(tabs, "No active tab");
        tabs.get(0).isActive = true;
        // The new tab sits at index 9; with title "gi" it is refused, while the same id titled
        // "Renal" is accepted and grows the stored list from 9 to 10.
        tabs.add(new Flowsheet("9", "gi", false, true, false));
        assertRefused(tabs, "Attempt to change id of GI");
        tabs.set(9, new Flowsheet("9", "Renal", false, true, false));
        Assert.assertTrue(store.setFlowsheets(tabs));
        Assert.assertEquals(store.getFlowsheets(1).size(), 10);
    }

    /**
     * Passes only if setFlowsheets throws FlowsheetException with the reason in its message;
     * Assert.fail throws AssertionError, which this catch does not take, and any other exception
     * fails the test.
     */
    private void assertRefused(Collection<Flowsheet> tabs, String reason) {
        try {
            store.setFlowsheets(tabs);
            Assert.fail("accepted: " + reason);
        } catch (FlowsheetException e) {
            Assert.assertTrue(e.getMessage().contains(reason), e.getMessage());
        }
    }

    @Test
    public void facilitiesUnitsEncounters() {
        // Fixed data: 2 facilities, 3 units, and 6 encounters for patient "7", of which 2 are
        // admissions.
        Assert.assertEquals(store.getFacilities().size(), 2);
        Assert.assertEquals(store.getUnits().size(), 3);
        Collection<FlowEncounter> encounters = store.getEncounters("7");
        Assert.assertEquals(encounters.size(), 6);
        int admissions = 0;
        for (FlowEncounter enc : encounters) {
            if ("ADMISSION".equals(enc.type)) {
                admissions++;
                Assert.assertNotNull(enc.facility.name);
                Assert.assertTrue(enc.inpatient && enc.date.before(new Date()));
            }
        }
        Assert.assertEquals(admissions, 2);
        Assert.assertEquals(store.getEncounter("7").department.name, "ED");
    }

    @Test
    public void profilesAreSavedAndSynchronizedWithTheMasterList() throws Exception {
        // Also confirms the master list's fixed qualifier and that patient "7" has 2 dynamic
        // layouts.
        Collection<FlowsheetRowLayout> master = store.getMasterList();
        Assert.assertEquals(find(master, "Pulse Oximetry").getValueQualifier(), "VITAL");
        Assert.assertEquals(store.getDynamicLayouts("7").size(), 2);

        // the client sends titles; the store fills in the value types from the master list
        FlowsheetRowLayout section = new FlowsheetRowLayout("-1", "Vitals", "", FlowsheetDataType.SECTION);
        // Declared STRING here, yet read back as DOUBLE with qualifier VITAL, because the store
        // takes the type from the master row of the same title.
        section.add(new FlowsheetRowLayout("1", "Temp", "F", FlowsheetDataType.STRING));
        section.add(new FlowsheetRowLayout("3", "Pulse", "", FlowsheetDataType.STRING));
        store.setPersonalProfile("My Vitals", overTheWire(new ArrayList<FlowsheetRowLayout>(Arrays.asList(section))));

        // A new instance must see the saved profile, so the save cannot live only in the instance
        // that made it.
        Collection<FlowsheetRowLayout> saved = new MockFlowsheetStore().getPersonalProfile("My Vitals");
        FlowsheetRowLayout temp = find(saved, "Temp");
        // The parent id "-1" comes from the section the row was added to.
        Assert.assertEquals(temp.getParentID(), "-1");
        Assert.assertEquals(temp.getType(), FlowsheetDataType.DOUBLE);
        Assert.assertEquals(temp.getValueQualifier(), "VITAL");
        Assert.assertTrue(temp.getValueType().getItems().iterator().next() instanceof DoubleValue);
        // the first master row of that title wins (Vitals' Pulse), not the Cardiovascular copy
        Assert.assertEquals(find(saved, "Pulse").getValueQualifier(), "VITAL");
        // An unknown profile name yields null, not an empty collection.
        Assert.assertNull(store.getPersonalProfile("Nobody's"));

        FlowFacility facility = store.getFacilities().iterator().next();
        FlowUnit unit = store.getUnits().iterator().next();
        // The master list itself is saved as facility and unit profiles, then read back through
        // new instances.
        store.setFacilityProfile(facility, "Main", master);
        store.setUnitProfile(unit, "Main", master);
        Assert.assertNotNull(find(new MockFlowsheetStore().getFacilityProfile(facility, "Main"), "Heart Rhythm"));
        Assert.assertNotNull(find(new MockFlowsheetStore().getUnitProfile(unit, "Main"), "Weight"));
    }

    /**
     * TestNG runs this only after the profile test passes and skips it if that test fails.
     */
    @Test(dependsOnMethods = "profilesAreSavedAndSynchronizedWithTheMasterList")
    public void rowSettings() throws Exception {
        FlowFacility facility = store.getFacilities().iterator().next();
        FlowUnit unit = store.getUnits().iterator().next();
        // a section of the user's own; saving a profile resets master rows' flags to the master's
        FlowsheetRowLayout notes = new FlowsheetRowLayout("500", "Shift Notes", "", FlowsheetDataType.SECTION);
        // The test adds its own section to the returned master list, so it relies on that
        // collection being modifiable.
        Collection<FlowsheetRowLayout> main = store.getMasterList();
        main.add(notes);
        store.setFacilityProfile(facility, "Main", main);
        store.setUnitProfile(unit, "Main", main);
        store.setPersonalProfile("Main", main);

        // Cumulative is set for the same section at three levels: the facility, the unit, and user
        // "11".
        store.setCumulative(notes, facility, true);
        store.setCumulative(notes, unit, true);
        store.setCumulative(notes, "11", true);
        // Clearing the static facility cache between calls makes each later call read the
        // facilities again, as a fresh process would.
        newProcess();
        store.setExpanded(find(main, "Vitals"), "11", true);
        newProcess();
        // Row ids pair with the states in order: "1" (Temp) gets SELECTED and "3" (Pulse) ENABLED;
        // Weight, not listed, reads back as NONE.
        store.setGraphStates("Main", Arrays.asList("1", "3"), Arrays.asList(GraphStateType.SELECTED, GraphStateType.ENABLED));

        Collection<FlowsheetRowLayout> facilityMain = new MockFlowsheetStore().getFacilityProfile(facility, "Main");
        Assert.assertTrue(find(facilityMain, "Shift Notes").getCumulative());
        Assert.assertTrue(find(facilityMain, "Vitals").getExpanded());
        Assert.assertTrue(find(new MockFlowsheetStore().getUnitProfile(unit, "Main"), "Shift Notes").getCumulative());
        Collection<FlowsheetRowLayout> personalMain = new MockFlowsheetStore().getPersonalProfile("Main");
        Assert.assertTrue(find(personalMain, "Shift Notes").getCumulative());
        Assert.assertEquals(find(personalMain, "Temp").getGraphState(), GraphStateType.SELECTED);
        Assert.assertEquals(find(personalMain, "Weight").getGraphState(), GraphStateType.NONE);
    }

    /** A new process has not read the facilities yet. */
    private static void newProcess() throws Exception {
        Field facilities = MockFlowsheetStore.class.getDeclaredField("facilities");
        facilities.setAccessible(true);
        facilities.set(null, null);
    }

    @Test
    public void userPreferences() throws Exception {
        store.setDateTimeFormat(overTheWire(new DateTimeFormats("hh:mm a", "MM/dd/yyyy")));
        Assert.assertEquals(store.getDateTimeFormat().dateFormat, "MM/dd/yyyy");

        // The third argument is the span, here 7 * 24 * HOUR = 604,800,000 ms.
        OvidTimeRange range = new OvidTimeRange(false, new Date(0), 7 * 24 * HOUR, HOUR);
        store.setTimeRange(range);
        // assertSame requires the store to keep the very object it was given, not a copy.
        Assert.assertSame(store.getTimeRange(), range);
        store.setTimeRange(11, "3", new OvidTimeRange(true, new Date(), HOUR, 60000L));
        Assert.assertEquals(store.getTimeRange(11, "3").span, HOUR);
        // No range was stored for user 11 and "4", so the span falls back to 10,000 ms.
        Assert.assertEquals(store.getTimeRange(11, "4").span, 10000L);

        // User 11's settings are standard until new ones are set.
        Assert.assertTrue(store.getNursingTaskListTimeSettings(11).isStandard);
        store.setNursingTaskListTimeSettings(11, new NursingTaskListTimeSettings(false, range, range));
        Assert.assertFalse(store.getNursingTaskListTimeSettings(11).isStandard);
    }

    @Test
    public void readingsAreAddedVersionedAndReadBack() throws Exception {
        // Taken two hours ago, so the window below, from three hours ago to now, contains it.
        Date taken = new Date(System.currentTimeMillis() - 2 * HOUR);
        SerializableEventReading added = overTheWire(store.addSerializedReading("7", 1, temperature(98.6), taken, "11", "oral"));
        Assert.assertEquals(added.getValue(), "98.6");
        // Updating yields version 2 with the new value while the reading keeps its id.
        SerializableEventReading updated = store.updateSerializedReading(added, temperature(101.2));
        Assert.assertEquals(updated.getValue(), "101.2");
        Assert.assertEquals(updated.getVersion(), Integer.valueOf(2));

        Date from = new Date(taken.getTime() - HOUR);
        SerializableEventReading current = null;
        // Each reading id may appear only once, as its current version, even though two versions
        // exist.
        for (SerializableEventReading r : store.getReadingsForFlowsheet("7", "Main", from, new Date())) {
            if (r.getId().equals(added.getId())) {
                Assert.assertNull(current, "one version per reading");
                current = r;
            }
        }
        Assert.assertEquals(current.getValue(), "101.2");
        Assert.assertEquals(current.getSerializedValue(), temperature(101.2));
        Assert.assertTrue(current.getReadingDateTime().equals(taken));

        // History is newest first: version 2 (101.2) and then version 1 (98.6).
        List<SerializableEventReading> history = new ArrayList<SerializableEventReading>(store.getReadingHistory(updated));
        Assert.assertEquals(history.size(), 2);
        Assert.assertEquals(history.get(0).getValue(), "101.2");
        Assert.assertEquals(history.get(1).getValue(), "98.6");
        Assert.assertEquals(history.get(1).getVersion(), Integer.valueOf(1));
        Assert.assertEquals(store.getReadingHistoryForID(added.getId()).size(), 2);

        boolean inSection = false;
        for (SerializableEventReading r : store.getReadingsForSection("7", "Main", "Vitals", from, new Date())) {
            inSection |= r.getId().equals(added.getId());
        }
        Assert.assertTrue(inSection);
        // a patient with no stored readings still gets the fixed ones
        Assert.assertEquals(store.getReadingsForSection("3", "Main", "Vitals", from, new Date()).size(), 4);

        // A null start date; the intake group returns 3 rows, the first holding 20 readings.
        Collection<FlowsheetRow> intake = store.getReadings("intake", null, new Date());
        Assert.assertEquals(intake.size(), 3);
        Assert.assertEquals(intake.iterator().next().readings.size(), 20);

        // counts come from the reading updated, not from the patient's last reading
        store.addSerializedReading("7", 1, temperature(99.1), taken, "11", "");
        Assert.assertEquals(store.updateSerializedReading(updated, temperature(100.4)).getVersionCount(), Integer.valueOf(3));

        // every patient holds the fixed EKG reading's id; each flowsheet and history keeps to its patient
        store.getReadingsForFlowsheet("9", "Main", from, new Date());
        for (String patient : Arrays.asList("7", "9")) {
            for (SerializableEventReading r : store.getReadingsForFlowsheet(patient, "Main", from, new Date())) {
                // Every reading, and every version in its history, must belong to the patient
                // whose flowsheet was asked for.
                Assert.assertEquals(r.getPatientID(), patient);
                for (SerializableEventReading version : store.getReadingHistory(r)) {
                    Assert.assertEquals(version.getPatientID(), patient);
                }
            }
        }
    }

    @Test
    public void nursingTasks() throws Exception {
        Date now = new Date();
        // 33 items fall in the 24 hours before now for patient "7".
        Collection<NursingTaskListItem> items = store.getNursingTaskListItems("7", new Date(now.getTime() - 24 * HOUR), now);
        Assert.assertEquals(items.size(), 33);
        // The status string changes from "High|0" to "High|1"; create, update and remove return
        // null when they succeed.
        NursingTaskListItem task = new NursingTaskListItem(NursingTaskListItemType.Task, "task-1", "Turn patient", "High|0", now);
        Assert.assertNull(store.createNursingTaskListTask("7", task));
        Assert.assertNull(store.updateNursingTaskListTask(new NursingTaskListItem(NursingTaskListItemType.Task, "task-1", "Turn patient", "High|1", now)));
        Assert.assertEquals(statusOf("task-1"), "High|1");
        Assert.assertNull(store.removeNursingTaskListTask(task));
        Assert.assertNull(statusOf("task-1"));
        // Removing the same task again returns the message instead of null.
        Assert.assertEquals(store.removeNursingTaskListTask(task), "Task not found");
    }

    /**
     * Reads all of patient "7"'s items with null bounds and returns the first matching item's
     * status; null also means the task is gone.
     */
    private String statusOf(String id) {
        for (NursingTaskListItem item : store.getNursingTaskListItems("7", null, null)) {
            if (item.getId().equals(id)) {
                return item.getStatus();
            }
        }
        return null;
    }

    @Test
    public void notesOfAReading() throws Exception {
        // A new reading for patient "8", so no earlier note is tied to it.
        SerializableEventReading reading = store.addSerializedReading("8", 1, temperature(97.9), new Date(), "11", "");
        Integer id = reading.getId();
        Assert.assertTrue(store.getNoteIENsForReading(id).isEmpty());
        Assert.assertTrue(store.getNoteHeadersForReadingVersion(id, 1).isEmpty());
        // Linking note "501" makes the note count 1; addendum "502" is then attached to that note.
        Assert.assertEquals(store.associateNoteToReading("501", id).getNoteCount(), 1);
        store.associateAddendumToNote("501", id, "502");
        Assert.assertEquals(store.getNoteIENsForReading(id), Arrays.asList("501"));
        // a second version does not repeat the first version's note
        store.updateSerializedReading(overTheWire(reading), temperature(98.2));
        // Version 1 still shows its single note with addendum "502".
        List<EventNoteHeader> headers = new ArrayList<EventNoteHeader>(store.getNoteHeadersForReadingVersion(id, 1));
        Assert.assertEquals(headers.size(), 1);
        Assert.assertEquals(headers.get(0).getAddendums().iterator().next().getIen(), "502");
        Assert.assertTrue(store.getNotesText(Arrays.asList("501"), true).iterator().next().contains("detailed"));
        // An unknown note "999" must be refused with FlowsheetException.
        try {
            store.associateAddendumToNote("999", id, "503");
            Assert.fail();
        } catch (FlowsheetException expected) {
        }
    }

    @Test
    public void patientDetails() throws Exception {
        // Fixed data for patient "7": 5 calendar events, 2 reference ranges for row 2 with
        // Systolic first, a critical high of 120 for row 3, and none for row 99.
        Assert.assertEquals(store.getCalendarEvents("7").size(), 5);
        List<EventReferenceRange> bp = new ArrayList<EventReferenceRange>(store.getReferenceRange("7", 2));
        Assert.assertEquals(bp.size(), 2);
        Assert.assertEquals(bp.get(0).getQualifier(), "Systolic");
        Assert.assertEquals(bp.get(0).getTextRange(), "90-140,80-150");
        Assert.assertEquals(store.getReferenceRange("7", 3).iterator().next().getCriticalHigh(), Double.valueOf(120));
        Assert.assertTrue(store.getReferenceRange("7", 99).isEmpty());
        Assert.assertTrue(store.getAllergyDetail("7", "1").contains("STRAWBERRIES"));
        Assert.assertTrue(store.getProblemDetail("7", "1").contains("Obesity"));
    }
}
