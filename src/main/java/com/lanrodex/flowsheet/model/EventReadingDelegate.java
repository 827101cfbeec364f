/*
 * Reads and writes a patient's flowsheet readings, sending each request either to the Vista-backed
 * vitals, medication-log and lab repositories or to the local MedicalEventReadingRepository, based
 * on the medical event's data source. Writes parse a client-supplied serialized string into the
 * event's value container, store the plain value, and keep the serialized form; updating a vital
 * marks the old row in error and adds a new one. getMedicalEventReadings walks a sheet's facility,
 * unit and user layouts, optionally narrowed to one named subtree, to work out which medical
 * events, vitals and dynamic sections to fetch. It then merges vitals, stored readings and dynamic
 * medication and lab readings into one collection. The dynamic sections it builds are cached per
 * patient in a static map, so getDynamicLayoutsForPatient returns data only after a reading fetch
 * for that patient.
 */
package com.lanrodex.flowsheet.model;

import com.lanrodex.flowsheet.configuration.model.FlowsheetConfigurationException;
import com.lanrodex.flowsheet.configuration.model.FlowsheetConfigurationRepository;
import com.lanrodex.flowsheet.configuration.model.FlowsheetLayout;
import com.lanrodex.flowsheet.configuration.model.GraphStateType;
import com.lanrodex.flowsheet.domain.database.DataSourceType;
import com.lanrodex.flowsheet.domain.database.MedicalEvent;
import com.lanrodex.flowsheet.domain.database.MedicalEventReading;
import com.lanrodex.flowsheet.domain.database.MedicalEventReadingRepository;
import com.lanrodex.flowsheet.domain.ov.LabResultRepository;
import com.lanrodex.flowsheet.domain.ov.VitalsRepository;
import com.lanrodex.flowsheet.model.type.SerializableValue;
import com.lanrodex.flowsheet.model.type.SerializableValueContainer;
import com.lanrodex.flowsheet.model.type.StringValue;
import com.lanrodex.fmdomain.FMHospitalLocation;
import com.lanrodex.fmdomain.FMMedicationLog;
import com.lanrodex.fmdomain.FMPatientMovement;
import com.lanrodex.ovid.connection.OvidVistaLinkConnectionException;
import com.lanrodex.ovid.database.connection.OvidDatabaseConnectionFactory;
import com.lanrodex.ovid.database.connection.OvidDatabaseException;
import com.lanrodex.ovid.domain.ov.HospitalLocationRepository;
import com.lanrodex.ovid.domain.ov.MedicationLogRepository;
import com.lanrodex.ovid.domain.ov.OvidDomainException;
import com.lanrodex.ovid.domain.ov.OvidSecureRepository;
import com.lanrodex.ovid.domain.ov.PatientMovementRepository;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Extends OvidSecureRepository so the Vista repositories used here can be built from
 * getConnection(); the local MedicalEventReadingRepository and FlowsheetConfigurationRepository
 * are created without it.
 */
public class EventReadingDelegate extends OvidSecureRepository {

    private Logger logger = Logger.getLogger(EventReadingDelegate.class);

    /**
     * The connection goes only to the superclass; every Vista call in this class obtains it again
     * through getConnection().
     */
    public EventReadingDelegate(VistaLinkConnection connection) {
        super(connection);
    }

    /**
     * This is a convenience method so the client doesn't have to maintain type/version information regarding the
     * values. Basically, it will store the value that the client passes in as the "Contents" of the SerializableEventReading
     * while the SerializableValueContainer will determine, via the medicalEventId,
     * what kind of value type the new reading will be stored as.
     * @param patientID The patient identifier.
     * @param medicalEventID The medical event id.
     * @param serializedValue A serialized value container.
     * @param dateOfRecord A date of record.
     * @param userID The user identifier.
     * @param comment A comment
     * @return A stored serialized medical event reading.
     * @throws OvidDatabaseException If there is a problem storing/retrieving data.
     */
    public SerializableEventReading addSerializedMedicalEventReading(String patientID, Integer medicalEventID, String serializedValue, Date dateOfRecord, String userID, String comment) throws OvidDatabaseException {
        // A fresh repository is created on each call, and none is kept between calls.
        MedicalEventReadingRepository repo = new MedicalEventReadingRepository();

        MedicalEvent medicalEvent = repo.findMedicalEvent(medicalEventID);

        // The container is resolved from the event's own attributes, so deserialize below parses
        // serializedValue in the format that event's type expects and the client never has to name
        // that type.
        SerializableValueContainer serializableValueContainer = repo.findSerializableValueContainerForQualifier(medicalEvent.getName(),
                                                                                                                medicalEvent.getDisplayName(),
                                                                                                                medicalEvent.getDataType(),
                                                                                                                medicalEvent.getValueQualifier(),
                                                                                                                medicalEvent.getOptionalInfo());

        try {
            // If parsing fails, OvidDatabaseException is thrown before anything is stored, so a
            // malformed string leaves no partial reading behind.
            serializableValueContainer.deserialize(serializedValue);
        } catch (OvidDomainException ex) {
            throw new OvidDatabaseException(ex);
        }

        MedicalEventReading medicalEventReading = null;
        // Vitals are written through the Vista vitals repository; every other data source goes to
        // the local reading store.
        if(medicalEvent.getDataSource() == DataSourceType.VITALS) {
            medicalEventReading = addVitalsReading(patientID, medicalEvent, serializableValueContainer.getValue(), dateOfRecord, userID, comment);
            // The serialized string is set on the returned object only after addVitalsReading has
            // stored the row built from the plain value.
            medicalEventReading.setSerializedValue(serializedValue);
        }
        else {
                // Non-vital readings pass both the plain value taken from the container and the
                // original serialized string to the local store.
                medicalEventReading = repo.addMedicalEventReading(patientID, medicalEvent.getName(),serializableValueContainer.getValue(), serializedValue, dateOfRecord, userID, comment, null, null);
        }

        // The result pairs the stored reading with the same container that parsed the input, so
        // its type and parsed value travel with the reading.
        return new SerializableEventReading(medicalEventReading, serializableValueContainer);
    }


