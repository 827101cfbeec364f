package com.lanrodex.flowsheet.configuration.model;

import com.lanrodex.flowsheet.domain.database.MedicalEventReadingRepository;
import com.lanrodex.flowsheet.model.type.SerializableValueContainer;
import com.lanrodex.flowsheet.model.type.StringValue;
import com.lanrodex.ovid.database.connection.OvidDatabaseConnectionFactory;
import com.lanrodex.ovid.database.connection.OvidDatabaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads and writes the flowsheet configuration of an owner (a FACILITY id, a UNIT id or a USER
 * DUZ): its flowsheets (tabs), sections and sub-sections (FlowsheetItem rows), the layout tree of
 * each sheet, item properties per owner and item preferences per user. Flags are passed in and
 * out as "Yes"/"No". Layout nodes name their item by id: a FlowsheetItem id, or else a
 * MedicalEvent id (the two id ranges are kept apart by the schema).
 */
public class FlowsheetConfigurationRepository {
	private Logger logger = Logger.getLogger(FlowsheetConfigurationRepository.class);

	private static final String ITEM_COLUMNS = "SELECT ID, Name, DisplayName, Type, Owner, OwnerType, CanAddSection, CanAddReading, " +
		"IsActive, IsMandatory, IsVisible, IsCumulative, IsReadOnly, IsDynamic FROM FlowsheetItem ";

	/**
	 * The owner's flowsheet of this name, or null.
	 */
	public DisplayableFlowsheet findDisplayableFlowsheet(String name, String owner, String ownerType) throws FlowsheetConfigurationException {
		Collection<DisplayableFlowsheet> flowsheets = readFlowsheets(ITEM_COLUMNS +
			"WHERE Type = 'Flowsheet' AND Name = ? AND Owner = ? AND OwnerType = ? ORDER BY ID", name, owner, ownerType);
		return flowsheets.isEmpty() ? null : flowsheets.iterator().next();
	}

	/**
	 * The owner's flowsheets in display order (equal orders keep the order they were added in).
	 */
	public Collection<DisplayableFlowsheet> getFlowsheets(String owner, String ownerType) throws FlowsheetConfigurationException {
		return readFlowsheets(ITEM_COLUMNS +
			"WHERE Type = 'Flowsheet' AND Owner = ? AND OwnerType = ? ORDER BY DisplayOrder, ID", owner, ownerType);
	}

	/**
	 * Adds the flowsheet at the end of the owner's display order. A flowsheet the owner already
	 * has by this name is left as it is.
	 */
	public void addDisplayableFlowsheet(String name, String canAddSection, String canAddReading, String isActive,
			String isMandatory, String isVisible, String owner, String ownerType) throws FlowsheetConfigurationException {
		if (findDisplayableFlowsheet(name, owner, ownerType) != null) {
			logger.info("flowsheet " + name + " of " + ownerType + " " + owner + " exists already");
			return;
		}
		update("INSERT INTO FlowsheetItem (Name, DisplayName, Type, Owner, OwnerType, CanAddSection, CanAddReading, " +
			"IsActive, IsMandatory, IsVisible, DisplayOrder) " +
			"SELECT ?, ?, 'Flowsheet', ?, ?, ?, ?, ?, ?, ?, COALESCE(MAX(DisplayOrder), 0) + 10 " +
			"FROM FlowsheetItem WHERE Type = 'Flowsheet' AND Owner = ? AND OwnerType = ?",
			name, name, owner, ownerType, isYes(canAddSection), isYes(canAddReading), isYes(isActive),
			isYes(isMandatory), isYes(isVisible), owner, ownerType);
	}

	/**
	 * Sets the flags and display order of the owner's flowsheet of this name; nothing happens
	 * when the owner has none.
	 */
	public void updateDisplayableFlowsheet(String name, String canAddSection, String canAddReading, String isActive,
			String isMandatory, String isVisible, String owner, String ownerType, Double displayOrder) throws FlowsheetConfigurationException {
		update("UPDATE FlowsheetItem SET CanAddSection = ?, CanAddReading = ?, IsActive = ?, IsMandatory = ?, IsVisible = ?, " +
			"DisplayOrder = ? WHERE Type = 'Flowsheet' AND Name = ? AND Owner = ? AND OwnerType = ?",
			isYes(canAddSection), isYes(canAddReading), isYes(isActive), isYes(isMandatory), isYes(isVisible),
			displayOrder, name, owner, ownerType);
	}

