package com.lanrodex.ovid.database.connection;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.mariadb.jdbc.MariaDbPoolDataSource;

/**
 * Hands out connections to the Ovid database. The single instance is either built from the
 * settings file ovid-database.properties (url, user, password) on the class path, with a pool of
 * its own, or set from a DataSource the container gives (JNDI), which then does the pooling.
 * Callers close each connection they get, which hands it back to the pool.
 */
public class OvidDatabaseConnectionFactory {
	private static Logger logger = Logger.getLogger(OvidDatabaseConnectionFactory.class);
	private static final String SETTINGS = "/ovid-database.properties";
	private static OvidDatabaseConnectionFactory instance = null;

	private DataSource dataSource;
	/**
	 * Set only when the pool was built from the settings; closeAllConnections closes it.
	 */
	private MariaDbPoolDataSource pool;

	private OvidDatabaseConnectionFactory(DataSource dataSource, MariaDbPoolDataSource pool) {
		this.dataSource = dataSource;
		this.pool = pool;
	}

	/**
	 * Returns the current instance, building it from the settings file when there is none.
	 */
	public static synchronized OvidDatabaseConnectionFactory getInstance() throws OvidDatabaseException {
		if (instance == null) {
			InputStream in = OvidDatabaseConnectionFactory.class.getResourceAsStream(SETTINGS);
			if (in == null) {
				throw new OvidDatabaseException("Database settings " + SETTINGS + " not found on the class path");
			}
			try {
				Properties settings = new Properties();
				settings.load(in);
				in.close();
				MariaDbPoolDataSource pool = new MariaDbPoolDataSource(settings.getProperty("url"));
				pool.setUser(settings.getProperty("user"));
				pool.setPassword(settings.getProperty("password"));
				logger.debug("using database " + settings.getProperty("url"));
				instance = new OvidDatabaseConnectionFactory(pool, pool);
			} catch (IOException e) {
				throw new OvidDatabaseException(e);
			} catch (SQLException e) {
				throw new OvidDatabaseException(e);
			}
		}
		return instance;
	}

	/**
	 * Makes the given DataSource the source of every later connection, replacing the instance
	 * built from the settings, if any.
	 */
	public static synchronized OvidDatabaseConnectionFactory getInstance(DataSource dataSource) throws OvidDatabaseException {
		if (dataSource == null) {
			throw new OvidDatabaseException("No DataSource given");
		}
		if (instance != null) {
			instance.closeAllConnections();
		}
		instance = new OvidDatabaseConnectionFactory(dataSource, null);
		return instance;
	}

	public Connection getConnection() throws OvidDatabaseException {
		try {
			return dataSource.getConnection();
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		}
	}

	/**
	 * Closes the pool built from the settings and all its connections; the next getInstance()
	 * builds a new one. A DataSource from the container is left to the container.
	 */
	public void closeAllConnections() {
		if (pool != null) {
			pool.close();
			pool = null;
			synchronized (OvidDatabaseConnectionFactory.class) {
				if (instance == this) {
					instance = null;
				}
			}
		}
	}
}