    /**
     * Re-parses serializedValue for the reading's event and applies it. Vitals are replaced by a
     * new row through updateVitalReading, and other readings are updated in place in the local
     * store. A parse failure is rethrown as OvidDatabaseException before any write.
     */
    public SerializableEventReading updateSerializedMedicalEventReading(SerializableEventReading reading, String serializedValue) throws OvidDatabaseException {
        MedicalEventReadingRepository repo = new MedicalEventReadingRepository();

        MedicalEvent medicalEvent = repo.findMedicalEvent(reading.getMedicalEventID());

        // Unlike the add path, this takes the container held by the medical event itself instead
        // of resolving one through findSerializableValueContainerForQualifier.
        SerializableValueContainer serializableValueContainer = medicalEvent.getSerializableValueContainer();

        try {
            serializableValueContainer.deserialize(serializedValue);
        } catch (OvidDomainException ex) {
            throw new OvidDatabaseException(ex);
        }

        if(medicalEvent.getDataSource() == DataSourceType.VITALS) {
            // For a vital, the returned reading is the newly added row, not the one passed in.
            SerializableEventReading ser = updateVitalReading(reading, medicalEvent, serializableValueContainer);
            ser.setSerializedValue(serializedValue);
            return ser;
        }
        else {

            // A reading without a time gets the current time before it is written; a reading that
            // already has a time keeps it.
            if (reading.getReadingDateTime() == null)
                reading.setReadingDateTime(new Date());

            // The plain value and the serialized string are both copied onto the caller's reading
            // object, which is then passed to the repository as the updated row.
            reading.setValue(serializableValueContainer.getValue());
            reading.setSerializedValue(serializedValue);
            MedicalEventReading medicalEventReading = repo.updateMedicalEventReading(reading);
            return new SerializableEventReading(medicalEventReading, serializableValueContainer);
       }
 }


    /**
     * Vitals are corrected by replacement, not in place. The existing row is marked in error with
     * reason INCORRECT_READING, and then a new row is added carrying the new value. The new row
     * keeps the original patient, reading time and comment, and the reading's version user id is
     * used both for the error mark and as the author of the new row.
     */
    private SerializableEventReading updateVitalReading(SerializableEventReading reading, MedicalEvent medicalEvent, SerializableValueContainer svc) throws OvidDatabaseException {
        try {
            VitalsRepository repo = new VitalsRepository(getConnection(), isAFlowsheetStore.FS_CONTEXT);
            // This runs before the add, so a failure here stops the update before a second row
            // exists; a failure in the add afterwards leaves the old row marked in error with no
            // replacement.
            repo.markInError(reading, reading.getVersionUserID(),  VitalsRepository.ErrorReason.INCORRECT_READING);
            MedicalEventReading mer = addVitalsReading(reading.getPatientID(), medicalEvent, svc.getValue(), reading.getReadingDateTime(), reading.getVersionUserID(), reading.getComment());

            return new SerializableEventReading(mer, svc);
        } catch (OvidVistaLinkConnectionException ex) {
            throw new OvidDatabaseException(ex);
        }
    }


    /**
     * Picks the history source from the event's data source. Vitals are looked up again in the
     * Vista vitals repository, and other readings return every stored version of the reading's id.
     */
    public Collection<SerializableEventReading> getReadingHistory(SerializableEventReading reading) throws OvidDatabaseException {
        MedicalEventReadingRepository repo = new MedicalEventReadingRepository();
        MedicalEvent medicalEvent = repo.findMedicalEvent(reading.getMedicalEventID());

        if(medicalEvent.getDataSource() == DataSourceType.VITALS) {
            // A SerializableEventReading is accepted here where a MedicalEventReading is expected,
            // so it is a subtype of it.
            return getVitalsReadingHistory(reading, medicalEvent);
        }
        else {
            return getReadingHistory(reading.getId());
        }

    }

    /**
     * Returns every stored version of one reading, each paired with the container its event
     * resolves to. The event and container are looked up again for every version, so n versions
     * cost n event lookups and n container lookups. An id with no versions yields an empty list.
     */
    public Collection<SerializableEventReading> getReadingHistory(Integer readingID) throws OvidDatabaseException {

        MedicalEventReadingRepository repo = new MedicalEventReadingRepository();

        Collection<SerializableEventReading> readings = new ArrayList<SerializableEventReading>();
        for(MedicalEventReading medEventReading : repo.getAllMedicalEventReadingVersions(readingID)) {
            MedicalEvent medicalEvent = repo.findMedicalEvent(medEventReading.getMedicalEventID());
            SerializableValueContainer serializableValueContainer = repo.findSerializableValueContainerForQualifier(medicalEvent.getName(),
                                                                                                                    medicalEvent.getDisplayName(),
                                                                                                                    medicalEvent.getDataType(),
                                                                                                                    medicalEvent.getValueQualifier(),
                                                                                                                    medicalEvent.getOptionalInfo());

            // Each version gets its own container from the lookup, so no two versions here share
            // one.
            readings.add(new SerializableEventReading(medEventReading, serializableValueContainer));
        }

        return readings;
    }


