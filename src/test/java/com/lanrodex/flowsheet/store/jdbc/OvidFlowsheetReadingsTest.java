package com.lanrodex.flowsheet.store.jdbc;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.lanrodex.fileman.FMUtil;
import com.lanrodex.flowsheet.domain.database.DatabaseFixture;
import com.lanrodex.flowsheet.domain.database.MedicalEventReadingRepository;
import com.lanrodex.flowsheet.example.LiveStoreExample;
import com.lanrodex.flowsheet.layout.FlowsheetDataType;
import com.lanrodex.flowsheet.layout.FlowsheetRowLayout;
import com.lanrodex.flowsheet.model.FlowsheetReading;
import com.lanrodex.flowsheet.model.FlowsheetRow;
import com.lanrodex.flowsheet.model.SerializableEventReading;
import com.lanrodex.flowsheet.model.type.SerializableValue;
import com.lanrodex.flowsheet.model.type.SerializableValueContainer;
import com.lanrodex.ovid.security.UserAuthenticator;
import com.lanrodex.ovid.ws.service.FlowsheetException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.security.auth.Subject;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import stubs.vista.Record;
import stubs.vista.VistaStandIn;

/**
 * Job 11, readings, through the live store as LiveStoreExample joins it (and so through
 * EventReadingDelegate), on a database installed here by FlowsheetLayoutLoader and the stand-in's
 * default data. Patient 2's latest inpatient stay is on 5 WEST (unit 1, hospital location 1) of
 * facility 1; patient 1 has clinic visits only. Patient 2's database readings of 10 to 12 Dec 2026
 * belong to this test; other tests keep off those days.
 */
public class OvidFlowsheetReadingsTest {

    /**
     * These are the display names of the two events added in setUp, which values() uses to filter
     * readings.
     */
    private static final String URINE = "Urine Output", STOOL = "Stool Count";
    private static final int PULSE = 5;

    private OvidFlowsheetStore store;
    private Subject anna;
    private Integer urine, stool;

    @BeforeClass
    public void setUp() throws Exception {
        LiveStoreExample.bindDataSource();
        anna = LiveStoreExample.signIn("ACCESS_CODE", "VERIFY_CODE");
        store = new OvidFlowsheetStore(LiveStoreExample.JDBC_NAME, LiveStoreExample.JAAS_NAME, "ACCESS_CODE", "VERIFY_CODE", "30");
        store.setSubject(anna);
        // Deleting patient 2's readings in the test's half-open day range first means a rerun
        // starts without the readings an earlier run added.
        DatabaseFixture.update("DELETE FROM MedicalEventReading WHERE PatientID = ? AND ReadingDateTime >= ? AND ReadingDateTime < ?", "2",
            new java.sql.Timestamp(at("3261210").getTime()), new java.sql.Timestamp(at("3261213").getTime()));
        DatabaseFixture.install();
        String insert = "INSERT INTO MedicalEvent (Name, DisplayName, DataType, UnitsDescription, DataSource) VALUES (?, ?, ?, ?, 'SQL')";
        // The data types set here decide the value type of a reading: Double gives DoubleValue, so
        // 120 reads back as 120.0, and Integer gives IntegerValue.
        DatabaseFixture.update(insert, URINE, URINE, "Double", "mL");
        DatabaseFixture.update(insert, STOOL, STOOL, "Integer", "");
        // The IDs are looked up after the inserts because the database assigns them.
        urine = new MedicalEventReadingRepository().findMedicalEventID(URINE);
        stool = new MedicalEventReadingRepository().findMedicalEventID(STOOL);
    }

    @AfterClass(alwaysRun = true)
    public void tearDown() {
        store.dispose();
        UserAuthenticator.dispose(anna);
    }

    /**
     * Converts a FileMan date string, with an optional time after the point, such as 3261211.08,
     * to a Date.
     */
    private static Date at(String fmDate) throws Exception {
        return FMUtil.fmDateToDate(fmDate);
    }

    /** The serialized value of a reading of the row's event, as the client sends it. */
    private String serialized(int eventID, String value) throws Exception {
        // Builds the row's empty container, sets its first item from the text, and serializes it.
        // Tests compare against this to check stored serialized values.
        SerializableValueContainer svc = store.createNewSerializableValueContainerForRow(Integer.toString(eventID));
        svc.getItems().iterator().next().setValue(value);
        return svc.serialize();
    }

    /**
     * Keeps the order of the readings given; a null name keeps every reading.
     */
    private static List<String> values(Collection<SerializableEventReading> readings, String name) {
        List<String> values = new ArrayList<String>();
        for (SerializableEventReading reading : readings) {
            if (name == null || reading.getMedicalEventDisplayName().equals(name)) {
                values.add(reading.getValue());
            }
        }
        return values;
    }

