package com.lanrodex.flowsheet.domain.database;

import com.lanrodex.ovid.database.connection.OvidDatabaseConnectionFactory;
import com.lanrodex.ovid.database.connection.OvidDatabaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Hands out new ids, e.g. the ReadingID of a new reading. Each id is the generated key of a new
 * IDReference row, which records what the id was handed out for.
 */
public class IDReferenceRepository {
	private Logger logger = Logger.getLogger(IDReferenceRepository.class);

	/**
	 * @param referenceID what the id is for, e.g. the patient id
	 * @param referenceType the kind of referenceID, e.g. "Patient"
	 * @return a new id, never handed out before
	 */
	public Integer getID(String referenceID, String referenceType) throws OvidDatabaseException {
		Connection connection = null;
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			String sql = "insert into IDReference (ReferenceID, ReferenceType) values (?, ?)";
			PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, referenceID);
			ps.setString(2, referenceType);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			Integer id = null;
			if (rs.next()) {
				id = rs.getInt(1);
			}
			rs.close();
			ps.close();
			if (id == null) {
				throw new OvidDatabaseException("No id generated for " + referenceType + " " + referenceID);
			}
			logger.debug("new id " + id + " for " + referenceType + " " + referenceID);
			return id;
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
}