    /**
     * Queries vitals with the reading's time as both bounds. It keeps only rows with the same id
     * and, when the reading has a time, the same time. The row's value is put into the event's
     * container, which is serialized as the serialized value.
     */
    private Collection<SerializableEventReading> getVitalsReadingHistory(MedicalEventReading reading, MedicalEvent medicalEvent) throws OvidDatabaseException {
        Collection<SerializableEventReading> readings = new ArrayList<SerializableEventReading>();
        try {
            Collection<MedicalEventReading> mers = new VitalsRepository(getConnection(), isAFlowsheetStore.FS_CONTEXT).getVitalsByPatientDFN(reading.getPatientID(), reading.getReadingDateTime(), reading.getReadingDateTime());

            for(MedicalEventReading mer : mers)  {
                if(mer.getId().equals(reading.getId())) {
                    if(reading.getReadingDateTime() == null || mer.getReadingDateTime().equals(reading.getReadingDateTime()) ) {
                        SerializableEventReading ser = new SerializableEventReading(mer, medicalEvent.getSerializableValueContainer());
                        createSerializableValueForVitalReading(ser);
                        readings.add(ser);
                    }
                }
            }

            return readings;
        } catch (OvidDomainException ex) {
            throw new OvidDatabaseException(ex);
        } catch (OvidVistaLinkConnectionException ex) {
            throw new OvidDatabaseException(ex);
        }
    }

    /**
     * Get the medical event readings for the patient over the given time period.
     * @param patientID The patient identifier.
     * @param beginDate The begin date.
     * @param endDate The end date.
     * @return Collection<SerializableEventReading>  The collection of medical event readings.
     * @throws FlowsheetConfigurationException If there is a problem accessing the data.
     */
    public Collection<SerializableEventReading> getMedicalEventReadings(String sheet, String patientID, String facilityID, String unitID, String userID, Date beginDate, Date endDate) throws FlowsheetConfigurationException {
        // Passing a null target makes the layout walks start at each layout tree's roots instead
        // of at one named subtree.
        return getMedicalEventReadings(sheet, null, patientID, facilityID, unitID, userID, beginDate, endDate);
    }


    /**
     * Get the medical event readings for the patient over the given time period.
     * @param patientID The patient identifier.
     * @param beginDate The begin date.
     * @param endDate The end date.
     * @return Collection<SerializableEventReading>  The collection of medical event readings.
     * @throws FlowsheetConfigurationException If there is a problem accessing the data.
     */
    public Collection<SerializableEventReading> getMedicalEventReadings(String sheet, String target, String patientID, String facilityID, String unitID, String userID, Date beginDate, Date endDate) throws FlowsheetConfigurationException {
        // Each layout helper loads the facility, unit and user layouts itself, so one call here
        // makes nine getLayout requests, three per helper.
        try {
            Collection<SerializableEventReading> readings = new ArrayList<SerializableEventReading>();

            // Collect the medical events, dynamic sections and vitals configured for the layouts,
            // then query each source and add its results to the readings collection.
            Map<Integer, FlowsheetLayout> readingMap = getReadingMap(sheet, target, facilityID, unitID, userID);
            Collection<FlowsheetLayout> dynamicList = getDynamicLayouts(sheet, target, facilityID, unitID, userID);
            Collection<Integer> vitalsList = getVitalsList(sheet, target, facilityID, unitID, userID);

            // The Vista vitals query runs only when the layouts name at least one vital type id;
            // otherwise no vitals call is made.
            if (vitalsList.size() > 0)  {
                Collection<MedicalEventReading> vitals = null;
                try {
                    vitals = new VitalsRepository(getConnection(), isAFlowsheetStore.FS_CONTEXT).getVitalsByPatientDFN(patientID, beginDate, endDate);
                } catch (OvidVistaLinkConnectionException ex) {
                    throw new FlowsheetConfigurationException(ex);
                }

                for(MedicalEventReading vital : vitals) {
                    // Vitals whose type is not placed on any of the walked layouts are dropped
                    // even though they fall inside the date range.
                    if (vitalsList.contains(vital.getMedicalEventID())) {

                        // This relies on every id in vitalsList also being a medical-event key in
                        // readingMap, because the layout found there supplies the container.
                        SerializableValueContainer svc = readingMap.get(vital.getMedicalEventID()).getSerializableValueContainer();
                        SerializableEventReading ser = new SerializableEventReading(vital, svc);
                        // This writes the vital's value into the layout's shared container and
                        // serializes it at once, before the next vital of the same type overwrites
                        // that value.
                        createSerializableValueForVitalReading(ser);
                        
                        logger.info("adding vitals: " + ser);
                        readings.add(ser);
                    }
                }
            }

            // Now get all the stuff from the database.
            Collection<MedicalEventReading> readingsFromDatabase = new MedicalEventReadingRepository().findMedicalEventReadingsForPatient(patientID, beginDate, endDate);
            // Stored readings are kept only when their medical event appears as a medical-event
            // node in one of the walked layouts.
            for(MedicalEventReading reading : readingsFromDatabase) {
                if (readingMap.containsKey(reading.getMedicalEventID())) {
                     SerializableValueContainer svc = readingMap.get(reading.getMedicalEventID()).getSerializableValueContainer();
                     SerializableEventReading ser = new SerializableEventReading(reading, svc);
                     // The serialized value here comes from the layout's container as it currently
                     // stands; this loop does not write the reading's own value into it.
                     ser.setSerializedValue(svc.serialize());
                     readings.add(ser);
                }
            }

            // Now get the stuff out of vista (dynamic)
            Collection<SerializableEventReading> dynamicReadingsFromOpenVista = getDynamicReadingsFromOpenVista(dynamicList, patientID, beginDate, endDate);
            // The result holds vitals first, then stored readings, then dynamic medication and lab
            // readings, with no de-duplication across sources.
            readings.addAll(dynamicReadingsFromOpenVista);

            return readings;
        } catch (OvidDomainException ex) {
            throw new FlowsheetConfigurationException(ex);
        } catch (OvidDatabaseException ex) {
            throw new FlowsheetConfigurationException(ex);
        }
    }

