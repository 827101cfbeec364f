/*
 * Reads and writes flowsheet readings kept as versioned MedicalEventReading rows, and builds value
 * templates from the MedicalEvent definitions those readings belong to. Each edit of a reading is
 * stored as another row under the same ReadingID. The single-reading and patient reads pick the
 * row whose Version is the maximum for that ReadingID, and the only writes shown are inserts, so
 * earlier versions stay in place. updateMedicalEventReading ties the pieces together on one
 * connection: it locks the current row through getMedicalEventReading with forUpdate, compares
 * versions, then inserts through createVersionedMedicalEventReading before committing. Event
 * definitions become SerializableValueContainer templates chosen by ValueQualifier, by DataType,
 * or by grouped MedicalEventPickList rows, and notes and addenda are linked through
 * cross-reference tables keyed by ReadingID and Version.
 */
package com.lanrodex.flowsheet.domain.database;

import com.lanrodex.common.cache.GenericCacheException;
import com.lanrodex.flowsheet.model.MedicalEventIDCache;
import com.lanrodex.flowsheet.model.type.BloodPressure;
import com.lanrodex.flowsheet.model.type.BooleanValue;
import com.lanrodex.flowsheet.model.type.DateTimeValue;
import com.lanrodex.flowsheet.model.type.DocumentedSelectableItem;
import com.lanrodex.flowsheet.model.type.DoubleValue;
import com.lanrodex.flowsheet.model.type.IntegerValue;
import com.lanrodex.flowsheet.model.type.IsASelectableItem;
import com.lanrodex.flowsheet.model.type.MultiPickList;
import com.lanrodex.flowsheet.model.type.PainValue;
import com.lanrodex.flowsheet.model.type.PickList;
import com.lanrodex.flowsheet.model.type.PickListChild;
import com.lanrodex.flowsheet.model.type.ScoreTableFactory;
import com.lanrodex.flowsheet.model.type.SelectableItem;
import com.lanrodex.flowsheet.model.type.SerializableValue;
import com.lanrodex.flowsheet.model.type.SerializableValueContainer;
import com.lanrodex.flowsheet.model.type.SinglePickList;
import com.lanrodex.flowsheet.model.type.SkinDescription;
import com.lanrodex.flowsheet.model.type.StringValue;
import com.lanrodex.ovid.database.connection.OvidDatabaseConnectionFactory;
import com.lanrodex.ovid.database.connection.OvidDatabaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Holds no state besides the logger; each method obtains its connection from
 * OvidDatabaseConnectionFactory when it runs, so nothing carries over between calls and a new
 * instance can be made per use, as main does.
 */
