/*
 * Installs flowsheet configuration data for facilities. It copies vital sign types from a VistA
 * connection into the MedicalEvent table under fixed IDs. It then reads two CSV files per
 * facility: one declares flowsheets, sections and sub-sections, and the other arranges medical
 * events into a flowsheet, section and sub-section tree that is stored as that facility's layout.
 * Both CSV loaders share the inputReader and currentLine fields and the stripQuotes helper, and
 * they write through the one FlowsheetConfigurationRepository made in the constructor. main runs
 * the steps in a fixed order, because the layout file looks up medical events by name and fetches
 * flowsheets it never creates itself.
 */
package com.lanrodex.flowsheet.configuration.install;

import com.lanrodex.flowsheet.configuration.model.DisplayableFlowsheet;
import com.lanrodex.flowsheet.configuration.model.DisplayableSection;
import com.lanrodex.flowsheet.configuration.model.FlowsheetConfigurationException;
import com.lanrodex.flowsheet.configuration.model.FlowsheetConfigurationRepository;
import com.lanrodex.flowsheet.configuration.model.FlowsheetLayout;
import com.lanrodex.flowsheet.configuration.model.SimpleFlowsheetLayout;
import com.lanrodex.flowsheet.domain.database.DataSourceType;
import com.lanrodex.flowsheet.domain.database.MedicalEvent;
import com.lanrodex.flowsheet.domain.database.MedicalEventReadingRepository;
import com.lanrodex.flowsheet.domain.ov.VitalsRepository;
import com.lanrodex.fmdomain.FMHospitalLocation;
import com.lanrodex.fmdomain.FMInstitution;
import com.lanrodex.ovid.connection.OvidVistaLinkConnectionException;
import com.lanrodex.ovid.database.connection.OvidDatabaseConnectionFactory;
import com.lanrodex.ovid.database.connection.OvidDatabaseException;
import com.lanrodex.ovid.domain.ov.HospitalLocationRepository;
import com.lanrodex.ovid.domain.ov.OvidDomainException;
import com.lanrodex.ovid.domain.ov.OvidSecureRepository;
import com.lanrodex.vistalink.VistaLinkPooledConnection;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang.WordUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/*
Loads flowsheet items and facility layouts from CSV files
*/
public class FlowsheetLayoutLoader {

	private Logger logger = Logger.getLogger(FlowsheetLayoutLoader.class);
	/**
	 * Shared by both CSV loaders: each one reopens it at the start and closes it in its own
	 * finally block, so the two loaders must not run at once on the same instance.
	 */
	private BufferedReader inputReader;
	/**
	 * Holds the line being parsed, already passed through stripQuotes; null means end of file.
	 */
	private String currentLine;
	/**
	 * Used only by stripQuotes to build its regular expressions, so a regex metacharacter here
	 * would change their meaning; the loaders themselves always split on a literal comma.
	 */
	private String delimiter = ",";
	/**
	 * Created once in the constructor and reused for every facility and every file the instance
	 * loads.
	 */
	FlowsheetConfigurationRepository repo = null;
	MedicalEventReadingRepository medEventRepo = null;

	public FlowsheetLayoutLoader() throws FlowsheetConfigurationException{
		repo = new FlowsheetConfigurationRepository();
		medEventRepo = new MedicalEventReadingRepository();
	}

//======================

	private enum ProcessingType {Flowsheet, Section, SubSection};

	//This contains the list of sections that are dynamically created (e.g. on fly) AND are read only
	private final String[] dynamicReadOnlySections = {"Hematology", "Cardiac Labs",
														"Lab Result", "Medications", "PRN"};

	//This contains the list of sections that are dynamically created (e.g. on fly) AND can be edited
	private final String[] dynamicSections = {"OB/GYN"};