	/**
	 * The owner's section of this name, or null.
	 */
	public DisplayableSection findDisplayableSection(String name, String owner, String ownerType) throws FlowsheetConfigurationException {
		DisplayableSection section = null;
		Connection connection = getConnection();
		try {
			PreparedStatement ps = prepare(connection, ITEM_COLUMNS +
				"WHERE Type = 'Section' AND Name = ? AND Owner = ? AND OwnerType = ? ORDER BY ID", name, owner, ownerType);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				section = new DisplayableSection(rs.getInt("ID"), rs.getString("Name"), rs.getString("DisplayName"),
					rs.getString("Type"), rs.getString("Owner"), rs.getString("OwnerType"),
					rs.getBoolean("IsCumulative"), rs.getBoolean("IsDynamic"));
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new FlowsheetConfigurationException(e);
		} finally {
			close(connection);
		}
		return section;
	}

	/**
	 * Adds a section or sub-section (type "Section" or "SubSection"), every call a new item.
	 */
	public void addDisplayableSection(String name, String owner, String ownerType, String type,
			String isCumulative, String isReadOnly, String isDynamic) throws FlowsheetConfigurationException {
		update("INSERT INTO FlowsheetItem (Name, DisplayName, Type, Owner, OwnerType, IsCumulative, IsReadOnly, IsDynamic) " +
			"VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
			name, name, type, owner, ownerType, isYes(isCumulative), isYes(isReadOnly), isYes(isDynamic));
	}

	public FlowsheetLayout getFlowsheetItemByType(String name, String type, String owner, String ownerType) throws FlowsheetConfigurationException {
		return getFlowsheetItemByType(name, type, owner, ownerType, false);
	}

	/**
	 * The owner's newest item of this name and type as a layout node without children, or null.
	 * The node carries the item's flags, and with withProperties also the owner's properties of
	 * the item (e.g. IsCumulative) in their place.
	 */
	public FlowsheetLayout getFlowsheetItemByType(String name, String type, String owner, String ownerType, boolean withProperties) throws FlowsheetConfigurationException {
		FlowsheetLayout layout = null;
		Connection connection = getConnection();
		try {
			PreparedStatement ps = prepare(connection, ITEM_COLUMNS +
				"WHERE Name = ? AND Type = ? AND Owner = ? AND OwnerType = ? ORDER BY ID DESC", name, type, owner, ownerType);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				Map<String, String> settings = itemSettings(rs);
				if (withProperties) {
					Map<String, String> properties = readProperties(connection, owner, ownerType).get(rs.getString("Name") + "|" + rs.getString("Type"));
					if (properties != null) {
						settings.putAll(properties);
					}
				}
				layout = itemLayout(rs.getInt("ID"), rs.getString("Name"), rs.getString("Type"), settings);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new FlowsheetConfigurationException(e);
		} finally {
			close(connection);
		}
		return layout;
	}