    /**
     * Writes the reading's plain value into the first item of its container and stores the
     * container's serialization as the reading's serialized value. The container object is shared
     * with the layout or event it came from, so its serialized state reflects only the most recent
     * call.
     */
    private void createSerializableValueForVitalReading(SerializableEventReading ser) throws OvidDomainException  {
        SerializableValueContainer svc = ser.getSerializableValueContainer();
        // Takes whichever item the item collection yields first; if the container has no items,
        // the index lookup throws.
        SerializableValue sv = (SerializableValue) svc.getItems().toArray()[0];
        sv.setValue(ser.getValue());
        ser.setSerializedValue(svc.serialize());
    }

    /**
     * Builds a new vital reading with a null id and the event's id and display name, looks up the
     * patient's current ward location, and hands both to the vitals repository. The object
     * returned is the same one passed to addReading. Domain and connection failures are rethrown
     * as OvidDatabaseException.
     */
    private MedicalEventReading addVitalsReading(String patientID, MedicalEvent medicalEvent, String value, Date dateOfRecord, String userID, String comment) throws OvidDatabaseException {
        MedicalEventReading reading = null;
        try {
            VitalsRepository repo = new VitalsRepository(getConnection(), isAFlowsheetStore.FS_CONTEXT);

            // When no ward matches the patient's latest movement, this is an empty string and is
            // still passed to addReading.
            String locationIEN = getPatientLocation(patientID);
            reading = new MedicalEventReading(null, patientID, medicalEvent.getId(), medicalEvent.getDisplayName(), value,
                            "", "", dateOfRecord, comment, 1, new Date(), 1, userID,"TODO: Resolve User Name", false);
            logger.debug("adding vitals row: " + reading);
            repo.addReading(reading, locationIEN);
            
        } catch (OvidDomainException ex) {
            throw new OvidDatabaseException(ex);
        } catch (OvidVistaLinkConnectionException ex) {
            throw new OvidDatabaseException(ex);
        }

        return reading;
    }

    /**
     * Finds the patient's most recent movement, takes field .06 of it as a unit name, and returns
     * the IEN of the first location of type "W" whose name matches that unit name, ignoring case.
     * It returns an empty string when there are no movements or no name matches.
     */
    private String getPatientLocation(String patientID) throws OvidDomainException {
        try  {
            String locationIEN = "";
            PatientMovementRepository moveRepos = new PatientMovementRepository(getConnection());
            Collection<FMPatientMovement> movements = moveRepos.getPatientMovementByPatientDFN(patientID);
            String unitName = "";
            Calendar cal = GregorianCalendar.getInstance();
            // The starting bound is an early fixed date, so the first movement dated after it
            // becomes the latest so far.
            cal.set(1900, 0, 1);
            Date latestDate = cal.getTime();

            for(FMPatientMovement movement : movements) {
                Date currentDate = movement.getDateTime();

                // The comparison is strict, so with equal timestamps the movement seen first is
                // kept. For example, movements dated in March and in January give the March
                // movement's unit name whatever their order.
                if (currentDate.after(latestDate)) {
                    latestDate = currentDate;
                    unitName = movement.getValue(".06");
                }
            }

            Collection<FMHospitalLocation> locations = new HospitalLocationRepository(getConnection()).getHospitalLocationsByType("W");

            for (FMHospitalLocation location : locations) {
                // The search stops at the first case-insensitive name match, so when two locations
                // share a name the one listed first wins.
                if(location.getName().equalsIgnoreCase(unitName)) {
                    locationIEN = location.getIEN();
                    break;
                }
            }
            
            return locationIEN;
        }  catch (OvidVistaLinkConnectionException ex) {
            throw new OvidDomainException(ex);
        }
    }

