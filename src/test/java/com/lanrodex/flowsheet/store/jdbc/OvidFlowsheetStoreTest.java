/*
 * Checks the live store's jobs, one test per area: sessions and connections, tabs, facilities and
 * encounters, profiles, row settings, preferences, the nursing task list, notes and patient
 * details. All tests share the store from setUp and switch user with setSubject, because each call
 * acts for the Subject set on the thread. Tests that change shared admin settings put them back in
 * finally blocks. setUp also adds the NOTED_EVENT event that the notes test reads.
 */
package com.lanrodex.flowsheet.store.jdbc;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.lanrodex.flowsheet.configuration.model.DisplayableFlowsheet;
import com.lanrodex.flowsheet.configuration.model.FlowsheetConfigurationRepository;
import com.lanrodex.flowsheet.configuration.model.GraphStateType;
import com.lanrodex.flowsheet.domain.database.DatabaseFixture;
import com.lanrodex.flowsheet.domain.database.EventNoteHeader;
import com.lanrodex.flowsheet.domain.database.MedicalEventReading;
import com.lanrodex.flowsheet.domain.database.MedicalEventReadingRepository;
import com.lanrodex.flowsheet.example.LiveStoreExample;
import com.lanrodex.flowsheet.layout.Flowsheet;
import com.lanrodex.flowsheet.layout.FlowsheetRowLayout;
import com.lanrodex.flowsheet.model.DateTimeFormats;
import com.lanrodex.flowsheet.model.FlowEncounter;
import com.lanrodex.flowsheet.model.FlowFacility;
import com.lanrodex.flowsheet.model.FlowUnit;
import com.lanrodex.flowsheet.model.OvidCalendarEvent;
import com.lanrodex.flowsheet.model.SerializableEventReading;
import com.lanrodex.flowsheet.model.domain.NursingTaskListItem;
import com.lanrodex.flowsheet.model.domain.NursingTaskListItemType;
import com.lanrodex.flowsheet.model.domain.NursingTaskListTimeSettings;
import com.lanrodex.flowsheet.model.domain.OvidTimeRange;
import com.lanrodex.flowsheet.model.range.AgeBasedReferenceRange;
import com.lanrodex.flowsheet.model.range.EventReferenceRange;
import com.lanrodex.flowsheet.model.range.GenderBasedReferenceRange;
import com.lanrodex.flowsheet.model.range.GeneralReferenceRange;
import com.lanrodex.flowsheet.security.UserSessionCache;
import com.lanrodex.fileman.FMUtil;
import com.lanrodex.ovid.security.UserAuthenticator;
import com.lanrodex.ovid.ws.service.FlowsheetException;
import com.lanrodex.vistalink.VistaLinkRPCConnection;
import com.lanrodex.vistarpc.RPCException;
import com.lanrodex.vistarpc.RPCResponse;
import com.lanrodex.vistarpc.VistaRPC;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;
import gov.va.med.vistalink.security.VistaKernelPrincipalImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.security.auth.Subject;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The live store's jobs, through the store as LiveStoreExample joins it: on the database of the
 * settings (schema loaded by db-setup), installed here by FlowsheetLayoutLoader, and the stand-in's data. NURSE,ANNA (DUZ 1) is the admin,
 * NURSE,BEN (DUZ 2) is not; patient 2 (SMITH,MARY, F, born 1965) holds the clinical records.
 */
public class OvidFlowsheetStoreTest {

    private OvidFlowsheetStore store;
    private Subject anna;
    private Subject ben;

    @BeforeClass
    public void setUp() throws Exception {
        LiveStoreExample.bindDataSource();
        anna = LiveStoreExample.signIn("ACCESS_CODE", "VERIFY_CODE");
        ben = LiveStoreExample.signIn("NURSE2", "NURSE2VC");
        store = new OvidFlowsheetStore(LiveStoreExample.JDBC_NAME, LiveStoreExample.JAAS_NAME, "ACCESS_CODE", "VERIFY_CODE", "30");
        // An installed database, whatever other tests left: the installer's vitals and facility
        // configuration, and an event of the database's own for readings with notes.
        DatabaseFixture.install();
        // NOTED_EVENT is a static constant declared near the notes test, so it is already set when
        // setUp runs.
        DatabaseFixture.update("INSERT INTO MedicalEvent (Name, DisplayName, DataType, UnitsDescription, DataSource) VALUES (?, ?, 'Double', 'mL', 'SQL')",
            NOTED_EVENT, NOTED_EVENT);
    }

