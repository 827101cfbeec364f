package com.lanrodex.flowsheet.domain.database;

import com.lanrodex.flowsheet.configuration.install.FlowsheetLayoutLoader;
import com.lanrodex.flowsheet.model.MedicalEventIDCache;
import com.lanrodex.ovid.database.connection.OvidDatabaseConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Test data in the database the settings name (schema loaded by db-setup.sh). Rows are deleted,
 * not truncated, so the id ranges the schema sets stay apart.
 */
public class DatabaseFixture {

	public static void execute(String... sql) throws Exception {
		Connection connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
		try {
			Statement statement = connection.createStatement();
			for (String s : sql) {
				statement.execute(s);
			}
			statement.close();
		} finally {
			connection.close();
		}
	}

	/**
	 * One statement with its values as parameters.
	 */
	public static void update(String sql, Object... values) throws Exception {
		Connection connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			ps.close();
		} finally {
			connection.close();
		}
	}

	/**
	 * Takes out every medical event and the facilities' configuration, as before a first install.
	 */
	public static void uninstall() throws Exception {
		execute("DELETE FROM MedicalEvent", "DELETE FROM FlowsheetItem WHERE OwnerType = 'FACILITY'",
			"DELETE FROM FlowsheetLayout WHERE OwnerType = 'FACILITY'");
		MedicalEventIDCache.getInstance().flush();
	}

	/**
	 * An installed database, whatever other tests left: the installer run on an uninstalled one.
	 */
	public static void install() throws Exception {
		uninstall();
		FlowsheetLayoutLoader.main(new String[] {"ACCESS_CODE", "VERIFY_CODE"});
	}

	/**
	 * Empties the reading tables and holds only the SQL events Temperature (1001) and Blood
	 * Pressure (1002) that MedicalEventReadingRepository.main needs.
	 */
	public static void cleanReadingsAndEvents() throws Exception {
		execute("DELETE FROM MedicalEventReading", "DELETE FROM MedicalEventReadingNoteXRef",
			"DELETE FROM MedicalEventReadingAddendumXRef", "DELETE FROM MedicalEventPickList", "DELETE FROM MedicalEvent",
			"INSERT INTO MedicalEvent (ID, Name, DisplayName, DataType, ValueQualifier, UnitsDescription, DefaultReferenceRange, DataSource) VALUES "
				+ "(1001, 'Temperature', 'Temperature', 'Double', '', 'F', '97-99', 'SQL'), "
				+ "(1002, 'Blood Pressure', 'Blood Pressure', 'String', 'VITAL BLOOD PRESSURE', 'mmHg', '', 'SQL')");
		MedicalEventIDCache.getInstance().flush();
	}
}