	/**
	 * Reads the file as a series of blocks: a header line starting with Flowsheet, Section or
	 * SubSection switches the mode, and the data lines that follow are parsed in that mode until
	 * the next header. The mode starts as Flowsheet, so data lines before any header are read as
	 * flowsheet rows. Bad rows are logged and skipped, not thrown.
	 */
	public void loadFlowsheetItems(String filepath, FMInstitution facilityInfo) throws FlowsheetConfigurationException
	{
		// The facility IEN together with the scope "FACILITY" keys every row this method looks up
		// or inserts.
		String facility = facilityInfo.getIEN();
		ProcessingType currentlyProcessing = ProcessingType.Flowsheet;
		//read file to identify layout
		try
		{
			logger.info("Reading " + filepath);
			inputReader = new BufferedReader(new FileReader(filepath));
			currentLine = stripQuotes(inputReader.readLine());
			logger.info("currentline: " + currentLine);
			// Only a first line starting with "Instructions:" is skipped, and only that single
			// line.
			if (currentLine.matches("^Instructions:.+")) //check if in instructions
			{
				logger.info("skipping instructions...");
				currentLine = stripQuotes(inputReader.readLine());
			}
			// Reading stops at end of file or at the first empty line, so a blank line in the
			// middle ends the load early.
			while (currentLine != null && currentLine.length() > 0) {
				// A header needs at least one character after its comma. The header is consumed
				// and the line after it is parsed as data in this same pass, even if that line is
				// itself another header.
				if (currentLine.matches("^[fF]lowsheet,.+") ) //this is a flowsheet record
				{
					logger.info("got flowsheet part...");
					currentlyProcessing = ProcessingType.Flowsheet;
					//advance to next line
					currentLine = stripQuotes(inputReader.readLine());
				}
				else if (currentLine.matches("^[sS]ection,.+") ) //this is a section record
				{
					logger.info("got section part...");
					currentlyProcessing = ProcessingType.Section;
					//advance to next line
					currentLine = stripQuotes(inputReader.readLine());
				}
				else if (currentLine.matches("^[sS]ub[Ss]ection,.+") ) //this is a sub-section record
				{
					logger.info("got sub-section part...");
					currentlyProcessing = ProcessingType.SubSection;
					//advance to next line
					currentLine = stripQuotes(inputReader.readLine());
				}
				logger.info("current data: " + currentLine);
				switch(currentlyProcessing)
				{
					case Flowsheet:
						// A flowsheet row needs exactly four fields. String.split drops trailing
						// empty fields, so "ED,a,b," gives three parts and is rejected, while
						// "ED,a,,b" gives four and is accepted.
						String[] flowsheetParts = currentLine.split(",");
						if (flowsheetParts == null || flowsheetParts.length != 4 ||
							flowsheetParts[0].length() == 0)
							logger.error("unable to load flowsheet information for current line of " + currentLine);
						else
						{
							// An existing flowsheet of that name is left as it is; only names not
							// yet present are inserted.
							DisplayableFlowsheet flowsheet = repo.findDisplayableFlowsheet(flowsheetParts[0], 
								facility, "FACILITY");
							String isActive = "No";
							// Only the flowsheet named "main" (any case) is inserted as active;
							// all others are inserted inactive.
							if ("main".equalsIgnoreCase(flowsheetParts[0]))
								isActive = "Yes";
							if (flowsheet == null)
								repo.addDisplayableFlowsheet(flowsheetParts[0], flowsheetParts[1],
									flowsheetParts[2], isActive, flowsheetParts[3], "Yes", facility, "FACILITY");
							else
							{
								logger.info("Found flowsheet!");
							}
						}
						break;
					case Section:
						// A section row must hold a single name. "Intake," still counts as one
						// part because the trailing empty field is dropped, but "Intake,x" is
						// rejected.
						String[] sectionParts = currentLine.split(",");
						if (sectionParts == null || sectionParts.length != 1 ||
							sectionParts[0].length() == 0)
							logger.error("unable to load section information for current line of " + currentLine);
						else
						{
							String isCumulative = "No";
							String isReadOnly = "No";
							String isDynamic = "No";
							DisplayableSection section = repo.findDisplayableSection(sectionParts[0], 
								facility, "FACILITY");
							// Intake and output sections are marked cumulative.
							if ("intake".equalsIgnoreCase(sectionParts[0]) ||
								"output".equalsIgnoreCase(sectionParts[0]))
								isCumulative = "Yes";
							//check if this is a dynamic section
							for (String dynamicSection : dynamicSections)
								if (dynamicSection.equalsIgnoreCase(sectionParts[0]))
								{
									isDynamic = "Yes";
									break;
								}
							//check if this is a read only dynamic section
							for (String dynamicSection : dynamicReadOnlySections)
								if (dynamicSection.equalsIgnoreCase(sectionParts[0]))
								{
									isDynamic = "Yes";
									isReadOnly = "Yes";
									break;
								}
							// An existing section keeps its stored flags; they are not updated
							// from this file.
							if (section == null)
								repo.addDisplayableSection(sectionParts[0], facility, "FACILITY", "Section",
									isCumulative, isReadOnly, isDynamic);							
							else
							{
								logger.info("Found section!");
							}
						}
						break;
					case SubSection:
						String[] subSectionParts = currentLine.split(",");
						if (subSectionParts == null || subSectionParts.length != 1 ||
							subSectionParts[0].length() == 0)
							logger.error("unable to load sub section information for current line of " + currentLine);
						else
						{
							String isCumulative = "No";
							String isReadOnly = "No";
							String isDynamic = "No";
							// No lookup comes first here, unlike sections, so a sub-section name
							// repeated in the file reaches addDisplayableSection again each time.
							repo.addDisplayableSection(subSectionParts[0], facility, "FACILITY", "SubSection",
								isCumulative, isReadOnly, isDynamic);
						}						
						break;
				}
				currentLine = stripQuotes(inputReader.readLine());
			}
		} catch (IOException ex) {
			// Read failures are wrapped so callers deal with one exception type.
			throw new FlowsheetConfigurationException(ex);
		} finally {
			// Closing runs on success and on failure; a failure to close is only logged.
			try {
				if (inputReader != null)
					inputReader.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

//==========================================

	public void loadFacilityLayout(String filepath, FMInstitution facilityInfo) throws FlowsheetConfigurationException {
		// Walks the rows in file order and builds one flowsheet tree in memory at a time. Each row
		// gets its own SimpleFlowsheetLayout, which is given the previous row, and then compared
		// with it to see whether the sheet, section or sub-section has changed. A finished sheet
		// is written when the next sheet starts, and the last one is written after the loop.
		SimpleFlowsheetLayout currentLayout = null;
		SimpleFlowsheetLayout previousLayout = null;
		FlowsheetLayout currentSheet = null;
		FlowsheetLayout currentSection = null;
		FlowsheetLayout currentSubSection = null;		
		String facility = facilityInfo.getIEN();
		try {
			logger.info("Reading " + filepath);
			inputReader = new BufferedReader(new FileReader(filepath));
			currentLine = stripQuotes(inputReader.readLine());
			// The first line is skipped if it is an instructions line, and the next line is
			// skipped if it is a flowsheet header. Unlike the other loader, no other header lines
			// are recognised.
			if (currentLine.matches("^Instructions:.+")) //check if in instructions
				//advance to next line
				currentLine = stripQuotes(inputReader.readLine());
			if (currentLine.matches("^[fF]lowsheet,.+") ) //check if in flowsheet section
				//advance to next line
				currentLine = stripQuotes(inputReader.readLine());
			while (currentLine != null && currentLine.length() > 0) {
				logger.debug("current line: " + currentLine);
				if (currentLine != null) {
					String[] parts = currentLine.split(",");
					if (parts != null && parts.length > 0) {
						logger.debug("number of parts " + parts.length);
						// A wrong field count aborts the whole load rather than skipping the row,
						// and sheets already committed stay stored. For example,
						// "Main,Vitals,Pulse," splits into three parts because the trailing empty
						// field is dropped.
						if (parts.length != 4) {
							throw new IOException("Error: expected 4 parts to the configuration row, but got " + parts.length);
						}
						if (currentLayout != null) {
							previousLayout = currentLayout;
						}
						currentLayout = new SimpleFlowsheetLayout(parts[0], parts[1], parts[2], parts[3]);
						// apply is given the previous row before any comparison, so the
						// sameSheetAs, sameSectionAs and sameSubSectionAs checks below see this
						// row after apply.
						currentLayout.apply(previousLayout);
						//save the master flowsheet as it changes
						if (!currentLayout.sameSheetAs(previousLayout)) {
							if (currentSheet != null)
							{
								//committing the finished sheet to DB
								repo.deletePreviousLayout(currentSheet.getName(), facility, "FACILITY");
								repo.addLayout(currentSheet, facility, "FACILITY", currentSheet.getName(), 0);
							}
							//create a new flowsheet
							previousLayout = null;
							// The sheet node is fetched, not created, so the flowsheet must
							// already exist for this facility.
							currentSheet = repo.getFlowsheetItemByType(currentLayout.getFlowsheet(),
									"Flowsheet", facility, "FACILITY");
						}
						//check if we changed sections
						if (!currentLayout.sameSectionAs(previousLayout))
						{
							String isCumulative = "No";
							String isReadOnly = "No";
							String isDynamic = "No";
							DisplayableSection existingSection = repo.findDisplayableSection(currentLayout.getSection(),
								facility, "FACILITY");
							if ("intake".equalsIgnoreCase(currentLayout.getSection()) ||
								"output".equalsIgnoreCase(currentLayout.getSection()))
								isCumulative = "Yes";
							for (String dynamicSection : dynamicSections)
								if (dynamicSection.equalsIgnoreCase(currentLayout.getSection()))
								{
									isDynamic = "Yes";
									break;
								}
							//check if this is a read only dynamic section
							for (String dynamicSection : dynamicReadOnlySections)
								if (dynamicSection.equalsIgnoreCase(currentLayout.getSection()))
								{
									isDynamic = "Yes";
									isReadOnly = "Yes";
									break;
								}
							if (existingSection == null)
								repo.addDisplayableSection(currentLayout.getSection(), facility, "FACILITY", "Section",
									isCumulative, isReadOnly, isDynamic);
							currentSection = repo.
									getFlowsheetItemByType(currentLayout.getSection(),
									"Section", facility, "FACILITY", true);
							currentSheet.add(currentSection);
						}
						//check if sub section is set, and sub section doesnt match previous
						if (currentLayout.getSubSection() != null &&
							currentLayout.getSubSection().length() > 0 &&
							!currentLayout.sameSubSectionAs(previousLayout))
						{
							String isCumulative = "No";
							String isReadOnly = "No";
							String isDynamic = "No";
							repo.addDisplayableSection(currentLayout.getSubSection(), facility, "FACILITY", "SubSection",
								isCumulative, isReadOnly, isDynamic);														
							currentSubSection = repo.
									getFlowsheetItemByType(currentLayout.getSubSection(),
									"SubSection", facility, "FACILITY");
							currentSection.add(currentSubSection);
						}
						//add event into layout
						if (currentLayout.getSubSection() != null &&
							currentLayout.getSubSection().length() > 0)
						{
							if ("dynamic".equalsIgnoreCase(
								currentLayout.getMedicalEvent()))
								System.out.println("no events to add for dynamic section");
							else
							{
								// Events are matched by name in MedicalEventReadingRepository, and
								// an unknown name aborts the load. This is why vitals are inserted
								// before this method runs.
								MedicalEvent medicalEvent = medEventRepo.findMedicalEvent(
									currentLayout.getMedicalEvent());
								if (medicalEvent == null)
									throw new FlowsheetConfigurationException(
										"unable to find a medical event named " +
										currentLayout.getMedicalEvent());
								else
									currentSubSection.add(new FlowsheetLayout(medicalEvent.getId(),
										medicalEvent.getName(), medicalEvent.getDataType(),
										medicalEvent.getUnitsDescription()));
							}
						}
						else if ("dynamic".equalsIgnoreCase(
								currentLayout.getMedicalEvent()))
								System.out.println("no events to add for dynamic section");
						else
						{
							// Same lookup as above, but the event node is attached directly under
							// the section because the row has no sub-section.
							MedicalEvent medicalEvent = medEventRepo.findMedicalEvent(
								currentLayout.getMedicalEvent());
							if (medicalEvent == null)
								throw new FlowsheetConfigurationException(
									"unable to find a medical event named " +
									currentLayout.getMedicalEvent());
							else
								currentSection.add(new FlowsheetLayout(medicalEvent.getId(),
									medicalEvent.getName(), medicalEvent.getDataType(),
									medicalEvent.getUnitsDescription()));
						}
						logger.debug(currentLayout.toString());
					}
				}
				currentLine = stripQuotes(inputReader.readLine());
			}
			// The loop commits a sheet only when the next one begins, so the final sheet is
			// written here with the same delete-then-add steps.
			if (currentSheet != null)
			{
				//committing the last sheet here
				repo.deletePreviousLayout(currentSheet.getName(), facility, "FACILITY");
				repo.addLayout(currentSheet, facility, "FACILITY", currentSheet.getName(), 0);
			}
		} catch (OvidDatabaseException e) {
			throw new FlowsheetConfigurationException(e);
		} catch (IOException e) {
			throw new FlowsheetConfigurationException(e);
		} finally {
			try {
				if (inputReader != null)
					inputReader.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Reads back the stored "Main" layout for the facility and logs only how many top-level
	 * entries it has.
	 */
	public void printFacilityLayout(FMInstitution facility) throws FlowsheetConfigurationException {
		Collection<FlowsheetLayout> layouts =
			repo.getLayout("Main", facility.getIEN(), "FACILITY");
		logger.info("number of layout sections: " + layouts.size());
	}

	/**
	 * Removes one quote character at each end of the line and any quote directly next to a
	 * delimiter. For example, "Main","Vitals" (quotes included) becomes Main,Vitals. A quoted
	 * field that contains a comma is not protected, so the later split still breaks it apart. A
	 * null line is returned as is, so the readers' loops still see end of file.
	 */
	private String stripQuotes(String line)
	{
		if (line == null)
			return line;
		line = line.replaceAll("^[\"']", "");
		line = line.replaceAll("[\"']$", "");
		String exp = "([\"']" + delimiter + ")";
		line = line.replaceAll(exp, delimiter);
		exp = "(" + delimiter + "[\"'])";
		line = line.replaceAll(exp, delimiter);
		return line;

	}


	/**
	 * Opens a direct VistA connection with the given codes and collects hospital locations of type
	 * "W". It returns the institutions those locations belong to, so only facilities with such
	 * locations get configured. The connection is closed in finally whether or not the lookup
	 * succeeds.
	 */
	private Collection<FMInstitution> getFacilities(String accessCode, String verifyCode) throws FlowsheetConfigurationException {
		VistaLinkPooledConnection conn = null;
		try {
			conn = OvidSecureRepository.getDirectConnection(accessCode, verifyCode);
			HospitalLocationRepository hlRepo = new HospitalLocationRepository(conn);
			Collection<FMHospitalLocation> locations = hlRepo.getHospitalLocationsByType("W");
			System.out.println("==== getting institution list for wards =====");
			Collection<FMInstitution> facilities = hlRepo.getInstitutions(locations);
			return facilities;
		} catch (OvidDomainException ex) {
			throw new FlowsheetConfigurationException(ex);
		} finally {
			if (conn != null)
				conn.close();
		}
	}
 
	/**
	 * Copies each vital sign type into MedicalEvent, using the VistA key as the row ID.
	 * Auto-increment is switched off around the inserts so the explicit IDs can be written. If no
	 * connection is returned, nothing is changed and the method returns quietly.
	 */
	public void createVitalsFromOpenVista(String accessCode, String verifyCode) throws OvidDatabaseException
	{
		VistaLinkPooledConnection conn =
			OvidSecureRepository.getDirectConnection(accessCode, verifyCode);
		if (conn == null)
			return;

		try
		{
			turnOffAutoIncrementForMedicalEvent();
			//fetch vital sign names, then iterate
			Map<Integer, String> typeInfo = VitalsRepository.getTypes(conn);
			for (Integer key : typeInfo.keySet())
			{
				System.out.println("got: " + key + " -> " + typeInfo.get(key));
				createVitalSignInMaster(key,typeInfo.get(key));
			}
		} catch (OvidVistaLinkConnectionException ex) {
			throw new OvidDatabaseException(ex);
		}
		finally
		{
			// Runs even when an insert fails, so auto-increment is always restored and the
			// connection closed.
			turnOnAutoIncrementForMedicalEvent();
			// The connection is closed only after auto-increment has been restored.
			conn.close();
		}
	}

	//turn off so can add items from VISTA
	private void turnOffAutoIncrementForMedicalEvent()
	{
		Connection connection = null;
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			// Redefining ID without AUTO_INCREMENT lets the inserts supply their own IDs. SQL and
			// connection errors are only logged here, so the caller carries on either way.
			String sql = "Alter table MedicalEvent modify ID int NOT NULL";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
		    java.util.logging.Logger.getLogger(FlowsheetLayoutLoader.class.getName()).log(Level.SEVERE, null, ex);
		} catch (OvidDatabaseException ex) {
		    java.util.logging.Logger.getLogger(FlowsheetLayoutLoader.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			if (connection != null)
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
		}
	}

	//turn back on after adding items from VISTA
	private void turnOnAutoIncrementForMedicalEvent()
	{
		Connection connection = null;
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			// Puts AUTO_INCREMENT back so that later inserts which omit ID get generated values.
			// As with the switch-off step, errors are only logged.
			String sql = "Alter table MedicalEvent modify ID int NOT NULL AUTO_INCREMENT";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.execute();
			ps.close();
		} catch (SQLException ex) {
		    java.util.logging.Logger.getLogger(FlowsheetLayoutLoader.class.getName()).log(Level.SEVERE, null, ex);
		} catch (OvidDatabaseException ex) {
		    java.util.logging.Logger.getLogger(FlowsheetLayoutLoader.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			if (connection != null)
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}			
		}
	}

	/**
	 * Turns one VistA vital type into a MedicalEvent row. It normalises the name and maps the
	 * known vitals to a display name, value qualifier, units and data type. Any other name keeps
	 * the String type, the name as display name, empty units and the "VITAL" qualifier.
	 */
	private void createVitalSignInMaster(Integer key, String name) throws OvidDatabaseException
	{
		Connection connection = null;
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			//calculated fields
			String displayName = "";
			String dataType = "String";
			String dataSource =	DataSourceType.VITALS.toString();
			String unitsDescription = "";
			String defaultReferenceRange = "";
			String valueQualifier = "";
			String optionalInfo = null;

			// The name is lower-cased and then each word capitalised, so "BLOOD PRESSURE" becomes
			// "Blood Pressure" before the comparisons below.
			name = WordUtils.capitalize(name.toLowerCase());
			if (name.equalsIgnoreCase("Blood Pressure"))
			{
				displayName = "BP";
				valueQualifier = "VITAL BLOOD PRESSURE";
				unitsDescription = "mmHg";
			}
			else if (name.equalsIgnoreCase("Temperature"))
			{
				displayName = "Temp";
				valueQualifier = "VITAL";
				dataType = "Double";
				// Only temperature carries optional info: one digit of precision for its Double
				// values.
				optionalInfo = "precision:1";
				unitsDescription = "F";	
			}
			else if (name.equalsIgnoreCase("Respiration"))
			{
				// The stored name changes as well as the display name, so later lookups by name
				// must use "Respirations".
				name = "Respirations";
				displayName = "Respirations";
				valueQualifier = "VITAL";
				unitsDescription = "breaths/minute";
				dataType = "Integer";
			}
			else if (name.equalsIgnoreCase("Pulse"))
			{
				displayName = "Pulse";
				valueQualifier = "VITAL";
				unitsDescription = "beats/minute";
				dataType = "Integer";
			}
			else if (name.equalsIgnoreCase("Weight"))
			{
				displayName = "Weight";
				valueQualifier = "VITAL";
				unitsDescription = "lb";
				dataType = "Double";
			}
			else if (name.equalsIgnoreCase("Height"))
			{
				displayName = "Height";
				valueQualifier = "VITAL";
				unitsDescription = "in";
				dataType = "Double";
			}
			else if (name.equalsIgnoreCase("Pain"))
			{
				// Stored as "Pain Score", with its own qualifier rather than the plain "VITAL".
				name = "Pain Score";
				displayName = "Pain Score";
				valueQualifier = "VITAL PAIN SCORE";
				unitsDescription = "";
				dataType = "Integer";
			}
			else
			{
				displayName = name;
				valueQualifier = "VITAL";
			}
			// The ID column is given explicitly, which depends on auto-increment having been
			// switched off first.
			String sql = "insert into MedicalEvent(ID, Name, DisplayName, DataType, " +
				"UnitsDescription, DefaultReferenceRange, ValueQualifier, DataSource, OptionalInfo) " +
				"values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, key);
			ps.setString(2, name);
			ps.setString(3, displayName);
			ps.setString(4, dataType);
			ps.setString(5, unitsDescription);
			ps.setString(6, defaultReferenceRange);
			ps.setString(7, valueQualifier);
			ps.setString(8, dataSource);
			//optional information is stored as NULL when not set
			if (optionalInfo == null)
				ps.setNull(9, java.sql.Types.VARCHAR);
			else
				ps.setString(9, optionalInfo);
            int rc = ps.executeUpdate();
			// Exactly one inserted row is expected; any other count is raised as a database error.
			if (rc != 1)
            {
                ps.close();
				throw new OvidDatabaseException(
					"Error inserting Vitals MedicalEvent definition.  Expected RC of 1 but received " + rc);
            }
			ps.close();

		} catch (SQLException ex) {
			// SQL failures are wrapped and propagate up through createVitalsFromOpenVista, whose
			// finally block still restores auto-increment.
			throw new OvidDatabaseException(ex);
		} finally {
			if (connection != null)
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}			
		}
		
	}

//==========================
	public static void main(String[] args) throws FlowsheetConfigurationException, OvidDatabaseException {

		// Runs the full install: log4j at INFO, vitals first, then for each facility the item
		// file, the layout file and a fixed set of flowsheets. The database connections are closed
		// at the end even when a step fails.
		try {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
			FlowsheetLayoutLoader flowsheetLayoutLoader = new FlowsheetLayoutLoader();
			String accessCode = "ACCESS_CODE_PLACEHOLDER";
			String verifyCode = "VERIFY_CODE_PLACEHOLDER";
			// The two built-in codes are used unless at least two arguments are given; any further
			// arguments are ignored.
			if (args.length >= 2) {
				accessCode = args[0];
				verifyCode = args[1];
			}
			//load vitals first
			flowsheetLayoutLoader.createVitalsFromOpenVista(accessCode, verifyCode);
			// Each facility goes through the same order. Sections and flowsheets are loaded from
			// the item file before the layout file, which fetches them.
			for (FMInstitution facility : flowsheetLayoutLoader.getFacilities(accessCode, verifyCode)) {
				//load information for sections and flowsheets
				flowsheetLayoutLoader.loadFlowsheetItems("config/FlowsheetConfiguration.csv", facility);
				flowsheetLayoutLoader.loadFacilityLayout("config/FlowsheetFacilityLayout.csv", facility);
				//install the following flowsheets for the facility
				new FlowsheetConfigurationRepository().addDisplayableFlowsheet("Main", "Yes", "Yes", "Yes", "Yes", "Yes", facility.getIEN(), "FACILITY");
				new FlowsheetConfigurationRepository().addDisplayableFlowsheet("ED", "Yes", "Yes", "No", "No", "Yes", facility.getIEN(), "FACILITY");
				new FlowsheetConfigurationRepository().addDisplayableFlowsheet("Musculoskeletal", "Yes", "Yes", "No", "No", "Yes", facility.getIEN(), "FACILITY");
				new FlowsheetConfigurationRepository().addDisplayableFlowsheet("GU", "Yes", "Yes", "No", "No", "Yes", facility.getIEN(), "FACILITY");
				new FlowsheetConfigurationRepository().addDisplayableFlowsheet("GI", "Yes", "Yes", "No", "No", "Yes", facility.getIEN(), "FACILITY");
				new FlowsheetConfigurationRepository().addDisplayableFlowsheet("Pulmonary", "Yes", "Yes", "No", "No", "Yes", facility.getIEN(), "FACILITY");
				new FlowsheetConfigurationRepository().addDisplayableFlowsheet("Cardiovascular", "Yes", "Yes", "No", "No", "Yes", facility.getIEN(), "FACILITY");
				new FlowsheetConfigurationRepository().addDisplayableFlowsheet("Neurology", "Yes", "Yes", "No", "No", "Yes", facility.getIEN(), "FACILITY");
				new FlowsheetConfigurationRepository().addDisplayableFlowsheet("Endocrine", "Yes", "Yes", "No", "No", "Yes", facility.getIEN(), "FACILITY");
				// Logs the stored Main layout size as a check that the install took effect.
				flowsheetLayoutLoader.printFacilityLayout(facility);
			}
		} finally {
			try {
				// Closes every connection the factory handed out during the run, including the
				// ones used by the vitals inserts.
				OvidDatabaseConnectionFactory.getInstance().closeAllConnections();
			} catch (OvidDatabaseException ex) {
				throw new FlowsheetConfigurationException(ex);
			}
		}
	}

}