public class MedicalEventReadingRepository {
	/**
	 * Shared by every method: statements are logged at debug level, pick list child lookups at
	 * info level, and connection close failures at error level.
	 */
	private Logger logger = Logger.getLogger(MedicalEventReadingRepository.class);
	/**
	 * Returns the latest non-deleted version of each reading for the patient whose ReadingDateTime
	 * lies between startDate and endDate, both ends included, and only for events whose DataSource
	 * is 'SQL'. The result is an empty collection when nothing matches. Both dates must be
	 * non-null, because getTime is called on them.
	 */
	public Collection<MedicalEventReading> findMedicalEventReadingsForPatient(String patientID, Date startDate, Date endDate) throws OvidDatabaseException {
		Collection<MedicalEventReading> medicalEventReadings = new ArrayList<MedicalEventReading>();
		Connection connection = null;
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			/*
				If you change this, please update getAllMedicalEventReadingVersions()
			*/
			String sql = "" +
				"SELECT me.DisplayName, " +
				"      me.ID, " +
				"      me.UnitsDescription, " +
				"      mer.ReadingID, " +
				"      mer.PatientID, " +
				"      mer.Value, " +
				"      mer.SerializedValue, " +
				"      mer.ReadingDateTime, " +
				"      mer.Comment, " +
				"      mer.AbnormalIndication, " +
				"      mer.VersionUser, " +
				"      mer.VersionTimestamp, " +
				"      mer.Version, " +
				"      CASE WHEN mer.ReferenceRange <> '' THEN mer.ReferenceRange ELSE me.DefaultReferenceRange END AS ReferenceRange, " +
				"      (SELECT count(mer3.Version) FROM MedicalEventReading mer3 WHERE mer.ReadingID = mer3.ReadingID) AS VersionCount, " +
				"      (SELECT count(mernx.ReadingID) from MedicalEventReadingNoteXRef mernx WHERE mer.ReadingID = mernx.ReadingID) as NoteCount, " +
				"      mer.DeletedFlag " +
				"FROM MedicalEventReading mer " +
				"JOIN MedicalEvent me ON me.ID = mer.MedicalEventID " +
				"WHERE " +
				"        mer.PatientID = ? " +
				"        AND mer.ReadingDateTime >= ? " +
				"        AND mer.ReadingDateTime <= ? " +
				"        AND me.DataSource = 'SQL' " +
				"        AND mer.Version = (SELECT max(Version) " +
				"                           FROM MedicalEventReading mer2 " +
				"                           WHERE mer.ReadingID = mer2.ReadingID) " +
				"        AND mer.DeletedFlag = ?";
			// The query keeps only the row whose Version equals the maximum for its ReadingID, so
			// a reading saved three times comes back once with VersionCount 3. ReferenceRange uses
			// the reading's own range unless it is the empty string. A NULL range makes the <> ''
			// test unknown, so it also falls back to the event's DefaultReferenceRange. NoteCount
			// counts note links across all versions of the reading.
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, patientID);
			ps.setTimestamp(2, new Timestamp(startDate.getTime()));
			ps.setTimestamp(3, new Timestamp(endDate.getTime()));
			// Binds the text "false" to the DeletedFlag test, so readings marked deleted are left
			// out of this search.
			ps.setString(4, "false");
			logger.debug(ps.toString());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// The third argument is me.ID, the MedicalEvent's ID, not the reading's.
				// SerializedValue and NoteCount are not constructor arguments and are set
				// afterwards. The argument order must match the MedicalEventReading constructor,
				// and the same mapping is repeated in getMedicalEventReading and
				// getAllMedicalEventReadingVersions.
				MedicalEventReading medicalEventReading = new MedicalEventReading(rs.getInt("ReadingID"),
				                                                                  rs.getString("PatientID"),
				                                                                  rs.getInt("ID"),
				                                                                  rs.getString("DisplayName"),
				                                                                  rs.getString("Value"),
				                                                                  rs.getString("ReferenceRange"),
				                                                                  rs.getString("AbnormalIndication"),
				                                                                  rs.getTimestamp("ReadingDateTime"),
				                                                                  rs.getString("Comment"),
				                                                                  rs.getInt("Version"),
				                                                                  rs.getTimestamp("VersionTimestamp"),
				                                                                  rs.getInt("VersionCount"),
				                                                                  rs.getString("VersionUser"),
				                                                                  "TODO: Find the user name",
				                                                                  rs.getBoolean("DeletedFlag"));
				medicalEventReading.setSerializedValue(rs.getString("SerializedValue"));
				medicalEventReading.setNoteCount(rs.getInt("NoteCount"));
				medicalEventReadings.add(medicalEventReading);
			}
			ps.close();
			rs.close();
		} catch (SQLException e) {
			// Driver errors reach callers only as OvidDatabaseException; the finally block still
			// returns the connection.
			throw new OvidDatabaseException(e);
		} finally {
			// The connection is null here only when getConnection itself threw.
			if (connection != null) {
				try {
					// A failure while closing is logged, not thrown, so it cannot replace the
					// return value or an exception already in flight.
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
		return medicalEventReadings;
	}
	
	/**
	 * Looks up an event's Name by ID. It returns null when no row matches. If several rows
	 * matched, the loop would keep the last one.
	 */
	public String findMedicalEventName(Integer medicalEventID) throws OvidDatabaseException {
		Connection connection = null;
		String name = null;
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			String sql = "" +
				"SELECT me.Name " +
				"FROM MedicalEvent me " +
				"WHERE " +
				"me.ID = ?" ;
			PreparedStatement ps = connection.prepareStatement(sql);
			// setInt unboxes the Integer, so a null medicalEventID throws NullPointerException
			// before the query runs.
			ps.setInt(1, medicalEventID);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				name =rs.getString("Name");
			}
			ps.close();
			rs.close();
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
		return name;
	}
	
	/**
	 * The reverse of findMedicalEventName: it returns the ID for an exact Name match, or null when
	 * there is none. If names repeat, the last row returned wins, and the query sets no order.
	 */
	public Integer findMedicalEventID(String name) throws OvidDatabaseException {
		Connection connection = null;
		Integer id = null;
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			String sql = "" +
				"SELECT me.ID " +
				"FROM MedicalEvent me " +
				"WHERE " +
				"me.Name = ?" ;
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				id =rs.getInt("ID");
			}
			ps.close();
			rs.close();
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
		return id;
	}
	
	/**
	 * Loads a full event definition by Name and turns it into a MedicalEvent with a value
	 * template. It returns null when the name is unknown.
	 */
	public MedicalEvent findMedicalEvent(String name) throws OvidDatabaseException {
		Connection connection = null;
		MedicalEvent medicalEvent = null;
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			String sql = "" +
				"SELECT me.ID, " +
				"me.Name, " +
				"me.DisplayName, " +
				"me.DataType, " +
				"me.ValueQualifier, " +
				"me.UnitsDescription, " +
				"me.DefaultReferenceRange, " +
				"me.DataSource, " +
				"me.OptionalInfo " +
				"FROM MedicalEvent me " +
				"WHERE " +
				"me.Name = ?" ;
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			// fromResultSet advances the cursor itself, so rs.next() must not be called here
			// first, or the only row would be skipped.
			medicalEvent = fromResultSet(rs);
			ps.close();
			rs.close();
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
		return medicalEvent;
	}
	
	/**
	 * Same as the lookup by name but keyed on ID. Both SELECT lists must keep every column that
	 * fromResultSet reads, or getString throws SQLException.
	 */
	public MedicalEvent findMedicalEvent(Integer id) throws OvidDatabaseException{
		Connection connection = null;
		MedicalEvent medicalEvent = null;
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			String sql = "" +
				"SELECT me.ID, " +
				"me.Name, " +
				"me.DisplayName, " +
				"me.DataType, " +
				"me.ValueQualifier, " +
				"me.UnitsDescription, " +
				"me.DefaultReferenceRange, " +
				"me.DataSource, " +
				"me.OptionalInfo " +
				"FROM MedicalEvent me " +
				"WHERE " +
				"me.ID = ?" ;
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			medicalEvent = fromResultSet(rs);
			ps.close();
			rs.close();
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
		return medicalEvent;
	}
	
	/**
	 * Reads at most the first row and returns null for an empty result. The value template is
	 * built before the MedicalEvent. For pick list templates, that step opens further connections
	 * while the caller's connection and result set are still open.
	 */
	private MedicalEvent fromResultSet(ResultSet rs) throws OvidDatabaseException {
		MedicalEvent medicalEvent = null;
		try {
			if (rs.next()) {
				String valueQualifier = rs.getString("ValueQualifier");
				logger.debug("ValueQualifier is " + valueQualifier);
				String medicalEventName = rs.getString("Name");
				String medicalEventDisplayName = rs.getString("DisplayName");
				String dataType = rs.getString("DataType");
				String optionalInfo = rs.getString("OptionalInfo");
				// The pick list lookup is keyed by the event Name, while the built values are
				// labelled with DisplayName.
				SerializableValueContainer serializableValueContainer = findSerializableValueContainerForQualifier(medicalEventName, medicalEventDisplayName, dataType, valueQualifier, optionalInfo);
				medicalEvent = new MedicalEvent(Integer.valueOf(rs.getInt("ID")),
				                                rs.getString("Name"),
				                                rs.getString("DisplayName"),
				                                rs.getString("DataType"),
				                                valueQualifier,
				                                serializableValueContainer,
				                                rs.getString("UnitsDescription"),
				                                rs.getString("DefaultReferenceRange"));
				medicalEvent.setDataSource(DataSourceType.fromString(rs.getString("DataSource")));
				medicalEvent.setOptionalInfo(optionalInfo);
			}
		} catch (SQLException ex) {
			throw new OvidDatabaseException(ex);
		}
		return medicalEvent;
	}
	
	/**
	 * Picks a template by ValueQualifier first, compared case-insensitively, and falls back to
	 * DataType when the qualifier is null or not one of the listed names. The container is never
	 * null. Every branch except the pick list adds exactly one value. For example, "vital blood
	 * pressure" yields one BloodPressure labelled with the display name, and a qualifier of
	 * "Other" with DataType "Integer" yields one IntegerValue.
	 */
	public SerializableValueContainer findSerializableValueContainerForQualifier(String medicalEventName, String medicalEventDisplayName, String dataType, String valueQualifier, String optionalInfo) throws OvidDatabaseException{
		SerializableValueContainer serializableValueContainer = new SerializableValueContainer();
		if (valueQualifier != null) {
			if (valueQualifier.equalsIgnoreCase("PICK LIST TEMPLATE")) {
				// Only this branch touches the database. The container is filled in place, so the
				// returned reference is not needed.
				getPickListItems(medicalEventName, serializableValueContainer);
			} else if ("VITAL PAIN SCORE".equalsIgnoreCase(valueQualifier)) {
				serializableValueContainer.add(new PainValue(medicalEventDisplayName));
			} else if ("VITAL BLOOD PRESSURE".equalsIgnoreCase(valueQualifier)) {
				serializableValueContainer.add(new BloodPressure(medicalEventDisplayName));
			} else if ("GLASGOW CHART".equalsIgnoreCase(valueQualifier)) {
				serializableValueContainer.add(ScoreTableFactory.makeGlasgowChart(medicalEventDisplayName));
			} else if ("SKIN DESCRIPTION".equalsIgnoreCase(valueQualifier)) {
				serializableValueContainer.add(new SkinDescription(medicalEventDisplayName));
			} else if ("SKIN RISK ASSESSMENT".equalsIgnoreCase(valueQualifier)) {
				serializableValueContainer.add(ScoreTableFactory.makeSkinRiskAssessment(medicalEventDisplayName));
			} else if ("FALL RISK ASSESSMENT".equalsIgnoreCase(valueQualifier)) {
				serializableValueContainer.add(ScoreTableFactory.makeFallRiskAssessment(medicalEventDisplayName));
			} else {
				addSerializableValueBasedOnType(serializableValueContainer, medicalEventName, medicalEventDisplayName, dataType, optionalInfo);
			}
		} else {
			addSerializableValueBasedOnType(serializableValueContainer, medicalEventName, medicalEventDisplayName, dataType, optionalInfo);
		}
		return serializableValueContainer;
	}
	
	/**
	 * Maps DataType case-insensitively to one value labelled with the display name. "Date" and
	 * "Timestamp" both give DateTimeValue. A null or unrecognised DataType fails every
	 * equalsIgnoreCase test and ends up as a StringValue with empty text.
	 */
	private void addSerializableValueBasedOnType(SerializableValueContainer serializableValueContainer, String medicalEventName, String medicalEventDisplayName, String dataType, String optionalInfo) {
		if ("Integer".equalsIgnoreCase(dataType)) {
			serializableValueContainer.add(new IntegerValue(medicalEventDisplayName));
		} else if ("Double".equalsIgnoreCase(dataType)) {
			// If optionalInfo is not null, than we know there is something extra about this data item
			if (optionalInfo != null && optionalInfo.length() > 0) {
				// check the optionalInfo to see if precision needs to be configured
				String[] parts = optionalInfo.split(":");
				// only a "precision:<n>" entry is handled; anything else is ignored.
				if (parts.length == 2 && "precision".equalsIgnoreCase(parts[0])) {
					// For OptionalInfo "precision:2", this builds a DoubleValue starting at 0.0
					// with precision 2. "precision:" splits into a single part, so it takes the
					// plain DoubleValue branch. Text that is not a plain integer, such as
					// "precision:two" or "precision: 2", makes this constructor throw
					// NumberFormatException, which is not caught here.
					Integer precision = new Integer(parts[1]);
					serializableValueContainer.add(new DoubleValue(medicalEventDisplayName,
					                                               Double.valueOf(0.0),
					                                               precision));
				} else {
					serializableValueContainer.add(new DoubleValue(medicalEventDisplayName));
				}
			} else {
				serializableValueContainer.add(new DoubleValue(medicalEventDisplayName));
			}
		} else if ("Date".equalsIgnoreCase(dataType) || "Timestamp".equalsIgnoreCase(dataType)) {
			serializableValueContainer.add(new DateTimeValue(medicalEventDisplayName));
		} else if ("Boolean".equalsIgnoreCase(dataType)) {
			serializableValueContainer.add(new BooleanValue(medicalEventDisplayName));
		} else {
			serializableValueContainer.add(new StringValue(medicalEventDisplayName, ""));
		}
	}
	
	/**
	 * Loads the MedicalEventPickList rows for one event Name and groups them into values through
	 * extractPickList. A null container is replaced by a new one. Otherwise the caller's container
	 * is filled and returned.
	 */
	private SerializableValueContainer getPickListItems(String medicalEventName, SerializableValueContainer serializableValueContainer) throws OvidDatabaseException {
		Connection connection = null;
		if (serializableValueContainer == null) {
			serializableValueContainer = new SerializableValueContainer();
		}
		logger.debug("in get pick list items...");
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			String sql = "" +
				"SELECT Title, Item, CanDocument, SelectMode, ParentEventName, ParentTitle " +
				"from MedicalEventPickList " +
				"where MedicalEventName = ? " +
				"order by ID" ;
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, medicalEventName);
			ResultSet rs = ps.executeQuery();
			// The rows arrive in ID order, and extractPickList groups only rows that sit next to
			// each other with the same Title. A Title that shows up again after another Title
			// therefore becomes a second, separate entry.
			extractPickList(rs, medicalEventName, serializableValueContainer);
			ps.close();
			rs.close();
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
		return serializableValueContainer;
	}
	
	/**
	 * Walks the rows and collects Items until the Title changes. It then emits one value for the
	 * finished group, based on that group's SelectMode, and starts a new group. With rows
	 * (A,i1,SINGLE), (A,i2,SINGLE), (B,x,StringValue), reaching B emits SinglePickList A with
	 * [i1,i2]. After the loop, StringValue B is emitted and its collected item x goes unused.
	 */
	private void extractPickList(ResultSet rs, String medicalEventName, SerializableValueContainer serializableValueContainer) throws OvidDatabaseException {
		Collection<SelectableItem> items = new ArrayList<SelectableItem>();
		try {
			String lastTitle = null;
			String title = null;
			String lastSelectMode = null;
			String selectMode = null;
			// group by title in java code.  This make it easy to handle
			// multiple pick lists at a time.
			while (rs.next()) {
				title = rs.getString("Title");
				selectMode = rs.getString("SelectMode");
				// The first row seeds the group. Its Title and SelectMode must be non-null,
				// because copying a null String throws NullPointerException.
				if (lastTitle == null) {
					lastTitle = new String(title);
				}
				if (lastSelectMode == null) {
					lastSelectMode = new String(selectMode);
				}
				// A group's SelectMode always comes from its first row. Differing SelectMode
				// values on later rows with the same Title are ignored.
				if (!lastTitle.equals(title)) {
					// we need to start a new pick list
					if ("DoubleValue".equalsIgnoreCase(lastSelectMode)) {
						serializableValueContainer.add(new DoubleValue(lastTitle));
					} else if ("IntegerValue".equalsIgnoreCase(lastSelectMode)) {
						serializableValueContainer.add(new IntegerValue(lastTitle));
					} else if ("BooleanValue".equalsIgnoreCase(lastSelectMode)) {
						serializableValueContainer.add(new BooleanValue(lastTitle));
					} else if ("StringValue".equalsIgnoreCase(lastSelectMode)) {
						serializableValueContainer.add(new StringValue(lastTitle, ""));
					} else if ("DateTimeValue".equalsIgnoreCase(lastSelectMode)) {
						serializableValueContainer.add(new DateTimeValue(lastTitle));
					} else {
						// Any SelectMode other than the five scalar names becomes a pick list.
						// "MULTIPLE" in any case gives a MultiPickList, and everything else,
						// including "SINGLE", gives a SinglePickList.
						PickList pickList = null;
						if (lastSelectMode.equalsIgnoreCase("MULTIPLE")) {
							pickList = new MultiPickList(lastTitle, items);
						} else {
							pickList = new SinglePickList(lastTitle, items);
						}
						// Each pick list runs its own child query on a separate connection before
						// it is added.
						checkForPickListChildren(pickList, medicalEventName);
						serializableValueContainer.add(pickList);
					}
					// A new list starts for the next group so its items do not mix with those
					// handed to the value just emitted.
					items = new ArrayList<SelectableItem>();
					
					lastTitle = new String(title);
					lastSelectMode = new String(selectMode);
				}
				String item = rs.getString("Item");
				boolean canDocument = rs.getBoolean("CanDocument");
				// getBoolean reads SQL NULL as false, so rows without a CanDocument value become
				// plain SelectableItems. Documentable items start unchecked, with empty text.
				if (canDocument) {
					items.add(new DocumentedSelectableItem(item, false, ""));
				} else {
					items.add(new SelectableItem(item));
				}
			}
			// our query is done, but there is one last thing...
			if ("DoubleValue".equalsIgnoreCase(lastSelectMode)) {
				serializableValueContainer.add(new DoubleValue(lastTitle));
			} else if ("IntegerValue".equalsIgnoreCase(lastSelectMode)) {
				serializableValueContainer.add(new IntegerValue(lastTitle));
			} else if ("BooleanValue".equalsIgnoreCase(lastSelectMode)) {
				serializableValueContainer.add(new BooleanValue(lastTitle));
			} else if ("StringValue".equalsIgnoreCase(lastSelectMode)) {
				serializableValueContainer.add(new StringValue(lastTitle, ""));
			} else if ("DateTimeValue".equalsIgnoreCase(lastSelectMode)) {
				serializableValueContainer.add(new DateTimeValue(lastTitle));
			} else {
				PickList pickList = null;				
				if ("MULTIPLE".equalsIgnoreCase(lastSelectMode)) {
					pickList = new MultiPickList(title, items);
				} else {
					pickList = new SinglePickList(title, items);
				}
				checkForPickListChildren(pickList, medicalEventName);
				serializableValueContainer.add(pickList);                
			}            
		} catch (SQLException ex) {
			throw new OvidDatabaseException(ex);
		}
	}
	
	// looks up the child values defined for the pick list and attaches them to the matching parent item
	private void checkForPickListChildren(PickList pickList, String medicalEventName) throws OvidDatabaseException {
		Connection connection = null;
		logger.info("looking up pickListChild info for: " + medicalEventName + "[" + pickList.getName() + "]");
		logger.debug("in get pick list items...");
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			String sql = "SELECT Title, Item, CanDocument, SelectMode, ParentEventName, ParentTitle " +
				"from MedicalEventPickList " +
				"where MedicalEventName = ? " +
				"and ParentEventName = ? " +
				"order by ID" ;
			PreparedStatement ps = connection.prepareStatement(sql);

			ps.setString(1, medicalEventName);
			ps.setString(2, medicalEventName);
			logger.info(ps.toString());
			ResultSet rs = ps.executeQuery();
			PickListChild pickListChild = new PickListChild();
			boolean foundChild = false;
			while (rs.next()) {
				String title = rs.getString("Title");
				String selectMode = rs.getString("SelectMode");
				String parentTitle = rs.getString("ParentTitle");
				SerializableValue sv = null;
				if ("StringValue".equalsIgnoreCase(selectMode)) {
					sv = new StringValue(title, "");
				} else if (selectMode.matches("^SINGLE:.+")) {
					String mode = selectMode;
					mode = mode.replaceFirst("SINGLE:\\[", "");
					mode = mode.replaceFirst("\\]$", "");
					String[] parts = mode.split(",");
					if (parts != null && parts.length > 0) {
						sv = new SinglePickList(title, parts);
					}
				} else if (selectMode.matches("^MULTIPLE:.+")) {
					String mode = selectMode;
					mode = mode.replaceFirst("MULTIPLE:\\[", "");
					mode = mode.replaceFirst("\\]$", "");
					String[] parts = mode.split(",");
					if (parts != null && parts.length > 0) {
						sv = new MultiPickList(title, parts);
					}
				} else if (selectMode.equalsIgnoreCase("DateTimeValue")) {
					sv = new DateTimeValue(title);
				} else {
					// An unknown mode ends the whole lookup. Because this exception is not an
					// SQLException, it skips the catch below and goes straight to the caller,
					// after the finally block closes the connection.
					throw new OvidDatabaseException("Don't know how to create a pick list child with a " + selectMode + " as the type");
				}
				pickListChild.add(sv);
				foundChild = true;
				// we need to identify which position the parent is
				Integer idx = 0;
				for (Iterator iterator = pickList.getList().iterator(); iterator.hasNext(); idx++) {
					IsASelectableItem si  = (SelectableItem) iterator.next();
					if (si.getItem().equalsIgnoreCase(parentTitle)) {
						logger.info("applying " + si.getItem() + " to idx " + idx);
						pickListChild.setApplyTo(idx);
					}
				}
			}
			if (foundChild) {
				pickList.addChild(pickListChild);
			}
			ps.close();
			rs.close();
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
	}
	
	/**
	 * Retrieves the MedicalEventReading object associated with the specified readingID.
	 * This method assumes that the calling code is not trying to edit the contents the retrieved MedicalEventObject.
	 * If the caller is retrieving the MedicalEventObject for the purpose of updating the record, a call to
	 * getMedicalEventReading(Integer readingID, true, transaction) should be made in order to serialize access to the data.
	 * @param readingID
	 * @return - the MedicalEventReading object associated with the specified readingID
	 * @throws OvidDatabaseException
	 */
	public MedicalEventReading getMedicalEventReading(Integer readingID) throws OvidDatabaseException {
		// Reads without a lock, on a connection of its own that is closed before returning.
		return getMedicalEventReading(readingID, false, null);
	}
	
	/**
	 * Retrieves the MedicalEventReading object associated with the specified readingID.
	 * If forUpdate 'true' is passed in, it assumes that the caller is retrieving this bean as part of the editing process, and the underlying
	 * query will attempt to establish a mutex on the row being returned so no other process could edit it until this process created a new version of the
	 * record or rolled-back the changes.
	 * If forUpdate 'false' is passed in, the query will not attempt to establish a mutex on the row being returned.
	 * If the caller is encounters an exception while attempting the update (the version indicator doesn't match, for example), the caller should make sure
	 * the operation in escalated to a rollback.
	 * @param readingID
	 * @param forUpdate
	 * @param transaction - the caller's open transaction, which holds the mutex and is left open; null to use a connection of its own
	 * @return - the MedicalEventReading object associated with the specified readingID
	 * @throws OvidDatabaseException
	 */
	public MedicalEventReading getMedicalEventReading(Integer readingID, boolean forUpdate, Connection transaction) throws OvidDatabaseException {
		MedicalEventReading medicalEventReading = null;
		Connection connection = null;
		try {
			// A caller's transaction is used as given, so the row lock and any uncommitted inserts
			// made on it are seen by this query.
			connection = transaction != null ? transaction : OvidDatabaseConnectionFactory.getInstance().getConnection();
			
			/*
				If you change this, please udpate getAllMedicalEventReadingVersions()
			*/
			String sql = "" +
				"SELECT me.DisplayName, " +
				"      me.ID, " +
				"      me.UnitsDescription, " +
				"      mer.ReadingID, " +
				"      mer.PatientID, " +
				"      mer.Value, " +
				"      mer.SerializedValue, " +
				"      mer.ReadingDateTime, " +
				"      mer.Comment, " +
				"      mer.AbnormalIndication, " +
				"      mer.VersionUser, " +
				"      mer.VersionTimestamp, " +
				"      mer.Version, " +
				"      CASE WHEN mer.ReferenceRange <> '' THEN mer.ReferenceRange ELSE me.DefaultReferenceRange END AS ReferenceRange, " +
				"      (SELECT count(mer3.Version) FROM MedicalEventReading mer3 WHERE mer.ReadingID = mer3.ReadingID) AS VersionCount, " +
				"      (SELECT count(mernx.ReadingID) from MedicalEventReadingNoteXRef mernx WHERE mer.ReadingID = mernx.ReadingID) as NoteCount, " +
				"      mer.DeletedFlag " +
				"FROM MedicalEventReading mer " +
				"JOIN MedicalEvent me ON me.ID = mer.MedicalEventID " +
				"WHERE " +
				"        mer.ReadingID = ? " +
				"        AND me.DataSource = 'SQL' " +
				"        AND mer.Version = (SELECT max(Version) " +
				"                           FROM MedicalEventReading mer2 " +
				"                           WHERE mer.ReadingID = mer2.ReadingID) ";
			// The lock lasts until the caller's transaction ends. Under auto-commit that is the
			// end of this statement, so forUpdate only protects anything when the caller has
			// turned auto-commit off.
			if (forUpdate) {
				sql += " FOR UPDATE";
			}
			PreparedStatement ps = connection.prepareStatement(sql);
			// Unlike findMedicalEventReadingsForPatient, this query has no DeletedFlag test, so
			// deleted readings are still returned. The result is null when the ReadingID is
			// unknown or the event's DataSource is not 'SQL'.
			ps.setInt(1, readingID);
			logger.debug(ps.toString());
			ResultSet rs = ps.executeQuery();
			// At most one row is expected because only the maximum Version is selected. If there
			// were more, the last row read would win.
			while (rs.next()) {
				medicalEventReading = new MedicalEventReading(rs.getInt("ReadingID"),
				                                              rs.getString("PatientID"),
				                                              rs.getInt("ID"),
				                                              rs.getString("DisplayName"),
				                                              rs.getString("Value"),
				                                              rs.getString("ReferenceRange"),
				                                              rs.getString("AbnormalIndication"),
				                                              rs.getTimestamp("ReadingDateTime"),
				                                              rs.getString("Comment"),
				                                              rs.getInt("Version"),
				                                              rs.getTimestamp("VersionTimestamp"),
				                                              rs.getInt("VersionCount"),
				                                              rs.getString("VersionUser"),
				                                              "TODO: Find the user name",
				                                              rs.getBoolean("DeletedFlag"));
				medicalEventReading.setSerializedValue(rs.getString("SerializedValue"));
				medicalEventReading.setNoteCount(rs.getInt("NoteCount"));
			}
			ps.close();
			rs.close();
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		} finally {
			// Only a connection opened here is closed; the caller's transaction stays open for its
			// own commit or rollback.
			if (connection != null && connection != transaction) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
		return medicalEventReading;
	}
	
	/**
	 * Returns every stored version of the reading, newest first. Deleted versions and events with
	 * any DataSource are included. Each element carries the same VersionCount, the total number of
	 * versions. The result is empty for an unknown ID.
	 */
	public Collection<MedicalEventReading> getAllMedicalEventReadingVersions(Integer readingID) throws OvidDatabaseException {
		Collection<MedicalEventReading> medicalEventReadings = new ArrayList<MedicalEventReading>();
		Connection connection = null;
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			
			/*
				If you change this, please udpate getMedicalEventReading()
			*/
			String sql = "" +
				"SELECT me.DisplayName, " +
				"      me.ID, " +
				"      me.UnitsDescription, " +
				"      mer.ReadingID, " +
				"      mer.PatientID, " +
				"      mer.Value, " +
				"      mer.SerializedValue, " +
				"      mer.ReadingDateTime, " +
				"      mer.Comment, " +
				"      mer.AbnormalIndication, " +
				"      mer.VersionUser, " +
				"      mer.VersionTimestamp, " +
				"      mer.Version, " +
				"      CASE WHEN mer.ReferenceRange <> '' THEN mer.ReferenceRange ELSE me.DefaultReferenceRange END AS ReferenceRange, " +
				"      (SELECT count(mer3.Version) FROM MedicalEventReading mer3 WHERE mer.ReadingID = mer3.ReadingID) AS VersionCount, " +
				"      (SELECT count(mernx.ReadingID) from MedicalEventReadingNoteXRef mernx WHERE mer.ReadingID = mernx.ReadingID) as NoteCount, " +
				"      mer.DeletedFlag " +
				"FROM MedicalEventReading mer " +
				"JOIN MedicalEvent me ON me.ID = mer.MedicalEventID " +
				"WHERE " +
				"        mer.ReadingID = ? " +
				"ORDER BY mer.Version desc ";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, readingID);
			logger.debug(ps.toString());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				MedicalEventReading medicalEventReading = new MedicalEventReading(rs.getInt("ReadingID"),
				                                              rs.getString("PatientID"),
				                                              rs.getInt("ID"),
				                                              rs.getString("DisplayName"),
				                                              rs.getString("Value"),
				                                              rs.getString("ReferenceRange"),
				                                              rs.getString("AbnormalIndication"),
				                                              rs.getTimestamp("ReadingDateTime"),
				                                              rs.getString("Comment"),
				                                              rs.getInt("Version"),
				                                              rs.getTimestamp("VersionTimestamp"),
				                                              rs.getInt("VersionCount"),
				                                              rs.getString("VersionUser"),
				                                              "TODO: Find the user name",
				                                              rs.getBoolean("DeletedFlag"));
				medicalEventReading.setSerializedValue(rs.getString("SerializedValue"));
				medicalEventReading.setNoteCount(rs.getInt("NoteCount"));
				medicalEventReadings.add(medicalEventReading);
			}
			ps.close();
			rs.close();
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
		return medicalEventReadings;
	}
	
	public MedicalEventReading addMedicalEventReading(String patientID, String readingName, String value, String serializedValue, Date readingDateTime, String userID) throws OvidDatabaseException {
		// Comment, reference range and abnormal indication are passed as null, and
		// createVersionedMedicalEventReading stores them as empty strings.
		return addMedicalEventReading(patientID, readingName, value, serializedValue, readingDateTime, userID, null, null, null);
	}
	
	/**
	 * Resolves the event ID by name through MedicalEventIDCache. An unknown name throws before
	 * anything is inserted. Passing a null readingID and no transaction always creates a new
	 * reading on its own connection.
	 */
	public MedicalEventReading addMedicalEventReading(String patientID, String readingName, String value, String serializedValue, Date readingDateTime, String userID, String comment, String referenceRange, String abnormalIndication) throws OvidDatabaseException {
		try {
			Integer medicalEventID = MedicalEventIDCache.getInstance().getByKey(readingName);
			if (medicalEventID == null ) {
				throw new OvidDatabaseException("Unable to find MedicalEvent " + readingName);
			} else {
				logger.debug("got MedicalEventID " + medicalEventID + " for reading named " + readingName);
			}
			return createVersionedMedicalEventReading(null, patientID, medicalEventID, value, serializedValue, readingDateTime, userID, comment, referenceRange, abnormalIndication, null);
		} catch (GenericCacheException e) {
			// Cache failures are rethrown as OvidDatabaseException, so callers only deal with one
			// exception type.
			throw new OvidDatabaseException(e);
		}
		
	}
	
	/**
	 * Inserts one row. A null readingID means a new reading, and its ID comes from
	 * IDReferenceRepository. A given ID adds another row under that ReadingID. Version is not part
	 * of the insert, so its value comes from the database. The method returns the re-read current
	 * version, which is null when the event's DataSource is not 'SQL'. readingDateTime must be
	 * non-null. A given transaction is used and left open; with null, a connection of its own.
	 */
	private MedicalEventReading createVersionedMedicalEventReading(Integer readingID, String patientID, Integer medicalEventID, String value, String serializedValue, Date readingDateTime, String userID, String comment, String referenceRange, String abnormalIndication, Connection transaction) throws OvidDatabaseException {
		Connection connection = null;
		// Nulls become empty strings before binding, so these three columns never receive NULL
		// from this method.
		if (referenceRange == null) {
			referenceRange = "";
		}
		if (abnormalIndication == null) {
			abnormalIndication = "";
		}
		if (comment == null) {
			comment = "";
		}
		try {
			connection = transaction != null ? transaction : OvidDatabaseConnectionFactory.getInstance().getConnection();
			if (readingID == null) {
				readingID = (new IDReferenceRepository()).getID(patientID, "Patient");
			}
			
			String sql = "insert into MedicalEventReading (ReadingID, PatientID, MedicalEventID, Value, SerializedValue, ReferenceRange, AbnormalIndication, ReadingDateTime, Comment, VersionUser) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// The generated key is only read for the debug log. The reading returned to the caller
			// is re-read by ReadingID instead.
			PreparedStatement ps = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
			ps.setInt(1, readingID);
			ps.setString(2, patientID);
			ps.setInt(3, medicalEventID);
			ps.setString(4, value);
			ps.setString(5, serializedValue);
			if (referenceRange != null) {
				ps.setString(6, referenceRange);                
			} else {
				ps.setString(6, "");
			}
			
			if (abnormalIndication != null) {
				ps.setString(7, abnormalIndication);
			} else {
				ps.setString(7, "");
			}
			
			ps.setTimestamp(8, new Timestamp(readingDateTime.getTime()));
			if (comment != null) {
				ps.setString(9, comment);
			} else {
				ps.setString(9, "");
			}
			
			ps.setString(10, userID);
			logger.debug(ps.toString());
			int rc = ps.executeUpdate();
			// Any row count other than 1 is treated as a failure. The statement is closed first,
			// and a connection of its own is still closed in finally.
			if (rc != 1) {
				ps.close();
				throw new OvidDatabaseException("Error inserting new MedicalEventReading.  Expected RC of 1 but received " + rc);
			} else {
				ResultSet rs = ps.getGeneratedKeys();
				Integer versionID = null;
				if (rs.next()) {
					versionID = rs.getInt(1);
				}
				logger.debug("Inserted new MedicalEventReading with version id " + versionID);
				rs.close();
			}
			ps.close();
			// The re-read uses the same transaction, so inside updateMedicalEventReading the new,
			// uncommitted row is visible and becomes the maximum Version.
			return getMedicalEventReading(readingID, false, transaction);
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		} finally {
			// A caller's transaction is left open; only a connection obtained here is closed.
			if (connection != null && connection != transaction) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
	}
	
	/**
	 * Saves an edit as a new version under a row lock. It returns the caller's object unchanged
	 * when nothing differs, and otherwise returns the newly stored current version. Suppose a
	 * caller read version 3 and another process has since saved version 4: the lock read returns
	 * 4, the versions differ, and the update is refused.
	 */
	public MedicalEventReading updateMedicalEventReading(MedicalEventReading inputMedicalEventReading) throws OvidDatabaseException {
		
		MedicalEventReading updatedMedicalEventReading = null;
		Connection connection = null;
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			
			// create a transaction
			connection.setAutoCommit(false);
			
			// retrieve the current record (pass in true to put an update lock on the row so no one can edit it while we're editing it) 
			MedicalEventReading current = getMedicalEventReading(inputMedicalEventReading.getId(), true, connection);
			
			// verify that the record hasn't been tampered with.
			if (current == null) {
				// OvidDatabaseException is not an SQLException, so the catch below would not roll
				// back. The rollback and auto-commit restore are done here before throwing, which
				// also releases the lock.
				connection.rollback();
				connection.setAutoCommit(true);
				throw new OvidDatabaseException("Unable to find an existing MedicalEventReading for id " + inputMedicalEventReading.getId() + ".  Unable to update.");
			}
			
			// verify versions.
			if (!current.getVersion().equals(inputMedicalEventReading.getVersion())) {
				connection.rollback();
				connection.setAutoCommit(true);
				throw new OvidDatabaseException("Version mismatch.  The current version is " + current.getVersion() + " but proposed version is " + inputMedicalEventReading.getVersion() + ".  This usually indicates that the record was updated by another user/process between the time that the record was initially retrieved until now");
			}
			
			// verify values
			if (current.equals(inputMedicalEventReading)) {
				logger.info("The current medical event record\n[" +
				            current.toString() +
				            "] matches the proposed record\n" + "[" +
				            inputMedicalEventReading.toString() +
				            ".  Therefore, there is no need to create a new version." +
				            "  This is not an error.");
				connection.commit();
				connection.setAutoCommit(true);
				return inputMedicalEventReading;
			}
			
			// ok, update the record
			updatedMedicalEventReading = createVersionedMedicalEventReading(inputMedicalEventReading.getId(),
			                                                                inputMedicalEventReading.getPatientID(),
			                                                                inputMedicalEventReading.getMedicalEventID(),
			                                                                inputMedicalEventReading.getValue(),
			                                                                inputMedicalEventReading.getSerializedValue(),
			                                                                inputMedicalEventReading.getReadingDateTime(),
			                                                                inputMedicalEventReading.getVersionUserID(),
			                                                                inputMedicalEventReading.getComment(),
			                                                                inputMedicalEventReading.getReferenceRange(),
			                                                                inputMedicalEventReading.getAbnormalIndication(),
			                                                                connection);
			
			
			// The commit makes the new version visible and releases the lock. Auto-commit is
			// restored because the other inserts here, such as the note links, never call commit
			// themselves.
			connection.commit();
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			// A failed rollback throws its own exception, which replaces the original one.
			if (connection != null) {
				try {
					connection.rollback();
					connection.setAutoCommit(true);
				} catch (SQLException ex) {
					throw new OvidDatabaseException(ex);
				}
			}
			throw new OvidDatabaseException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
		return updatedMedicalEventReading;
	}
	
	/**
	 * Links a note to the version of the reading that is current at this moment, then returns the
	 * reading re-read so NoteCount includes the new link. readingID must name an existing reading;
	 * otherwise medicalEventReading is null and getVersion throws NullPointerException.
	 */
	public MedicalEventReading associateNoteToReading(String noteIEN, Integer readingID) throws OvidDatabaseException {
		Connection connection = null;
		MedicalEventReading medicalEventReading = getMedicalEventReading(readingID);
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			String sql = "insert into MedicalEventReadingNoteXRef (ReadingID, NoteIEN, Version) values (?, ?, ?)";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, readingID);
			ps.setString(2, noteIEN);
			// Tagging the link with the current Version lets getNoteIENSForReadingVersion tell
			// which notes belong to which saved state.
			ps.setInt(3, medicalEventReading.getVersion());
			int rc = ps.executeUpdate();
			if (rc != 1) {
				ps.close();
				throw new OvidDatabaseException("Error inserting new MedicalEventReadingNoteXRef.  Expected RC of 1 but received " + rc);
			} else {
				ps.close();
			}
			return getMedicalEventReading(readingID);
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		}finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
	}
	
	/**
	 * Records an addendum under its parent note for the current version of the reading, using the
	 * same pattern as associateNoteToReading. The returned reading's counts cover notes only,
	 * because the reading query does not count addendum links.
	 */
	public MedicalEventReading associateAddendumToNote(String addendumIEN, String noteIEN, Integer readingID) throws OvidDatabaseException {
		Connection connection = null;
		MedicalEventReading medicalEventReading = getMedicalEventReading(readingID);
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			String sql = "insert into MedicalEventReadingAddendumXRef (ReadingID, ParentNoteIEN, AddendumIEN, Version) values (?, ?, ?, ?)";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, readingID);
			ps.setString(2, noteIEN);
			ps.setString(3, addendumIEN);
			ps.setInt(4, medicalEventReading.getVersion());
			int rc = ps.executeUpdate();
			if (rc != 1) {
				ps.close();
				throw new OvidDatabaseException("Error inserting new MedicalEventReadingAddendumXRef.  Expected RC of 1 but received " + rc);
			} else {
				ps.close();
			}
			return getMedicalEventReading(readingID);
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		}finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
	}
	
	/**
	 * Returns the note ids linked while the given version was current. The result is an empty
	 * collection when there are none, and a null argument throws NullPointerException when
	 * unboxed.
	 */
	public Collection<String> getNoteIENSForReadingVersion(Integer readingID, Integer version) throws OvidDatabaseException {
		Collection<String> iens = new ArrayList<String>();
		Connection connection = null;
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			String sql = "SELECT NoteIEN FROM MedicalEventReadingNoteXRef WHERE ReadingID = ? and Version = ?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, readingID);
			ps.setInt(2, version);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				iens.add(rs.getString("NoteIEN"));
			}
			ps.close();
			rs.close();
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
		return iens;
	}
	
	/**
	 * All three keys must match. An unknown combination returns an empty collection, and null
	 * arguments throw NullPointerException when unboxed by setInt.
	 */
	public Collection<String> getAddendumIENSForNoteReadingAndVersion(Integer noteIEN, Integer readingID, Integer version) throws OvidDatabaseException {
		Collection<String> iens = new ArrayList<String>();
		Connection connection = null;
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			String sql = "SELECT AddendumIEN FROM MedicalEventReadingAddendumXRef WHERE ParentNoteIEN = ? and ReadingID = ? and Version = ?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, noteIEN);
			ps.setInt(2, readingID);
			ps.setInt(3, version);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				iens.add(rs.getString("AddendumIEN"));
			}
			ps.close();
			rs.close();
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
		return iens;
	}
	
	/**
	 * Returns note ids across every version of the reading. There is no DISTINCT and no ORDER BY,
	 * so a note linked under several versions appears once per link, in whatever order the
	 * database returns.
	 */
	public Collection<String> getNoteIENsForReading(Integer readingID) throws OvidDatabaseException {
		Connection connection = null;
		Collection<String> iens = new ArrayList<String>();
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			String sql = "SELECT NoteIEN FROM MedicalEventReadingNoteXRef WHERE ReadingID = ?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, readingID);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				iens.add(rs.getString("NoteIEN"));
			}
			ps.close();
			rs.close();
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
		return iens;
	}
	
	/**
	 * A manual run against the configured database. It inserts two readings for patient "1", saves
	 * the temperature twice more as new versions, prints its history and the patient's readings,
	 * and prints the cached event ID. Debug logging shows every statement. The rows it writes
	 * remain in the database.
	 */
	public static void main(String args[]) throws OvidDatabaseException, GenericCacheException {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.DEBUG);
		MedicalEventReadingRepository medicalEventReadingRepository = new MedicalEventReadingRepository();
		Calendar cal = GregorianCalendar.getInstance();
		cal.set(2000, 0, 1, 0, 0, 0);
		
		try {
			// The first reading is stored with a comment, range and indication; the second uses
			// the shorter overload.
			MedicalEventReading temp = medicalEventReadingRepository.addMedicalEventReading("1", "Temperature", "100.1001", "xx", new Date(), "1", "Comment1", "10-10", "N");
			medicalEventReadingRepository.addMedicalEventReading("1", "Blood Pressure", "151/901", "xx", new Date(), "1");
			// update the temperature
			
			temp.setValue("98.6");
			// Nulls here are stored as empty strings, so the re-read ReferenceRange falls back to
			// the event's DefaultReferenceRange through the query's CASE.
			temp.setReferenceRange(null);
			temp.setAbnormalIndication(null);
			// temp is replaced with the returned reading so that it carries the new Version.
			// Reusing the old object in the next update would fail the version check.
			temp = medicalEventReadingRepository.updateMedicalEventReading(temp);
			
			temp.setValue("68.9");
			temp.setReferenceRange(null);
			temp.setAbnormalIndication(null);
			// The second update's result is not kept; temp still holds the ReadingID needed for
			// the history query below.
			medicalEventReadingRepository.updateMedicalEventReading(temp);
			
			Collection<MedicalEventReading> versions = medicalEventReadingRepository.getAllMedicalEventReadingVersions(temp.getId());
			for (MedicalEventReading medicalEventReading: versions) {
				System.out.println("version: " + medicalEventReading.toString());
			}
			
			// The search runs from the calendar time set above up to the current moment.
			Collection<MedicalEventReading> medicalEventReadings = medicalEventReadingRepository.findMedicalEventReadingsForPatient("1", cal.getTime(), new Date(System.currentTimeMillis()));
			for (MedicalEventReading medicalEventReading: medicalEventReadings) {
				System.out.println(medicalEventReading.getMedicalEventDisplayName() + " : " + medicalEventReading.getValue() + " : " + medicalEventReading.getVersion() + " : " + medicalEventReading.getVersionCount() + " : " + medicalEventReading.hasHistory());
			}
			System.out.println("number of results: " + medicalEventReadings.size());
			Integer medicalEventID = MedicalEventIDCache.getInstance().getByKey("Temperature");
			System.out.println("got MedicalEventID " + medicalEventID + " for reading named Temperature");
		} catch (Exception e) {
			throw new OvidDatabaseException(e);
		} finally {
			// Runs whether or not the calls above failed, so the factory's connections are closed
			// before the program ends.
			OvidDatabaseConnectionFactory.getInstance().closeAllConnections();
		}
	}
}
