/*
 * Serves flowsheet configuration, readings, encounters, notes and nursing tasks by combining a
 * JDBC data source, used through the repository classes, with VistA RPC calls over VistaLink. The
 * caller's identity lives in a per-thread JAAS Subject that setSubject stores; getDUZ and
 * getConnection derive the user id and the user's authenticated connection from it, so each
 * request thread must call setSubject before using most methods. A static pooled server
 * connection, created in the constructor, feeds location lookups that are cached in static maps
 * shared by every instance. Profile, preference, cumulative and graph-state writes go through
 * FlowsheetConfigurationRepository, keyed by an owner id and an owner type of "USER", "UNIT" or
 * "FACILITY". Readings and notes go through MedicalEventReadingRepository, EventReadingDelegate
 * and TIUNoteRepository.
 */
package com.lanrodex.flowsheet.store.jdbc;

import com.lanrodex.fileman.FMUtil;
import com.lanrodex.flowsheet.configuration.model.DisplayableFlowsheet;
import com.lanrodex.flowsheet.configuration.model.FlowsheetConfigurationException;
import com.lanrodex.flowsheet.configuration.model.FlowsheetConfigurationRepository;
import com.lanrodex.flowsheet.configuration.model.FlowsheetLayout;
import com.lanrodex.flowsheet.configuration.model.GraphStateType;
import com.lanrodex.flowsheet.domain.database.EventNoteHeader;
import com.lanrodex.flowsheet.domain.database.MedicalEvent;
import com.lanrodex.flowsheet.domain.database.MedicalEventReading;
import com.lanrodex.flowsheet.domain.database.MedicalEventReadingRepository;
import com.lanrodex.flowsheet.domain.database.ReferenceRange;
import com.lanrodex.flowsheet.domain.database.ReferenceRangeRepository;
import com.lanrodex.flowsheet.domain.ov.VitalsRepository;
import com.lanrodex.flowsheet.layout.Flowsheet;
import com.lanrodex.flowsheet.layout.FlowsheetDataType;
import com.lanrodex.flowsheet.layout.FlowsheetRowLayout;
import com.lanrodex.flowsheet.model.DateTimeFormats;
import com.lanrodex.flowsheet.model.EventReadingDelegate;
import com.lanrodex.flowsheet.model.FlowClinic;
import com.lanrodex.flowsheet.model.FlowDepartment;
import com.lanrodex.flowsheet.model.FlowEncounter;
import com.lanrodex.flowsheet.model.FlowFacility;
import com.lanrodex.flowsheet.model.FlowUnit;
import com.lanrodex.flowsheet.model.FlowsheetReading;
import com.lanrodex.flowsheet.model.FlowsheetRow;
import com.lanrodex.flowsheet.model.OvidCalendarEvent;
import com.lanrodex.flowsheet.model.SerializableEventReading;
import com.lanrodex.flowsheet.model.domain.NursingTaskList;
import com.lanrodex.flowsheet.model.domain.NursingTaskListItem;
import com.lanrodex.flowsheet.model.domain.NursingTaskListTimeSettings;
import com.lanrodex.flowsheet.model.domain.OvidTimeRange;
import com.lanrodex.flowsheet.model.isAFlowsheetStore;
import com.lanrodex.flowsheet.model.range.EventReferenceRange;
import com.lanrodex.flowsheet.model.type.SerializableValueContainer;
import com.lanrodex.flowsheet.model.type.StringValue;
import com.lanrodex.flowsheet.security.UserSessionCache;
import com.lanrodex.fmdomain.FMHospitalLocation;
import com.lanrodex.fmdomain.FMInstitution;
import com.lanrodex.fmdomain.FMOutpatientEncounter;
import com.lanrodex.fmdomain.FMPatientMovement;
import com.lanrodex.fmdomain.FMTIUDocumentHeader;
import com.lanrodex.ovid.connection.OvidVistaLinkConnectionException;
import com.lanrodex.ovid.database.connection.OvidDatabaseConnectionFactory;
import com.lanrodex.ovid.database.connection.OvidDatabaseException;
import com.lanrodex.ovid.domain.ov.HospitalLocationRepository;
import com.lanrodex.ovid.domain.ov.OutpatientEncounterRepository;
import com.lanrodex.ovid.domain.ov.OvidDomainException;
import com.lanrodex.ovid.domain.ov.PatientMovementRepository;
import com.lanrodex.ovid.domain.ov.TIUNoteRepository;
import com.lanrodex.ovid.ws.service.FlowsheetException;
import com.lanrodex.vistalink.VistaLinkPooledConnection;
import com.lanrodex.vistalink.VistaLinkPooledConnectionFactory;
import com.lanrodex.vistalink.VistaLinkRPCConnection;
import com.lanrodex.vistarpc.RPCException;
import com.lanrodex.vistarpc.RPCResponse;
import com.lanrodex.vistarpc.VistaRPC;

import gov.va.med.exception.FoundationsException;
import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;
import gov.va.med.vistalink.security.VistaKernelPrincipalImpl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Flowsheet data access object backed by VistA and the Ovid database.
 */
public class OvidFlowsheetStore implements isAFlowsheetStore
{
    /**
     * Data source found by JNDI in the constructor and handed to
     * OvidDatabaseConnectionFactory.getInstance, which must succeed or construction fails.
     */
    private DataSource ds = null;
    
    private Logger logger = Logger.getLogger(OvidFlowsheetStore.class);
    
    /**
     * JAAS configuration name used to build the server pool; getVistaJAASName and
     * getHTMLDescription report it.
     */
    private final String jaasName;
    /**
     * JNDI name actually looked up, after a null argument has been replaced by the default.
     */
    private final String theJdbcName;

    /**
     * Per-thread login subject set by setSubject. getDUZ throws FoundationsException("no subject")
     * while it is unset, and getConnection passes whatever is stored, null included, to
     * getKernelPrincipal.
     */
    ThreadLocal<Subject> subject = new ThreadLocal<Subject>();

    /**
     * Static, so every instance shares one pool; each constructor call that builds a pool replaces
     * it, and dispose empties it for all instances.
     */
    private static VistaLinkPooledConnectionFactory serverPool = null;


