/*
 * Implements the flowsheet store interface with fixed and randomly generated sample data rather
 * than a live back end. The tab list and the facility, unit and personal row-layout profiles are
 * loaded from and saved to named files through MockSerializer. Time ranges, task-list settings,
 * saved readings and note links live only in this instance's maps. getMasterList builds the fixed
 * row-layout tree: profile saves copy row settings from it, and reading lookups search it by row
 * id. Each patient's readings are appended to one queue, so every version is kept, and history
 * queries filter that queue by reading id and reverse it so the newest version comes first.
 */
package com.lanrodex.flowsheet.store.mock;

import com.lanrodex.flowsheet.configuration.model.GraphStateType;
import com.lanrodex.flowsheet.domain.database.EventNoteHeader;
import com.lanrodex.flowsheet.domain.database.MedicalEventReading;
import com.lanrodex.flowsheet.domain.database.ReferenceRange;
import com.lanrodex.flowsheet.layout.Flowsheet;
import com.lanrodex.flowsheet.layout.FlowsheetDataType;
import com.lanrodex.flowsheet.layout.FlowsheetRowLayout;
import com.lanrodex.flowsheet.model.CalendarEventType;
import com.lanrodex.flowsheet.model.DateTimeFormats;
import com.lanrodex.flowsheet.model.FlowEncounter;
import com.lanrodex.flowsheet.model.FlowFacility;
import com.lanrodex.flowsheet.model.FlowUnit;
import com.lanrodex.flowsheet.model.FlowsheetReading;
import com.lanrodex.flowsheet.model.FlowsheetRow;
import com.lanrodex.flowsheet.model.OvidCalendarEvent;
import com.lanrodex.flowsheet.model.SerializableEventReading;
import com.lanrodex.flowsheet.model.domain.NursingTaskListItem;
import com.lanrodex.flowsheet.model.domain.NursingTaskListTimeSettings;
import com.lanrodex.flowsheet.model.domain.OvidTimeRange;
import com.lanrodex.flowsheet.model.isAFlowsheetStore;
import com.lanrodex.flowsheet.model.range.AgeBasedReferenceRange;
import com.lanrodex.flowsheet.model.range.AgeUnitsType;
import com.lanrodex.flowsheet.model.range.EventReferenceRange;
import com.lanrodex.flowsheet.model.type.BloodPressure;
import com.lanrodex.flowsheet.model.type.BooleanValue;
import com.lanrodex.flowsheet.model.type.DateTimeValue;
import com.lanrodex.flowsheet.model.type.DirectionType;
import com.lanrodex.flowsheet.model.type.DocumentedSelectableItem;
import com.lanrodex.flowsheet.model.type.DoubleValue;
import com.lanrodex.flowsheet.model.type.IntegerValue;
import com.lanrodex.flowsheet.model.type.MultiPickList;
import com.lanrodex.flowsheet.model.type.PainValue;
import com.lanrodex.flowsheet.model.type.PickListChild;
import com.lanrodex.flowsheet.model.type.PulseOxVitalQualifier;
import com.lanrodex.flowsheet.model.type.RemoteImageValue;
import com.lanrodex.flowsheet.model.type.ScoreTableFactory;
import com.lanrodex.flowsheet.model.type.SelectableItem;
import com.lanrodex.flowsheet.model.type.SerializableValueContainer;
import com.lanrodex.flowsheet.model.type.SinglePickList;
import com.lanrodex.flowsheet.model.type.SkinDescription;
import com.lanrodex.flowsheet.model.type.StringValue;
import com.lanrodex.flowsheet.model.type.VitalQualifier;
import com.lanrodex.flowsheet.model.type.VitalQualifierSelectableItem;
import com.lanrodex.flowsheet.model.type.VitalQualifierSet;
import com.lanrodex.flowsheet.model.type.VitalQualifierTemplate;
import com.lanrodex.fmdomain.FMMedicationLog;
import com.lanrodex.ovid.domain.ov.OvidDomainException;
import com.lanrodex.ovid.ws.service.FlowsheetException;

import gov.va.med.exception.FoundationsException;
import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;
import gov.va.med.vistalink.security.VistaKernelPrincipalImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.security.auth.Subject;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * <code>MockFlowsheetStore</code> is an in-memory/file-backed flowsheet store returning mock data.
 */
public class MockFlowsheetStore implements isAFlowsheetStore {

    /**
     * Declared transient, so Java serialization skips it. The constructor sets it to INFO, which
     * silences every logger.debug trace in the date generators below.
     */
    private transient Logger logger =
            Logger.getLogger(MockFlowsheetStore.class);
    private Collection<FMMedicationLog> allMedications = null;
    private Map<Double, String> distinctMeds = new TreeMap<Double, String>();
    private final boolean doMeds = false;
    /**
     * vitalDates holds the timestamps of the last vitals, intake or output grid that was built.
     * Each of those three generators overwrites it, and each uses it only while building its own
     * rows.
     */
    private Date[] medDates = null, vitalDates = null;
    /**
     * A running counter for reading cell ids, shared by every generator and never reset, so ids
     * keep climbing across calls on one instance. The first vitals call uses ids 1 to 240: six
     * rows of 40 cells.
     */
    private Integer cellID = new Integer(1);
    /**
     * Holds the third row built by the most recent vitals, intake or output generator: pulse, PRBC
     * or chest tube. The cardiovascular generator appends whatever it holds, which is still null
     * if none of those three has run yet.
     */
    private FlowsheetRow savePulses = null;
    /**
     * Static, so the two facilities are built once and shared by every store instance.
     * getFacilities fills the list lazily on first use.
     */
    private static ArrayList<FlowFacility> facilities = null;
    /**
     * File names handed to MockSerializer for the saved tab list and for the personal, facility
     * and unit profile maps.
     */
    private final String MOCK_FLOWSHEET_FILE_NAME = "Flowsheets.dat",
            MOCK_FACILITY_PROFILE_FILE_NAME = "FacilityProfiles.dat",
            MOCK_UNIT_PROFILE_FILE_NAME = "UnitProfiles.dat",
            MOCK_PERSONAL_PROFILE_FILE_NAME = "PersonalProfiles.dat";
    /**
     * Static, like facilities, so the three units are built once and shared by every instance.
     */
    private static ArrayList<FlowUnit> units = null;
    /**
     * The seed set here is replaced on each call to getRandomNumberWithinRange, which reseeds
     * before every draw.
     */
    private Random r = new Random(System.currentTimeMillis());
    /**
     * Multiplied into each reseed and then incremented, so two reseeds in the same millisecond
     * still get different seeds.
     */
    private int counter = 1;
    /**
     * Profile caches, each null until its getter first loads its file. Personal profiles are keyed
     * by the title's hash alone; facility and unit profiles by the id hash plus the title hash,
     * summed as ints.
     */
    HashMap<Integer, Collection<FlowsheetRowLayout>> personalLayouts = null,
            facilityLayouts = null,
            unitLayouts = null;
    /**
     * Keyed by the user duz plus the flowsheet id's String hash, added as a double. For example,
     * duz 1 with id "0" (hash 48) gives key 49.0.
     */
    HashMap<Double, OvidTimeRange> times = new HashMap<Double, OvidTimeRange>();
    /**
     * Nursing task list settings, keyed by the user duz alone.
     */
    HashMap<Double, NursingTaskListTimeSettings> ntlts = new HashMap<Double, NursingTaskListTimeSettings>();
    /**
     * The default date and time formats, returned until setDateTimeFormat replaces them.
     */
    DateTimeFormats dtFormats = new DateTimeFormats("HH:mm", "dddd, dd MMMM yyyy");
    /**
     * Per-thread holder: getConnection only sees a Subject that setSubject stored on the same
     * thread.
     */
    ThreadLocal<Subject> subject = new ThreadLocal<Subject>();

    /**
     * Sole constructor.
     */
    public MockFlowsheetStore() {
        // Configures log4j console output and sets this class's logger to INFO. As a result the
        // debug call on the next line prints nothing.
        BasicConfigurator.configure();
        logger.setLevel(Level.INFO);
        logger.debug("invoked: " + new Date());
    }

    /**
     * No files or connections stay open between calls, so there is nothing to release here.
     */
    public void dispose() {
    }

/*************************** isAFlowsheetStore Interface Methods ***************************************/
    /**
     * returns a human-readable description of the connector
     * @return String
     */
    public String getHTMLDescription() {
        return "Mock data store";
    }

    /**
     * returns the name of the JAAS configuration to use
     * @return
     */
    public String getVistaJAASName() {
        return "flowsheetMock";
    }