    private static String describe(Collection<FlowsheetRowLayout> rows) {
        List<String> parts = new ArrayList<String>();
        for (FlowsheetRowLayout row : rows) {
            // Nests each row's children in brackets after its title, as in Medications[LISINOPRIL
            // 10MG TAB, METOPROLOL TARTRATE 25MG TAB].
            parts.add(row.getTitle() + (row.getChildren().isEmpty() ? "" : describe(row.getChildren())));
        }
        return parts.toString();
    }

    /** Patient 2's measurement in the stand-in taken at this time and not entered in error. */
    private static Record measurement(String fmDate) {
        // Looks in file 120.5 for records whose field .02 is 2, and skips those whose field 2 is
        // 1, which is the mark the correction test sees set on the replaced reading.
        for (Record m : VistaStandIn.get().store().file("120.5").find(".02", "2")) {
            if (m.get(".01").equals(fmDate) && !m.get("2").equals("1")) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void valueTypesOfARowsEvent() throws Exception {
        List<String> types = new ArrayList<String>();
        // Rows 1, 22 and 9 come from the installed layout and the last two are the events from
        // setUp. Each row's container holds one item here.
        for (String row : new String[] {"1", "22", "9", urine.toString(), stool.toString()}) {
            for (SerializableValue item : store.createNewSerializableValueContainerForRow(row).getItems()) {
                types.add(item.getClass().getSimpleName() + " " + item.getName());
            }
        }
        assertEquals(types, Arrays.asList("BloodPressure BP", "PainValue Pain Score", "DoubleValue Weight",
            "DoubleValue " + URINE, "IntegerValue " + STOOL));
    }

    @Test
    public void aDatabaseReadingIsStoredAndVersioned() throws Exception {
        String first = serialized(urine, "120");
        // The returned reading keeps the serialized text as sent and parses the value for display
        // as 120.0.
        SerializableEventReading added = store.addSerializedReading("2", urine, first, at("3261211.08"), "2", "voided");
        assertEquals(added.getValue() + " " + added.getSerializedValue() + " " + added.getComment() + " " + added.getVersionUserID(),
            "120.0 " + first + " voided 1");
        int version = added.getVersion();

        String second = serialized(urine, "150");
        // An update keeps the reading's ID and raises its version by exactly one.
        SerializableEventReading updated = store.updateSerializedReading(added, second);
        assertEquals(updated.getId(), added.getId());
        assertEquals(updated.getVersion().intValue(), version + 1);
        assertEquals(updated.getValue(), "150.0");

        // The histories list the versions, newest first, with their serialized values.
        for (Collection<SerializableEventReading> history : Arrays.asList(store.getReadingHistoryForID(added.getId()),
            store.getReadingHistory(updated))) {
            // The history by ID and the history by reading both list the versions newest first,
            // and the first one holds the latest serialized text.
            assertEquals(values(history, null), Arrays.asList("150.0", "120.0"));
            assertEquals(history.iterator().next().getSerializedValue(), second);
        }
    }

    @Test
    public void aVitalIsStoredInVistaAtTheWardAndCorrectedByMarkingItInError() throws Exception {
        Date taken = at("3261211.09");
        SerializableEventReading added = store.addSerializedReading("2", PULSE, serialized(PULSE, "71"), taken, "1", "");
        assertEquals(added.getValue(), "71");
        Record m = measurement("3261211.09");
        assertEquals(m.get(".03") + " " + m.get("1.2") + " at " + m.get(".05") + " by " + m.get(".06"), "5 71 at 1 by 1");

        // The section reads it back from VistA with its IEN; correcting it marks that one in
        // error as an incorrect reading and adds the new value.
        Collection<SerializableEventReading> vitals = store.getReadingsForSection("2", "Main", "Vitals", taken, taken);
        // The section range is from taken to taken, which still returns the reading taken at
        // exactly that time.
        assertEquals(values(vitals, null), Arrays.asList("71"));
        SerializableEventReading first = vitals.iterator().next();
        assertEquals(store.updateSerializedReading(first, serialized(PULSE, "73")).getValue(), "73");
        Record old = VistaStandIn.get().store().file("120.5").get(first.getId().toString());
        // The old record now has 1 in field 2 and 2 in field 4, and a new record at the same time
        // holds 73.
        assertEquals(old.get("2") + " " + old.get("4"), "1 2");
        assertEquals(measurement("3261211.09").get("1.2"), "73");

        vitals = store.getReadingsForSection("2", "Main", "Vitals", taken, taken);
        assertEquals(values(vitals, null), Arrays.asList("73"));
        Collection<SerializableEventReading> history = store.getReadingHistory(vitals.iterator().next());
        assertEquals(values(history, null), Arrays.asList("73"));
        assertEquals(history.iterator().next().getSerializedValue(), serialized(PULSE, "73"));
        // The history of the reading marked in error is empty. Only the replacement has a history,
        // and it holds just itself.
        assertTrue(store.getReadingHistory(first).isEmpty());
    }

    @Test
    public void readingsOfTheLatestStayWithTheDynamicSections() throws Exception {
        // Urine Output is on the user's own Main sheet, Stool Count on no sheet.
        store.setPersonalProfile("Main", Arrays.asList(new FlowsheetRowLayout(urine.toString(), URINE, "mL", FlowsheetDataType.DOUBLE)));
        // Urine goes on the user's Main sheet but stool goes on no sheet, so a stool reading
        // stored at the same time must not appear among Main's readings.
        store.addSerializedReading("2", urine, serialized(urine, "300"), at("3261212.10"), "1", "");
        store.addSerializedReading("2", stool, serialized(stool, "1"), at("3261212.10"), "1", "");

        // The end date carries a time of .2359, so readings up to the end of that day are
        // included.
        Collection<SerializableEventReading> readings = store.getReadingsForFlowsheet("2", "Main", at("3261212"), at("3261215.2359"));
        assertEquals(values(readings, URINE), Arrays.asList("300.0"));
        for (SerializableEventReading r : readings) {
            if (r.getMedicalEventID().equals(urine)) assertEquals(r.getSerializedValue(), serialized(urine, "300"));
        }
        assertEquals(values(readings, STOOL), Arrays.asList());
        // The vitals set of 13 Dec 15:00; the medication log up to the end date; Main's lab
        // section only.
        assertEquals(values(readings, "PULSE"), Arrays.asList("84"));
        assertEquals(values(readings, "BLOOD PRESSURE"), Arrays.asList("138/86"));
        assertEquals(values(readings, "ACETAMINOPHEN 325MG TAB"), Arrays.asList("GIVEN"));
        assertEquals(values(readings, "LISINOPRIL 10MG TAB"), Arrays.asList("GIVEN", "GIVEN"));
        assertEquals(values(readings, "POTASSIUM"), Arrays.asList("5.9 mmol/L"));
        assertEquals(values(readings, "HEMOGLOBIN"), Arrays.asList());
        assertEquals(describe(store.getDynamicLayouts("2")), "[Medications[LISINOPRIL 10MG TAB, METOPROLOL TARTRATE 25MG TAB], "
            + "PRN[ACETAMINOPHEN 325MG TAB], Lab Result[GLUCOSE, POTASSIUM]]");
        // The PRN section takes only the PRN administrations.
        assertEquals(values(store.getReadingsForSection("2", "Main", "PRN", at("3261212"), at("3261215.2359")), null), Arrays.asList("GIVEN"));

        // A section gives the readings of its own rows: GI of Master holds the weight.
        readings = store.getReadingsForSection("2", "Master", "GI", at("3261210"), at("3261216.2359"));
        // Only the weight row's readings are returned, so the filtered and unfiltered lists match.
        assertEquals(values(readings, null), Arrays.asList("172.4", "170.2"));
        assertEquals(values(readings, "WEIGHT"), values(readings, null));
    }

    @Test
    public void aPatientWithNoInpatientStayIsRefused() {
        try {
            // Patient 1 has only clinic visits, so both reads must throw FlowsheetException. The
            // empty catch blocks are the passing path.
            store.getReadingsForFlowsheet("1", "Main", new Date(0), new Date());
            fail("readings for a patient with no inpatient stay");
        } catch (FlowsheetException expected) {
        }
        try {
            store.getReadingsForSection("1", "Main", "Vitals", new Date(0), new Date());
            fail("readings for a patient with no inpatient stay");
        } catch (FlowsheetException expected) {
        }
    }

    @Test
    public void readingsOfThePatientOneRowPerEvent() throws Exception {
        store.addSerializedReading("2", urine, serialized(urine, "250"), at("3261210.11"), "1", "");
        store.addSerializedReading("2", urine, serialized(urine, "200"), at("3261210.15"), "1", "");

        // 10 Dec: the vitals set taken on admission, and the two database readings.
        List<String> rows = new ArrayList<String>();
        // getReadings groups one day's readings by row, in the order shown below, and every
        // reading carries its row's ID.
        for (FlowsheetRow row : store.getReadings("2", at("3261210"), at("3261210.2359"))) {
            List<String> cells = new ArrayList<String>();
            for (FlowsheetReading reading : row.readings) {
                assertEquals(reading.rowId, row.id);
                cells.add(reading.value);
            }
            // The urine row is listed by ID alone because the order of its two cells is not fixed.
            // Its cells are checked separately with containsAll.
            rows.add(row.id + (row.id.equals(urine.toString()) ? "" : " " + cells));
            if (row.id.equals(urine.toString())) {
                assertEquals(cells.size(), 2);
                assertTrue(cells.containsAll(Arrays.asList("250.0", "200.0")), cells.toString());
            }
        }
        assertEquals(rows, Arrays.asList("1 [152/94]", "2 [99.1]", "3 [20]", "5 [92]", "8 [64]", "9 [172.4]", "21 [95]", "22 [4]",
            urine.toString()));
        // An hour with no readings gives an empty collection rather than null or empty rows.
        assertTrue(store.getReadings("2", at("3261211.10"), at("3261211.11")).isEmpty());
    }
}