    /**
     * Collects dynamic sections from the facility, unit and user layouts, in that order. With a
     * target, only the first subtree in each layout whose name equals the target is searched, and
     * layouts without such a subtree add nothing. Duplicates are skipped by
     * buildDynamicSectionList.
     */
    private Collection<FlowsheetLayout> getDynamicLayouts(String sheet, String target, String facilityID, String unitID, String userID) throws FlowsheetConfigurationException {
        Collection<FlowsheetLayout> dynamicSections = new ArrayList<FlowsheetLayout>();


        // First the facility layout.
        FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
        Collection<FlowsheetLayout> facilityLayout = repo.getLayout(sheet, facilityID, "FACILITY", userID);

        for(FlowsheetLayout layout : facilityLayout) {
            if (target == null) {
                buildDynamicSectionList(dynamicSections, layout);
            }
            else {
                FlowsheetLayout targetLayout = findTargetLayout(layout, target);
                if (targetLayout != null)
                    buildDynamicSectionList(dynamicSections, targetLayout);
            }
        }

        // Next the unit layout.
        Collection<FlowsheetLayout> unitLayout = repo.getLayout(sheet, unitID, "UNIT", userID);

        for(FlowsheetLayout layout : unitLayout) {
            if (target == null) {
                buildDynamicSectionList(dynamicSections, layout);
            }
            else {
                FlowsheetLayout targetLayout = findTargetLayout(layout, target);
                if (targetLayout != null)
                    buildDynamicSectionList(dynamicSections, targetLayout);
            }
        }

        // Finally, the user layout.
        Collection<FlowsheetLayout> userLayout = repo.getLayout(sheet, userID, "USER", userID);

        for(FlowsheetLayout layout : userLayout) {
            if (target == null) {
                buildDynamicSectionList(dynamicSections, layout);
            }
            else {
                FlowsheetLayout targetLayout = findTargetLayout(layout, target);
                if (targetLayout != null)
                    buildDynamicSectionList(dynamicSections, targetLayout);
            }
        }

        return dynamicSections;
    }

    /**
     * A dynamic layout that has children is replaced by a new layout built from the same scalar
     * properties, and children are not among the arguments given to the constructor. Any other
     * layout is returned as is, so child layouts added to it later go into the configured layout
     * object itself.
     */
    private FlowsheetLayout determineNewDynamicLayout(FlowsheetLayout proposed) {
        if (proposed.isDynamic() && proposed.hasChildren()) {
            return new FlowsheetLayout(proposed.getId(), proposed.getName(),
                                       proposed.getType(),
                                       proposed.getValueQualifier(),
                                       proposed.getSerializableValueContainer(),
                                       proposed.getUnitsDescription(),
                                       proposed.isCumulative(),
                                       proposed.isExpanded(),
                                       proposed.getGraphState(),
                                       proposed.isReadOnly(),
                                       proposed.isDynamic());
        }

        return proposed;
    }

    /**
     * Static and shared by all instances and threads, keyed by patient id. Each call to
     * getDynamicReadingsFromOpenVista replaces the patient's entry with that call's sections, and
     * getDynamicLayoutsForPatient reads it back.
     */
    private static Map<String, Collection<FlowsheetLayout>> dynamicPatientLayouts = new ConcurrentHashMap<String, Collection<FlowsheetLayout>>();