    /**
     * Connection setup runs in a fixed order: server pool, then JNDI data source, then the
     * database factory, then the session timeout. Only the data source steps can abort
     * construction.
     */
    public OvidFlowsheetStore(String jdbcName, String jaasName,
        String vistaAccessCode, String vistaVerifyCode, String userSessionTimeout)
        throws NamingException
    {
        this.jaasName = jaasName;

        try
        {
            // A failure here is only logged, so serverPool keeps its previous value (null on the
            // first construction); getServerConnection then returns null and the pool-based
            // lookups skip their work.
            serverPool = new VistaLinkPooledConnectionFactory(jaasName, vistaAccessCode, vistaVerifyCode);
        }
        catch (Exception ex)
        {
            java.util.logging.Logger.getLogger(OvidFlowsheetStore.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Logged before defaulting, so a null argument appears in the log as null rather than as
        // the default name.
        logger.debug("using jdbcName of " + jdbcName);
        if (jdbcName == null)
        {
            jdbcName = "jdbc/ovidtest";
        }
        theJdbcName = jdbcName;
        // Lookups are relative to java:comp/env; a missing binding throws NamingException out of
        // the constructor.
        InitialContext initCtx = new InitialContext();
        Context envCtx = (Context) initCtx.lookup("java:comp/env");
        ds = (DataSource) envCtx.lookup(jdbcName);
        try
        {
            // The database exception is rethrown as NamingException with only its message, so the
            // constructor declares a single checked exception type.
            OvidDatabaseConnectionFactory.getInstance(ds);
        }
        catch (OvidDatabaseException ex)
        {

            throw new NamingException(ex.getMessage());

        }

        // The timeout is given in minutes and converted to milliseconds, e.g. "30" gives 30 * 60 *
        // 1000 = 1800000. The long literals keep the product in long arithmetic. A non-numeric
        // value leaves the cache's shelf life unchanged.
        if (userSessionTimeout != null)
        {
            try
            {
                UserSessionCache.getInstance().setShelfLife(Long.parseLong(userSessionTimeout) * 60L * 1000L);
            }
            catch (NumberFormatException ex)
            {
                // ignore
            }
        }

    }

    /**
     * Because serverPool is static, emptying it here affects every instance of this store.
     */
    @Override
    public void dispose()
    {
        if (serverPool != null)
        {
            serverPool.emptyPool();
        }
    }

    /**
     * Builds a fixed HTML status page: the two configured names, then a table of operation names
     * with hard-coded status labels. Nothing in the table is computed from the store's actual
     * state.
     */
    @Override
    public String getHTMLDescription()
    {
        String stubbed = "<font color=\"red\">Stubbed</font>";
        String completed = "<font color=\"green\">Completed</font>";
        String inProgress = "<font color=\"blue\">In Progress</font>";
        String deprecated = "<font color=\"darkgray\">Deprecated, stubbed</font>";

        StringBuilder sb = new StringBuilder("Live data store<br>");
        sb.append("JDBC Name: <b>").append(theJdbcName).append("</b><br>");
        sb.append("VistaLink JAAS Name: <b>").append(jaasName).append("</b><br>");
        sb.append("<hr>");
        sb.append("<table border=\"1\">");
        sb.append("<tr><th>Operation</th><th>Status</th></tr>");
        sb.append("<tr><td>SetCumulativeForFacility</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>SetCumulativeForUnit</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>SetCumulativeForUser</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>SetExpanded</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>SerializeValue</td><td>").append(inProgress).append("</td></tr>");

        sb.append("<tr><td>Login</td><td>").append(completed).append("</td></tr>");
        
        sb.append("<tr><td>UserHasFlowsheetsAccess</td><td>").append(stubbed).append("</td></tr>");

        sb.append("<tr><td>SetFlowsheets</td><td>").append(completed).append("</td></tr>");

        sb.append("<tr><td>GetFacilities</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>GetUnits</td><td>").append(completed).append("</td></tr>");

        sb.append("<tr><td>GetEncounter</td><td>").append(deprecated).append("</td></tr>");
        sb.append("<tr><td>GetEncounters</td><td>").append(completed).append("</td></tr>");

        sb.append("<tr><td>GetPersonalProfile</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>GetFacilityProfile</td><td>").append(completed).append("</td></tr>");

        sb.append("<tr><td>GetUnitProfile</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>GetMasterList</td><td>").append(completed).append("</td></tr>");

        sb.append("<tr><td>SetPersonalProfile</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>SetFacilityProfile</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>SetUnitProfile</td><td>").append(completed).append("</td></tr>");

        sb.append("<tr><td>SetDateTimeFormat</td><td>").append(stubbed).append("</td></tr>");
        sb.append("<tr><td>GetDateTimeFormat</td><td>").append(stubbed).append("</td></tr>");

        sb.append("<tr><td>GetTimeRange</td><td>").append(stubbed).append("</td></tr>");
        sb.append("<tr><td>SetTimeRange</td><td>").append(stubbed).append("</td></tr>");

        sb.append("<tr><td>GetNursingTaskListTimeSettings</td><td>").append(stubbed).append("</td></tr>");
        sb.append("<tr><td>SetNursingTaskListTimeSettings</td><td>").append(stubbed).append("</td></tr>");
        
        sb.append("<tr><td>GetFlowsheets</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>GetFlowsheetData</td><td>").append(inProgress).append("</td></tr>");

        sb.append("<tr><td>GetNursingTaskListItems</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>UpdateNursingTaskListTask</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>RemoveNursingTaskListTask</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>CreateNursingTaskListTask</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>Logout</td><td>").append(completed).append("</td></tr>");
        sb.append("<tr><td>AddSerializedReading</td><td>").append(inProgress).append("</td></tr>");
        sb.append("<tr><td>GetCalendarEvents</td><td>").append(completed).append("</td></tr>");

        sb.append("<tr><td>GetProblemDetail</td><td>").append(completed).append("</td></tr>");

        sb.append("<tr><td>GetAllergyDetail</td><td>").append(completed).append("</td></tr>");
        sb.append("</table>");

        return sb.toString();
    }

    @Override
    public String getVistaJAASName()
    {
        return jaasName;
    }

    /**
     * Returns the authenticated VistaLink connection of the kernel principal bound to this
     * thread's subject. On FoundationsException it logs and returns null, and callers such as
     * VistaLinkRPCConnection and the repositories then receive null.
     */
    public VistaLinkConnection getConnection()
    {
        try
        {
            return VistaKernelPrincipalImpl.getKernelPrincipal(subject.get()).getAuthenticatedConnection();
        }
        catch (FoundationsException ex)
        {
            java.util.logging.Logger.getLogger(OvidFlowsheetStore.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * The returned DUZ string is the owner id for every "USER" configuration row and the user id
     * passed to the RPC-backed helpers.
     */
    private String getDUZ()
        throws FoundationsException
    {
        Subject loginSubject = subject.get();

        // Checked explicitly so an unset subject surfaces as a FoundationsException that callers
        // already catch.
        if (loginSubject == null)
        {
            throw new FoundationsException("no subject");
        }
        VistaKernelPrincipalImpl kernPrinc = VistaKernelPrincipalImpl.getKernelPrincipal(loginSubject);

        return kernPrinc.getUserDemographicValue("KEY_DUZ");
    }


    /**
     * Synchronized on this instance and returns null when no pool exists. Every caller that gets a
     * connection returns it with returnToPool in a finally block.
     */
    private synchronized VistaLinkPooledConnection getServerConnection()
    {
        if (serverPool == null)
        {
            return null;
        }

        return serverPool.getConnection();
    }

    /**
     * Set the subject associated with the current request.
     */
    public void setSubject(Subject subject)
    {
        this.subject.set(subject);
    }

    /**
     * Any positive DUZ grants access; zero and negative values deny it.
     */
    @Override
    public boolean userHasFlowsheetsAccess(double duz)
    {
        return duz > 0.0;
    }

    /**
     * Steps run in order: seed the base tabs if the user has no "Main" tab, validate every stored
     * tab against the request, then update each requested tab. Validation finishes before any
     * update, so a rejected request changes no stored tab, though seeding may already have
     * happened.
     */
    @Override
    public boolean setFlowsheets(Collection<Flowsheet> newSheets)
        throws FlowsheetException
    {
        boolean status = true;
        FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
        try
        {
            String duz = getDUZ();
            // The user's "Main" tab serves as the marker that base tabs exist; when it is missing,
            // all nine base tabs are added.
            DisplayableFlowsheet userMain = repo.findDisplayableFlowsheet("Main", duz, "USER");
            if (userMain == null)
            {
                addBaseFlowsheetsForUser(duz);
            }

            // Only requested titles that already exist for the user are converted, so a new title
            // takes no part in validation.
            Collection<DisplayableFlowsheet> requested = toDisplayableFlowsheet(newSheets, duz, "USER");
            // Each stored tab is compared with every requested tab, and the first rule broken
            // throws FlowsheetException.
            for (DisplayableFlowsheet previous : repo.getFlowsheets(duz, "USER"))
            {
                validateFlowsheet(previous, requested);
            }

            // Display order starts at 10 and grows by 10 for each non-main tab in request order,
            // while main always gets 1.0. E.g. [ED, Main, GU] stores ED=10, Main=1, GU=20, because
            // Main does not advance the counter.
            Double displayOrder = 10.0;
            for (Flowsheet sheet : newSheets)
            {
                String canAddSection = "Yes";
                String canAddReading = "Yes";
                String isActive = (sheet.isActive) ? "Yes" : "No";
                String isMandatory = (sheet.isMandatory) ? "Yes" : "No";
                String isVisible = (sheet.isVisible) ? "Yes" : "No";
                // The title match ignores case, and the main tab is always stored as unable to add
                // sections or readings.
                if ("main".equalsIgnoreCase(sheet.title))
                {
                    canAddReading = "No";
                    canAddSection = "No";

                    repo.updateDisplayableFlowsheet(sheet.title, canAddSection, canAddReading, isActive, isMandatory, isVisible, duz, "USER", 1.0);
                    continue;
                }

                repo.updateDisplayableFlowsheet(sheet.title, canAddSection, canAddReading, isActive, isMandatory, isVisible, duz, "USER", displayOrder);
                displayOrder = displayOrder + 10.0;
            }

            // status is never changed, so the method either returns true or throws.
            return status;
        }
        catch (FoundationsException ex)
        {
            throw new FlowsheetException(ex);
        }
        catch (FlowsheetConfigurationException e)
        {
            throw new FlowsheetException(e);
        }


    }

    /**
     * Seeds a user's nine default tabs, each with its own repository instance. Main passes "Yes"
     * in every flag position, while the other eight pass "No" in the fourth and fifth positions.
     */
    private void addBaseFlowsheetsForUser(String duz)
        throws FlowsheetConfigurationException
    {
        new FlowsheetConfigurationRepository().addDisplayableFlowsheet("Main", "Yes", "Yes", "Yes", "Yes", "Yes", duz, "USER");
        new FlowsheetConfigurationRepository().addDisplayableFlowsheet("ED", "Yes", "Yes", "No", "No", "Yes", duz, "USER");
        new FlowsheetConfigurationRepository().addDisplayableFlowsheet("Musculoskeletal", "Yes", "Yes", "No", "No", "Yes", duz, "USER");
        new FlowsheetConfigurationRepository().addDisplayableFlowsheet("GU", "Yes", "Yes", "No", "No", "Yes", duz, "USER");
        new FlowsheetConfigurationRepository().addDisplayableFlowsheet("GI", "Yes", "Yes", "No", "No", "Yes", duz, "USER");
        new FlowsheetConfigurationRepository().addDisplayableFlowsheet("Pulmonary", "Yes", "Yes", "No", "No", "Yes", duz, "USER");
        new FlowsheetConfigurationRepository().addDisplayableFlowsheet("Cardiovascular", "Yes", "Yes", "No", "No", "Yes", duz, "USER");
        new FlowsheetConfigurationRepository().addDisplayableFlowsheet("Neurology", "Yes", "Yes", "No", "No", "Yes", duz, "USER");
        new FlowsheetConfigurationRepository().addDisplayableFlowsheet("Endocrine", "Yes", "Yes", "No", "No", "Yes", duz, "USER");
    }

    /**
     * Checks one stored tab against all requested tabs. With the same id, the display name must
     * match ignoring case; a mandatory tab must stay mandatory and visible; a non-mandatory tab
     * cannot become mandatory. With a different id, an equal name (ignoring case) counts as an
     * attempt to change the id.
     */
    private void validateFlowsheet(DisplayableFlowsheet previousFlowsheet, Collection<DisplayableFlowsheet> flowsheets)
        throws FlowsheetException
    {

        for (DisplayableFlowsheet flowsheet : flowsheets)
        {
            if (flowsheet.getId().equals(previousFlowsheet.getId()))
            {
                // E.g. stored id 7 "GU" and requested id 7 "gu" pass, but requested id 7 "Renal"
                // throws.
                if (!flowsheet.getDisplayName().equalsIgnoreCase(previousFlowsheet.getDisplayName()))
                {
                    throw new FlowsheetException("The name of a tab cannot be changed.  Attempt to change " + previousFlowsheet.getDisplayName() + " to " + flowsheet.getDisplayName() + " failed.");
                }
                // Visibility is enforced only for tabs that were already mandatory; a
                // non-mandatory tab may be hidden freely.
                if (previousFlowsheet.isMandatory())
                {
                    if (!flowsheet.isMandatory())
                    {
                        throw new FlowsheetException("Attempt to change tab " + flowsheet.getDisplayName() + " from mandatory to non-mandatory has failed.");
                    }
                    if (!flowsheet.isVisible())
                    {
                        throw new FlowsheetException("Mandatory tab " + flowsheet.getDisplayName() + " cannot be set to invisible.");
                    }
                }
                else
                {
                    if (flowsheet.isMandatory())
                    {
                        throw new FlowsheetException("Attempt to change tab " + flowsheet.getDisplayName() + " from non-mandatory to mandatory has failed.");
                    }
                }
            }
            else
            {
                // E.g. stored id 7 "GU" and requested id 9 "GU" throws, reporting a change from 7
                // to 9.
                if (flowsheet.getDisplayName().equalsIgnoreCase(previousFlowsheet.getDisplayName()) && !flowsheet.getId().equals(previousFlowsheet.getId()))
                {
                    throw new FlowsheetException("Attempt to change id of " + previousFlowsheet.getDisplayName() + " from " + previousFlowsheet.getId() + " to " + flowsheet.getId() + " has failed");
                }
            }
        }
    }

    /**
     * Builds DisplayableFlowsheet objects that merge stored and requested data. Id, name, display
     * name and the add-section/add-reading flags come from the stored row; active, mandatory and
     * visible come from the request; the type is always "Flowsheet". Titles with no stored row are
     * dropped.
     */
    private Collection<DisplayableFlowsheet> toDisplayableFlowsheet(Collection<Flowsheet> flowsheets, String owner, String ownerType)
        throws FlowsheetConfigurationException
    {
        FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
        Collection<DisplayableFlowsheet> displayableFlowsheets = new ArrayList<DisplayableFlowsheet>();
        for (Flowsheet flowsheet : flowsheets)
        {
            DisplayableFlowsheet temp = repo.findDisplayableFlowsheet(flowsheet.title, owner, ownerType);
            if (temp != null)
            {
                displayableFlowsheets.add(new DisplayableFlowsheet(temp.getId(), temp.getName(), temp.getDisplayName(), "Flowsheet",
                    owner, ownerType, temp.canAddSection(), temp.canAddReading(), flowsheet.isActive, flowsheet.isMandatory, flowsheet.isVisible));
            }
        }

        return displayableFlowsheets;
    }

    /**
     * Location caches keyed by location name and shared by all instances. unitMap and clinicMap
     * map names to departments, facilityMap maps institution IEN to facility, and unitFacilityMap
     * maps a unit name to its facility. buildMaps fills them once.
     */
    private static Map<String, FlowUnit> unitMap = new HashMap<String, FlowUnit>();
    private static Map<String, FlowClinic> clinicMap = new HashMap<String, FlowClinic>();
    private static Map<String, FlowFacility> facilityMap = new HashMap<String, FlowFacility>();
    private static Map<String, FlowFacility> unitFacilityMap = new HashMap<String, FlowFacility>();

    /**
     * Loads locations only while unitMap is empty. If no pool exists or no "W" locations are
     * found, the maps stay empty and a later call tries again. When two locations share a name,
     * the later one overwrites the earlier one.
     */
    private synchronized void buildMaps()
    {
        if (unitMap.size() == 0)
        {
            VistaLinkPooledConnection conn = null;
            try
            {
                conn = getServerConnection();
                if (conn != null)
                {
                    HospitalLocationRepository repo = new HospitalLocationRepository(conn);
                    // "W" locations become units, each linked to its institution's facility.
                    Collection<FMHospitalLocation> locations = repo.getHospitalLocationsByType("W");
                    for (FMHospitalLocation location : locations)
                    {
                        unitMap.put(location.getName(), new FlowUnit(location.getIEN(), location.getName()));
                        // Each distinct institution is fetched once, then reused from facilityMap
                        // for later units of the same institution.
                        String instNum = location.getInstitution().toString();
                        FlowFacility facility = facilityMap.get(instNum);
                        if (facility == null)
                        {
                            FMInstitution inst = repo.getInstitutionByIEN(instNum);
                            facility = new FlowFacility(inst.getIEN(), inst.getName());
                            facilityMap.put(inst.getIEN(), facility);
                        }
                        unitFacilityMap.put(location.getName(), facility);
                    }
                    // "C" locations become clinics and get no facility entry, so outpatient
                    // encounters at clinics carry a null facility in getEncounters.
                    locations = repo.getHospitalLocationsByType("C");
                    for (FMHospitalLocation location : locations)
                    {
                        clinicMap.put(location.getName(), new FlowClinic(location.getIEN(), location.getName()));
                    }
                }
            }
            catch (OvidDomainException ex)
            {
                logger.error(ex);
            }
            finally
            {
                if (conn != null)
                {
                    conn.returnToPool();
                }
            }
        }
    }
    /**
     * Static cache of the facility collection, assigned once and shared across instances.
     */
    private static Collection<FlowFacility> facilities = null;

    /**
     * Data for the facility dropdown
     * @return collection of facilities
     */
    @Override
    public synchronized Collection<FlowFacility> getFacilities()
    {
        // The first call fills the maps and stores facilityMap.values(). That is a live HashMap
        // view, so the cache reflects the map's contents and is never reassigned.
        if (facilities == null)
        {
            buildMaps();
            facilities = facilityMap.values();
        }

        return facilities;
    }

    /**
     * Static cache of the unit collection, filled the same way as facilities.
     */
    private static Collection<FlowUnit> units = null;

    /**
     * Data for the unit dropdown
     * @return collection of units
     */
    @Override
    public synchronized Collection<FlowUnit> getUnits()
    {
        // Stores unitMap.values() as a live view after the maps are built, so the iteration order
        // follows the HashMap.
        if (units == null)
        {
            buildMaps();
            units = unitMap.values();
        }

        return units;
    }

    /**
     * Data for the encounter text
     * @return FlowEncounter instance
     */
    @Override
    @Deprecated
    public FlowEncounter getEncounter(String patientDFN)
    {
        getUnits();
        getFacilities();
        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();
        return new FlowEncounter(facilities.iterator().next(), units.iterator().next(), true, now, "ADMISSION");
    }

    /**
     * Merges the patient's inpatient movements and outpatient encounters into one list, sorted by
     * date ascending. A pool or domain failure yields whatever was collected before it, still
     * sorted.
     */
    @Override
    public Collection<FlowEncounter> getEncounters(String patientDFN)
    {
        // The location maps must be filled before the names from the movements and encounters can
        // be looked up.
        buildMaps();

        VistaLinkPooledConnection conn = null;
        ArrayList<FlowEncounter> retVal = new ArrayList<FlowEncounter>();
        try
        {
            conn = getServerConnection();
            if (conn != null)
            {
                PatientMovementRepository moveRepos = new PatientMovementRepository(conn);
                Collection<FMPatientMovement> movements = moveRepos.getPatientMovementByPatientDFN(patientDFN);
                for (FMPatientMovement movement : movements)
                {
                    // The value of field ".06" is the location name used as the key. A name
                    // missing from the caches produces an encounter with a null facility and a
                    // null department.
                    String unitName = movement.getValue(".06");
                    retVal.add(new FlowEncounter(unitFacilityMap.get(unitName), unitMap.get(unitName), true, movement.getDateTime(), movement.getTransaction()));
                }

                OutpatientEncounterRepository encRepos = new OutpatientEncounterRepository(conn);
                Collection<FMOutpatientEncounter> encounters = encRepos.getOutpatientEncounterByPatientDFN(patientDFN);
                for (FMOutpatientEncounter encounter : encounters)
                {
                    // The location name of field ".04" is tried as a clinic first; only when it is
                    // not a clinic is it looked up as a unit with that unit's facility.
                    String locationName = encounter.getValue(".04");
                    FlowDepartment dept = clinicMap.get(locationName);
                    FlowFacility facility = null;
                    if (dept == null)
                    {
                        dept = unitMap.get(locationName);
                        facility = unitFacilityMap.get(locationName);
                    }
                    // Outpatient entries are marked not inpatient and carry the fixed transaction
                    // label "DATE".
                    retVal.add(new FlowEncounter(facility, dept, false, encounter.getDate(), "DATE"));
                }

            }
        }
        catch (OvidDomainException ex)
        {
            logger.error(ex);
        }
        finally
        {
            if (conn != null)
            {
                conn.returnToPool();
            }
        }

        // Ascending order is required by findMostRecentInpatientEncounter, which reverses this
        // list to scan from newest to oldest.
        Collections.sort(retVal, new Comparator<FlowEncounter>()
        {
            @Override
            public int compare(FlowEncounter first, FlowEncounter second)
            {
                return first.date.compareTo(second.date);
            }
        });

        return retVal;
    }

    /**
     * Converts a list of stored layouts into client row layouts, keeping their order. Each element
     * is converted recursively with its children by the single-item overload.
     */
    private Collection<FlowsheetRowLayout> toRowLayout(Collection<FlowsheetLayout> flowsheetLayouts)
    {
        Collection<FlowsheetRowLayout> flowsheetRowLayouts = null;
        if (flowsheetLayouts != null && flowsheetLayouts.size() > 0)
        {
            flowsheetRowLayouts = new ArrayList<FlowsheetRowLayout>(flowsheetLayouts.size());
        }
        else
        {
            flowsheetRowLayouts = new ArrayList<FlowsheetRowLayout>();
        }

        for (FlowsheetLayout flowsheetLayout : flowsheetLayouts)
        {
            flowsheetRowLayouts.add(toRowLayout(flowsheetLayout));
        }

        return flowsheetRowLayouts;
    }

    /**
     * Copies one stored layout into a row layout, turning the id into a string and the type name
     * into FlowsheetDataType, then appends converted children depth-first so the tree shape is
     * kept.
     */
    private FlowsheetRowLayout toRowLayout(FlowsheetLayout flowsheetLayout)
    {
        FlowsheetRowLayout flowsheetRowLayout = new FlowsheetRowLayout(flowsheetLayout.getId().toString(), flowsheetLayout.getName(), flowsheetLayout.getUnitsDescription(),
            FlowsheetDataType.fromString(flowsheetLayout.getType()), flowsheetLayout.getValueQualifier(),
            flowsheetLayout.getSerializableValueContainer(),
            flowsheetLayout.isCumulative(), flowsheetLayout.isExpanded(), flowsheetLayout.getGraphState(),
            flowsheetLayout.isReadOnly(), flowsheetLayout.isDynamic());
        if (flowsheetLayout.hasChildren())
        {
            for (FlowsheetLayout child : flowsheetLayout.getChildren())
            {
                flowsheetRowLayout.add(toRowLayout(child));
            }
        }
        return flowsheetRowLayout;
    }

    /**
     * Converts client row layouts back to stored layouts in order, each with a database lookup
     * through the single-item overload.
     */
    private Collection<FlowsheetLayout> toFlowsheetLayout(Collection<FlowsheetRowLayout> flowsheetRowLayouts)
        throws FlowsheetConfigurationException
    {
        Collection<FlowsheetLayout> flowsheetLayouts = null;
        if (flowsheetRowLayouts != null && flowsheetRowLayouts.size() > 0)
        {
            flowsheetLayouts = new ArrayList<FlowsheetLayout>(flowsheetRowLayouts.size());
        }
        else
        {
            flowsheetLayouts = new ArrayList<FlowsheetLayout>();
        }

        for (FlowsheetRowLayout flowsheetRowLayout : flowsheetRowLayouts)
        {
            flowsheetLayouts.add(toFlowsheetLayout(flowsheetRowLayout));
        }

        return flowsheetLayouts;
    }

    /**
     * Merges one client row with database data. Name, type, value qualifier, value container and
     * units come from the stored item, or from the medical event with the same id when no item
     * exists; cumulative, expanded, graph state, read-only and dynamic come from the client row.
     */
    private FlowsheetLayout toFlowsheetLayout(FlowsheetRowLayout flowsheetRowLayout)
        throws FlowsheetConfigurationException
    {
        logger.debug("converting FlowsheetRowLayout with id " + flowsheetRowLayout.getId() + " named " + flowsheetRowLayout.getTitle());
        FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();

        FlowsheetLayout layoutFromDatabase = repo.getFlowsheetItemByID(flowsheetRowLayout.getId());
        if (layoutFromDatabase == null)
        {
            try
            {
                MedicalEventReadingRepository medRepo = new MedicalEventReadingRepository();
                // The row id must parse as an integer here; otherwise new Integer throws an
                // unchecked NumberFormatException that is not converted.
                MedicalEvent medEvent = medRepo.findMedicalEvent(new Integer(flowsheetRowLayout.getId()));
                // The medical event's name and data type fill the name and type slots. The other
                // values are defaults.
                layoutFromDatabase = new FlowsheetLayout(medEvent.getId(), medEvent.getName(), medEvent.getDataType(), medEvent.getValueQualifier(), medEvent.getSerializableValueContainer(), medEvent.getUnitsDescription(), false, true, GraphStateType.NONE, false, false);
            }
            catch (OvidDatabaseException e)
            {
                throw new FlowsheetConfigurationException(e);
            }

        }
        logger.debug("got layhout from database as: " + layoutFromDatabase.toString());
        // Builds a fresh layout rather than changing layoutFromDatabase, so the database fields
        // and client flags combine in one object.
        FlowsheetLayout flowsheetLayout = new FlowsheetLayout(layoutFromDatabase.getId(), layoutFromDatabase.getName(), layoutFromDatabase.getType(),
            layoutFromDatabase.getValueQualifier(), layoutFromDatabase.getSerializableValueContainer(), layoutFromDatabase.getUnitsDescription(),
            flowsheetRowLayout.getCumulative(), flowsheetRowLayout.getExpanded(), flowsheetRowLayout.getGraphState(),
            flowsheetRowLayout.getReadOnly(), flowsheetRowLayout.getDynamic());

        // Children are converted recursively, each with its own lookup, so a deep tree costs one
        // database query per node.
        if (flowsheetRowLayout.isParent())
        {
            for (FlowsheetRowLayout child : flowsheetRowLayout.getChildren())
            {
                flowsheetLayout.add(toFlowsheetLayout(child));
            }
        }

        return flowsheetLayout;
    }

    /**
     * Reads the layout stored under the user's DUZ for the given title. Any error is logged and
     * null is returned, not an empty list.
     */
    @Override
    public Collection<FlowsheetRowLayout> getPersonalProfile(String title)
    {
        Collection<FlowsheetRowLayout> layout = null;
        try
        {
            String userID = getDUZ();

            layout = toRowLayout(new FlowsheetConfigurationRepository().getLayout(title, userID, "USER", userID));

        }
        catch (FoundationsException ex)
        {
            java.util.logging.Logger.getLogger(OvidFlowsheetStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (FlowsheetConfigurationException ex)
        {
            logger.error(ex);
        }


        return layout;
    }

    /**
     * Reads the layout stored for the facility id with owner type "FACILITY"; on error it logs and
     * returns null.
     */
    @Override
    public Collection<FlowsheetRowLayout> getFacilityProfile(FlowFacility facility, String title)
    {
        Collection<FlowsheetRowLayout> layout = null;
        try
        {
            layout = toRowLayout(new FlowsheetConfigurationRepository().getLayout(title, facility.id, "FACILITY", "1"));
        }
        catch (FlowsheetConfigurationException ex)
        {
            logger.error(ex);
        }

        return layout;
    }

    /**
     * Same as getFacilityProfile but keyed by the unit id and owner type "UNIT".
     */
    @Override
    public Collection<FlowsheetRowLayout> getUnitProfile(FlowUnit unit, String title)
    {
        Collection<FlowsheetRowLayout> layout = null;

        try
        {
            layout = toRowLayout(new FlowsheetConfigurationRepository().getLayout(title, unit.id, "UNIT", "1"));
        }
        catch (FlowsheetConfigurationException ex)
        {
            logger.error(ex);
        }
        return layout;
    }

    /**
     * Returns the "Master" layout of whichever facility comes first in the cache's iteration
     * order; an empty cache throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public Collection<FlowsheetRowLayout> getMasterList()
    {
        Collection<FlowFacility> facilities = getFacilities();
        return getFacilityProfile((FlowFacility) facilities.toArray()[0], "Master");
    }

    /**
     * Replaces the user's layout for a title. The old layout is deleted first, a displayable
     * flowsheet is created if missing, a head row is written with parent 0, then each top-level
     * layout is written under the head's id. Repository or identity errors are rethrown as
     * RuntimeException after the delete has already run.
     */
    @Override
    public void setPersonalProfile(final String title, Collection<FlowsheetRowLayout> layouts)
    {
        FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
        try
        {
            String userID = getDUZ();
            repo.deletePreviousLayout(title, userID, "USER");
            // The find is repeated after the add so the head row can use the id the repository
            // assigned.
            DisplayableFlowsheet displayableFlowsheet = repo.findDisplayableFlowsheet(title, userID, "USER");
            if (displayableFlowsheet == null)
            {
                repo.addDisplayableFlowsheet(title,"Yes", "Yes", "Yes", "Yes", "Yes", userID, "USER");
                displayableFlowsheet = repo.findDisplayableFlowsheet(title, userID, "USER");
            }

            // The head row stands for the tab itself: it takes the tab's id, display name and
            // type, with empty qualifier and units, a string value container, expanded set, and no
            // graph.
            FlowsheetLayout head = new FlowsheetLayout(displayableFlowsheet.getId(), displayableFlowsheet.getDisplayName(), displayableFlowsheet.getType(), "", new SerializableValueContainer(new StringValue()), "", false, true, GraphStateType.NONE, false, false);
            // Parent id 0 marks the head as the top of this title's layout.
            repo.addLayout(head, userID, "USER", title, 0);
            Collection<FlowsheetLayout> flowsheetLayouts = toFlowsheetLayout(layouts);
            for (FlowsheetLayout flowsheetLayout : flowsheetLayouts)
            {
                // Each converted layout is attached to the head in memory and stored with the
                // head's id as its parent.
                head.add(flowsheetLayout);
                repo.addLayout(flowsheetLayout, userID, "USER", title, head.getId());
            }
        }
        catch (FoundationsException e)
        {
            throw new RuntimeException(e);
        }
        catch (FlowsheetConfigurationException e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * Non-admin callers return silently, with nothing written and no error. Otherwise it follows
     * the same delete, create, head and children sequence as setPersonalProfile, keyed by the
     * facility id.
     */
    @Override
    public void setFacilityProfile(FlowFacility facility, String title, Collection<FlowsheetRowLayout> layouts)
    {
        if(!isAdmin()){
            return;
        }
        FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
        try
        {
            repo.deletePreviousLayout(title, facility.id, "FACILITY");
            DisplayableFlowsheet displayableFlowsheet = repo.findDisplayableFlowsheet(title, facility.id, "FACILITY");
            if (displayableFlowsheet == null)
            {
                repo.addDisplayableFlowsheet(title,"Yes", "Yes", "Yes", "Yes", "Yes", facility.id, "FACILITY");
                displayableFlowsheet = repo.findDisplayableFlowsheet(title, facility.id, "FACILITY");
            }

            FlowsheetLayout head = new FlowsheetLayout(displayableFlowsheet.getId(), displayableFlowsheet.getDisplayName(), displayableFlowsheet.getType(), "", new SerializableValueContainer(new StringValue()), "", false, true, GraphStateType.NONE, false, false);
            repo.addLayout(head, facility.id, "FACILITY", title, 0);
            Collection<FlowsheetLayout> flowsheetLayouts = toFlowsheetLayout(layouts);
            for (FlowsheetLayout flowsheetLayout : flowsheetLayouts)
            {
                head.add(flowsheetLayout);
                repo.addLayout(flowsheetLayout, facility.id, "FACILITY", title, head.getId());
            }
        }
        catch (FlowsheetConfigurationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks the "MSCFLOW INFO" RPC about the current DUZ and treats the caller as admin only when
     * the first '^' field of the reply equals "2". E.g. "2^x" gives true and "1^x" gives false.
     * Any FoundationsException or RPCException gives false.
     */
    private boolean isAdmin()
    {
        try
        {
            // Runs on the user's own authenticated connection, not a pooled one.
           VistaLinkRPCConnection rpcConnection = new VistaLinkRPCConnection(getConnection());
           rpcConnection.setContext(FS_CONTEXT);
            VistaRPC rpc = new VistaRPC("MSCFLOW INFO", RPCResponse.ResponseType.SINGLE_VALUE);
            // A missing subject makes getDUZ throw here, which ends in false rather than an error.
            rpc.setParam(1, getDUZ());//params
            rpc.setParam(2, "");//params

            RPCResponse response = rpcConnection.execute(rpc);
            String item = response.getString();
            String parts[] = item.split("\\^");
            if(parts.length < 1){
                return false;
            }
            return parts[0].equals("2");
        }
        catch (FoundationsException ex)
        {
            java.util.logging.Logger.getLogger(OvidFlowsheetStore.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        catch (RPCException ex)
        {
            java.util.logging.Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

    }

    /**
     * Unit version of setFacilityProfile: an admin check, then delete and rewrite keyed by the
     * unit id with owner type "UNIT".
     */
    @Override
    public void setUnitProfile(FlowUnit unit, String title, Collection<FlowsheetRowLayout> layouts)
    {
        if(!isAdmin()){
            return;
        }
        FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
        try
        {
            repo.deletePreviousLayout(title, unit.id, "UNIT");
            DisplayableFlowsheet displayableFlowsheet = repo.findDisplayableFlowsheet(title, unit.id, "UNIT");
            if (displayableFlowsheet == null)
            {
                repo.addDisplayableFlowsheet(title,"Yes", "Yes", "Yes", "Yes", "Yes", unit.id, "UNIT");
                displayableFlowsheet = repo.findDisplayableFlowsheet(title, unit.id, "UNIT");
            }
            FlowsheetLayout head = new FlowsheetLayout(displayableFlowsheet.getId(), displayableFlowsheet.getDisplayName(), displayableFlowsheet.getType(), "", new SerializableValueContainer(new StringValue()), "", false, true, GraphStateType.NONE, false, false);
            repo.addLayout(head, unit.id, "UNIT", title, 0);
            Collection<FlowsheetLayout> flowsheetLayouts = toFlowsheetLayout(layouts);
            for (FlowsheetLayout flowsheetLayout : flowsheetLayouts)
            {
                head.add(flowsheetLayout);
                repo.addLayout(flowsheetLayout, unit.id, "UNIT", title, head.getId());
            }
        }
        catch (FlowsheetConfigurationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Preference key under which each user's date/time formats are stored as JSON.
     */
    private final String dateTimeFormatsKey = "DateTimeFormats";

    /**
     * Saves the formats as JSON for the current DUZ, with each failure only logged.
     */
    @Override
    public void setDateTimeFormat(DateTimeFormats dateTimeFormat)
    {
        try
        {
            String userID = getDUZ();
            new FlowsheetConfigurationRepository().addOrUpdateFlowsheetUserPreference(userID, dateTimeFormatsKey, dateTimeFormat.toJSON().toString());
        }
        catch (FlowsheetConfigurationException ex)
        {
            logger.error(ex);
        }
        catch (FoundationsException ex)
        {
            logger.error(ex);
        }

    }

    /**
     * Starts from a default DateTimeFormats and fills it from the stored JSON. On any error the
     * object created at the start is returned.
     */
    @Override
    public DateTimeFormats getDateTimeFormat()
    {
        DateTimeFormats dtf = new DateTimeFormats();
        try
        {
            String userID = getDUZ();
            String value = new FlowsheetConfigurationRepository().getFlowsheetUserPreference(userID, dateTimeFormatsKey);

            dtf.fromJSON(value);
        }
        catch (OvidDomainException ex)
        {
            logger.error(ex);
        }
        catch (FlowsheetConfigurationException ex)
        {
            logger.error(ex);
        }
        catch (FoundationsException ex)
        {
            logger.error(ex);
        }
        return dtf;
    }

    /**
     * Preference key under which each user's time range is stored as JSON.
     */
    private final String timeRangeKey = "TimeRange";

    /**
     * Loads the current user's time range from JSON; on failure the object created at the start is
     * returned.
     */
    @Override
    public OvidTimeRange getTimeRange()
    {
        OvidTimeRange ovidTimeRange = new OvidTimeRange();
        try
        {
            String userID = getDUZ();
            String value = new FlowsheetConfigurationRepository().getFlowsheetUserPreference(userID, timeRangeKey);

            ovidTimeRange.fromJSON(value);

        }
        catch (OvidDomainException ex)
        {
            logger.error(ex);
        }
        catch (FlowsheetConfigurationException ex)
        {
            logger.error(ex);
        }
        catch (FoundationsException ex)
        {
            logger.error(ex);
        }
        return ovidTimeRange;
    }

    /**
     * Saves the range as JSON for the current DUZ, with each failure only logged.
     */
    @Override
    public void setTimeRange(OvidTimeRange range)
    {
        try
        {
            String userID = getDUZ();
            new FlowsheetConfigurationRepository().addOrUpdateFlowsheetUserPreference(userID, timeRangeKey, range.toJSON().toString());
        }
        catch (FlowsheetConfigurationException ex)
        {
            logger.error(ex);
        }
        catch (FoundationsException ex)
        {
            logger.error(ex);
        }
    }

    /**
     * userDuz and flowsheetId are ignored, so every flowsheet shares the one range of the thread's
     * user.
     */
    @Override
    public OvidTimeRange getTimeRange(double userDuz, String flowsheetId)
    {
        return getTimeRange();
    }

    /**
     * userDuz and flowsheetId are ignored here too, so saving for one flowsheet changes the range
     * for all.
     */
    @Override
    public void setTimeRange(double userDuz, String flowsheetId, OvidTimeRange range)
    {
        setTimeRange(range);
    }

    /**
     * Preference key under which each user's nursing task list time settings are stored as JSON.
     */
    private final String nursingTaskListTimeSettingsKey = "NursingTaskListTimeSettings";

    /**
     * userDuz is ignored; settings are read for the thread's DUZ, and on failure the object
     * created at the start is returned.
     */
    @Override
    public NursingTaskListTimeSettings getNursingTaskListTimeSettings(double userDuz)
    {
        NursingTaskListTimeSettings nursingTaskListTimeSettings = new NursingTaskListTimeSettings();
        try
        {
            String userID = getDUZ();
            String value = new FlowsheetConfigurationRepository().getFlowsheetUserPreference(userID, nursingTaskListTimeSettingsKey);

            nursingTaskListTimeSettings.fromJSON(value);
        }
        catch (OvidDomainException ex)
        {
            logger.error(ex);
        }
        catch (FlowsheetConfigurationException ex)
        {
            logger.error(ex);
        }
        catch (FoundationsException ex)
        {
            logger.error(ex);
        }

        return nursingTaskListTimeSettings;
    }

    /**
     * userDuz is ignored; settings are saved for the thread's DUZ, with each failure only logged.
     */
    @Override
    public void setNursingTaskListTimeSettings(double userDuz, NursingTaskListTimeSettings settings)
    {
        try
        {
            String userID = getDUZ();
            new FlowsheetConfigurationRepository().addOrUpdateFlowsheetUserPreference(userID, nursingTaskListTimeSettingsKey, settings.toJSON().toString());
        }
        catch (OvidDomainException ex)
        {
            logger.error(ex);
        }
        catch (FlowsheetConfigurationException ex)
        {
            logger.error(ex);
        }
        catch (FoundationsException ex)
        {
            logger.error(ex);
        }

    }

    /**
     * Data for flowsheet tabs
     * @return collection of flowsheet tabs
     */
    @Override
    public Collection<Flowsheet> getFlowsheets(double duzToIgnore)
        throws FlowsheetException
    {
        try
        {
            String duz = getDUZ();
            FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
            Collection<DisplayableFlowsheet> displayableFlowsheets = repo.getFlowsheets(duz, "USER");
            if (displayableFlowsheets == null || displayableFlowsheets.size() == 0)
            {
                // The cache is filled on demand so the facility fallback has an entry to read.
                if (facilities == null)
                {
                    facilities = getFacilities();
                }
                FlowFacility flowFacility = (FlowFacility) facilities.toArray()[0];
                displayableFlowsheets = repo.getFlowsheets(flowFacility.id, "FACILITY");
            }

            Collection<Flowsheet> flowsheets = new ArrayList<Flowsheet>(displayableFlowsheets.size());
            for (DisplayableFlowsheet displayableFlowsheet : displayableFlowsheets)
            {
                flowsheets.add(new Flowsheet(displayableFlowsheet.getId().toString(), displayableFlowsheet.getDisplayName(), displayableFlowsheet.isActive(), displayableFlowsheet.isVisible(), displayableFlowsheet.isMandatory()));
            }

            return flowsheets;
        }
        catch (FoundationsException ex)
        {
            logger.error(ex);
            throw new FlowsheetException(ex);
        }
        catch (FlowsheetConfigurationException ex)
        {
            logger.error(ex);
            throw new FlowsheetException(ex);
        }

    }

    /**
     * Data for the main flowsheet grid
     * @return collection of rows representing data for the main flowsheet grid
     */
    @Override
    public Collection<FlowsheetRow> getReadings(String patientId, Date beginDate, Date endDate)
    {
        // The database readings and the VistA vitals of the patient, one row per medical event.
        Map<Integer, FlowsheetRow> rows = new TreeMap<Integer, FlowsheetRow>();
        try
        {
            Collection<MedicalEventReading> readings = new MedicalEventReadingRepository().findMedicalEventReadingsForPatient(patientId, beginDate, endDate);
            // VistA vitals are added to the database readings and grouped the same way, by their
            // medical event ids.
            readings.addAll(new VitalsRepository(getConnection(), FS_CONTEXT).getVitalsByPatientDFN(patientId, beginDate, endDate));
            for (MedicalEventReading reading : readings)
            {
                String rowId = reading.getMedicalEventID().toString();
                if (!rows.containsKey(reading.getMedicalEventID()))
                {
                    rows.put(reading.getMedicalEventID(), new FlowsheetRow(rowId));
                }
                rows.get(reading.getMedicalEventID()).add(new FlowsheetReading(reading.getId().toString(), rowId, reading.getValue(), reading.getReadingDateTime()));
            }
        }
        catch (OvidDatabaseException | OvidDomainException | OvidVistaLinkConnectionException ex)
        {
            throw new RuntimeException(ex);
        }

        return new ArrayList<FlowsheetRow>(rows.values());
    }

    /**
     * Data for the Nursing Task List
     * @return collection of rows representing data for the Nursing Task List
     */
    @Override
    public Collection<NursingTaskListItem> getNursingTaskListItems(String patientDfn, Date startDate, Date stopDate)
    {
        // Uses both the user's connection and a pooled server connection. The pooled one is
        // returned in finally, and a missing subject makes the method return null.
        VistaLinkPooledConnection conn = getServerConnection();
        try
        {
            NursingTaskList ntl = new NursingTaskList(getConnection(), conn, FS_CONTEXT);
            return ntl.getItems(getDUZ(), patientDfn, startDate, stopDate);
        }
        catch (FoundationsException ex)
        {
            java.util.logging.Logger.getLogger(OvidFlowsheetStore.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        finally
        {
            if (conn != null)
            {
                conn.returnToPool();
            }
        }

    }

    /**
     * Update a task list item on the Nursing Task List
     * @param task
     */
    @Override
    public String updateNursingTaskListTask(NursingTaskListItem task)
    {
        // No DUZ is needed here, so only the pooled connection is managed and no identity error is
        // caught.
        VistaLinkPooledConnection conn = getServerConnection();
        try
        {
            NursingTaskList ntl = new NursingTaskList(getConnection(), conn, FS_CONTEXT);
            return ntl.updateNursingTaskListTask(task);
        }
        finally
        {
            if (conn != null)
            {
                conn.returnToPool();
            }
        }
    }

    /**
     * Remove a task list item from the Nursing Task List
     * @param task
     */
    @Override
    public String removeNursingTaskListTask(NursingTaskListItem task)
    {
        // A missing subject returns a readable error string rather than throwing, since the result
        // is a status message.
        VistaLinkPooledConnection conn = getServerConnection();
        try
        {
            NursingTaskList ntl = new NursingTaskList(getConnection(), conn, FS_CONTEXT);
            return ntl.removeNursingTaskListTask(task, getDUZ());
        }
        catch (FoundationsException ex)
        {
            java.util.logging.Logger.getLogger(OvidFlowsheetStore.class.getName()).log(Level.SEVERE, null, ex);
            return "User authentication problem. Could not get DUZ.";
        }
        finally
        {
            if (conn != null)
            {
                conn.returnToPool();
            }
        }

    }

    @Override
    public String createNursingTaskListTask(String patientDfn, NursingTaskListItem task)
    {
        // Runs with only the user's connection; the server connection argument is null, so no pool
        // connection is taken or returned.
        NursingTaskList ntl = new NursingTaskList(getConnection(), null, FS_CONTEXT);
        try
        {

            return ntl.createNursingTaskListTask(task, patientDfn, getDUZ());
        }
        catch (FoundationsException ex)
        {
            java.util.logging.Logger.getLogger(OvidFlowsheetStore.class.getName()).log(Level.SEVERE, null, ex);
            return "Foundation exception";
        }
    }

    /**
     * Set cumulative property of a flowsheet item for a facility
     * @param layout
     * @param facility
     * @param value
     */
    @Override
    public void setCumulative(FlowsheetRowLayout layout, FlowFacility facility, boolean value)
        throws FlowsheetException
    {
        if(!isAdmin()){
            return;
        }
        try
        {
            FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
            FlowsheetLayout flowsheetLayout = repo.getFlowsheetItemByID(layout.getId());
            String newValue = (value) ? "Yes" : "No";
            repo.updateFlowsheetPropertyValue(flowsheetLayout.getName(), flowsheetLayout.getType(), facility.id, "FACILITY", "IsCumulative", "Boolean", newValue);
        }
        catch (FlowsheetConfigurationException ex)
        {
            throw new FlowsheetException(ex);
        }
    }

    /**
     * Set cumulative property of a flowsheet item for a unit
     * @param layout
     * @param unit
     * @param value
     */
    @Override
    public void setCumulative(FlowsheetRowLayout layout, FlowUnit unit, boolean value)
        throws FlowsheetException
    {
        if(!isAdmin()){
            return;
        }
        try
        {
            FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
            FlowsheetLayout flowsheetLayout = repo.getFlowsheetItemByID(layout.getId());
            String newValue = (value) ? "Yes" : "No";
            repo.updateFlowsheetPropertyValue(flowsheetLayout.getName(), flowsheetLayout.getType(), unit.id, "UNIT", "IsCumulative", "Boolean", newValue);
        }
        catch (FlowsheetConfigurationException ex)
        {
            throw new FlowsheetException(ex);
        }
    }

    /**
     * Set cumulative property of a flowsheet item for a user
     * @param layout
     * @param userID
     * @param value
     */
    @Override
    public void setCumulative(FlowsheetRowLayout layout, String userID, boolean value)
        throws FlowsheetException
    {
        try
        {
            FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
            FlowsheetLayout flowsheetLayout = repo.getFlowsheetItemByID(layout.getId());
            String newValue = (value) ? "Yes" : "No";
            repo.updateFlowsheetPropertyValue(flowsheetLayout.getName(), flowsheetLayout.getType(), getDUZ(), "USER", "IsCumulative", "Boolean", newValue);
        }
        catch (FlowsheetConfigurationException ex)
        {
            throw new FlowsheetException(ex);
        }
        catch (FoundationsException ex)
        {
            throw new FlowsheetException(ex);
        }
    }

    /**
     * Get the corresponding serializable value container for the row represented by the input row id
     * @param rowID
     * @return corresponding serializable value container for the row represented by the input row id
     * @throws FlowsheetException
     */
    @Override
    public SerializableValueContainer createNewSerializableValueContainerForRow(String rowID)
        throws FlowsheetException
    {
        try
        {
            MedicalEventReadingRepository repo = new MedicalEventReadingRepository();
            MedicalEvent medicalEvent = repo.findMedicalEvent(new Integer(rowID));
            return repo.findSerializableValueContainerForQualifier(medicalEvent.getName(), medicalEvent.getDisplayName(), medicalEvent.getDataType(), medicalEvent.getValueQualifier(), medicalEvent.getOptionalInfo());
        }
        catch (OvidDatabaseException ex)
        {
            throw new FlowsheetException(ex);
        }
    }

    /**
     * Add a serialized reading
     * @param patientID the patient's ID
     * @param medicalEventID the medical event ID
     * @param serializedValue the serialized value of the medical event to add
     * @param dateOfRecord the date/time of the reading to add
     * @param userID the ID of the user adding the reading
     * @param comment the comment regarding the reading to add
     */
    @Override
    public SerializableEventReading addSerializedReading(String patientID, Integer medicalEventID, String serializedValue, Date dateOfRecord, String userID, String comment)
        throws FlowsheetException
    {
        try
        {
            EventReadingDelegate delegate = new EventReadingDelegate(getConnection());
            return delegate.addSerializedMedicalEventReading(patientID, medicalEventID, serializedValue, dateOfRecord, getDUZ(), comment);
        }
        catch (OvidDatabaseException ex)
        {
            throw new FlowsheetException(ex);
        }
        catch (FoundationsException ex)
        {
            throw new FlowsheetException(ex);
        }
    }

    /**
     * Stores a new serialized value for an existing reading through the delegate, which works on
     * the user's connection.
     */
    public SerializableEventReading updateSerializedReading(SerializableEventReading reading, String serializedValue)
        throws FlowsheetException
    {
        try
        {
            EventReadingDelegate delegate = new EventReadingDelegate(getConnection());
            return delegate.updateSerializedMedicalEventReading(reading, serializedValue);
        }
        catch (OvidDatabaseException ex)
        {
            throw new FlowsheetException(ex);
        }
    }

    /**
     * History for the given reading object, with database errors wrapped in FlowsheetException.
     */
    public Collection<SerializableEventReading> getReadingHistory(SerializableEventReading reading)
        throws FlowsheetException
    {
        try
        {
            EventReadingDelegate delegate = new EventReadingDelegate(getConnection());
            return delegate.getReadingHistory(reading);
        }
        catch (OvidDatabaseException ex)
        {
            throw new FlowsheetException(ex);
        }
    }

    /**
     * History looked up by reading id rather than by reading object.
     */
    @Override
    public Collection<SerializableEventReading> getReadingHistoryForID(Integer id)
        throws FlowsheetException
    {
        try
        {
            EventReadingDelegate delegate = new EventReadingDelegate(getConnection());
            return delegate.getReadingHistory(id);
        }
        catch (OvidDatabaseException ex)
        {
            throw new FlowsheetException(ex);
        }
    }

    /**
     * Walks the ascending encounter list from newest to oldest and returns the first inpatient
     * encounter with a known facility, or null. E.g. inpatient day 1 with a facility, inpatient
     * day 2 without, outpatient day 3: day 3 and day 2 are skipped and day 1 is returned.
     */
    private FlowEncounter findMostRecentInpatientEncounter(String patientID)
    {
        FlowEncounter mostRecent = null;

        List<FlowEncounter> encounters = new ArrayList<FlowEncounter>(getEncounters(patientID));

        if (encounters != null && encounters.size() > 0)
        {
            Collections.reverse(encounters);
            for (FlowEncounter enc : encounters)
            {
                if (enc.inpatient && enc.facility != null)
                {
                    mostRecent = enc;
                    break;
                }
            }

        }

        return mostRecent;
    }

    @Override
    public Collection<SerializableEventReading> getReadingsForFlowsheet(String patientID, String flowsheet, Date startDate, Date stopDate)
        throws FlowsheetException
    {
        try
        {
            FlowEncounter enc = findMostRecentInpatientEncounter(patientID);
            if (enc == null)
            {
                throw new FlowsheetException("Unable to determine the most recent inpatient encounter for patient: " + patientID);
            }

            // A placeholder unit replaces a missing department so department.id can be passed; the
            // facility is non-null by the search rule.
            if (enc.department == null)
            {
                enc.department = new FlowUnit("0", "");
            }
            EventReadingDelegate delegate = new EventReadingDelegate(getConnection());
            return delegate.getMedicalEventReadings(flowsheet,
                patientID, enc.facility.id, enc.department.id, getDUZ(), startDate, stopDate);
        }
        catch (FlowsheetConfigurationException ex)
        {
            throw new FlowsheetException(ex);
        }
        catch (FoundationsException ex)
        {
            throw new FlowsheetException(ex);
        }
    }

    @Override
    public Collection<SerializableEventReading> getReadingsForSection(String patientID, String flowsheet, String section, Date startDate, Date stopDate)
        throws FlowsheetException
    {
        try
        {
            FlowEncounter enc = findMostRecentInpatientEncounter(patientID);
            if (enc == null)
            {
                throw new FlowsheetException("Unable to determine the most recent inpatient encounter for patient: " + patientID);
            }
            if (enc.department == null)
            {
                enc.department = new FlowUnit("0", "");
            }
            EventReadingDelegate delegate = new EventReadingDelegate(getConnection());
            return delegate.getMedicalEventReadings(flowsheet,
                section, patientID, enc.facility.id, enc.department.id, getDUZ(), startDate, stopDate);

        }
        catch (FlowsheetConfigurationException ex)
        {
            throw new FlowsheetException(ex);
        }
        catch (FoundationsException ex)
        {
            throw new FlowsheetException(ex);
        }
    }

    @Override
    public Collection<OvidCalendarEvent> getCalendarEvents(String patientDFN)
    {
        VistaLinkRPCConnection rpcConnection = new VistaLinkRPCConnection(getConnection());
        rpcConnection.setContext(FS_CONTEXT);

        VistaRPC rpc = new VistaRPC("ORQQCN LIST", RPCResponse.ResponseType.ARRAY);
        rpc.setParam(1, patientDFN);//params
        ArrayList<OvidCalendarEvent> retVal = new ArrayList<OvidCalendarEvent>();

        try
        {
            RPCResponse response = rpcConnection.execute(rpc);
            String items[] = response.getArray();
            if (items.length == 1 && items[0].startsWith("<"))//error
            {
                return retVal;
            }
            for (String item : items)
            {
                // The limit of 3 keeps any later '^' in the third part, e.g. "a^b^c^d" gives ["a",
                // "b", "c^d"] and "b" is parsed.
                String parts[] = item.split("\\^", 3);
                retVal.add(new OvidCalendarEvent(FMUtil.fmDateToDate(parts[1])));
            }
        }
        catch (ParseException ex)
        {
            java.util.logging.Logger.getLogger(OvidFlowsheetStore.class.getName()).log(Level.SEVERE, null, ex);
        }

        catch (RPCException ex)
        {
            java.util.logging.Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
        }

        return retVal;
    }

    @Override
    public Collection<EventReferenceRange> getReferenceRange(String patientID, Integer medicalEventID)
        throws FlowsheetException
    {
        Collection<EventReferenceRange> eventRanges = new ArrayList<EventReferenceRange>();
        try
        {
            Collection<ReferenceRange> ranges = new ReferenceRangeRepository(getConnection()).getReferenceRangeForPatient(patientID, medicalEventID);
            for (ReferenceRange rr : ranges)
            {
                eventRanges.add((EventReferenceRange) rr);
            }

            return eventRanges;
        }
        catch (OvidDomainException ex)
        {
            throw new FlowsheetException(ex);
        }

    }

    @Override
    public Collection<FlowsheetRowLayout> getDynamicLayouts(String patientID)
    {
        Collection<FlowsheetLayout> layouts =  new EventReadingDelegate(getConnection()).getDynamicLayoutsForPatient(patientID);
        if(layouts != null)
        {
            return toRowLayout(layouts);
        }
        return new ArrayList<FlowsheetRowLayout>();
    }

    /**
     * Runs an array RPC with the DFN, the IEN and an empty third parameter, and joins the reply
     * lines, each ending in "\n". E.g. ["a", "b"] gives "a\nb\n". An RPC error is logged and
     * returns what was built, which is empty when execute itself fails.
     */
    private String getDetail(String rpcName, String patientDFN, String ien)
    {
        VistaLinkRPCConnection rpcConnection = new VistaLinkRPCConnection(getConnection());
        rpcConnection.setContext(FS_CONTEXT);
        VistaRPC rpc = new VistaRPC(rpcName, RPCResponse.ResponseType.ARRAY);
        rpc.setParam(1, patientDFN);//params
        rpc.setParam(2, ien);//params
        rpc.setParam(3, "");
        StringBuffer sb = new StringBuffer();
        try
        {
            RPCResponse response = rpcConnection.execute(rpc);
            String items[] = response.getArray();
            for (String item : items)
            {
                sb.append(item).append("\n");
            }
        }
        catch (RPCException ex)
        {
            java.util.logging.Logger.getLogger(OvidFlowsheetStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return sb.toString();
    }

    @Override
    public String getAllergyDetail(String patientDFN, String ien)
    {
        return getDetail("ORQQAL DETAIL", patientDFN, ien);
    }

    @Override
    public String getProblemDetail(String patientDFN, String ien)
    {
        return getDetail("ORQQPL DETAIL", patientDFN, ien);
    }

    /**
     * Associate a note to a reading
     * @param noteIEN
     * @param readingID
     * @throws FlowsheetException
     */
    @Override
    public SerializableEventReading associateNoteToReading(String noteIEN, Integer readingID)
        throws FlowsheetException
    {
        try
        {
            SerializableValueContainer serializableValueContainer = null;
            MedicalEventReadingRepository repo = new MedicalEventReadingRepository();
            MedicalEventReading medicalEventReading = repo.associateNoteToReading(noteIEN, readingID);
            MedicalEvent medicalEvent = repo.findMedicalEvent(medicalEventReading.getMedicalEventID());
            serializableValueContainer = repo.findSerializableValueContainerForQualifier(medicalEvent.getName(), medicalEvent.getDisplayName(), medicalEvent.getDataType(), medicalEvent.getValueQualifier(), medicalEvent.getOptionalInfo());
            serializableValueContainer.deserialize(medicalEventReading.getSerializedValue());
            return new SerializableEventReading(medicalEventReading, serializableValueContainer);
        }
        catch (OvidDomainException ex)
        {
            throw new FlowsheetException(ex);
        }
        catch (OvidDatabaseException ex)
        {
            throw new FlowsheetException(ex);
        }
    }

    @Override
    public Collection<String> getNoteIENsForReading(Integer readingID)
        throws FlowsheetException
    {
        try
        {
            return new MedicalEventReadingRepository().getNoteIENsForReading(readingID);
        }
        catch (OvidDatabaseException ex)
        {
            throw new FlowsheetException(ex);
        }


    }

    @Override
    public Collection<String> getNotesText(Collection<String> iens, boolean detailed)
        throws FlowsheetException
    {
        try
        {
            TIUNoteRepository repo = new TIUNoteRepository(getConnection());
            repo.setContext(FS_CONTEXT);
            Collection<String> returnCollection = new ArrayList<String>();
            if(iens != null && iens.size() > 0)
            {
                String[] ienArray = new String[iens.size()];
                int i = 0;
                for(String ien : iens)
                {
                    ienArray[i] = ien;
                    i++;
                }
                String result[]= repo.getText(ienArray, detailed);
                for(String txt : result)
                {
                    returnCollection.add(txt);
                }

            }
            return returnCollection;
        }
        catch (OvidDomainException ex)
        {
            throw new FlowsheetException(ex);
        }
    }

    @Override
    public SerializableEventReading associateAddendumToNote(String noteIEN, Integer readingID, String addendumIEN)
        throws FlowsheetException
    {
        try
        {
            SerializableValueContainer serializableValueContainer = null;
            MedicalEventReadingRepository repo = new MedicalEventReadingRepository();
            MedicalEventReading medicalEventReading = repo.associateAddendumToNote(addendumIEN, noteIEN, readingID);
            MedicalEvent medicalEvent =  repo.findMedicalEvent(medicalEventReading.getMedicalEventID());
            serializableValueContainer = repo.findSerializableValueContainerForQualifier(medicalEvent.getName(), medicalEvent.getDisplayName(), medicalEvent.getDataType(), medicalEvent.getValueQualifier(), medicalEvent.getOptionalInfo());
            serializableValueContainer.deserialize(medicalEventReading.getSerializedValue());
            return new SerializableEventReading(medicalEventReading, serializableValueContainer);

        }
        catch (OvidDomainException ex)
        {
            throw new FlowsheetException(ex);
        }
        catch (OvidDatabaseException ex)
        {
            throw new FlowsheetException(ex);
        }
    }

    @Override
    public Collection<EventNoteHeader> getNoteHeadersForReadingVersion(Integer readingID, Integer version)
        throws FlowsheetException
    {
        try
        {
            Collection<EventNoteHeader> list = new ArrayList<EventNoteHeader>();
            MedicalEventReadingRepository repo = new MedicalEventReadingRepository();
            Collection<String> iens = repo.getNoteIENSForReadingVersion(readingID, version);
            TIUNoteRepository tiuRepo = new TIUNoteRepository(getConnection());
            // This repository uses the "MSC FM RESOURCE USER" context rather than FS_CONTEXT.
            tiuRepo.setContext("MSC FM RESOURCE USER");
            for(String noteIEN : iens)
            {
                FMTIUDocumentHeader header = tiuRepo.getTIUDocumentHeader(noteIEN);
                if(header != null)
                {
                    EventNoteHeader noteHeader = new EventNoteHeader(header.getIEN(), header.getAuthorName(), header.getReferenceDate(), header.getDocumentType());
                    Collection<String> addendumList = repo.getAddendumIENSForNoteReadingAndVersion(new Integer(noteIEN), readingID, version);
                    if(addendumList != null && addendumList.size() > 0)
                    {
                        for(String addendumIEN : addendumList)
                        {
                            FMTIUDocumentHeader addendumHeader = tiuRepo.getTIUDocumentHeader(addendumIEN);
                            if(addendumHeader != null)
                            {
                                EventNoteHeader addendumNoteHeader = new EventNoteHeader(addendumHeader.getIEN(), addendumHeader.getAuthorName(), addendumHeader.getReferenceDate(), addendumHeader.getDocumentType());
                                noteHeader.addAddendum(addendumNoteHeader);
                            }
                        }
                    }

                    list.add(noteHeader);
                }
            }

            return list;
        }
        catch (OvidDatabaseException ex)
        {
            throw new FlowsheetException(ex);
        }
        catch (OvidDomainException ex)
        {
            throw new FlowsheetException(ex);
        }

    }

    @Override
    public void setGraphStates(String flowsheetName, Collection<String> ids, Collection<GraphStateType> values)
        throws FlowsheetException
    {
        if (ids != null && values != null && ids.size() != 0 && values.size() != 0 && ids.size() == values.size())
        {

            Iterator<String> idIterator = ids.iterator();
            Iterator<GraphStateType> valueIterator = values.iterator();
            try
            {
                String userID = getDUZ();
                FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
                repo.resetFlowsheetItemUserPreferences(flowsheetName, "GraphStateType", userID, "GraphState", GraphStateType.NONE.toString());

                while (idIterator.hasNext())
                {
                    String id = idIterator.next();
                    GraphStateType graphState = valueIterator.next();
                    String itemName = null;
                    // Item names come from the configuration item, or from the medical event with
                    // the same id when no item exists; an id found in neither throws, leaving the
                    // reset and earlier pairs applied.
                    FlowsheetLayout flowsheetLayout = repo.getFlowsheetItemByID(id);
                    if (flowsheetLayout == null)
                    {
                        MedicalEventReadingRepository medEventRepo = new MedicalEventReadingRepository();
                        MedicalEvent medEvent = medEventRepo.findMedicalEvent(new Integer(id));
                        if (medEvent != null)
                        {
                            itemName = medEvent.getName();
                        }
                    }
                    else
                    {
                        itemName = flowsheetLayout.getName();
                    }

                    if (itemName == null)
                    {
                        throw new FlowsheetException("Unable to find flowsheet item for id " + id);
                    }
                    repo.updateFlowsheetItemUserPreference(flowsheetName, itemName, "GraphStateType", userID, "GraphState", graphState.toString());

                }
            }
            catch (OvidDatabaseException ex)
            {
                throw new FlowsheetException(ex);
            }
            catch (FoundationsException ex)
            {
                throw new FlowsheetException(ex);
            }
            catch (FlowsheetConfigurationException ex)
            {
                throw new FlowsheetException(ex);
            }
            catch (NumberFormatException e)
            {
                throw new FlowsheetException(e);
            }

        }
    }

    @Override
    public void setExpanded(FlowsheetRowLayout layout, String userID, boolean value)
        throws FlowsheetException
    {
        try
        {
            FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
            FlowsheetLayout flowsheetLayout = repo.getFlowsheetItemByID(layout.getId());
            String newValue = (value) ? "Yes" : "No";
            repo.updateFlowsheetItemUserPreference("Main", flowsheetLayout.getName(), flowsheetLayout.getType(), getDUZ(), "IsExpanded", newValue);
        }
        catch (FlowsheetConfigurationException ex)
        {
            throw new FlowsheetException(ex);
        }
        catch (FoundationsException ex)
        {
            throw new FlowsheetException(ex);
        }
    }
}