    @AfterClass(alwaysRun = true)
    public void tearDown() {
        store.dispose();
        UserAuthenticator.dispose(anna);
        UserAuthenticator.dispose(ben);
    }

    /**
     * Flattens a layout tree depth-first, each parent before its children, so two trees can be
     * compared by structure and IDs.
     */
    private static List<String> ids(Collection<FlowsheetRowLayout> rows) {
        List<String> ids = new ArrayList<String>();
        for (FlowsheetRowLayout row : rows) {
            ids.add(row.getId());
            ids.addAll(ids(row.getChildren()));
        }
        return ids;
    }

    /**
     * Searches depth-first and returns the first row whose ID or title matches, or null if none
     * does.
     */
    private static FlowsheetRowLayout find(Collection<FlowsheetRowLayout> rows, String idOrTitle) {
        for (FlowsheetRowLayout row : rows) {
            if (row.getId().equals(idOrTitle) || row.getTitle().equals(idOrTitle)) {
                return row;
            }
            FlowsheetRowLayout child = find(row.getChildren(), idOrTitle);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static List<String> titles(Collection<Flowsheet> tabs) {
        List<String> titles = new ArrayList<String>();
        for (Flowsheet tab : tabs) {
            // Encodes each tab's flags for comparison: + or - for active, then v for visible and m
            // for mandatory. For example, Main+vm is active, visible and mandatory, and ED- is
            // inactive and hidden.
            titles.add(tab.title + (tab.isActive ? "+" : "-") + (tab.isVisible ? "v" : "") + (tab.isMandatory ? "m" : ""));
        }
        return titles;
    }

    private FlowFacility firstFacility() {
        // Takes whichever facility getFacilities returns first. Later calls in the same test reuse
        // it so that they match.
        return store.getFacilities().iterator().next();
    }

    private static Date daysAgo(int days) {
        // Moves the current time back by whole calendar days and keeps the time of day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -days);
        return cal.getTime();
    }

    @Test
    public void session() throws Exception {
        store.setSubject(ben);
        // Each Subject has its own authenticated kernel connection, and the store returns the one
        // for the current Subject.
        VistaLinkConnection conn = store.getConnection();
        assertSame(conn, VistaKernelPrincipalImpl.getKernelPrincipal(ben).getAuthenticatedConnection());
        store.setSubject(anna);
        assertSame(store.getConnection(), VistaKernelPrincipalImpl.getKernelPrincipal(anna).getAuthenticatedConnection());
        assertFalse(conn == store.getConnection());
        assertEquals(store.getVistaJAASName(), LiveStoreExample.JAAS_NAME);
        assertTrue(store.getHTMLDescription().contains(LiveStoreExample.JDBC_NAME));
        // Access is checked by the number passed in: 2 is granted and 0 is refused.
        assertTrue(store.userHasFlowsheetsAccess(2));
        assertFalse(store.userHasFlowsheetsAccess(0));

        // A thread without a Subject has no user.
        store.setSubject(null);
        try {
            // With a null Subject, getFlowsheets must throw FlowsheetException.
            store.getFlowsheets(0);
            fail("no subject");
        } catch (FlowsheetException expected) {
        }

        // An expired session's Subject is disposed: its connection is closed.
        Subject signedIn = LiveStoreExample.signIn("NURSE2", "NURSE2VC");
        store.setSubject(signedIn);
        // Runs an RPC on the new Subject's connection while the session is live. This proves the
        // connection is open before it expires.
        VistaLinkRPCConnection rpcConnection = new VistaLinkRPCConnection(store.getConnection());
        rpcConnection.setContext("MSC FLOWSHEETS");
        VistaRPC rpc = new VistaRPC("ORQQAL LIST", RPCResponse.ResponseType.ARRAY);
        rpc.setParam(1, "2");
        assertTrue(rpcConnection.execute(rpc).getArray().length > 0);
        // With a 10 ms shelf life, the 30 ms sleep makes getByKey expire the entry, which disposes
        // its Subject. The finally block restores 30 minutes (30 × 60 × 1000 ms) so other sessions
        // do not expire.
        UserSessionCache.getInstance().setShelfLife(10L);
        try {
            UserSessionCache.getInstance().addToCache("h6-session", signedIn);
            Thread.sleep(30);
            assertNull(UserSessionCache.getInstance().getByKey("h6-session"));
        } finally {
            UserSessionCache.getInstance().setShelfLife(30L * 60L * 1000L);
        }
        try {
            // After disposal, the same RPC must fail with RPCException because the connection is
            // closed.
            rpcConnection.execute(rpc);
            fail("the expired Subject's connection is still open");
        } catch (RPCException expected) {
        }
    }

    @Test
    public void tabs() throws Exception {
        // The users' own tabs and layouts are dropped, so both users start with none on every run.
        DatabaseFixture.update("DELETE FROM FlowsheetLayout WHERE OwnerType = 'USER' AND Owner IN ('1', '2')");
        DatabaseFixture.update("DELETE FROM FlowsheetItem WHERE OwnerType = 'USER' AND Owner IN ('1', '2')");

        // A user with no tabs of his own gets the facility's.
        store.setSubject(ben);
        List<String> facilityTabs = new ArrayList<String>();
        // Reads the facility's tabs straight from the repository. Ben, who has no tabs of his own,
        // must get the same titles in the same order.
        for (DisplayableFlowsheet sheet : new FlowsheetConfigurationRepository().getFlowsheets(firstFacility().id, "FACILITY")) {
            facilityTabs.add(sheet.getDisplayName());
        }
        assertTrue(facilityTabs.contains("Main"));
        List<String> benTabs = new ArrayList<String>();
        for (Flowsheet tab : store.getFlowsheets(0)) {
            benTabs.add(tab.title);
        }
        assertEquals(benTabs, facilityTabs);

        // A first setFlowsheets gives the user the base tabs, ordered and flagged as sent, Main first.
        store.setSubject(anna);
        store.setFlowsheets(Arrays.asList(new Flowsheet("0", "GI", true, true, false),
            new Flowsheet("0", "Main", true, true, true), new Flowsheet("0", "ED", false, false, false)));
        // The three tabs sent come first with the flags given. The remaining base tabs follow as
        // inactive and visible, for example Musculoskeletal-v.
        List<String> sent = titles(store.getFlowsheets(0));
        assertEquals(sent, Arrays.asList("Main+vm", "GI+v", "ED-", "Musculoskeletal-v", "GU-v",
            "Pulmonary-v", "Cardiovascular-v", "Neurology-v", "Endocrine-v"));

        // A change that breaks a tab rule (ED made mandatory) is refused and updates no tab.
        try {
            // The refusal message must name the broken rule. Reading the tabs afterwards shows GI
            // was not updated either.
            store.setFlowsheets(Arrays.asList(new Flowsheet("0", "GI", false, true, false), new Flowsheet("0", "ED", false, true, true)));
            fail("ED made mandatory");
        } catch (FlowsheetException expected) {
            assertTrue(expected.getMessage().contains("from non-mandatory to mandatory"), expected.getMessage());
        }
        assertEquals(titles(store.getFlowsheets(0)), sent);
    }

    @Test
    public void facilitiesUnitsEncounters() {
        store.setSubject(anna);
        List<String> facilities = new ArrayList<String>();
        for (FlowFacility facility : store.getFacilities()) {
            facilities.add(facility.id + " " + facility.name);
        }
        // Sorted before comparing because the store does not guarantee an order. Unit ID 3 does
        // not appear.
        Collections.sort(facilities);
        assertEquals(facilities, Arrays.asList("1 ALPHA MEDICAL CENTER", "2 BETA MEDICAL CENTER"));
        List<String> units = new ArrayList<String>();
        for (FlowUnit unit : store.getUnits()) {
            units.add(unit.id + " " + unit.name);
        }
        Collections.sort(units);
        assertEquals(units, Arrays.asList("1 5 WEST", "2 3 NORTH ICU", "4 2 SOUTH"));

        // Ward movements (inpatient, with the ward's facility) and clinic visits, oldest first.
        List<String> encounters = new ArrayList<String>();
        Date previous = null;
        for (FlowEncounter enc : store.getEncounters("2")) {
            encounters.add(enc.type + " " + enc.department.name + (enc.facility == null ? "" : " @" + enc.facility.id));
            // Dates must not decrease; equal dates are allowed.
            assertTrue(previous == null || !enc.date.before(previous));
            previous = enc.date;
        }
        assertEquals(encounters, ENCOUNTERS_OF_PATIENT_2);
    }

    /** Patient 2's movements and clinic visits in the stand-in's data, oldest first. */
    private static final List<String> ENCOUNTERS_OF_PATIENT_2 = Arrays.asList("DATE PRIMARY CARE",
        "ADMISSION 2 SOUTH @2", "DISCHARGE 2 SOUTH @2", "DATE CARDIOLOGY CLINIC", "DATE PRIMARY CARE", "ADMISSION 3 NORTH ICU @1",
        "TRANSFER 5 WEST @1");

    @Test
    public void profiles() throws Exception {
        store.setSubject(anna);
        FlowFacility facility = firstFacility();
        Collection<FlowsheetRowLayout> master = store.getMasterList();
        // The master list and the facility's Master profile must hold the same rows in the same
        // tree order.
        assertEquals(ids(master), ids(store.getFacilityProfile(facility, "Master")));
        FlowsheetRowLayout vitals = find(master, "Vitals");
        FlowsheetRowLayout gi = find(master, "GI");
        assertNotNull(find(vitals.getChildren(), "Temperature"));

        // Personal profile: set and read back.
        store.setPersonalProfile("Main", Arrays.asList(gi, vitals));
        assertEquals(ids(store.getPersonalProfile("Main")), ids(Arrays.asList(gi, vitals)));

        // Facility and unit profiles change only for the admin.
        Collection<FlowsheetRowLayout> original = store.getFacilityProfile(facility, "GI");
        // While ben is the Subject, his set calls raise no error but change nothing: the facility
        // profile stays vitals and the unit profile stays gi, as anna set them. The finally block
        // restores the facility's GI profile.
        FlowUnit unit = store.getUnits().iterator().next();
        try {
            store.setFacilityProfile(facility, "GI", Arrays.asList(vitals));
            store.setUnitProfile(unit, "GI", Arrays.asList(gi));
            store.setSubject(ben);
            store.setFacilityProfile(facility, "GI", Arrays.asList(gi));
            store.setUnitProfile(unit, "GI", Arrays.asList(vitals));
            assertEquals(ids(store.getFacilityProfile(facility, "GI")), ids(Arrays.asList(vitals)));
            assertEquals(ids(store.getUnitProfile(unit, "GI")), ids(Arrays.asList(gi)));
        } finally {
            store.setSubject(anna);
            store.setFacilityProfile(facility, "GI", original);
        }
    }

    @Test
    public void rowSettings() throws Exception {
        store.setSubject(anna);
        FlowFacility facility = firstFacility();
        FlowsheetRowLayout vitals = find(store.getMasterList(), "Vitals");
        store.setPersonalProfile("Main", Arrays.asList(vitals));
        FlowsheetRowLayout pulse = find(vitals.getChildren(), "Pulse");

        // Sections are cumulative and expanded; event rows are graphed.
        for (boolean value : new boolean[] {true, false}) {
            store.setCumulative(vitals, "1", value);
            store.setExpanded(vitals, "1", value);
            store.setGraphStates("Main", Arrays.asList(pulse.getId()), Arrays.asList(value ? GraphStateType.SELECTED : GraphStateType.ENABLED));
            Collection<FlowsheetRowLayout> mine = store.getPersonalProfile("Main");
            assertEquals(find(mine, vitals.getId()).getCumulative(), value);
            assertEquals(find(mine, vitals.getId()).getExpanded(), value);
            assertEquals(find(mine, pulse.getId()).getGraphState(), value ? GraphStateType.SELECTED : GraphStateType.ENABLED);
        }

        // The facility's cumulative flag is the admin's to set.
        store.setCumulative(vitals, facility, true);
        store.setSubject(ben);
        // Ben's call has no effect, so the facility flag stays true until anna clears it.
        store.setCumulative(vitals, facility, false);
        assertTrue(find(store.getFacilityProfile(facility, "Master"), vitals.getId()).getCumulative());
        store.setSubject(anna);
        store.setCumulative(vitals, facility, false);
        assertFalse(find(store.getFacilityProfile(facility, "Master"), vitals.getId()).getCumulative());
    }

    @Test
    public void preferences() throws Exception {
        store.setSubject(anna);
        store.setDateTimeFormat(new DateTimeFormats("HH:mm:ss", "yyyy-MM-dd"));
        DateTimeFormats formats = store.getDateTimeFormat();
        assertEquals(formats.timeFormat + " " + formats.dateFormat, "HH:mm:ss yyyy-MM-dd");

        // The end time is cut to whole seconds (millis / 1000 × 1000), so the ranges compared as
        // JSON carry no milliseconds.
        Date end = new Date((System.currentTimeMillis() / 1000L) * 1000L);
        store.setTimeRange(new OvidTimeRange(false, end, 86400000L, 3600000L));
        store.setTimeRange(1, "GI", new OvidTimeRange(false, end, 7200000L, 600000L));
        // The range set last, for 1 and GI, is what both the plain read and the read for Main
        // return.
        OvidTimeRange range = store.getTimeRange();
        assertEquals(range.toJSON().toString(), new OvidTimeRange(false, end, 7200000L, 600000L).toJSON().toString());
        // read back where the default locale is not English
        Locale locale = Locale.getDefault();
        // A German default locale checks that reading the range back does not depend on locale
        // formatting. The original locale is restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(store.getTimeRange(1, "Main").toJSON().toString(), range.toJSON().toString());
        } finally {
            Locale.setDefault(locale);
        }

        NursingTaskListTimeSettings settings = new NursingTaskListTimeSettings(false,
            new OvidTimeRange(true, end, 3600000L, 60000L), new OvidTimeRange(false, end, 7200000L, 120000L));
        // The settings hold two ranges, and the read-back must match all of them as JSON.
        store.setNursingTaskListTimeSettings(1, settings);
        assertEquals(store.getNursingTaskListTimeSettings(1).toJSON().toString(), settings.toJSON().toString());

        // Another user has his own preferences.
        store.setSubject(ben);
        // Anna's format was just set to HH:mm:ss, so ben's differing shows preferences are kept
        // per user.
        assertFalse("HH:mm:ss".equals(store.getDateTimeFormat().timeFormat));
    }

    @Test
    public void nursingTaskList() throws Exception {
        store.setSubject(anna);
        Date from = daysAgo(30);
        // The window runs from 30 days ago to one day ahead (now plus 86400000 ms).
        Date to = new Date(System.currentTimeMillis() + 86400000L);
        List<String> kinds = new ArrayList<String>();
        for (NursingTaskListItem item : store.getNursingTaskListItems("2", from, to)) {
            kinds.add(item.getType() + " " + item.getMessage());
        }
        assertTrue(kinds.contains("Problem Essential hypertension"), kinds.toString());
        assertTrue(kinds.contains("Allergy PENICILLIN"), kinds.toString());
        assertTrue(kinds.contains("Task Turn patient every 2 hours"), kinds.toString());
        // Each item type must occur at least once, matched by the type name and a space in the
        // joined list.
        for (NursingTaskListItemType type : NursingTaskListItemType.values()) {
            assertTrue(kinds.toString().contains(type + " "), type + " missing from " + kinds);
        }

        // Create returns the new task's ID. Update and remove return null on success, and
        // taskMessage then shows the new text and, after removal, no task at all.
        String id = store.createNursingTaskListTask("2", new NursingTaskListItem(NursingTaskListItemType.Task, null, "Check drain", "Active", new Date()));
        assertNotNull(id);
        assertNull(store.updateNursingTaskListTask(new NursingTaskListItem(NursingTaskListItemType.Task, id, "Empty drain", "Active", new Date())));
        assertEquals(taskMessage(id, from, to), "Empty drain");
        assertNull(store.removeNursingTaskListTask(new NursingTaskListItem(NursingTaskListItemType.Task, id, "Empty drain", "Active", new Date())));
        assertNull(taskMessage(id, from, to));
    }

    /**
     * Finds the task by type and ID in a fresh read of the list, and returns null once it is gone.
     */
    private String taskMessage(String id, Date from, Date to) {
        for (NursingTaskListItem item : store.getNursingTaskListItems("2", from, to)) {
            if (item.getType() == NursingTaskListItemType.Task && id.equals(item.getId())) {
                return item.getMessage();
            }
        }
        return null;
    }

    @Test
    public void notes() throws Exception {
        store.setSubject(anna);
        Integer event = new MedicalEventReadingRepository().findMedicalEventID(NOTED_EVENT);
        String serialized = store.createNewSerializableValueContainerForRow(event.toString()).serialize();
        MedicalEventReading reading = new MedicalEventReadingRepository().addMedicalEventReading("2", NOTED_EVENT, "0", serialized, new Date(), "1");
        // Linking a note returns the same reading, by ID.
        SerializableEventReading withNote = store.associateNoteToReading(NOTE, reading.getId());
        assertEquals(withNote.getId(), reading.getId());
        store.associateAddendumToNote(NOTE, reading.getId(), ADDENDUM);
        // The addendum is not listed among the reading's note IENs; only the note itself is.
        assertEquals(store.getNoteIENsForReading(reading.getId()), Arrays.asList(NOTE));

        Collection<String> texts = store.getNotesText(Arrays.asList(NOTE), false);
        assertEquals(texts.size(), 1);
        assertTrue(texts.iterator().next().contains(NOTE_TEXT), texts.toString());
        assertTrue(store.getNotesText(Arrays.asList(NOTE), true).iterator().next().contains(NOTE_TEXT));
        // An empty list of IENs gives an empty collection of texts.
        assertTrue(store.getNotesText(new ArrayList<String>(), false).isEmpty());

        // The headers are asked for by the reading's version. The single header carries the author
        // and the linked addendum.
        Collection<EventNoteHeader> headers = store.getNoteHeadersForReadingVersion(reading.getId(), reading.getVersion());
        assertEquals(headers.size(), 1);
        EventNoteHeader header = headers.iterator().next();
        assertEquals(header.getIen(), NOTE);
        assertEquals(header.getAuthor(), "NURSE,ANNA");
        assertEquals(header.getAddendums().size(), 1);
        assertEquals(header.getAddendums().iterator().next().getIen(), ADDENDUM);
    }

    /** A note of patient 2 and its addendum in the stand-in's data, and the event noted. */
    private static final String NOTE = "2", ADDENDUM = "3", NOTE_TEXT = "Transferred to 5 WEST from 3 NORTH ICU, stable.",
        NOTED_EVENT = "Drain Output";

    @Test
    public void patientDetails() throws Exception {
        store.setSubject(anna);
        List<Date> dates = new ArrayList<Date>();
        for (OvidCalendarEvent event : store.getCalendarEvents("2")) {
            dates.add(event.date);
        }
        // The patient's two calendar events must come back in this order, compared as converted
        // Dates.
        assertEquals(dates, Arrays.asList(FMUtil.fmDateToDate("3261212.10"), FMUtil.fmDateToDate("3261215.14")));

        assertTrue(store.getAllergyDetail("2", "1").contains("PENICILLIN"));
        assertTrue(store.getProblemDetail("2", "1").contains("Essential hypertension"));

        // Of an event's ranges, those for a woman of patient 2's age.
        Integer event = new MedicalEventReadingRepository().findMedicalEventID("Temperature");
        // Deleting first keeps reruns from adding duplicates. Null fills the gender and age
        // columns of ranges that do not use them.
        DatabaseFixture.update("DELETE FROM MedicalEventReferenceRange WHERE MedicalEventID = ?", event);
        String insert = "INSERT INTO MedicalEventReferenceRange (MedicalEventID, Name, NormalLow, NormalHigh, Gender, AgeLow, AgeLowUnits, AgeHigh, AgeHighUnits) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        DatabaseFixture.update(insert, event, "all", 97.0, 99.0, null, null, null, null, null);
        DatabaseFixture.update(insert, event, "women", 97.2, 99.2, "F", null, null, null, null);
        DatabaseFixture.update(insert, event, "men", 97.4, 99.4, "M", null, null, null, null);
        DatabaseFixture.update(insert, event, "adults", 97.6, 99.6, null, 18, "years", 120, "years");
        DatabaseFixture.update(insert, event, "children", 97.8, 99.8, null, 0, "years", 17, "years");
        List<String> ranges = new ArrayList<String>();
        // Men is dropped by gender and children (0 to 17 years) by age. All, women and adults
        // remain in insertion order, each as its range class.
        for (EventReferenceRange range : store.getReferenceRange("2", event)) {
            ranges.add(range.getClass().getSimpleName() + " " + range.getName());
        }
        assertEquals(ranges, Arrays.asList(GeneralReferenceRange.class.getSimpleName() + " all",
            GenderBasedReferenceRange.class.getSimpleName() + " women", AgeBasedReferenceRange.class.getSimpleName() + " adults"));
    }
}