    /**
     * Fetches dynamic readings for the sections named in dynamicList and attaches a child layout
     * to each section for every drug or lab test seen. It then caches the sections for the
     * patient. Medication and PRN administrations come from the medication log, and the four lab
     * sections each come from one LabResultRepository category. Every reading is given a
     * StringValue container holding its display name and value.
     */
    private Collection<SerializableEventReading>  getDynamicReadingsFromOpenVista(Collection<FlowsheetLayout> dynamicList, String patientID, Date beginDate, Date endDate) throws FlowsheetConfigurationException {
        Collection<SerializableEventReading> readings = new ArrayList<SerializableEventReading>();
        FlowsheetLayout medicationSection = null;
        FlowsheetLayout prnSection = null;
        FlowsheetLayout labResultSection = null;
        FlowsheetLayout hematologySection = null;
        FlowsheetLayout cardiacLabsSection = null;
        FlowsheetLayout obgynSection = null;

        // Section names are matched ignoring case. When two dynamic sections share a name, the
        // later one in dynamicList replaces the earlier one, and names outside these six are
        // ignored.
        for(FlowsheetLayout layout : dynamicList) {
            if(layout.getName().equalsIgnoreCase("prn")) {
                prnSection = determineNewDynamicLayout(layout);
            }
            else if (layout.getName().equalsIgnoreCase("medications")) {
                medicationSection = determineNewDynamicLayout(layout);
            }
            else if (layout.getName().equalsIgnoreCase("lab result")) {
                labResultSection = determineNewDynamicLayout(layout);
            }
            else if (layout.getName().equalsIgnoreCase("cardiac labs")) {
                cardiacLabsSection = determineNewDynamicLayout(layout);
            }
            else if (layout.getName().equalsIgnoreCase("hematology")) {
                hematologySection = determineNewDynamicLayout(layout);
            }
            else if (layout.getName().equalsIgnoreCase("ob/gyn") || layout.getName().equalsIgnoreCase("obgyn")) {
                obgynSection = determineNewDynamicLayout(layout);
            }
        }

        // The medication log is queried only when at least one of the medication or PRN sections
        // is present.
        if (medicationSection != null || prnSection != null) {
            try {
                Collection<FMMedicationLog> admins;
                admins = new MedicationLogRepository(getConnection()).getMedicationLogAdministrations(patientID, beginDate, endDate);
                System.out.println("Got " + admins.size() + " admins");

                Integer fakeMedicalEventID = null;
                for(FMMedicationLog admin : admins) {
                    // An administration with a PRN schedule goes to the PRN section when it
                    // exists. Otherwise it falls to the medications section, and with neither
                    // section present it is skipped.
                    if (admin.getOrderSchedule().equalsIgnoreCase("PRN") && prnSection != null) {
                        // The synthetic event id is the section id plus the medication name's hash
                        // code, forced to be non-positive. For example, section id 10 and hash 5
                        // give 15, which becomes -15, while a sum of -40 stays -40. The int
                        // addition wraps on overflow, and equal drug names in one section always
                        // give the same id.
                        fakeMedicalEventID = new Integer(prnSection.getId().intValue() + admin.getMedication().hashCode());
                        if (fakeMedicalEventID.intValue() > 0)
                            fakeMedicalEventID = fakeMedicalEventID.intValue() * -1;

                        // Each drug becomes a read-only, dynamic String child of its section. Its
                        // units description is the order dosage and its graph state is NONE.
                        addLayoutIfNotExists(prnSection, new FlowsheetLayout(fakeMedicalEventID, admin.getMedication(), "String", "", new SerializableValueContainer(new StringValue()), admin.getOrderDosage(), false, true, GraphStateType.NONE, true, true));
                    }
                    else if (medicationSection != null) {
                        fakeMedicalEventID = new Integer(medicationSection.getId().intValue() + admin.getMedication().hashCode());
                        if (fakeMedicalEventID.intValue() > 0)
                            fakeMedicalEventID = fakeMedicalEventID.intValue() * -1;

                        addLayoutIfNotExists(medicationSection, new FlowsheetLayout(fakeMedicalEventID, admin.getMedication(), "String", "", new SerializableValueContainer(new StringValue()), admin.getOrderDosage(), false, true, GraphStateType.NONE, true, true));
                    }
                    else {
                        // Administrations that fit no present section produce neither a reading
                        // nor a child layout.
                        continue;
                    }

                    // The reading id is -1, and the action date-time is used as both the reading
                    // time and the entry time. The action status is the value, the PRN reason is
                    // the comment, and the person who acted is the user name.
                    MedicalEventReading reading = new MedicalEventReading(-1, patientID, fakeMedicalEventID, admin.getMedication(), admin.getActionStatus(), "", "", admin.getActionDateTime(), admin.getPrnReason(), 1, admin.getActionDateTime(), 1, "", admin.getActionBy(), false);
                    SerializableEventReading ser = new SerializableEventReading(reading);

                    SerializableValueContainer svc = new SerializableValueContainer(new StringValue(reading.getMedicalEventDisplayName(), reading.getValue()));
                    ser.setSerializedValue(svc.serialize());
                    readings.add(ser);

                }
            } catch (OvidDomainException ex) {
                throw new FlowsheetConfigurationException(ex);
            } catch (OvidVistaLinkConnectionException ex) {
                throw new FlowsheetConfigurationException(ex);
            }
        }

        try {
            if (labResultSection != null) {
                // Each lab section queries one fixed category string over the same patient and
                // date range. Its readings keep the event ids returned by the lab repository.
                Collection<MedicalEventReading> labReadings = new LabResultRepository(getConnection(), isAFlowsheetStore.FS_CONTEXT).getLabResults(patientID, "LAB RESULTS", beginDate, endDate);
                for(MedicalEventReading reading : labReadings) {
                    SerializableEventReading ser = new SerializableEventReading(reading);

                    SerializableValueContainer svc = new SerializableValueContainer(new StringValue(reading.getMedicalEventDisplayName(), reading.getValue()));
                    ser.setSerializedValue(svc.serialize());
                    readings.add(ser);
                    // The child layout is keyed by the lab reading's own medical event id, so
                    // repeated results for one test add a single child when isParentOf recognizes
                    // it.
                    addLayoutIfNotExists(labResultSection, new FlowsheetLayout(reading.getMedicalEventID(), reading.getMedicalEventDisplayName(), "String", "", new SerializableValueContainer(new StringValue()), "", false, true, GraphStateType.NONE, true, true));
                }
            }

            if (cardiacLabsSection != null) {
                Collection<MedicalEventReading> labReadings = new LabResultRepository(getConnection(), isAFlowsheetStore.FS_CONTEXT).getLabResults(patientID, "CARDIO LABS", beginDate, endDate);
                for(MedicalEventReading reading : labReadings) {
                    SerializableEventReading ser = new SerializableEventReading(reading);

                    SerializableValueContainer svc = new SerializableValueContainer(new StringValue(reading.getMedicalEventDisplayName(), reading.getValue()));
                    ser.setSerializedValue(svc.serialize());
                    readings.add(ser);
                    addLayoutIfNotExists(cardiacLabsSection, new FlowsheetLayout(reading.getMedicalEventID(), reading.getMedicalEventDisplayName(), "String", "", new SerializableValueContainer(new StringValue()), "", false, true, GraphStateType.NONE, true, true));
                }
            }

            if (hematologySection != null) {
                Collection<MedicalEventReading> labReadings = new LabResultRepository(getConnection(), isAFlowsheetStore.FS_CONTEXT).getLabResults(patientID, "HEMATOLOGY", beginDate, endDate);
                for(MedicalEventReading reading : labReadings) {
                    SerializableEventReading ser = new SerializableEventReading(reading);

                    SerializableValueContainer svc = new SerializableValueContainer(new StringValue(reading.getMedicalEventDisplayName(), reading.getValue()));
                    ser.setSerializedValue(svc.serialize());
                    readings.add(ser);
                    addLayoutIfNotExists(hematologySection, new FlowsheetLayout(reading.getMedicalEventID(), reading.getMedicalEventDisplayName(), "String", "", new SerializableValueContainer(new StringValue()), "", false, true, GraphStateType.NONE, true, true));
                }
            }

            if (obgynSection != null) {
                Collection<MedicalEventReading> labReadings = new LabResultRepository(getConnection(), isAFlowsheetStore.FS_CONTEXT).getLabResults(patientID, "OBGYN", beginDate, endDate);
                for(MedicalEventReading reading : labReadings) {
                    SerializableEventReading ser = new SerializableEventReading(reading);

                    SerializableValueContainer svc = new SerializableValueContainer(new StringValue(reading.getMedicalEventDisplayName(), reading.getValue()));
                    ser.setSerializedValue(svc.serialize());
                    readings.add(ser);
                    addLayoutIfNotExists(obgynSection, new FlowsheetLayout(reading.getMedicalEventID(), reading.getMedicalEventDisplayName(), "String", "", new SerializableValueContainer(new StringValue()), "", false, true, GraphStateType.NONE, true, true));
                }
            }
        } catch (OvidDomainException ex) {
            throw new FlowsheetConfigurationException(ex);
        } catch (OvidVistaLinkConnectionException ex) {
            throw new FlowsheetConfigurationException(ex);
        }



        // Only the sections found in this call are cached, in the order medications, PRN, lab
        // result, cardiac labs, hematology, ob/gyn. A patient with no dynamic sections is cached
        // with an empty list.
        Collection<FlowsheetLayout> current = new ArrayList<FlowsheetLayout>();
        synchronized (current) {
            if (medicationSection != null) current.add(medicationSection);
            if (prnSection != null) current.add(prnSection);
            if (labResultSection != null) current.add(labResultSection);
            if (cardiacLabsSection != null) current.add(cardiacLabsSection);
            if (hematologySection != null) current.add(hematologySection);
            if (obgynSection != null) current.add(obgynSection);

            dynamicPatientLayouts.put(patientID, current);
        }

        return readings;
    }