	/**
	 * The flowsheet, section or sub-section with this id as a layout node carrying its flags, or
	 * null when the id is no configuration item (it may then be a medical event id).
	 */
	public FlowsheetLayout getFlowsheetItemByID(String id) throws FlowsheetConfigurationException {
		FlowsheetLayout layout = null;
		Connection connection = getConnection();
		try {
			PreparedStatement ps = prepare(connection, ITEM_COLUMNS + "WHERE ID = ?", id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				layout = itemLayout(rs.getInt("ID"), rs.getString("Name"), rs.getString("Type"), itemSettings(rs));
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new FlowsheetConfigurationException(e);
		} finally {
			close(connection);
		}
		return layout;
	}

	/**
	 * Removes the owner's layout tree of the sheet.
	 */
	public void deletePreviousLayout(String flowsheetName, String owner, String ownerType) throws FlowsheetConfigurationException {
		update("DELETE FROM FlowsheetLayout WHERE FlowsheetName = ? AND Owner = ? AND OwnerType = ?", flowsheetName, owner, ownerType);
	}

	/**
	 * Writes the node under the parent item id (0 for the sheet's own node) in the owner's layout
	 * of the sheet, then its children under it, depth first. The node's flags are written with it.
	 */
	public void addLayout(FlowsheetLayout layout, String owner, String ownerType, String flowsheetName, Integer parentID) throws FlowsheetConfigurationException {
		Connection connection = getConnection();
		try {
			insertLayout(connection, layout, owner, ownerType, flowsheetName, parentID);
		} catch (SQLException e) {
			throw new FlowsheetConfigurationException(e);
		} finally {
			close(connection);
		}
	}

	private void insertLayout(Connection connection, FlowsheetLayout layout, String owner, String ownerType, String flowsheetName, Integer parentID) throws SQLException {
		PreparedStatement ps = prepare(connection, "INSERT INTO FlowsheetLayout (FlowsheetName, Owner, OwnerType, ItemID, ParentID, " +
			"IsCumulative, IsExpanded, GraphState, IsReadOnly, IsDynamic) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			flowsheetName, owner, ownerType, layout.getId(), parentID, layout.isCumulative(), layout.isExpanded(),
			layout.getGraphState().toString(), layout.isReadOnly(), layout.isDynamic());
		ps.executeUpdate();
		ps.close();
		for (FlowsheetLayout child : layout.getChildren()) {
			insertLayout(connection, child, owner, ownerType, flowsheetName, layout.getId());
		}
	}

	public Collection<FlowsheetLayout> getLayout(String flowsheetName, String owner, String ownerType) throws FlowsheetConfigurationException {
		return getLayout(flowsheetName, owner, ownerType, null);
	}

	/**
	 * The owner's layout tree of the sheet as written by addLayout: the nodes under the sheet's own
	 * node, each with its children in the order written. A node's flags are those written, unless
	 * the owner has set a property of the item (IsCumulative...) or, given a user, the user has set
	 * a preference of the item on this sheet (IsExpanded, GraphState); those take their place.
	 * Medical event nodes carry the event's name, data type, qualifier, value container and units.
	 * An empty collection when the owner has no layout of the sheet.
	 */
	public Collection<FlowsheetLayout> getLayout(String flowsheetName, String owner, String ownerType, String userID) throws FlowsheetConfigurationException {
		Collection<FlowsheetLayout> layouts = new ArrayList<FlowsheetLayout>();
		Map<Integer, List<LayoutRow>> rowsByParent = new HashMap<Integer, List<LayoutRow>>();
		Connection connection = getConnection();
		try {
			Map<String, Map<String, String>> properties = readProperties(connection, owner, ownerType);
			Map<String, Map<String, String>> preferences = readPreferences(connection, flowsheetName, userID);
			PreparedStatement ps = prepare(connection, "SELECT fl.ItemID, fl.ParentID, fl.IsCumulative, fl.IsExpanded, fl.GraphState, " +
				"fl.IsReadOnly, fl.IsDynamic, fi.Name AS ItemName, fi.Type AS ItemType, me.Name AS EventName, me.DisplayName, " +
				"me.DataType, me.ValueQualifier, me.UnitsDescription, me.OptionalInfo " +
				"FROM FlowsheetLayout fl " +
				"LEFT JOIN FlowsheetItem fi ON fi.ID = fl.ItemID " +
				"LEFT JOIN MedicalEvent me ON me.ID = fl.ItemID " +
				"WHERE fl.FlowsheetName = ? AND fl.Owner = ? AND fl.OwnerType = ? ORDER BY fl.ID", flowsheetName, owner, ownerType);
			ResultSet rs = ps.executeQuery();
			MedicalEventReadingRepository medicalEventRepository = new MedicalEventReadingRepository();
			while (rs.next()) {
				LayoutRow row = new LayoutRow();
				row.id = rs.getInt("ItemID");
				Map<String, String> settings = new HashMap<String, String>();
				settings.put("IsCumulative", yesNo(rs.getBoolean("IsCumulative")));
				settings.put("IsExpanded", yesNo(rs.getBoolean("IsExpanded")));
				settings.put("GraphState", rs.getString("GraphState"));
				settings.put("IsReadOnly", yesNo(rs.getBoolean("IsReadOnly")));
				settings.put("IsDynamic", yesNo(rs.getBoolean("IsDynamic")));
				if (rs.getString("ItemName") != null) {
					row.name = rs.getString("ItemName");
					row.type = rs.getString("ItemType");
					row.valueQualifier = "";
					row.serializableValueContainer = new SerializableValueContainer(new StringValue());
					row.unitsDescription = "";
				} else if (rs.getString("EventName") != null) {
					row.name = rs.getString("EventName");
					row.type = rs.getString("DataType");
					row.valueQualifier = rs.getString("ValueQualifier");
					row.serializableValueContainer = medicalEventRepository.findSerializableValueContainerForQualifier(row.name,
						rs.getString("DisplayName"), row.type, row.valueQualifier, rs.getString("OptionalInfo"));
					row.unitsDescription = rs.getString("UnitsDescription");
				} else {
					logger.warn("layout " + flowsheetName + " of " + ownerType + " " + owner + " names unknown item " + row.id);
					continue;
				}
				if (properties.get(row.name + "|" + row.type) != null) {
					settings.putAll(properties.get(row.name + "|" + row.type));
				}
				if (preferences.get(row.name) != null) {
					settings.putAll(preferences.get(row.name));
				}
				row.settings = settings;
				Integer parentID = rs.getInt("ParentID");
				if (rowsByParent.get(parentID) == null) {
					rowsByParent.put(parentID, new ArrayList<LayoutRow>());
				}
				rowsByParent.get(parentID).add(row);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new FlowsheetConfigurationException(e);
		} catch (OvidDatabaseException e) {
			throw new FlowsheetConfigurationException(e);
		} finally {
			close(connection);
		}
		if (rowsByParent.get(0) != null) {
			for (LayoutRow sheet : rowsByParent.get(0)) {
				if (rowsByParent.get(sheet.id) != null) {
					for (LayoutRow row : rowsByParent.get(sheet.id)) {
						layouts.add(toLayout(row, rowsByParent));
					}
				}
			}
		}
		return layouts;
	}

	/**
	 * A new node for the row with new nodes for the rows under it, so an item placed twice gets
	 * two nodes.
	 */
	private FlowsheetLayout toLayout(LayoutRow row, Map<Integer, List<LayoutRow>> rowsByParent) {
		FlowsheetLayout layout = newLayout(row.id, row.name, row.type, row.valueQualifier, row.serializableValueContainer,
			row.unitsDescription, row.settings);
		if (rowsByParent.get(row.id) != null) {
			for (LayoutRow child : rowsByParent.get(row.id)) {
				layout.add(toLayout(child, rowsByParent));
			}
		}
		return layout;
	}

	/**
	 * Sets a property of the owner's items of this name and type (e.g. "IsCumulative", type
	 * "Boolean", value "Yes").
	 */
	public void updateFlowsheetPropertyValue(String itemName, String itemType, String owner, String ownerType,
			String propertyName, String propertyType, String value) throws FlowsheetConfigurationException {
		update("INSERT INTO FlowsheetItemProperty (ItemName, ItemType, Owner, OwnerType, PropertyName, PropertyType, PropertyValue) " +
			"VALUES (?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE PropertyType = VALUES(PropertyType), PropertyValue = VALUES(PropertyValue)",
			itemName, itemType, owner, ownerType, propertyName, propertyType, value);
	}

	/**
	 * Sets the user's preference (e.g. "IsExpanded", "GraphState") of the named item on the sheet.
	 * The type is kept with it for resetFlowsheetItemUserPreferences.
	 */
	public void updateFlowsheetItemUserPreference(String flowsheetName, String itemName, String type, String userID,
			String preferenceName, String value) throws FlowsheetConfigurationException {
		update("INSERT INTO FlowsheetItemUserPreference (FlowsheetName, ItemName, ItemType, UserID, PreferenceName, PreferenceValue) " +
			"VALUES (?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE ItemType = VALUES(ItemType), PreferenceValue = VALUES(PreferenceValue)",
			flowsheetName, itemName, type, userID, preferenceName, value);
	}

	/**
	 * Sets the user's preference of every item on the sheet that has one of this type to the value.
	 */
	public void resetFlowsheetItemUserPreferences(String flowsheetName, String type, String userID,
			String preferenceName, String value) throws FlowsheetConfigurationException {
		update("UPDATE FlowsheetItemUserPreference SET PreferenceValue = ? " +
			"WHERE FlowsheetName = ? AND ItemType = ? AND UserID = ? AND PreferenceName = ?",
			value, flowsheetName, type, userID, preferenceName);
	}

	public void addOrUpdateFlowsheetUserPreference(String userID, String key, String value) throws FlowsheetConfigurationException {
		update("INSERT INTO FlowsheetUserPreference (UserID, PreferenceKey, PreferenceValue) VALUES (?, ?, ?) " +
			"ON DUPLICATE KEY UPDATE PreferenceValue = VALUES(PreferenceValue)", userID, key, value);
	}

	/**
	 * The user's preference of this key, or null when none is set.
	 */
	public String getFlowsheetUserPreference(String userID, String key) throws FlowsheetConfigurationException {
		String value = null;
		Connection connection = getConnection();
		try {
			PreparedStatement ps = prepare(connection, "SELECT PreferenceValue FROM FlowsheetUserPreference WHERE UserID = ? AND PreferenceKey = ?", userID, key);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				value = rs.getString("PreferenceValue");
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new FlowsheetConfigurationException(e);
		} finally {
			close(connection);
		}
		return value;
	}

	private Collection<DisplayableFlowsheet> readFlowsheets(String sql, Object... params) throws FlowsheetConfigurationException {
		Collection<DisplayableFlowsheet> flowsheets = new ArrayList<DisplayableFlowsheet>();
		Connection connection = getConnection();
		try {
			PreparedStatement ps = prepare(connection, sql, params);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				flowsheets.add(new DisplayableFlowsheet(rs.getInt("ID"), rs.getString("Name"), rs.getString("DisplayName"),
					rs.getString("Type"), rs.getString("Owner"), rs.getString("OwnerType"), rs.getBoolean("CanAddSection"),
					rs.getBoolean("CanAddReading"), rs.getBoolean("IsActive"), rs.getBoolean("IsMandatory"), rs.getBoolean("IsVisible")));
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new FlowsheetConfigurationException(e);
		} finally {
			close(connection);
		}
		return flowsheets;
	}

	/**
	 * The owner's item properties, by "name|type", then by property name.
	 */
	private Map<String, Map<String, String>> readProperties(Connection connection, String owner, String ownerType) throws SQLException {
		return readSettings(connection, "SELECT CONCAT(ItemName, '|', ItemType), PropertyName, PropertyValue FROM FlowsheetItemProperty " +
			"WHERE Owner = ? AND OwnerType = ?", owner, ownerType);
	}

	/**
	 * The user's item preferences on the sheet, by item name, then by preference name; none
	 * without a user.
	 */
	private Map<String, Map<String, String>> readPreferences(Connection connection, String flowsheetName, String userID) throws SQLException {
		if (userID == null) {
			return new HashMap<String, Map<String, String>>();
		}
		return readSettings(connection, "SELECT ItemName, PreferenceName, PreferenceValue FROM FlowsheetItemUserPreference " +
			"WHERE FlowsheetName = ? AND UserID = ?", flowsheetName, userID);
	}

	private Map<String, Map<String, String>> readSettings(Connection connection, String sql, Object... params) throws SQLException {
		Map<String, Map<String, String>> settings = new HashMap<String, Map<String, String>>();
		PreparedStatement ps = prepare(connection, sql, params);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			if (settings.get(rs.getString(1)) == null) {
				settings.put(rs.getString(1), new HashMap<String, String>());
			}
			settings.get(rs.getString(1)).put(rs.getString(2), rs.getString(3));
		}
		rs.close();
		ps.close();
		return settings;
	}

	/**
	 * An item's own flags; items show expanded.
	 */
	private Map<String, String> itemSettings(ResultSet rs) throws SQLException {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("IsCumulative", yesNo(rs.getBoolean("IsCumulative")));
		settings.put("IsExpanded", "Yes");
		settings.put("IsReadOnly", yesNo(rs.getBoolean("IsReadOnly")));
		settings.put("IsDynamic", yesNo(rs.getBoolean("IsDynamic")));
		return settings;
	}

	private FlowsheetLayout itemLayout(Integer id, String name, String type, Map<String, String> settings) {
		return newLayout(id, name, type, "", new SerializableValueContainer(new StringValue()), "", settings);
	}

	private FlowsheetLayout newLayout(Integer id, String name, String type, String valueQualifier,
			SerializableValueContainer serializableValueContainer, String unitsDescription, Map<String, String> settings) {
		return new FlowsheetLayout(id, name, type, valueQualifier, serializableValueContainer, unitsDescription,
			isYes(settings.get("IsCumulative")), isYes(settings.get("IsExpanded")), GraphStateType.fromString(settings.get("GraphState")),
			isYes(settings.get("IsReadOnly")), isYes(settings.get("IsDynamic")));
	}

	private static boolean isYes(String value) {
		return "Yes".equalsIgnoreCase(value);
	}

	private static String yesNo(boolean value) {
		return value ? "Yes" : "No";
	}

	private int update(String sql, Object... params) throws FlowsheetConfigurationException {
		Connection connection = getConnection();
		try {
			PreparedStatement ps = prepare(connection, sql, params);
			int rc = ps.executeUpdate();
			ps.close();
			return rc;
		} catch (SQLException e) {
			throw new FlowsheetConfigurationException(e);
		} finally {
			close(connection);
		}
	}

	private PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		logger.debug(ps.toString());
		return ps;
	}

	private Connection getConnection() throws FlowsheetConfigurationException {
		try {
			return OvidDatabaseConnectionFactory.getInstance().getConnection();
		} catch (OvidDatabaseException e) {
			throw new FlowsheetConfigurationException(e);
		}
	}

	private void close(Connection connection) {
		try {
			connection.close();
		} catch (SQLException e) {
			logger.error(e);
		}
	}

	/**
	 * One node of a layout as read, before it is placed in the tree.
	 */
	private static class LayoutRow {
		private Integer id;
		private String name;
		private String type;
		private String valueQualifier;
		private SerializableValueContainer serializableValueContainer;
		private String unitsDescription;
		private Map<String, String> settings;
	}
}