    /**
     * Takes the Subject stored on the calling thread, resolves its kernel principal and asks it
     * for an authenticated connection. setSubject must have run on this thread first.
     */
    public VistaLinkConnection getConnection() {
        try {
            return VistaKernelPrincipalImpl.getKernelPrincipal(subject.get()).getAuthenticatedConnection();
        } catch (FoundationsException ex) {
            // On FoundationsException the error goes to java.util.logging rather than the log4j
            // logger, and the method falls through to return null.
            java.util.logging.Logger.getLogger(MockFlowsheetStore.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        return null;
    }

    public void setSubject(Subject subject) {
        this.subject.set(subject);
    }

    /**
     * Any positive duz grants access; zero and negative values are refused.
     */
    public boolean userHasFlowsheetsAccess(double duz) {
        return (duz > 0);
    }

    /**************************** Tabs ********************************************************************/
    public synchronized boolean setFlowsheets(Collection<Flowsheet> newSheets) throws FlowsheetException {
        // Validates a new tab list against the saved one, then saves it. The status flag is never
        // cleared, so every normal exit returns true and failures are reported only by exception.
        boolean status = true;
        int activeCount = 0;
        Collection<Flowsheet> persistedTabs;
        try {
            try {
                // Any exception while loading is taken to mean nothing was saved yet. In that case
                // the new list is written as it stands, with none of the checks below.
                persistedTabs = (Collection<Flowsheet>) MockSerializer.load(MOCK_FLOWSHEET_FILE_NAME);
            } catch (Exception e) {
                //never been persisted to disk, so just persist on through.
                MockSerializer.save(newSheets, MOCK_FLOWSHEET_FILE_NAME);
                return true;
            }
            //retrieved from disk so we can make assertions on it.

            //check for more than one active tab
            for (Flowsheet tab : newSheets) {
                // Only the first active tab keeps its flag, and later ones are switched off on the
                // caller's own objects. For tabs A active, B active, C inactive: A counts 1, B is
                // set inactive, and one active tab remains.
                if (tab.isActive) {
                    if (activeCount > 0) {
                        tab.isActive = false;
                    } else {
                        activeCount++;
                    }
                }
            }
            // A list with no active tab at all is refused before anything is written.
            if (activeCount == 0) {
                throw new FlowsheetException("No active tab has been defined.");
            }
            if (activeCount > 1) {
                throw new FlowsheetException(activeCount + " tabs have been set as the active tab.");
            }

            // Each saved tab is checked against the whole new list. A saved tab that is left out
            // of the new list matches nothing there, so it passes and is simply dropped on save.
            for (Flowsheet persistedTab : persistedTabs) {
                validateTab(persistedTab, newSheets);
            }

            MockSerializer.save(newSheets, MOCK_FLOWSHEET_FILE_NAME);
        } catch (IOException e) {
            logger.error("Unable to persist mock flowsheet tabs.");
            throw new FlowsheetException("Unable to persist mock flowsheet tabs: " + e.getMessage());
        }
        return status;
    }

    /**
     * <code>getFacilities</code> overrides <code>isAFlowsheetStore.getFacilities</code>
     * @return Collection
     * @see com.lanrodex.flowsheet.model.isAFlowsheetStore#getFacilities()
     */
    public synchronized Collection<FlowFacility> getFacilities() {
        // Filled on first call only; later calls return the same list object, so callers that
        // change it change it for everyone.
        if (facilities == null) {
            facilities = new ArrayList<FlowFacility>();

            // The first entry here is what getEncounters and getEncounter attach to the newest
            // admission, and what setExpanded and setGraphStates take as the facility.
            facilities.add(new FlowFacility("6060020", "TEST FACILITY 1"));
            facilities.add(new FlowFacility("6070010", "TEST FACILITY 2"));
        }
        return facilities;
    }

    /**
     * <code>getUnits</code> overrides <code>isAFlowsheetStore.getUnits</code>
     * @return Collection
     * @see com.lanrodex.flowsheet.model.isAFlowsheetStore#getUnits()
     */
    public synchronized Collection<FlowUnit> getUnits() {
        // Filled once, like the facility list. Index 0 is the unit on the newest admission and
        // index 1 the unit on the older one.
        if (units == null) {
            units = new ArrayList<FlowUnit>();

            units.add(new FlowUnit("0", "ED"));
            units.add(new FlowUnit("1", "4N"));
            units.add(new FlowUnit("2", "ICU"));
        }
        return units;
    }

    /**
     * <code>getEncounters</code> overrides <code>isAFlowsheetStore.getEncounters</code>
     * @return Collection
     * @see com.lanrodex.flowsheet.model.isAFlowsheetStore#getEncounters(String)
     */
    public Collection<FlowEncounter> getEncounters(String patientDFN) {
        // Called for their side effect: they make sure the static lists indexed below are filled,
        // even on a fresh instance.
        this.getUnits();
        this.getFacilities();
        Calendar cal = Calendar.getInstance();
        // The encounters fall 1, 2 and 3 days back, then 13, 14 and 15 days back.
        cal.add(Calendar.DAY_OF_YEAR, -1);

        Collection<FlowEncounter> retVal = new ArrayList<FlowEncounter>();
        // Discharge and transfer entries carry null facility and unit; only the two ADMISSION
        // entries get them. The list runs newest first.
        retVal.add(new FlowEncounter(null, null, true, cal.getTime(), "DISCHARGE"));
        cal.add(Calendar.DAY_OF_YEAR, -1);
        retVal.add(new FlowEncounter(null, null, true, cal.getTime(), "SPECIALTY TRANSFER"));
        cal.add(Calendar.DAY_OF_YEAR, -1);
        retVal.add(new FlowEncounter(facilities.get(0), units.get(0), true, cal.getTime(), "ADMISSION"));

        cal.add(Calendar.DAY_OF_YEAR, -10);
        retVal.add(new FlowEncounter(null, null, true, cal.getTime(), "DISCHARGE"));
        cal.add(Calendar.DAY_OF_YEAR, -1);
        retVal.add(new FlowEncounter(null, null, true, cal.getTime(), "SPECIALTY TRANSFER"));
        cal.add(Calendar.DAY_OF_YEAR, -1);
        // The older admission uses the second facility and the second unit, so the two stays point
        // at different places.
        retVal.add(new FlowEncounter(facilities.get(1), units.get(1), true, cal.getTime(), "ADMISSION"));


        return retVal;
    }

    /**
     * @deprecated
     * @see com.lanrodex.flowsheet.model.isAFlowsheetStore#getEncounter(String)
     */
    @Deprecated
    public FlowEncounter getEncounter(String patientDFN) {
        // Fills the static lists, as getEncounters does, before they are indexed.
        this.getUnits();
        this.getFacilities();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -1);
        Date admissionDate = cal.getTime();

        // patientDFN is not used: every caller gets one admission at the first facility and unit,
        // dated one day before now.
        return new FlowEncounter(facilities.get(0), units.get(0), true, admissionDate, "ADMISSION");
    }

    /******************* dynamic values ******************************************************/
    /**
     * <code>getPersonalProfile</code> overrides <code>isAFlowsheetStore.getPersonalProfile</code>
     * @return Collection
     * @see com.lanrodex.flowsheet.model.isAFlowsheetStore#getPersonalProfile(String)
     */
    public synchronized Collection<FlowsheetRowLayout> getPersonalProfile(String title) {
        // Loads the personal file on the first call only. If loading fails for any reason, the
        // error is logged and an empty map is used from then on, so later calls do not try the
        // file again.
        if (personalLayouts == null) {
            try {
                personalLayouts = (HashMap<Integer, Collection<FlowsheetRowLayout>>) MockSerializer.load(MOCK_PERSONAL_PROFILE_FILE_NAME);
            } catch (Exception ex) {
                logger.error(ex);
                personalLayouts = new HashMap<Integer, Collection<FlowsheetRowLayout>>();
            }
        }
        // Uses the same key that setPersonalProfile writes: the title's hashCode. A title that was
        // never saved returns null, not an empty collection.
        Integer key = title.hashCode();
        return personalLayouts.get(key);
    }

    /**
     * <code>getMasterList</code>
     * @return Collection
     */
    public Collection<FlowsheetRowLayout> getMasterList() {
        // Builds a new tree on every call, so changes a caller makes to the returned layouts never
        // reach later calls. Row ids here are what findLayoutForID searches, and titles are what
        // profile synchronization matches against. The Lab Result and Medications sections get no
        // children here; getDynamicLayouts supplies rows under the same section ids, 70 and 300.
        Collection<FlowsheetRowLayout> layout = new ArrayList<FlowsheetRowLayout>();

        // The Vitals section. Its child ids 1 to 7 are the medical event ids that
        // getReadingsForSection accepts.
        FlowsheetRowLayout vitals = new FlowsheetRowLayout("-1", "Vitals", "", FlowsheetDataType.SECTION);

        vitals.add(new FlowsheetRowLayout("1", "Temp", "F", FlowsheetDataType.DOUBLE, "VITAL",
                new SerializableValueContainer(new DoubleValue("Temp", 0d, 1))));

        // If the BloodPressure constructor throws, the error is logged and the BP row (id 2) is
        // left out, while the rest of the tree is still built.
        try {
            vitals.add(new FlowsheetRowLayout("2", "BP", "mmHg", FlowsheetDataType.STRING, "VITAL",
                    new SerializableValueContainer(new BloodPressure("BP", ""))));
        } catch (OvidDomainException ex) {
            java.util.logging.Logger.getLogger(MockFlowsheetStore.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        // Qualifier item ids run on across the four lists, 1 to 11, with NONE as 0 at the head of
        // each list.
        Collection<SelectableItem> items = new ArrayList<SelectableItem>();
        items.add(new VitalQualifierSelectableItem("NONE", "0"));
        items.add(new VitalQualifierSelectableItem("APICAL", "1"));
        items.add(new VitalQualifierSelectableItem("BILATERAL PERIPHERALS", "2"));
        items.add(new VitalQualifierSelectableItem("BRACHIAL", "3"));

        VitalQualifier pulseLocation = new VitalQualifier("LOCATION", "0", items);

        items = new ArrayList<SelectableItem>();
        items.add(new VitalQualifierSelectableItem("NONE", "0"));
        items.add(new VitalQualifierSelectableItem("AUSCULTATE", "4"));
        items.add(new VitalQualifierSelectableItem("DOPPLER", "5"));
        items.add(new VitalQualifierSelectableItem("PALPATED", "6"));

        VitalQualifier pulseMethod = new VitalQualifier("METHOD", "2", items);

        items = new ArrayList<SelectableItem>();
        items.add(new VitalQualifierSelectableItem("NONE", "0"));
        items.add(new VitalQualifierSelectableItem("LYING", "7"));
        items.add(new VitalQualifierSelectableItem("SITTING", "8"));
        items.add(new VitalQualifierSelectableItem("STANDING", "9"));

        VitalQualifier pulsePosition = new VitalQualifier("POSITION", "3", items);

        items = new ArrayList<SelectableItem>();
        items.add(new VitalQualifierSelectableItem("NONE", "0"));
        items.add(new VitalQualifierSelectableItem("LEFT", "10"));
        items.add(new VitalQualifierSelectableItem("RIGHT", "11"));

        VitalQualifier pulseSite = new VitalQualifier("SITE", "4", items);

        // The four pulse qualifiers are grouped in one horizontal set. The set is wrapped in a
        // template and attached to the pulse value container below, so the row carries both the
        // integer value and its qualifiers.
        VitalQualifierSet pulseSet = new VitalQualifierSet();
        pulseSet.setDirection(DirectionType.HORIZONTAL);
        pulseSet.add(pulseLocation);
        pulseSet.add(pulseMethod);
        pulseSet.add(pulsePosition);
        pulseSet.add(pulseSite);

        VitalQualifierTemplate vitalQualifierTemplate = new VitalQualifierTemplate("Pulse Reading");
        vitalQualifierTemplate.setVitalQualifierSet(pulseSet);

        // The container holds the integer pulse value plus the qualifier template, laid out
        // horizontally.
        SerializableValueContainer svc = new SerializableValueContainer(new IntegerValue("Pulse"));
        svc.setDirection(DirectionType.HORIZONTAL);
        svc.add(vitalQualifierTemplate);

        vitals.add(new FlowsheetRowLayout("3", "Pulse", "beats/min", FlowsheetDataType.INTEGER, "VITAL", svc));

        vitals.add(new FlowsheetRowLayout("4", "Respirations", "breaths/min", FlowsheetDataType.INTEGER, "VITAL",
                new SerializableValueContainer(new IntegerValue("Respirations"))));

        vitals.add(new FlowsheetRowLayout("5", "Weight", "lbs", FlowsheetDataType.DOUBLE, "VITAL",
                new SerializableValueContainer(new DoubleValue("Weight"))));

        vitals.add(new FlowsheetRowLayout("6", "Pain Score", "", FlowsheetDataType.INTEGER, "VITAL PAIN SCORE",
                new SerializableValueContainer(new PainValue("Pain Score"))));

        // The pulse oximetry row follows the same pattern as pulse, with one method qualifier.
        items = new ArrayList<SelectableItem>();
        items.add(new VitalQualifierSelectableItem("NONE", "0"));
        items.add(new VitalQualifierSelectableItem("AEROSOL/HUMIDIFIED MASK", "12"));

        VitalQualifierSet pulseOxSet = new VitalQualifierSet();
        pulseOxSet.setDirection(DirectionType.HORIZONTAL);
        pulseOxSet.add(
                new PulseOxVitalQualifier("METHOD", "5", 0d, 0d, items));

        vitalQualifierTemplate = new VitalQualifierTemplate("Pulse Oximetry Reading");
        vitalQualifierTemplate.setVitalQualifierSet(pulseOxSet);

        // svc is reused for a new container; the pulse row above keeps the container it was given.
        svc = new SerializableValueContainer(new IntegerValue("Pulse Oximetry"));
        svc.setDirection(DirectionType.HORIZONTAL);
        svc.add(vitalQualifierTemplate);

        vitals.add(new FlowsheetRowLayout("7", "Pulse Oximetry", "", FlowsheetDataType.STRING, "VITAL", svc));

        layout.add(vitals);

        // The Cardiovascular section; its row ids (24 to 45) are looked up the same way as the
        // vitals ids.
        FlowsheetRowLayout cardiovascular = new FlowsheetRowLayout(".23", "Cardiovascular", "", FlowsheetDataType.SECTION);

        cardiovascular.add(new FlowsheetRowLayout("24", "EKG", "", FlowsheetDataType.STRING, "",
                new SerializableValueContainer(new RemoteImageValue("EKG", "http://mock-images.example/mock_ekgs/ekg.jpg", "http://mock-images.example/mock_ekgs/ekg.abs")), false, false, GraphStateType.NONE, true, true));

        // A subheader that groups the peripheral pulse, skin, hands and feet rows under the
        // Cardiovascular section.
        FlowsheetRowLayout peripheralPulses = new FlowsheetRowLayout("25.", "Peripheral Pulses", "", FlowsheetDataType.ROW_SUBHEADER);
        peripheralPulses.add(new FlowsheetRowLayout("26", "Right Radial", "", FlowsheetDataType.STRING, "", new SerializableValueContainer(new StringValue("Right Radial", ""))));
        peripheralPulses.add(new FlowsheetRowLayout("27", "Left Radial", "", FlowsheetDataType.STRING, "", new SerializableValueContainer(new StringValue("Left Radial", ""))));
        peripheralPulses.add(new FlowsheetRowLayout("29", "DP", "", FlowsheetDataType.STRING, "", new SerializableValueContainer(new StringValue("DP", ""))));
        peripheralPulses.add(new FlowsheetRowLayout("30", "PT", "", FlowsheetDataType.STRING, "", new SerializableValueContainer(new StringValue("PT", ""))));

        // Four fixed options followed by a documented Other entry, so Other sits at position 4 in
        // the list.
        Collection<SelectableItem> skinTempOptions = new ArrayList<SelectableItem>();
        skinTempOptions.add(new SelectableItem("W = WARM"));
        skinTempOptions.add(new SelectableItem("CL = COOL"));
        skinTempOptions.add(new SelectableItem("CD = COLD"));
        skinTempOptions.add(new SelectableItem("H = HOT"));

        DocumentedSelectableItem documentable = new DocumentedSelectableItem("Other", false, "");
        skinTempOptions.add(documentable);

        // setApplyTo is called with 0 to 3, the positions of the four fixed temperature options.
        // Position 4, the Other entry, is not named.
        PickListChild child = new PickListChild();
        child.add(new StringValue("How so?", ""));
        child.setApplyTo(0);
        child.setApplyTo(1);
        child.setApplyTo(2);
        child.setApplyTo(3);

        SinglePickList skinTempList = new SinglePickList("Skin Temp", skinTempOptions);
        skinTempList.addChild(child);

        peripheralPulses.add(new FlowsheetRowLayout("31", "Skin Temp", "", FlowsheetDataType.STRING, "PICK LIST TEMPLATE", new SerializableValueContainer(skinTempList)));
        // Skin Moisture and the two hands rows are built without a value container, unlike their
        // siblings.
        peripheralPulses.add(new FlowsheetRowLayout("32", "Skin Moisture", "", FlowsheetDataType.STRING));

        peripheralPulses.add(new FlowsheetRowLayout("33", "Hands (R)", "", FlowsheetDataType.STRING));
        peripheralPulses.add(new FlowsheetRowLayout("34", "Hands (L)", "", FlowsheetDataType.STRING));

        Collection<SelectableItem> footLength = new ArrayList<SelectableItem>();
        footLength.add(new SelectableItem("SMALL"));
        footLength.add(new SelectableItem("MEDIUM"));
        footLength.add(new SelectableItem("LARGE"));

        Collection<SelectableItem> footWidth = new ArrayList<SelectableItem>();
        footWidth.add(new SelectableItem("E"));
        footWidth.add(new SelectableItem("EE"));
        footWidth.add(new SelectableItem("EEE+"));
        footWidth.add(new DocumentedSelectableItem("Other", false, ""));

        Collection<SelectableItem> toes = new ArrayList<SelectableItem>();
        toes.add(new SelectableItem("Big Toe"));
        toes.add(new SelectableItem("Second Toe"));
        toes.add(new SelectableItem("Third Toe"));
        toes.add(new SelectableItem("Fourth Toe"));
        toes.add(new SelectableItem("Piggy"));

        // One container with three pick lists: a single choice for length, multiple choice for
        // width and a single choice for toes.
        SerializableValueContainer footContainer = new SerializableValueContainer();
        footContainer.add(new SinglePickList("Length", footLength));
        footContainer.add(new MultiPickList("Width", footWidth));
        footContainer.add(new SinglePickList("Toes", toes));

        // The same footContainer object is passed to both feet rows, so the right and left rows
        // share one container instance.
        peripheralPulses.add(new FlowsheetRowLayout("35", "Feet (R)", "", FlowsheetDataType.STRING, "PICK LIST TEMPLATE", footContainer));
        peripheralPulses.add(new FlowsheetRowLayout("36", "Feet (L)", "", FlowsheetDataType.STRING, "PICK LIST TEMPLATE", footContainer));
        cardiovascular.add(peripheralPulses);

        // A multiple-choice list built straight from a String array.
        cardiovascular.add(new FlowsheetRowLayout("28", "Heart Rhythm", "", FlowsheetDataType.STRING, "PICK LIST TEMPLATE", new SerializableValueContainer(new MultiPickList("Heart Rhythm", new String[]{
                    "sinus rhythm",
                    "sinus bradycardia",
                    "sinus tachycardia",
                    "sick sinus syndrome",
                    "atrial tachycardia",
                    "atrial flutter",
                    "atrial fibrillation",
                    "junctional escape rhythm",
                    "AV nodal blocks - first, second and third degree",
                    "supraventricular tachycardia",
                    "ventricular premature beat",
                    "ventricular tachycardia"}))));

        cardiovascular.add(new FlowsheetRowLayout("40", "Chief Complaint", "", FlowsheetDataType.STRING, "", new SerializableValueContainer(new StringValue("Chief Complaint", ""))));
        // A second row with id "3" sits under Cardiovascular. Searches by id or by title walk
        // Vitals first, so they always reach the Vitals pulse row with its qualifiers and never
        // this one.
        cardiovascular.add(new FlowsheetRowLayout("3", "Pulse", "beats/min", FlowsheetDataType.INTEGER, "", new SerializableValueContainer(new IntegerValue("Pulse"))));
        cardiovascular.add(new FlowsheetRowLayout("41", "Last Tetanus Shot", "Date", FlowsheetDataType.DATE, "", new SerializableValueContainer(new DateTimeValue("Last Tetanus Shot"))));
        // The Glasgow, skin risk and fall risk rows get their score tables from ScoreTableFactory;
        // the skin description row uses a SkinDescription value.
        cardiovascular.add(new FlowsheetRowLayout("42", "Glasgow Score", "", FlowsheetDataType.STRING, "GLASGOW CHART", new SerializableValueContainer(ScoreTableFactory.makeGlasgowChart("Glasgow Chart"))));
        cardiovascular.add(new FlowsheetRowLayout("43", "Skin Description", "", FlowsheetDataType.STRING, "SKIN DESCRIPTION", new SerializableValueContainer(new SkinDescription())));
        cardiovascular.add(new FlowsheetRowLayout("44", "Skin Risk Assessment", "", FlowsheetDataType.STRING, "SKIN RISK ASSESSMENT", new SerializableValueContainer(ScoreTableFactory.makeSkinRiskAssessment("Skin Risk Assessment"))));
        cardiovascular.add(new FlowsheetRowLayout("45", "Fall Risk Assessment", "", FlowsheetDataType.STRING, "FALL RISK ASSESSMENT", new SerializableValueContainer(ScoreTableFactory.makeFallRiskAssessment("Fall Risk Assessment"))));
        layout.add(cardiovascular);

        // Built with the same id, title, type and flags as the labs section in getDynamicLayouts.
        FlowsheetRowLayout labs = new FlowsheetRowLayout("70", "Lab Result", "", FlowsheetDataType.SECTION, false, false, GraphStateType.NONE, true, true);
        layout.add(labs);

        // Intake and Output use integer millilitre rows with unnamed IntegerValue containers, ids
        // 101 to 103 and 201 to 203. These match the row ids the intake and output generators
        // emit.
        FlowsheetRowLayout intake = new FlowsheetRowLayout("100", "Intake", "", FlowsheetDataType.SECTION, true, false, GraphStateType.NONE, false, false);
        intake.add(new FlowsheetRowLayout("101", "Oral", "mL", FlowsheetDataType.INTEGER, "", new SerializableValueContainer(new IntegerValue())));
        intake.add(new FlowsheetRowLayout("102", "D5 1/2 NS", "mL", FlowsheetDataType.INTEGER, "", new SerializableValueContainer(new IntegerValue())));
        intake.add(new FlowsheetRowLayout("103", "PRBC", "mL", FlowsheetDataType.INTEGER, "", new SerializableValueContainer(new IntegerValue())));
        layout.add(intake);

        FlowsheetRowLayout output = new FlowsheetRowLayout("200", "Output", "", FlowsheetDataType.SECTION, true, false, GraphStateType.NONE, false, false);
        output.add(new FlowsheetRowLayout("201", "Urine", "mL", FlowsheetDataType.INTEGER, "", new SerializableValueContainer(new IntegerValue())));
        output.add(new FlowsheetRowLayout("202", "Emesis", "mL", FlowsheetDataType.INTEGER, "", new SerializableValueContainer(new IntegerValue())));
        output.add(new FlowsheetRowLayout("203", "Chest Tube", "mL", FlowsheetDataType.INTEGER, "", new SerializableValueContainer(new IntegerValue())));
        layout.add(output);

        //children are supplied by getDynamicLayouts
        FlowsheetRowLayout medications = new FlowsheetRowLayout("300", "Medications", "", FlowsheetDataType.SECTION, false, false, GraphStateType.NONE, true, true);
        layout.add(medications);

        // The Family/Social HX section: a nicotine use pick list with follow-up fields, and a
        // yes/no row.
        FlowsheetRowLayout fhx = new FlowsheetRowLayout("400", "Family/Social HX", "", FlowsheetDataType.SECTION);

        svc = new SerializableValueContainer();
        SinglePickList NicotineUse = new SinglePickList("Nicotine Use", new String[]{"Yes", "No"});

        PickListChild plc = new PickListChild();
        SinglePickList status = new SinglePickList("Status", new String[]{"Current user", "Ex-user"});
        MultiPickList nicoType = new MultiPickList("Type", new String[]{"Cigarette", "Cigar", "Pipe", "Chew"});
        StringValue howLong = new StringValue("How long?", "");
        StringValue howMuch = new StringValue("How much?", "");
        DateTimeValue dateOfLastDrag = new DateTimeValue("Date of last use");

        // The follow-up fields apply to option 0, "Yes", of the Nicotine Use list.
        plc.setApplyTo(0);
        plc.add(status);
        plc.add(nicoType);
        plc.add(howLong);
        plc.add(howMuch);
        plc.add(dateOfLastDrag);
        NicotineUse.addChild(plc);

        svc.add(NicotineUse);
        fhx.add(new FlowsheetRowLayout("401", "Nicotine Use", "", FlowsheetDataType.STRING, "", svc));
        fhx.add(new FlowsheetRowLayout("402", "History of violence", "", FlowsheetDataType.BOOLEAN, "", new SerializableValueContainer(new BooleanValue("History of Violence"))));

        layout.add(fhx);

        return layout;
    }

    /**
     * Loads the facility file once, the same way getPersonalProfile does, and returns null for a
     * facility and title pair that was never saved.
     */
    public synchronized Collection<FlowsheetRowLayout> getFacilityProfile(FlowFacility facility, String title) {
        if (facilityLayouts == null) {
            try {
                facilityLayouts = (HashMap<Integer, Collection<FlowsheetRowLayout>>) MockSerializer.load(MOCK_FACILITY_PROFILE_FILE_NAME);
            } catch (Exception ex) {
                logger.error(ex);
                facilityLayouts = new HashMap<Integer, Collection<FlowsheetRowLayout>>();
            }
        }
        // The key is the int sum of the two String hashes; overflow wraps silently and still gives
        // the same key that setFacilityProfile computes.
        Integer key = facility.id.hashCode() + title.hashCode();
        return facilityLayouts.get(key);
    }
    private Double profileID = new Double(0.01);

    /**
     * Builds a one-section layout keyed by key, whose only child row has id key + 1, then stores
     * it in facilityLayouts and returns it. facilityLayouts must already be non-null, as
     * getFacilityProfile makes it.
     */
    private Collection<FlowsheetRowLayout> getDefaultFacilityProfile(FlowFacility facility, Integer key) {
        Collection<FlowsheetRowLayout> layout = new ArrayList<FlowsheetRowLayout>();
        FlowsheetRowLayout facilityLayout = new FlowsheetRowLayout(key.toString(), "Facilty " + facility.name + " profile", "", FlowsheetDataType.SECTION);
        profileID = profileID + 0.01;
        Integer subKey = new Integer(key.intValue() + 1);
        facilityLayout.add(new FlowsheetRowLayout(subKey.toString(), "Facility", "F", FlowsheetDataType.DOUBLE));
        profileID = profileID + 0.01;

        layout.add(facilityLayout);
        facilityLayouts.put(key, layout);
        return layout;
    }

    /**
     * The unit counterpart of getFacilityProfile: same one-time load, same summed-hash key, null
     * when nothing is stored.
     */
    public synchronized Collection<FlowsheetRowLayout> getUnitProfile(FlowUnit unit, String title) {
        if (unitLayouts == null) {
            try {
                unitLayouts = (HashMap<Integer, Collection<FlowsheetRowLayout>>) MockSerializer.load(MOCK_UNIT_PROFILE_FILE_NAME);
            } catch (Exception ex) {
                logger.error(ex);
                unitLayouts = new HashMap<Integer, Collection<FlowsheetRowLayout>>();
            }
        }
        Integer key = unit.id.hashCode() + title.hashCode();
        return unitLayouts.get(key);
    }

    /**
     * The unit counterpart of getDefaultFacilityProfile. It needs unitLayouts already loaded and
     * writes into it under key.
     */
    private Collection<FlowsheetRowLayout> getDefaultUnitProfile(FlowUnit unit, Integer key) {
        Collection<FlowsheetRowLayout> layout = new ArrayList<FlowsheetRowLayout>();
        FlowsheetRowLayout unitLayout = new FlowsheetRowLayout(key.toString(), "Unit " + unit.name + " profile", "", FlowsheetDataType.SECTION);
        profileID = profileID + 0.01;
        Integer subKey = new Integer(key.intValue() + 1);
        unitLayout.add(new FlowsheetRowLayout(subKey.toString(), "Unit", "U", FlowsheetDataType.DOUBLE));
        profileID = profileID + 0.01;

        layout.add(unitLayout);
        unitLayouts.put(key, layout);
        return layout;
    }

    /**
     * First copies the matching master row settings onto the layouts, then reloads the personal
     * file, stores the layouts under the title hash and saves. If any step throws, including a
     * missing file, the cache is reset to a map holding only this title, which is saved. Any other
     * titles held in memory are then replaced by that one-entry map.
     */
    public synchronized void setPersonalProfile(String title, Collection<FlowsheetRowLayout> layouts) {
        try {
            synchronizeLayoutsWithMasterList(layouts);
            personalLayouts = (HashMap<Integer, Collection<FlowsheetRowLayout>>) MockSerializer.load(MOCK_PERSONAL_PROFILE_FILE_NAME);
            personalLayouts.put(title.hashCode(), layouts);
            MockSerializer.save(personalLayouts, MOCK_PERSONAL_PROFILE_FILE_NAME);
        } catch (Exception ex) {
            personalLayouts = new HashMap<Integer, Collection<FlowsheetRowLayout>>();
            personalLayouts.put(title.hashCode(), layouts);
            try {
                MockSerializer.save(personalLayouts, MOCK_PERSONAL_PROFILE_FILE_NAME);

            } catch (IOException ex1) {
                logger.error(ex1);
            }
        }
    }

    private void synchronizeLayoutsWithMasterList(Collection<FlowsheetRowLayout> layouts) {
        // Builds one master tree for the whole pass, so every layout in this save is matched
        // against the same tree.
        System.out.println("=======> Synchronizing!!!!!");
        Collection<FlowsheetRowLayout> masterList = this.getMasterList();
        for (FlowsheetRowLayout layout : layouts) {
            synchronizeLayout(layout, masterList);
        }
    }

    /**
     * Visits the layout and then each of its children, depth first, so every node in the tree is
     * matched. The settings are copied as a side effect inside findMatch; the returned master row
     * is not used.
     */
    private void synchronizeLayout(FlowsheetRowLayout layout, Collection<FlowsheetRowLayout> masterList) {
        this.findMasterMatch(layout, masterList);
        if (layout.isParent()) {
            for (FlowsheetRowLayout child : layout.getChildren()) {
                synchronizeLayout(child, masterList);
            }
        }
    }

    /**
     * Tries each top-level master section in order; the first section that holds a row with the
     * same title wins.
     */
    private FlowsheetRowLayout findMasterMatch(FlowsheetRowLayout layout, Collection<FlowsheetRowLayout> masterList) {
        for (FlowsheetRowLayout master : masterList) {
            FlowsheetRowLayout found = findMatch(layout, master);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Matching is by exact, case-sensitive title, in pre-order over the master tree. On a match,
     * six settings are copied from the master onto the caller's layout. For example, "Pulse"
     * matches the Vitals pulse row, with its qualifier container, before the Cardiovascular one.
     */
    private FlowsheetRowLayout findMatch(FlowsheetRowLayout layout, FlowsheetRowLayout master) {
        if (master.getTitle().equals(layout.getTitle())) {
            System.out.println("GOT MATCH OF " + layout.getTitle() + " against " + master.getTitle());
            layout.setValueQualifier(master.getValueQualifier());
            layout.setValueType(master.getValueType());
            layout.setType(master.getType());
            layout.setCumulative(master.getCumulative());
            layout.setDynamic(master.getDynamic());
            layout.setReadOnly(master.getReadOnly());
            return master;
        }
        if (master.isParent()) {
            for (FlowsheetRowLayout child : master.getChildren()) {
                FlowsheetRowLayout found = findMatch(layout, child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The facility counterpart of setPersonalProfile: synchronize, reload, put under the id hash
     * plus title hash, then save. A failure resets the cache to a map holding only this entry.
     */
    public synchronized void setFacilityProfile(FlowFacility facility, String title, Collection<FlowsheetRowLayout> layouts) {
        try {
            synchronizeLayoutsWithMasterList(layouts);
            facilityLayouts = (HashMap<Integer, Collection<FlowsheetRowLayout>>) MockSerializer.load(MOCK_FACILITY_PROFILE_FILE_NAME);
            facilityLayouts.put(facility.id.hashCode() + title.hashCode(), layouts);
            MockSerializer.save(facilityLayouts, MOCK_FACILITY_PROFILE_FILE_NAME);
        } catch (Exception ex) {
            facilityLayouts = new HashMap<Integer, Collection<FlowsheetRowLayout>>();
            facilityLayouts.put(facility.id.hashCode() + title.hashCode(), layouts);
            try {
                MockSerializer.save(facilityLayouts, MOCK_FACILITY_PROFILE_FILE_NAME);
            } catch (IOException ex1) {
                logger.error(ex1);
            }
        }
    }

    /**
     * The unit counterpart of setFacilityProfile, with the same reload-put-save order and the same
     * one-entry fallback.
     */
    public synchronized void setUnitProfile(FlowUnit unit, String title, Collection<FlowsheetRowLayout> layouts) {
        try {
            synchronizeLayoutsWithMasterList(layouts);
            unitLayouts = (HashMap<Integer, Collection<FlowsheetRowLayout>>) MockSerializer.load(MOCK_UNIT_PROFILE_FILE_NAME);
            unitLayouts.put(unit.id.hashCode() + title.hashCode(), layouts);
            MockSerializer.save(unitLayouts, MOCK_UNIT_PROFILE_FILE_NAME);
        } catch (Exception ex) {
            unitLayouts = new HashMap<Integer, Collection<FlowsheetRowLayout>>();
            unitLayouts.put(unit.id.hashCode() + title.hashCode(), layouts);
            try {
                MockSerializer.save(unitLayouts, MOCK_UNIT_PROFILE_FILE_NAME);
            } catch (IOException ex1) {
                logger.error(ex1);
            }
        }
    }

    /**************************** Global settings *****************************************************/
    public void setDateTimeFormat(DateTimeFormats dateTimeFormat) {
        this.dtFormats = dateTimeFormat;
    }

    public DateTimeFormats getDateTimeFormat() {
        return this.dtFormats;
    }

    /**
     * Uses duz 1 and flowsheet id "0", so it reads key 49.0.
     */
    public OvidTimeRange getTimeRange() {
        return getTimeRange(1, "0");
    }

    public void setTimeRange(OvidTimeRange range) {
        // Writes under the same fixed key, 49.0, that the no-argument getter reads.
        setTimeRange(1, "0", range);
    }

    /**
     * A null flowsheet id is replaced by "000", which gets its own key. The first read for a key
     * creates a range starting one day before now and stores it, so later reads return the same
     * object.
     */
    public OvidTimeRange getTimeRange(double userDuz, String flowsheetId) {
        if (flowsheetId == null) {
            flowsheetId = "000";
        }
        OvidTimeRange retVal = this.times.get(userDuz + flowsheetId.hashCode());
        if (retVal == null) {
            Calendar date = GregorianCalendar.getInstance();
            //get start date
            date.add(Calendar.DAY_OF_YEAR, -1);
            retVal = new OvidTimeRange(true, date.getTime(), 10000L, 1000L);
            this.times.put(userDuz + flowsheetId.hashCode(), retVal);
        }
        return retVal;
    }

    /**
     * Unlike the getter, this has no null check, so a null flowsheetId throws NullPointerException
     * when its hash is taken.
     */
    public void setTimeRange(double userDuz, String flowsheetId, OvidTimeRange range) {
        this.times.put(userDuz + flowsheetId.hashCode(), range);
    }

    /**
     * The first call for a duz creates standard and custom ranges, both starting one day before
     * now. They are stored through the setter, so later calls return the same settings object.
     */
    public NursingTaskListTimeSettings getNursingTaskListTimeSettings(double userDuz) {
        NursingTaskListTimeSettings retVal = this.ntlts.get(userDuz);
        if (retVal == null) {
            Calendar date = GregorianCalendar.getInstance();
            //get start date
            date.add(Calendar.DAY_OF_YEAR, -1);
            OvidTimeRange standardRange = new OvidTimeRange(true, date.getTime(), 10000L, 1000L);
            OvidTimeRange customRange = new OvidTimeRange(true, date.getTime(), 20000L, 2000L);
            retVal = new NursingTaskListTimeSettings(true, standardRange, customRange);
            setNursingTaskListTimeSettings(userDuz, retVal);
        }
        return retVal;
    }

    public void setNursingTaskListTimeSettings(double userDuz, NursingTaskListTimeSettings settings) {
        this.ntlts.put(userDuz, settings);
    }

    /******************* Flowsheet readings ***************************************************/
    /**
     * <p><code>getFlowsheets</code> overrides <code>isAFlowsheetStore.getFlowsheets</code></p>
     * @param duz
     * @return Collection
     * @throws FlowsheetException
     * @see com.lanrodex.flowsheet.model.isAFlowsheetStore#getFlowsheets(double)
     */
    public synchronized Collection<Flowsheet> getFlowsheets(double duz) throws FlowsheetException {
        // duz is not used, so every user gets the same tab list. When loading fails, nine default
        // tabs are built, with "Main" the only one given true as the third constructor argument.
        // They are saved so the next call loads them, and a failed save throws.
        Collection<Flowsheet> tabs = null;
        try {
            tabs = (Collection<Flowsheet>) MockSerializer.load(MOCK_FLOWSHEET_FILE_NAME);
        } catch (Exception e) {
            //initialize mock data
            tabs = new ArrayList<Flowsheet>();
            tabs.add(new Flowsheet("0", "Main", true, true, true));
            tabs.add(new Flowsheet("1", "ED", false, true, false));
            tabs.add(new Flowsheet("2", "Musculoskeletal", false, true, false));
            tabs.add(new Flowsheet("3", "GU", false, true, false));
            tabs.add(new Flowsheet("4", "GI", false, true, false));
            tabs.add(new Flowsheet("5", "Pulmonary", false, true, false));
            tabs.add(new Flowsheet("6", "Cardiovascular", false, true, false));
            tabs.add(new Flowsheet("7", "Neurology", false, true, false));
            tabs.add(new Flowsheet("8", "Endocrine", false, true, false));
            try {
                MockSerializer.save(tabs, MOCK_FLOWSHEET_FILE_NAME);
            } catch (IOException e2) {
                logger.error("Unable to persist mock flowsheet tabs.");
                throw new FlowsheetException(e2);
            }
        }
        return tabs;
    }

    /**
     * <code>getReadings</code> overrides <code>isAFlowsheetStore.getReadings</code>
     * @param sectionTitle
     * @param beginDate
     * @param endDate
     * @return Collection
     * @see com.lanrodex.flowsheet.model.isAFlowsheetStore#getReadings(String, java.util.Date, java.util.Date)
     */
    public Collection<FlowsheetRow> getReadings(String sectionTitle, Date beginDate, Date endDate) {

        // beginDate from the caller is discarded and replaced by endDate minus seven days. For
        // example, an endDate on the 20th gives a window starting on the 13th.
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(endDate);
        cal.add(Calendar.DAY_OF_YEAR, -7);
        beginDate = cal.getTime();

        // Section titles are compared ignoring case. Any title not listed below, including null,
        // falls through to the vitals grid, and "medications" yields an empty list.
        if ("vitals".equalsIgnoreCase(sectionTitle)) {
            return createMockVitalsFlowsheet(beginDate, endDate);
        } else if ("cardiovascular".equalsIgnoreCase(sectionTitle)) {
            return createMockCardiovascularFlowsheet(beginDate, endDate);
        } else if ("medications".equalsIgnoreCase(sectionTitle)) {
            return createMockMedicationFlowsheet(beginDate, endDate);
        } else if ("intake".equalsIgnoreCase(sectionTitle)) {
            return createMockIntakeFlowsheet(beginDate, endDate);
        } else if ("output".equalsIgnoreCase(sectionTitle)) {
            return createMockOutputFlowsheet(beginDate, endDate);
        }
        return createMockVitalsFlowsheet(beginDate, endDate);
    }

    /**************************** Nursing Task List ********************************/
    /**
     * <code>getNursingTaskListItems</code> overrides <code>isAFlowsheetStore.getNursingTaskListItems</code>
     * @param patient_dfn
     * @param start_date
     * @param stop_date
     * @return Collection
     * @see com.lanrodex.flowsheet.model.isAFlowsheetStore#getNursingTaskListItems(String, java.util.Date, java.util.Date)
     */
    public Collection<NursingTaskListItem> getNursingTaskListItems(String patient_dfn, Date start_date, Date stop_date) {
        // Task list calls are handed to NTLStore unchanged, apart from the null check in
        // updateNursingTaskListTask.
        return NTLStore.getNursingTaskListItems(patient_dfn, start_date, stop_date);
    }

    /**
     * <code>updateNursingTaskListTask</code> overrides <code>isAFlowsheetStore.updateNursingTaskListTask</code>
     * @param task
     * @return String
     * @see com.lanrodex.flowsheet.model.isAFlowsheetStore#updateNursingTaskListTask(com.lanrodex.flowsheet.model.domain.NursingTaskListItem)
     */
    public String updateNursingTaskListTask(NursingTaskListItem task) {
        // A null task returns a message string and NTLStore is not called.
        if (task == null) {
            return "Task is null";
        }
        return NTLStore.updateNursingTaskListTask(task);
    }

    /**
     * <code>removeNursingTaskListTask</code> overrides <code>isAFlowsheetStore.removeNursingTaskListTask</code>
     * @param task
     * @return String
     * @see com.lanrodex.flowsheet.model.isAFlowsheetStore#removeNursingTaskListTask(com.lanrodex.flowsheet.model.domain.NursingTaskListItem)
     */
    public String removeNursingTaskListTask(NursingTaskListItem task) {
        return NTLStore.removeNursingTaskListTask(task);
    }

    /**
     * <code>createNursingTaskListTask</code> overrides <code>isAFlowsheetStore.createNursingTaskListTask</code>
     * @param patientDfn
     * @param task
     * @return String
     * @see com.lanrodex.flowsheet.model.isAFlowsheetStore#createNursingTaskListTask(String, com.lanrodex.flowsheet.model.domain.NursingTaskListItem)
     */
    public String createNursingTaskListTask(String patientDfn, NursingTaskListItem task) {
        return NTLStore.createNursingTaskListTask(patientDfn, task);
    }

    //helper methods
    private void validateTab(Flowsheet previousTab, Collection<Flowsheet> tabs) throws FlowsheetException {
        // Compares one saved tab with every tab in the new list. A tab with the same id, ignoring
        // case, must keep its title and its mandatory flag, and a mandatory tab must also stay
        // visible. A tab with a different id but the same title throws. So ids and titles must
        // pair up as they did before.
        System.out.println("got: " + tabs.size());
        for (Flowsheet tab : tabs) {
            if (previousTab != null && tab.id.equalsIgnoreCase(previousTab.id)) {
                //same tab id: the name and the mandatory flag may not change
                if (!tab.title.equalsIgnoreCase(previousTab.title)) {
                    throw new FlowsheetException("The name of a tab cannot be changed.  Attempt to change " + previousTab.title + " to " + tab.title + " failed.");
                }
                if (previousTab.isMandatory) {
                    if (!tab.isMandatory) {
                        throw new FlowsheetException("Attempt to change tab " + tab.title + " from mandatory to non-mandatory has failed.");
                    }
                    if (!tab.isVisible) {
                        throw new FlowsheetException("Mandatory tab " + tab.title + " cannot be set to invisible.");
                    }
                } else {
                    if (tab.isMandatory) {
                        throw new FlowsheetException("Attempt to change tab " + tab.title + " from non-mandatory to mandatory has failed.");
                    }
                }
            } else if (previousTab != null && tab.title.equalsIgnoreCase(previousTab.title) && !tab.id.equalsIgnoreCase(previousTab.id)) {
                throw new FlowsheetException("Attempt to change id of " + previousTab.title + " from " + previousTab.id + " to " + tab.id + " has failed");
            }
        }
    }

    /**
     * Emits six rows, ids 1 to 6 as in the Vitals section, with 40 readings each. The inner loop
     * walks the ten sample values and the outer loop repeats that walk, so each value array is
     * used four times. numberOfDates must stay a multiple of ten, or the inner loop indexes past
     * the end of the dates array.
     */
    private Collection<FlowsheetRow> createMockVitalsFlowsheet(Date beginDate, Date endDate) {
        Collection<FlowsheetRow> rows = new ArrayList<FlowsheetRow>();

        String[] temps = new String[]{"98.6", "100.1", "99.2", "102.3", "98.1", "99.4", "98.7", "99.6", "97.2", "98.6"};
        String[] bps = new String[]{"150/100", "148/100", "155/120", "150/99", "144/100", "151/110", "157/90", "145/100", "150/99", "150/100"};
        String[] pulses = new String[]{"68", "82", "75", "78", "79", "80", "82", "79", "71", "68"};
        String[] resps = new String[]{"70", "75", "88", "93", "101", "99", "80", "75", "73", "67"};
        String[] weight = new String[]{"156", "158", "156", "156", "156", "155", "156", "156", "157", "156"};
        String[] pain = new String[]{"8", "5", "8", "7", "8", "6", "4", "1", "2", "4"};
        int numberOfDates = 40;

        // One set of dates is shared by all six rows, so reading k in every row carries the same
        // timestamp and the grid columns line up.
        vitalDates = generateDates(numberOfDates, beginDate, endDate);
        FlowsheetRow row = null;

        row = new FlowsheetRow("1");//temperature
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 10; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "1", temps[i], vitalDates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("2");//BP
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 10; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "2", bps[i], vitalDates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        // This row is kept in savePulses as well, so a later cardiovascular call can append it.
        savePulses = new FlowsheetRow("3");//pulse
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 10; i++) {
                savePulses.add(new FlowsheetReading(this.cellID.toString(), "3", pulses[i], vitalDates[d++]));
                this.cellID++;
            }
        }
        rows.add(savePulses);

        row = new FlowsheetRow("4");//Resps
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 10; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "4", resps[i], vitalDates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("5");//Weight
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 10; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "5", weight[i], vitalDates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("6");//Pain
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 10; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "6", pain[i], vitalDates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        return rows;
    }

    /**
     * Emits rows 101 to 103 with 20 readings each, so the ten sample values are used twice. The
     * shared dates array is regenerated and replaces the one from the last vitals call.
     */
    private Collection<FlowsheetRow> createMockIntakeFlowsheet(Date beginDate, Date endDate) {
        Collection<FlowsheetRow> rows = new ArrayList<FlowsheetRow>();

        String[] oral = new String[]{"240", "100", "120", "202", "80", "200", "212", "100", "111", "222"};
        String[] d5 = new String[]{"25", "22", "50", "55", "88", "120", "212", "22", "21", "15"};
        String[] prbc = new String[]{"240", "99", "90", "120", "300", "12", "100", "100", "111", "100"};

        int numberOfDates = 20;

        vitalDates = generateDates(numberOfDates, beginDate, endDate);
        FlowsheetRow row = null;

        row = new FlowsheetRow("101");//oral
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 10; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "101", oral[i], vitalDates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("102");//D5
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 10; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "102", d5[i], vitalDates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        // savePulses now holds the PRBC row, and a later cardiovascular call will append that row
        // instead of pulse.
        savePulses = new FlowsheetRow("103");//PRBC
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 10; i++) {
                savePulses.add(new FlowsheetReading(this.cellID.toString(), "103", prbc[i], vitalDates[d++]));
                this.cellID++;
            }
        }
        rows.add(savePulses);

        return rows;
    }

    /**
     * Emits rows 201 to 203 with 20 readings each, in the same two-pass layout as intake.
     */
    private Collection<FlowsheetRow> createMockOutputFlowsheet(Date beginDate, Date endDate) {
        Collection<FlowsheetRow> rows = new ArrayList<FlowsheetRow>();

        String[] urine = new String[]{"40", "60", "80", "88", "12", "30", "100", "50", "12", "100"};
        String[] emesis = new String[]{"200", "220", "100", "150", "80", "120", "200", "25", "50", "50"};
        String[] chestTube = new String[]{"10", "20", "10", "30", "15", "12", "100", "90", "15", "12"};

        int numberOfDates = 20;

        vitalDates = generateDates(numberOfDates, beginDate, endDate);
        FlowsheetRow row = null;

        row = new FlowsheetRow("201");//urine
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 10; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "201", urine[i], vitalDates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("202");//emesis
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 10; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "202", emesis[i], vitalDates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        // savePulses now holds the chest tube row.
        savePulses = new FlowsheetRow("203");//chest tube
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 10; i++) {
                savePulses.add(new FlowsheetReading(this.cellID.toString(), "203", chestTube[i], vitalDates[d++]));
                this.cellID++;
            }
        }
        rows.add(savePulses);

        return rows;
    }

    /**
     * Emits eleven rows with 10 readings each, cycling the five sample values twice. It keeps its
     * dates in a local array, so vitalDates and the other generators are left alone.
     */
    private Collection<FlowsheetRow> createMockCardiovascularFlowsheet(Date beginDate, Date endDate) {
        Collection<FlowsheetRow> rows = new ArrayList<FlowsheetRow>();

        String[] rightRadial = new String[]{"2+", "3+", "2+", "2+", "2+"};
        String[] leftRadial = new String[]{"2+", "2+", "2+", "2+", "3+"};
        String[] dp = new String[]{"3+", "3+", "3+", "3+", "3+"};
        String[] pt = new String[]{"3+", "3+", "3+", "3+", "3+"};
        String[] skinTemp = new String[]{"Warm", "Warm", "Warm", "Warm", "Warm"};
        String[] skinMoisture = new String[]{"Dry", "Dry", "Dry", "Dry", "Dry"};
        String[] handsR = new String[]{"NL", "NL", "NL", "NL", "NL"};
        String[] handsL = new String[]{"NL", "NL", "NL", "NL", "NL"};
        String[] feetR = new String[]{"NL", "NL", "NL", "NL", "NL"};
        String[] feetL = new String[]{"NL", "NL", "NL", "NL", "NL"};
        String[] heartRhythm = new String[]{"Normal Sinus Rhythm", "Normal Sinus Rhythm", "Normal Sinus Rhythm", "Normal Sinus Rhythm", "Normal Sinus Rhythm"};

        int numberOfDates = 10;
        Date[] dates = generateDates(numberOfDates, beginDate, endDate);
        FlowsheetRow row = null;

        row = new FlowsheetRow("26");//RR
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 5; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "26", rightRadial[i], dates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("27");//LR
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 5; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "27", leftRadial[i], dates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("29");//DP
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 5; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "29", dp[i], dates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("30");//PT
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 5; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "30", pt[i], dates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("31");//skin temp
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 5; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "31", skinTemp[i], dates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("32");//skin moisture
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 5; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "32", skinMoisture[i], dates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("33");//hands R
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 5; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "33", handsR[i], dates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("34");//hands L
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 5; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "34", handsL[i], dates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("35");//feet R
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 5; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "35", feetR[i], dates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("36");//feet L
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 5; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "36", feetL[i], dates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        row = new FlowsheetRow("28");//heart rhythm
        for (int d = 0; d < numberOfDates;) {
            for (int i = 0; i < 5; i++) {
                row.add(new FlowsheetReading(this.cellID.toString(), "28", heartRhythm[i], dates[d++]));
                this.cellID++;
            }
        }
        rows.add(row);

        //reuse the row saved by a previous mock flowsheet call
        rows.add(savePulses);

        return rows;
    }

    /**
     * Returns an empty list, so the medications section gets no readings from getReadings.
     */
    private Collection<FlowsheetRow> createMockMedicationFlowsheet(Date beginDate, Date endDate) {
        Collection<FlowsheetRow> rows = new ArrayList<FlowsheetRow>();
        return rows;
    }

    /**
     * Each date is drawn between the previous date, or startDate for the first, and endDate. Its
     * minute is then rolled and it is pushed forward if needed, so the array never goes backwards
     * in time. Nothing afterwards holds the dates to endDate; the loop only keeps them in order.
     */
    private Date[] generateDates(int numberOfCells, Date startDate, Date endDate) {
        Calendar beginCalendar = GregorianCalendar.getInstance();
        beginCalendar.setTime(startDate);
        Calendar endCalendar = GregorianCalendar.getInstance();
        endCalendar.setTime(endDate);

        logger.debug("generating " + numberOfCells + " dates between: " + startDate + " and " + endDate);

        Date[] dates = new Date[numberOfCells];
        for (int i = 0; i < numberOfCells; i++) {
            //if the start and end dates are equal, every cell gets that date
            if (startDate.equals(endDate)) {
                dates[i] = beginCalendar.getTime();
            } else {
                Date previousDate = null;
                if (i == 0) {
                    previousDate = startDate;
                } else {
                    previousDate = dates[i - 1];
                }
                Calendar cal = GregorianCalendar.getInstance();
                if (i > 0) {
                    cal.setTime(createRandomRangeDate(dates[i - 1], endDate));
                } else {
                    cal.setTime(createRandomRangeDate(startDate, endDate));
                }
                // roll changes only the minute field and wraps within the hour without carrying
                // into the hour. For cell 2 the roll is 62 minutes, so minute 50 becomes (50 + 62)
                // mod 60 = 52 in the same hour.
                cal.roll(Calendar.MINUTE, ((30 * i) + i));//roll minute of hour an arbitrary amount.
                dates[i] = cal.getTime();
                logger.debug("Generated a date of " + cal.getTime() + " for cell number " + i);
                logger.debug("previous date is:  " + previousDate);
                logger.debug("generated date is: " + dates[i]);
                // Adds two hours at a time until the new date is not before the previous one. This
                // keeps dates non-decreasing even when the roll or the random draw moved a date
                // backwards.
                do {
                    if (previousDate.after(dates[i])) {
                        logger.debug("adding date to ...");
                        cal.add(Calendar.HOUR_OF_DAY, 2);
                        dates[i] = cal.getTime();
                        logger.debug(dates[i]);
                    }
                } while (previousDate.after(dates[i]));
            }
        }
        return dates;
    }

    /**
     * Builds the result from separate calendar fields, with year and milliseconds taken from the
     * current clock. The day of year is random between start and end when they differ. Hour,
     * minute and second each end up random between the start and end values when the start value
     * is smaller, and otherwise equal to the start value. For start 10:20:05 on day 100 and end
     * 14:10:30 on day 102: the day is 100 to 102, the hour 10 to 14, the minute 20 and the second
     * 5 to 30.
     */
    private Date createRandomRangeDate(Date start, Date end) {
        logger.debug("createRandomRangeDate: coming up with a date between " + start + " and " + end);

        Calendar calStart = GregorianCalendar.getInstance();
        calStart.setTime(start);
        int startDay = calStart.get(Calendar.DAY_OF_YEAR);
        int startHour = calStart.get(Calendar.HOUR_OF_DAY);
        int startMinute = calStart.get(Calendar.MINUTE);
        int startSecond = calStart.get(Calendar.SECOND);

        Calendar calEnd = GregorianCalendar.getInstance();
        calEnd.setTime(end);
        int endDay = calEnd.get(Calendar.DAY_OF_YEAR);
        int endHour = calEnd.get(Calendar.HOUR_OF_DAY);
        int endMinute = calEnd.get(Calendar.MINUTE);
        int endSecond = calEnd.get(Calendar.SECOND);

        int theDay = startDay;
        int theHour = 0;
        int theMinute = 0;
        int theSecond = 0;

        if (startDay < endDay) {
            theDay = getRandomNumberWithinRange(startDay, endDay);
            theHour = getRandomNumberWithinRange(startHour, 23);
            theMinute = getRandomNumberWithinRange(startMinute, 59);
            theSecond = getRandomNumberWithinRange(startSecond, 59);
        }
        // The picks below replace whatever the day branch chose: each of the three comparisons
        // that follow sets theHour from the start and end hours alone.
        if (theHour == 0) {
            theHour = startHour;
        }
        if (startHour > endHour) {
            theHour = startHour;
        } else if (startHour == endHour) {
            theHour = startHour;
        }
        if (startHour < endHour) {
            theHour = getRandomNumberWithinRange(startHour, endHour);
        }

        if (theMinute == 0) {
            theMinute = startMinute;
        }
        if (startMinute > endMinute) {
            theMinute = startMinute;
        } else if (startMinute == endMinute) {
            theMinute = startMinute;
        }
        if (startMinute < endMinute) {
            theMinute = getRandomNumberWithinRange(startMinute, endMinute);
        }

        if (theSecond == 0) {
            theSecond = startSecond;
        }
        if (startSecond > endSecond) {
            theSecond = startSecond;
        } else if (startSecond == endSecond) {
            theSecond = startSecond;
        }
        if (startSecond < endSecond) {
            theSecond = getRandomNumberWithinRange(startSecond, endSecond);
        }

        Calendar theCalendar = GregorianCalendar.getInstance();
        // Starting from now, not from start, means the result's year is the current year whatever
        // years start and end fall in.
        theCalendar.setTime(new Date());
        theCalendar.set(Calendar.DAY_OF_YEAR, theDay);
        theCalendar.set(Calendar.HOUR_OF_DAY, theHour);
        theCalendar.set(Calendar.MINUTE, theMinute);
        theCalendar.set(Calendar.SECOND, theSecond);

        logger.debug("Result is: " + theCalendar.getTime());

        return theCalendar.getTime();
    }

    /**
     * Reseeds before every draw, then returns start at once when the bounds are equal. Otherwise
     * it draws nextInt(end), which is 0 to end-1, until the value is at least start. So end itself
     * is never returned: for 0 and 10 the result is 0 to 9. The caller must pass start less than
     * end, with end positive.
     */
    private int getRandomNumberWithinRange(int start, int end) {
        r.setSeed(System.currentTimeMillis() * counter++);
        int result = 0;

        if (start == end) {
            return start;
        }

        do {
            result = r.nextInt(end);
        } while (result > end || result < start);
        return result;
    }

    /**
     * TestNG tests over the private date and random helpers. As an inner, non-static class, each
     * test object needs an enclosing store instance, whose logger, random source and counter it
     * uses.
     */
    public class TestMockFlowsheetFactory {

        @Test
        public void practiceRollingTheDates() {
            Date startDate = new Date();
            logger.debug("Date is: " + startDate);
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(startDate);
            Assert.assertEquals(startDate, cal.getTime());

            cal.roll(Calendar.MINUTE, -5);
            logger.debug("rolled back 5 minutes: " + cal.getTime());
            Date endResult = new Date(cal.getTime().getTime());
            Assert.assertEquals(cal.getTime(), endResult);

            cal.roll(Calendar.HOUR_OF_DAY, -5);
            logger.debug("rolled back 5 hours: " + cal.getTime());
            cal.roll(Calendar.SECOND, -59);
            logger.debug("rolled back 60 seconds: " + cal.getTime());
        }

        @Test
        public void practiceGettingRandomNumbersWithinRange() {
            // Each pair is a start and end bound; the assertion accepts either bound inclusively.
            int[][] vals = new int[][]{
                {0, 10},
                {0, 1000},
                {1, 59},
                {100, 1000}
            };
            for (int i = 0; i < vals.length; i++) {
                long r = getRandomNumberWithinRange(vals[i][0], vals[i][1]);
                logger.debug("random number is: " + r);
                Assert.assertTrue(r >= vals[i][0] && r <= vals[i][1]);
            }
        }

        @Test
        public void testDateRangesBetweenDays() {
            // Spans five days, so the day-of-year branch of createRandomRangeDate is exercised.
            Date now = new Date();
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(now);
            Date start = cal.getTime();
            cal.add(Calendar.DAY_OF_YEAR, 5);
            Date end = cal.getTime();

            Date randomDate = createRandomRangeDate(start, end);
            logger.debug("evaluating date " + randomDate + " as being between " + start + " and " + end);
            Assert.assertTrue(randomDate.equals(start) || randomDate.after(start));
            Assert.assertTrue(randomDate.equals(end) || randomDate.before(end));
        }

        @Test
        public void testDateRangesBetweenHours() {
            // Stays within the day where possible, so mainly the hour branch is exercised.
            Date now = new Date();
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(now);
            Date start = cal.getTime();
            cal.add(Calendar.HOUR_OF_DAY, 5);
            Date end = cal.getTime();

            Date randomDate = createRandomRangeDate(start, end);
            logger.debug("evaluating date " + randomDate + " as being between " + start + " and " + end);
            Assert.assertTrue(randomDate.equals(start) || randomDate.after(start));
            Assert.assertTrue(randomDate.equals(end) || randomDate.before(end));
        }

        @Test
        public void testDateRangesBetweenMinutes() {
            // A thirty-minute span, exercising the minute and second branches.
            Date now = new Date();
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(now);
            Date start = cal.getTime();
            cal.add(Calendar.MINUTE, 30);
            Date end = cal.getTime();

            Date randomDate = createRandomRangeDate(start, end);
            logger.debug("evaluating date " + randomDate + " as being between " + start + " and " + end);
            Assert.assertTrue(randomDate.equals(start) || randomDate.after(start));
            Assert.assertTrue(randomDate.equals(end) || randomDate.before(end));
        }
    }

    /**
     * Changes the cumulative flag on top-level rows of the facility's "Main" profile whose title
     * and type match, then saves the whole profile. Child rows are not searched. If no "Main"
     * profile is stored for the facility, the getter returns null and the loop throws
     * NullPointerException.
     */
    public void setCumulative(FlowsheetRowLayout layout, FlowFacility facility, boolean value) throws FlowsheetException {
        Collection<FlowsheetRowLayout> layouts = this.getFacilityProfile(facility, "Main");
        for (FlowsheetRowLayout thisLayout : layouts) {
            if (thisLayout.getTitle().equals(layout.getTitle()) && thisLayout.getType() == layout.getType()) {
                thisLayout.setCumulative(value);
            }
        }
        this.setFacilityProfile(facility, "Main", layouts);
    }

    /**
     * The unit counterpart: same matching on top-level rows of the unit's "Main" profile, same
     * save path.
     */
    public void setCumulative(FlowsheetRowLayout layout, FlowUnit unit, boolean value) throws FlowsheetException {
        Collection<FlowsheetRowLayout> layouts = this.getUnitProfile(unit, "Main");
        for (FlowsheetRowLayout thisLayout : layouts) {
            if (thisLayout.getTitle().equals(layout.getTitle()) && thisLayout.getType() == layout.getType()) {
                thisLayout.setCumulative(value);
            }
        }
        this.setUnitProfile(unit, "Main", layouts);
    }

    /**
     * userID is not used: personal profiles are keyed by title alone, so this always edits the
     * single "Main" personal profile.
     */
    public void setCumulative(FlowsheetRowLayout layout, String userID, boolean value) throws FlowsheetException {
        Collection<FlowsheetRowLayout> layouts = this.getPersonalProfile("Main");
        for (FlowsheetRowLayout thisLayout : layouts) {
            if (thisLayout.getTitle().equals(layout.getTitle()) && thisLayout.getType() == layout.getType()) {
                thisLayout.setCumulative(value);
            }
        }
        this.setPersonalProfile("Main", layouts);
    }

    /**
     * Returns the value container of the master row with this id. Because the master tree is
     * rebuilt on each lookup, every call yields a new container. An id that is not in the master
     * tree gives null.
     */
    public SerializableValueContainer createNewSerializableValueContainerForRow(String rowID) throws FlowsheetException {
        System.out.println("looking for match for rowid " + rowID);

        FlowsheetRowLayout layout = this.findLayoutForID(rowID);
        if (layout != null) {
            return layout.getValueType();
        }

        return null;
    }

    /**
     * Rebuilds the master tree for every lookup and returns the first row with this id in
     * pre-order. Ids that only getDynamicLayouts defines, such as 7500 or 8500, are not found
     * here.
     */
    private FlowsheetRowLayout findLayoutForID(String id) {
        for (FlowsheetRowLayout layout : this.getMasterList()) {
            FlowsheetRowLayout match = findIdInLayout(id, layout);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Compares ids with exact String equality: "3" matches the Vitals pulse row, but "03" or " 3"
     * would not.
     */
    private FlowsheetRowLayout findIdInLayout(String id, FlowsheetRowLayout layout) {
        FlowsheetRowLayout returnLayout = null;
        System.out.println("looking at " + layout.getId());
        if (layout.getId().equals(id)) {
            return layout;
        }
        if (layout.isParent()) {
            for (FlowsheetRowLayout child : layout.getChildren()) {
                returnLayout = findIdInLayout(id, child);
                if (returnLayout != null) {
                    return returnLayout;
                }
            }
        }

        return returnLayout;
    }

    private FlowsheetRowLayout findLayoutForTitle(String title) {
        for (FlowsheetRowLayout layout : this.getMasterList()) {
            FlowsheetRowLayout match = findTitleInLayout(title, layout);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Case-sensitive title match in pre-order, used to locate the Vitals section for
     * getReadingsForSection.
     */
    private FlowsheetRowLayout findTitleInLayout(String title, FlowsheetRowLayout layout) {
        FlowsheetRowLayout returnLayout = null;
        System.out.println("looking at " + layout.getTitle());
        if (layout.getTitle().equals(title)) {
            return layout;
        }
        if (layout.isParent()) {
                for (FlowsheetRowLayout child : layout.getChildren()) {
                    returnLayout = findTitleInLayout(title, child);
                    if (returnLayout != null) {
                        return returnLayout;
                    }
                }
            }
        
        return returnLayout;
    }
    /**
     * Static counter for new reading ids, shared by all instances. It starts at 0 and is
     * post-incremented, so the first reading gets id 0.
     */
    private static int id = 0;
    /**
     * Maps each patient id to a queue of every stored reading version, in the order they were
     * added. Histories and flowsheet reads are filtered from this queue.
     */
    private Map<String, Collection<SerializableEventReading>> readingMap = new ConcurrentHashMap<String, Collection<SerializableEventReading>>();

    /**
     * Attaches a fresh container from the master row for the reading's medical event id. An id
     * missing from the master tree makes the layout null, and reading its value type throws
     * NullPointerException.
     */
    private void addReadingForPatient(String patient, SerializableEventReading ser) {
        FlowsheetRowLayout layout = this.findLayoutForID(ser.getMedicalEventID().toString());
        SerializableValueContainer svc = layout.getValueType();
        ser.setSerializableValueContainer(svc);
        if (readingMap.get(patient) == null) {
            Collection<SerializableEventReading> col = new ConcurrentLinkedQueue<SerializableEventReading>();
            col.add(ser);
            // putIfAbsent covers two threads creating the first queue for one patient: the loser
            // adds its reading to the queue that won.
            if (readingMap.putIfAbsent(patient, col) != null) {
                readingMap.get(patient).add(ser);
            }
        } else {
            readingMap.get(patient).add(ser);
        }
    }

    /**
     * Validates the new value by deserializing it into a fresh container, then scans the patient's
     * stored readings for the same reading id. The result is appended as a new version and the
     * older versions stay in the queue. The patient must already have stored readings, or the scan
     * throws NullPointerException.
     */
    private SerializableEventReading updateForPatient(SerializableEventReading proposed, String serializedValue) throws FlowsheetException {
        Integer currentVersion = null;
        Integer versionCount = null;

        FlowsheetRowLayout layout = this.findLayoutForID(proposed.getMedicalEventID().toString());
        SerializableValueContainer svc = layout.getValueType();
        try {
            svc.deserialize(serializedValue);
        } catch (OvidDomainException ex) {
            throw new FlowsheetException(ex);
        }

        int noteCount = 0;
        for (SerializableEventReading ser : readingMap.get(proposed.getPatientID())) {
            System.out.println("Found reading " + ser.getId() + " : " + ser.getMedicalEventDisplayName() + " : " + ser.getValue());
            if (currentVersion == null) {
                currentVersion = new Integer(ser.getVersion().intValue());
            } else {
                currentVersion = ser.getVersion();
            }

            // Stored versions are visited in insertion order, so the last match, the newest
            // version, sets the result. With versions 1 and 2 stored for a reading, the proposal
            // becomes version 3, its version count is the last count plus one, and the note count
            // carries over.
            if (proposed.getId().equals(ser.getId())) {
                proposed.setVersion(++currentVersion);
                versionCount = ser.getVersionCount() + 1;
                noteCount = ser.getNoteCount();
                // A proposal with no reading time keeps the time of the stored reading it matched.
                if (proposed.getReadingDateTime() == null) {
                    proposed.setReadingDateTime(ser.getReadingDateTime());
                }
            }
        }
        // With no matching stored reading, the proposal keeps the caller's version and
        // versionCount stays null.
        SerializableEventReading newReading = new SerializableEventReading(proposed.getId(), proposed.getPatientID(), proposed.getMedicalEventID(), proposed.getMedicalEventDisplayName(), svc.getValue(), "", "", proposed.getReadingDateTime(), proposed.getComment(), proposed.getVersion(), new Date(), versionCount, proposed.getVersionUserID(), proposed.getVersionUserName(), false);
        newReading.setSerializedValue(serializedValue);
        // Calls incrementNoteCount once per note on the previous version, so notes already
        // attached to a reading stay counted on its new version.
        for (int i = 0; i < noteCount; i++) {
            newReading.incrementNoteCount();
        }
        this.addReadingForPatient(newReading.getPatientID(), newReading);

        return newReading;
    }

    /**
     * Returns "" when no stored reading has this id. The break leaves only the inner loop, so if
     * several patients held the id, the last one scanned wins.
     */
    private String findPatientIdForReadingID(Integer readingID) {
        String patientID = "";
        for (String pat : this.readingMap.keySet()) {
            for (SerializableEventReading ser : readingMap.get(pat)) {
                if (ser.getId().equals(readingID)) {
                    patientID = pat;
                    break;
                }
            }
        }
        return patientID;
    }

    /**
     * Collects every stored version of one reading and reverses them, so the newest comes first.
     * Versions added as v1, v2, v3 come back as v3, v2, v1. An unknown or empty patient id gives
     * an empty list.
     */
    private Collection<SerializableEventReading> getHistory(String patientID, Integer readingID) {
        ArrayList<SerializableEventReading> history = new ArrayList<SerializableEventReading>();
        if (patientID == null || readingMap.get(patientID) == null) {
            return new ArrayList<SerializableEventReading>();
        } else {
            for (SerializableEventReading ser : readingMap.get(patientID)) {
                if (ser.getId().equals(readingID)) {
                    history.add(ser);
                }
            }
        }

        Collections.reverse(history);
        return history;
    }

    /**
     * The value is deserialized into a fresh master container first, so a bad value throws
     * FlowsheetException before anything is stored. The reading starts at version 1 with a version
     * count of 1, takes its display name from the row title, and gets the next static id.
     */
    public SerializableEventReading addSerializedReading(String patientID, Integer medicalEventID, String serializedValue, Date dateOfRecord, String userID, String comment) throws FlowsheetException {
        FlowsheetRowLayout layout = this.findLayoutForID(medicalEventID.toString());
        SerializableValueContainer svc = layout.getValueType();
        try {
            svc.deserialize(serializedValue);
        } catch (OvidDomainException ex) {
            throw new FlowsheetException(ex);
        }
        SerializableEventReading reading = new SerializableEventReading(new Integer(id++), patientID, medicalEventID, layout.getTitle(), svc.getValue(), "", "", dateOfRecord, comment, new Integer(1), new Date(), new Integer(1), userID, "USER,FLOWSHEET", false);
        reading.setSerializedValue(serializedValue);
        this.addReadingForPatient(patientID, reading);
        return reading;
    }

    public SerializableEventReading updateSerializedReading(SerializableEventReading reading, String serializedValue) throws FlowsheetException {

        return this.updateForPatient(reading, serializedValue);
    }

    /**
     * Returns all versions of the reading, newest first.
     */
    public Collection<SerializableEventReading> getReadingHistory(SerializableEventReading reading) throws FlowsheetException {
        return this.getHistory(reading.getPatientID(), reading.getId());
    }

    /**
     * Finds the owning patient by scanning every queue; an id no patient holds gives an empty
     * list.
     */
    public Collection<SerializableEventReading> getReadingHistoryForID(Integer readingID) throws FlowsheetException {
        return this.getHistory(this.findPatientIdForReadingID(readingID), readingID);
    }

    /**
     * For each stored entry, takes the newest version of that reading id and keeps it if its
     * reading time falls within begin and end, both ends included. Because the queue holds every
     * version, the same newest reading can be added once per version. The HashSet at the end
     * removes repeats to the extent that SerializableEventReading's equals and hashCode treat them
     * as equal. The flowsheet argument is not used.
     */
    public Collection<SerializableEventReading> getReadingsForFlowsheet(String patientID, String flowsheet, Date beginDate, Date endDate) throws FlowsheetException {
        Collection<SerializableEventReading> readings = new ArrayList<SerializableEventReading>();
        try {
            if (readingMap != null && readingMap.get(patientID) != null) {
                for (SerializableEventReading ser : readingMap.get(patientID)) {
                    Collection<SerializableEventReading> history = this.getHistory(patientID, ser.getId());
                    if (history == null || history.size() <= 0) {
                        continue;
                    }
                    SerializableEventReading latest = (SerializableEventReading) history.toArray()[0];
                    if (latest != null && (latest.getReadingDateTime().equals(beginDate) || latest.getReadingDateTime().after(beginDate)) && (latest.getReadingDateTime().equals(endDate) || latest.getReadingDateTime().before(endDate))) {
                        readings.add(latest);
                    }
                }
            }
            // The fixed readings below are stamped ten minutes before now, so they fall within any
            // window that includes the current time.
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.MINUTE, -10);
            Date now = cal.getTime();

            SerializableEventReading ser = new SerializableEventReading(new MedicalEventReading(new Integer(1000), patientID, new Integer(7500), "WBC", "11", "", "", now, "", new Integer(1), now, new Integer(1), "1", "sam the lab guy", false), new SerializableValueContainer(new StringValue("WBC", "11")));
            ser.setSerializedValue(ser.getSerializableValueContainer().serialize());
            readings.add(ser);
            ser = new SerializableEventReading(new MedicalEventReading(new Integer(1001), patientID, new Integer(7501), "RBC", "12", "", "", now, "", new Integer(1), now, new Integer(1), "1", "sam the lab guy", false), new SerializableValueContainer(new StringValue("RBC", "12")));
            ser.setSerializedValue(ser.getSerializableValueContainer().serialize());
            readings.add(ser);
            ser = new SerializableEventReading(new MedicalEventReading(new Integer(2000), patientID, new Integer(8500), "TYLENOL", "GIVEN", "", "", now, "", new Integer(1), now, new Integer(1), "1", "USER,NURSE", false), new SerializableValueContainer(new StringValue("TYLENOL", "GIVEN")));
            ser.setSerializedValue(ser.getSerializableValueContainer().serialize());
            readings.add(ser);
            ser = new SerializableEventReading(new MedicalEventReading(new Integer(2001), patientID, new Integer(8501), "AMOXICILLIN", "GIVEN", "", "", now, "", new Integer(1), now, new Integer(1), "1", "USER,NURSE", false), new SerializableValueContainer(new StringValue("AMOXICILLIN", "GIVEN")));
            ser.setSerializedValue(ser.getSerializableValueContainer().serialize());
            readings.add(ser);

            RemoteImageValue riv = new RemoteImageValue("EKG", "http://mock-images.example/mock_ekgs/ekg.jpg", "http://mock-images.example/mock_ekgs/ekg.abs");
            ser = new SerializableEventReading(new MedicalEventReading(new Integer(3001), patientID, new Integer(24), "EKG", riv.getValue(), "", "", now, "", new Integer(1), now, new Integer(1), "1", "USER,NURSE", false), new SerializableValueContainer(riv));
            ser.setSerializedValue(ser.getSerializableValueContainer().serialize());
            // Unlike the four readings above, the EKG reading (id 3001, row 24) is also stored for
            // the patient. Each call therefore adds another copy to the patient's queue, and later
            // calls see id 3001 among the stored readings.
            this.addReadingForPatient(patientID, ser);
            readings.add(ser);

            Collection<SerializableEventReading> noDups = new HashSet<SerializableEventReading>(readings);
            return noDups;
        } catch (OvidDomainException ex) {
            // If serializing a fixed value throws, the error is logged and whatever readings were
            // gathered so far are returned without deduplication.
            java.util.logging.Logger.getLogger(MockFlowsheetStore.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        return readings;
    }

    /**
     * The flowsheet and section arguments are not used. Stored readings are always filtered
     * against the Vitals section, using the same latest-version and inclusive time-window rule as
     * getReadingsForFlowsheet. The four fixed lab and medication readings are added but, unlike
     * the EKG in getReadingsForFlowsheet, not stored.
     */
    public Collection<SerializableEventReading> getReadingsForSection(String patientID, String flowsheet, String section, Date beginDate, Date endDate) throws FlowsheetException {
        Collection<SerializableEventReading> readings = new ArrayList<SerializableEventReading>();
        try {
            FlowsheetRowLayout layout = this.findLayoutForTitle("Vitals");
            if (layout == null) {
                throw new FlowsheetException("unable to find layout for Vitals");
            }
            System.out.println("found layout" + layout.getTitle() + " : " + layout.isParent());
            // A patient with no stored readings gets only the fixed readings below.
            for (SerializableEventReading ser : readingMap.getOrDefault(patientID, new ArrayList<SerializableEventReading>())) {
                Collection<SerializableEventReading> history = this.getHistory(patientID, ser.getId());
                if (history == null || history.size() <= 0) {
                    continue;
                }
                SerializableEventReading latest = (SerializableEventReading) history.toArray()[0];
                if (latest != null && (latest.getReadingDateTime().equals(beginDate) || latest.getReadingDateTime().after(beginDate)) && (latest.getReadingDateTime().equals(endDate) || latest.getReadingDateTime().before(endDate))) {
                    // Keeps a reading only when its medical event id is a row under Vitals, so
                    // stored readings for rows such as 24 are left out.
                    FlowsheetRowLayout found = this.findIdInLayout(latest.getMedicalEventID().toString(), layout);
                    if (found != null) {
                        readings.add(latest);
                    }
                }
            }
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.MINUTE, -10);
            Date now = cal.getTime();

            SerializableEventReading ser = new SerializableEventReading(new MedicalEventReading(new Integer(1000), patientID, new Integer(7500), "WBC", "11", "", "", now, "", new Integer(1), now, new Integer(1), "1", "sam the lab guy", false), new SerializableValueContainer(new StringValue("WBC", "11")));
            ser.setSerializedValue(ser.getSerializableValueContainer().serialize());
            readings.add(ser);
            ser = new SerializableEventReading(new MedicalEventReading(new Integer(1001), patientID, new Integer(7501), "RBC", "12", "", "", now, "", new Integer(1), now, new Integer(1), "1", "sam the lab guy", false), new SerializableValueContainer(new StringValue("RBC", "12")));
            ser.setSerializedValue(ser.getSerializableValueContainer().serialize());
            readings.add(ser);
            ser = new SerializableEventReading(new MedicalEventReading(new Integer(2000), patientID, new Integer(8500), "TYLENOL", "GIVEN", "", "", now, "", new Integer(1), now, new Integer(1), "1", "USER,NURSE", false), new SerializableValueContainer(new StringValue("TYLENOL", "GIVEN")));
            ser.setSerializedValue(ser.getSerializableValueContainer().serialize());
            readings.add(ser);
            ser = new SerializableEventReading(new MedicalEventReading(new Integer(2001), patientID, new Integer(8501), "AMOXICILLIN", "GIVEN", "", "", now, "", new Integer(1), now, new Integer(1), "1", "USER,NURSE", false), new SerializableValueContainer(new StringValue("AMOXICILLIN", "GIVEN")));
            ser.setSerializedValue(ser.getSerializableValueContainer().serialize());
            readings.add(ser);
            Collection<SerializableEventReading> noDups = new HashSet<SerializableEventReading>(readings);
            return noDups;
        } catch (OvidDomainException ex) {
            java.util.logging.Logger.getLogger(MockFlowsheetStore.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        return readings;
    }

    /**
     * Built on first use and then returned to every caller, whatever patient is asked for.
     */
    Collection<OvidCalendarEvent> calendarEvents = null;

    public Collection<OvidCalendarEvent> getCalendarEvents(String patientDFN) {

        if (calendarEvents == null) {
            calendarEvents = new ArrayList<OvidCalendarEvent>();
            Calendar cal = Calendar.getInstance();
            // Five types matched to the five days, in order: the newest event is an inpatient
            // admission, and so is the oldest.
            CalendarEventType[] eventTypes = new CalendarEventType[]{CalendarEventType.InpatientAdmission, CalendarEventType.None, CalendarEventType.OutpatientVisit, CalendarEventType.OutpatientProcedure, CalendarEventType.InpatientAdmission};
            for (int x = 0; x < 5; x++) {
                // The five events fall 1 to 5 days back.
                cal.add(Calendar.DAY_OF_MONTH, -1);
                calendarEvents.add(new OvidCalendarEvent(cal.getTime(), eventTypes[x]));
            }
        }
        return calendarEvents;
    }

    /**
     * Only events 2, 3 and 4 have ranges; any other event gives an empty list. The switch unboxes
     * the Integer, so a null event throws NullPointerException. Each range is marked Adult and
     * carries the same age limits, 8 to 500 years.
     */
    public Collection<EventReferenceRange> getReferenceRange(String patientID, Integer event) throws FlowsheetException {
        Collection<EventReferenceRange> ranges = new ArrayList<EventReferenceRange>();
        switch (event) {
            case 2:
                // Blood pressure gets two ranges, told apart by the Systolic and Diastolic
                // qualifiers.
                EventReferenceRange bpsr = new AgeBasedReferenceRange(new ReferenceRange(90d, 140d, 80d, 150d, null, null), 8, AgeUnitsType.YEARS, 500, AgeUnitsType.YEARS);
                bpsr.setName("Adult");
                bpsr.setQualifier("Systolic");
                ranges.add(bpsr);

                EventReferenceRange bpdr = new AgeBasedReferenceRange(new ReferenceRange(60d, 90d, 70d, 100d, null, null), 8, AgeUnitsType.YEARS, 500, AgeUnitsType.YEARS);
                bpdr.setName("Adult");
                bpdr.setQualifier("Diastolic");
                ranges.add(bpdr);

                break;
            case 3:
                EventReferenceRange pr = new AgeBasedReferenceRange(new ReferenceRange(60d, 100d, 50d, 110d, 40d, 120d), 8, AgeUnitsType.YEARS, 500, AgeUnitsType.YEARS);
                pr.setName("Adult");
                ranges.add(pr);
                break;
            case 4:
                EventReferenceRange rr = new AgeBasedReferenceRange(new ReferenceRange(12d, 20d), 8, AgeUnitsType.YEARS, 500, AgeUnitsType.YEARS);
                rr.setName("Adult");
                ranges.add(rr);
                break;
        }
        return ranges;
    }

    /**
     * Returns the same lab and medication rows for every patient, under section ids 70 and 300 as
     * in the master list. Row ids 7500, 7501, 8500 and 8501 are the medical event ids of the fixed
     * readings that getReadingsForFlowsheet and getReadingsForSection return.
     */
    public Collection<FlowsheetRowLayout> getDynamicLayouts(String patientID) {
        //simulate a read
        Collection<FlowsheetRowLayout> layout = new ArrayList<FlowsheetRowLayout>();
        FlowsheetRowLayout labs = new FlowsheetRowLayout("70", "Lab Result", "", FlowsheetDataType.SECTION, false, false, GraphStateType.NONE, true, true);
        labs.add(new FlowsheetRowLayout("7500", "WBC", "", FlowsheetDataType.STRING, "", new SerializableValueContainer(new StringValue())));
        labs.add(new FlowsheetRowLayout("7501", "RBC", "", FlowsheetDataType.STRING, "", new SerializableValueContainer(new StringValue())));
        layout.add(labs);

        FlowsheetRowLayout medications = new FlowsheetRowLayout("300", "Medications", "", FlowsheetDataType.SECTION, false, false, GraphStateType.NONE, true, true);
        medications.add(new FlowsheetRowLayout("8500", "TYLENOL", "", FlowsheetDataType.STRING, "", new SerializableValueContainer(new StringValue())));
        medications.add(new FlowsheetRowLayout("8501", "AMOXICILLIN", "", FlowsheetDataType.STRING, "", new SerializableValueContainer(new StringValue())));
        layout.add(medications);
        return layout;
    }

    public String getAllergyDetail(String patientDFN, String ien) {
        // Both arguments are ignored; the same fixed text is returned for every patient and entry.
        StringBuffer sb = new StringBuffer();
        sb.append("    Causative agent: STRAWBERRIES\n");
        sb.append(" Nature of Reaction: Allergy\n");
        sb.append(" \n");
        sb.append("         Originator: MANAGER,SYSTEM\n");
        sb.append("         Originated: Dec 20, 2005@21:14\n");
        sb.append("           Verified: <auto-verified>\n");
        sb.append("Observed/Historical: Historical\n");
        return sb.toString();
    }

    public String getProblemDetail(String patientDFN, String ien) {
        // Both arguments are ignored, as in getAllergyDetail.
        StringBuffer sb = new StringBuffer();
        sb.append("Obesity (278.00)\n");
        sb.append(" \n");
        sb.append("   Onset: 1/6/03\n");
        sb.append("  Status: ACTIVE/CHRONIC\n");
        sb.append(" SC Cond: NO\n");
        sb.append("Exposure: None\n");
        sb.append(" \n");
        sb.append("Provider: DOCTOR,EXAMPLE\n");
        sb.append("  Clinic: \n");
        sb.append(" \n");
        sb.append("Recorded: 1/6/06, by DOCTOR,EXAMPLE\n");
        sb.append(" Entered: 1/6/06, by DOCTOR,EXAMPLE\n");
        sb.append(" Updated: 1/6/06\n");
        sb.append(" \n");
        sb.append(" \n");
        return sb.toString();
    }

    //a note attached to a given version of a reading, with its addendums
    private class ClinicalNote {

        /**
         * A note is tied to one reading id and to the version that was newest when it was
         * attached, and collects addendum entries.
         */
        private String ien;
        private Integer readingID;
        private Integer version;
        /**
         * Addendum entries in the order added; repeats are kept.
         */
        private Collection<String> addendums;

        public ClinicalNote(String ien, Integer readingID, Integer version) {
            this.ien = ien;
            this.readingID = readingID;
            this.version = version;
            this.addendums = new ArrayList<String>();
        }

        public String getIen() {
            return ien;
        }

        public Integer getReadingID() {
            return readingID;
        }

        public Integer getVersion() {
            return version;
        }

        public Collection<String> getAddendums() {
            return addendums;
        }

        public void addAddendum(String addendumIEN) {
            addendums.add(addendumIEN);
        }

        /**
         * Equality and the hash use the note entry, the reading id and the version; addendums are
         * left out, so adding an addendum does not change the hash.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ClinicalNote other = (ClinicalNote) obj;
            if (this.ien != other.ien && (this.ien == null || !this.ien.equals(other.ien))) {
                return false;
            }
            if (this.readingID != other.readingID && (this.readingID == null || !this.readingID.equals(other.readingID))) {
                return false;
            }
            if (this.version != other.version && (this.version == null || !this.version.equals(other.version))) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 53 * hash + (this.ien != null ? this.ien.hashCode() : 0);
            hash = 53 * hash + (this.readingID != null ? this.readingID.hashCode() : 0);
            hash = 53 * hash + (this.version != null ? this.version.hashCode() : 0);
            return hash;
        }
    }
    /**
     * Maps a reading id to every note attached to it, across all versions, in the order attached.
     */
    private Map<Integer, Collection<ClinicalNote>> readingToNoteMap = new ConcurrentHashMap<Integer, Collection<ClinicalNote>>();

    /**
     * Adds one to the note count on the stored newest version of the reading and tags the note
     * with that version's number. With no stored reading, the note is still recorded at version 0
     * and null is returned.
     */
    public SerializableEventReading associateNoteToReading(String noteIEN, Integer readingID) throws FlowsheetException {
        Collection<SerializableEventReading> readings = this.getReadingHistoryForID(readingID);
        SerializableEventReading ser = null;
        Integer latestVersion = 0;
        if (readings.size() > 0) {
            ser = (SerializableEventReading) readings.toArray()[0];
            ser.incrementNoteCount();
            latestVersion = ser.getVersion();
        }
        if (!readingToNoteMap.containsKey(readingID)) {
            readingToNoteMap.put(readingID, new ConcurrentLinkedQueue<ClinicalNote>());
        }
        ClinicalNote clinicalNote = new ClinicalNote(noteIEN, readingID, latestVersion);
        System.out.println("Associating note " + noteIEN + " to reading " + readingID + " at version " + latestVersion);
        readingToNoteMap.get(readingID).add(clinicalNote);
        return ser;
    }

    /**
     * Returns note entries for every version of the reading, in the order attached; an id with no
     * notes gives an empty list.
     */
    public Collection<String> getNoteIENsForReading(Integer id) throws FlowsheetException {
        Collection<String> notes = new ArrayList<String>();
        for (ClinicalNote clinicalNote : readingToNoteMap.getOrDefault(id, new ArrayList<ClinicalNote>())) {
            notes.add(clinicalNote.getIen());
        }
        return notes;
    }

    /**
     * Returns one line of fixed text per entry, in input order; detailed only chooses which of two
     * wordings is used.
     */
    public Collection<String> getNotesText(Collection<String> iens, boolean detailed) throws FlowsheetException {
        Collection<String> notes = new ArrayList<String>();
        for (String ien : iens) {
            if (detailed) {
                notes.add("This is detailed note text for Note IEN " + ien);
            } else {
                notes.add("This is regular note text for Note IEN " + ien);
            }
        }
        return notes;
    }

    /**
     * Adds the addendum to every note under this reading whose entry matches. That may be several
     * notes if the same entry was attached at more than one version. It throws when the reading
     * has no notes or none match, and returns the newest stored version, or null.
     */
    public SerializableEventReading associateAddendumToNote(String noteIEN, Integer readingID, String addendumIEN) throws FlowsheetException {
        Collection<SerializableEventReading> readings = this.getReadingHistoryForID(readingID);
        SerializableEventReading ser = null;
        if (readings.size() > 0) {
            ser = (SerializableEventReading) readings.toArray()[0];
        }
        if (!readingToNoteMap.containsKey(readingID)) {
            throw new FlowsheetException("There are no notes assciated with this reading");
        }
        boolean foundNote = false;
        for (ClinicalNote clinicalNote : readingToNoteMap.get(readingID)) {
            if (clinicalNote.getIen().equals(noteIEN)) {
                clinicalNote.addAddendum(addendumIEN);
                foundNote = true;
            }
        }
        if (!foundNote) {
            throw new FlowsheetException("Unable to find a note IEN " + noteIEN + " associated with reading id " + readingID + ".  Can't assocate addendum.");
        }
        return ser;
    }

    /**
     * Crosses each stored version of the reading with each of its notes. A header is made only
     * where both the note's version and the stored version equal the one requested. For a reading
     * with versions 1 and 2 and one note attached at version 2, asking for 2 gives that note with
     * its addendums, and asking for 1 gives nothing. A null version throws NullPointerException.
     */
    public Collection<EventNoteHeader> getNoteHeadersForReadingVersion(Integer readingID, Integer version) throws FlowsheetException {
        System.out.println("reading ID == " + readingID + ", version == " + version);
        Collection<EventNoteHeader> noteHeaders = new ArrayList<EventNoteHeader>();
        for (SerializableEventReading ser : this.getHistory(this.findPatientIdForReadingID(readingID), readingID)) {
            System.out.println("got " + ser.getId() + " ver: " + ser.getVersion() + " notecount: " + ser.getNoteCount());
            for (ClinicalNote clinicalNote : readingToNoteMap.getOrDefault(readingID, new ArrayList<ClinicalNote>())) {
                System.out.println("noteversion: " + clinicalNote.getVersion() + ", parmversion: " + version + ", serversion: " + ser.getVersion());
                // Only the stored version asked for lists its notes, so each note comes once.
                if (version.equals(clinicalNote.getVersion()) && version.equals(ser.getVersion())) {
                    EventNoteHeader noteHeader = new EventNoteHeader(clinicalNote.getIen(), "NOTEMAKER,FLOWSHEET", new Date(), "Note title");
                    for (String addendumIEN : clinicalNote.getAddendums()) {
                        noteHeader.addAddendum(new EventNoteHeader(addendumIEN, "ADDENDUMMAKER,FLOWSHEET", new Date(), "Addendum title"));
                    }
                    noteHeaders.add(noteHeader);
                }
            }
        }
        return noteHeaders;
    }

    /**
     * Does nothing unless ids and values are both non-empty and the same size; the i-th id
     * receives the i-th value. A personal profile must already exist under flowsheetName, or this
     * throws. Graph state is not among the settings that synchronization copies from the master
     * list, so the states set here survive the save at the end.
     */
    public void setGraphStates(String flowsheetName, Collection<String> ids, Collection<GraphStateType> values) throws FlowsheetException {
        if (ids != null && values != null && ids.size() != 0 && values.size() != 0 && ids.size() == values.size()) {
            FlowFacility facility = (FlowFacility) getFacilities().toArray()[0];
            Collection<FlowsheetRowLayout> layouts = this.getPersonalProfile(flowsheetName);
            if (layouts == null) {
                throw new FlowsheetException("Unable to find personal profile for flowsheet " + flowsheetName);
            }
            Iterator<String> idIterator = ids.iterator();
            Iterator<GraphStateType> valueIterator = values.iterator();
            //clear every graph state before applying the requested ones
            for (FlowsheetRowLayout thisLayout : layouts) {
                thisLayout.setGraphState(GraphStateType.NONE);
            }
            while (idIterator.hasNext()) {
                String id = idIterator.next();
                GraphStateType graphState = valueIterator.next();
                for (FlowsheetRowLayout thisLayout : layouts) {
                    // Searches each top-level layout's whole subtree, so nested rows can be
                    // matched by id.
                    FlowsheetRowLayout layout = this.findIdInLayout(id, thisLayout);
                    if (layout != null) {
                        layout.setGraphState(graphState);
                    }
                }
            }
            this.setPersonalProfile(flowsheetName, layouts);
        }
    }

    /**
     * The parent lookup on the first line is for logging only. The change goes to the first
     * facility's "Main" profile, whatever userID is given, on top-level rows with the same title
     * and type. As with setCumulative, the profile must already exist or the loop throws
     * NullPointerException.
     */
    public void setExpanded(FlowsheetRowLayout layout, String userID, boolean value) throws FlowsheetException {
        System.out.println("SetExpanded: parent of layout is: " + this.findLayoutForID(layout.getParentID()));
        FlowFacility facility = (FlowFacility) getFacilities().toArray()[0];
        Collection<FlowsheetRowLayout> layouts = this.getFacilityProfile(facility, "Main");
        for (FlowsheetRowLayout thisLayout : layouts) {
            if (thisLayout.getTitle().equals(layout.getTitle()) && thisLayout.getType() == layout.getType()) {
                thisLayout.setExpanded(value);
            }
        }
        this.setFacilityProfile(facility, "Main", layouts);
    }
}