    /**
     * Adds layout as a child of parent unless parent already reports it through isParentOf. An
     * empty child list is added to directly without that check.
     */
    private void addLayoutIfNotExists(FlowsheetLayout parent, FlowsheetLayout layout) {
        if (parent.getChildren().size() == 0) {
            parent.add(layout);
        }
        else {
            if (!parent.isParentOf(layout)) {
                parent.add(layout);
            }
        }
    }

    /**
     * Returns the sections cached by the last dynamic fetch for this patient, or an empty list if
     * none has run. It needs a prior getMedicalEventReadings call for the same patient to return
     * anything.
     */
    public Collection<FlowsheetLayout> getDynamicLayoutsForPatient(String patientID) {
        Collection<FlowsheetLayout> layouts = new ArrayList<FlowsheetLayout>();

        Collection<FlowsheetLayout> stored = dynamicPatientLayouts.get(patientID);
        if (stored != null) {
            // The cached references are copied into a new list, so adding to or removing from the
            // result leaves the cache unchanged; the layout objects themselves are shared.
            layouts.addAll(stored);
        }

        return layouts;
    }

    /**
     * Lists the vital type ids that appear as layout node ids, walking facility, unit and user
     * layouts in that order and narrowing to the target subtree when one is given. Each id is
     * listed once. A connection failure while loading the vital types is rethrown as
     * FlowsheetConfigurationException.
     */
    private Collection<Integer> getVitalsList(String sheet, String target, String facilityID, String unitID, String userID) throws FlowsheetConfigurationException {
        Collection<Integer> list = new ArrayList<Integer>();
        try {
            // Only the key set is used: the ids that count as vitals. The names mapped to them are
            // never read here.
            Map<Integer, String> vitalsMap = VitalsRepository.getTypes(getConnection());

            // First the facility layout.
            FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
            Collection<FlowsheetLayout> facilityLayout = repo.getLayout(sheet, facilityID, "FACILITY", userID);

            for(FlowsheetLayout layout : facilityLayout) {
                if (target == null) {
                    buildVitalsList(list, layout, vitalsMap.keySet());
                }
                else {
                    FlowsheetLayout targetLayout = findTargetLayout(layout, target);
                    if (targetLayout != null)
                        buildVitalsList(list, targetLayout, vitalsMap.keySet());
                }
            }


            // Next the unit layout.
            Collection<FlowsheetLayout> unitLayout = repo.getLayout(sheet, unitID, "UNIT", userID);

            for(FlowsheetLayout layout : unitLayout) {
                if (target == null) {
                    buildVitalsList(list, layout, vitalsMap.keySet());
                }
                else {
                    FlowsheetLayout targetLayout = findTargetLayout(layout, target);
                    if (targetLayout != null)
                        buildVitalsList(list, targetLayout, vitalsMap.keySet());
                }
            }

            // Finally, the user layout.
            Collection<FlowsheetLayout> userLayout = repo.getLayout(sheet, userID, "USER", userID);

            for(FlowsheetLayout layout : userLayout) {
                if (target == null) {
                    buildVitalsList(list, layout, vitalsMap.keySet());
                }
                else {
                    FlowsheetLayout targetLayout = findTargetLayout(layout, target);
                    if (targetLayout != null)
                        buildVitalsList(list, targetLayout, vitalsMap.keySet());
                }
            }

            
            return list;
        } catch (OvidVistaLinkConnectionException ex) {
            throw new FlowsheetConfigurationException(ex);
        }

    }


    /**
     * Adds target's id to list when it is one of the known vital ids and not already present, then
     * recurses into every child. The loop over allVitals compares each id in turn, so each node
     * costs one pass over all vital types.
     */
    private void buildVitalsList(Collection<Integer> list, FlowsheetLayout target, Collection<Integer> allVitals) {
        for(Integer vitalID : allVitals) {
            if (target.getId().equals(vitalID)) {
                if (!list.contains(vitalID)) {
                    list.add(vitalID);
                }
            }
        }

        if (target.hasChildren()) {
            for (FlowsheetLayout child : target.getChildren()) {
                buildVitalsList(list, child, allVitals);
            }
        }
    }

    /**
     * Maps medical-event ids to the layout nodes that define them across facility, unit and user
     * layouts. Because buildTargetMap never overwrites an entry, a facility node beats a unit or
     * user node with the same id, and a unit node beats a user node.
     */
    private Map<Integer, FlowsheetLayout> getReadingMap(String sheet, String target, String facilityID, String unitID, String userID) throws FlowsheetConfigurationException {
        Map<Integer, FlowsheetLayout> readingMap = new TreeMap<Integer, FlowsheetLayout>();

        // First the facility layout.
        FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
        Collection<FlowsheetLayout> facilityLayout = repo.getLayout(sheet, facilityID, "FACILITY", userID);

        for(FlowsheetLayout layout : facilityLayout) {
            if (target == null) {
                buildTargetMap(readingMap, layout);
            }
            else {
                FlowsheetLayout targetLayout = findTargetLayout(layout, target);
                if (targetLayout != null)
                    buildTargetMap(readingMap, targetLayout);
            }
        }

        // Next the unit layout.
        Collection<FlowsheetLayout> unitLayout = repo.getLayout(sheet, unitID, "UNIT", userID);

        for(FlowsheetLayout layout : unitLayout) {
            if (target == null) {
                buildTargetMap(readingMap, layout);
            }
            else {
                FlowsheetLayout targetLayout = findTargetLayout(layout, target);
                if (targetLayout != null)
                    buildTargetMap(readingMap, targetLayout);
            }
        }

        // Finally, the user layout.
        Collection<FlowsheetLayout> userLayout = repo.getLayout(sheet, userID, "USER", userID);

        for(FlowsheetLayout layout : userLayout) {
            if (target == null) {
                buildTargetMap(readingMap, layout);
            }
            else {
                FlowsheetLayout targetLayout = findTargetLayout(layout, target);
                if (targetLayout != null)
                    buildTargetMap(readingMap, targetLayout);
            }
        }

        return readingMap;
    }

    /**
     * Depth-first, pre-order search that returns the first node whose name equals target, checking
     * a node before its children and children in their stored order. It returns null when nothing
     * matches.
     */
    private FlowsheetLayout findTargetLayout(FlowsheetLayout layout, String target) {
        // The name comparison is case-sensitive, unlike the section-name matching used for dynamic
        // layouts.
        if (layout.getName().equals(target)) return layout;

        if (layout.hasChildren()) {
             for (FlowsheetLayout child : layout.getChildren()) {
                FlowsheetLayout found = findTargetLayout(child, target);
                if (found != null)
                    return found;
            }
        }

        return null;
    }

    /**
     * Only nodes flagged as medical events are added. The first node seen for an id is kept, and
     * recursion reaches every descendant whether or not the node itself was added.
     */
    private void buildTargetMap(Map<Integer, FlowsheetLayout> map, FlowsheetLayout target) {
        if (target.isMedicalEvent() && !map.containsKey(target.getId())) {
            map.put(target.getId(), target);
        }

        if (target.hasChildren()) {
            for (FlowsheetLayout child : target.getChildren()) {
                buildTargetMap(map, child);
            }
        }
    }

    private void buildDynamicSectionList(Collection<FlowsheetLayout> list, FlowsheetLayout target) {
        // A node qualifies when its type is "Section" in any case, it is dynamic, and the list
        // does not already contain it by equals. Children are searched even when their parent was
        // added, so nested dynamic sections are collected too.
        if (target.getType().equalsIgnoreCase("Section") && target.isDynamic() && !list.contains(target)) {
            list.add(target);
        }

        if (target.hasChildren()) {
            for (FlowsheetLayout child :target.getChildren()) {
                buildDynamicSectionList(list, child);
            }
        }
    }


    /**
     * Manual exercise of the delegate on a direct connection. It prints the reading-map keys for
     * one target and for whole layouts, the number of readings fetched from a fixed start date to
     * now, and the names of the dynamic sections. Each step builds a new delegate on the same
     * connection.
     */
    public static void main(String[] args) throws FlowsheetConfigurationException, OvidDatabaseException  {
        VistaLinkConnection connection = null;
        try {
            connection = OvidSecureRepository.getDirectConnection("ACCESS_CODE", "VERIFY_CODE");
            Map<Integer, FlowsheetLayout> map = new EventReadingDelegate(connection).getReadingMap("Master", "GI", "1", "1", "1");
            for(Integer i : map.keySet()) {
                System.out.println("got: " + i);
            }

            map = new EventReadingDelegate(connection).getReadingMap("Master", null, "1", "1", "1");
            for(Integer i : map.keySet()) {
                System.out.println("got: " + i);
            }

            Calendar cal = GregorianCalendar.getInstance();
            cal.set(2007, 1, 1);
            Collection<SerializableEventReading> readings = new EventReadingDelegate(connection).getMedicalEventReadings("Main", null, "2", "1", "1", "1", cal.getTime(), new Date());
            System.out.println("got " + readings.size() + " readings");

            Collection<FlowsheetLayout> list = new EventReadingDelegate(connection).getDynamicLayouts("Master", null, "1", "1", "1");
            for(FlowsheetLayout layout : list) {
                System.out.println("Dyanmic: " + layout.getName());
            }
        }
        finally {
            // Runs even when a step throws, so every connection held by the factory is closed
            // before main exits.
            OvidDatabaseConnectionFactory.getInstance().closeAllConnections();
        }
    }
}
