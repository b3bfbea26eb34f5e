package com.landanex.ubguard;

import com.landanex.ubutils.DBUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 
 * Default Management database connection class for ubGuard
 * 
 */
class GuardConnection {

	/**
	 * ubGuard instance configuration properties
	 */
	private final InstanceConfig	properties = new InstanceConfig();
	/**
	 * Encryption/Decryption object initialized from the keystore properties
	 */
	private final PropertyCipher	propertyCipher;
	/**
	 * Management database connection util
	 */
	private final DBUtils			dbUtils;
	/**
	 * Connection url to Management database
	 */
	private final String			connectionUrl;
	/**
	 * Connection url to Remote database
	 */
	private final String			remoteConnectionUrl;
	/**
	 * Remote database alias
	 */
	private final String			alias;

	/**
	 * Create a management connection with the config properties and initialize PropertyCipher.
	 * Lookup alias on management database and generate connection url for remote operations.
	 * If alias is null, then do not look into management database.
	 * 
	 * @param alias operation database alias
	 * @throws SQLException in case of underlying JDBC problems
	 * @throws GeneralSecurityException in case of underlying encryption problems
	 * @throws IOException in case of underlying configuration file problems
	 * @throws GuardException if the alias is not found
	 */
	GuardConnection (final String alias)
			throws SQLException, GeneralSecurityException, IOException, GuardException {
		
		// Properties must be loaded before the keystore and connection settings are read from
		// them.
		properties.loadProperties ();
		/** Initialize security components with property file */
		propertyCipher = new PropertyCipher (
				properties.getProperty("security.keystore.storepassword"),
				properties.getProperty("security.keystore.alias"),
				properties.getProperty("security.keystore.keypassword"));
		/** 
		 * Create a new connection for management database
		 */
		connectionUrl = DBUtils.getConnectionURL(
				"ubguard",
				propertyCipher.decrypt(properties.getProperty ("database.user.ubguard.password")),
				properties.getProperty ("database.primary.host"),
				Short.parseShort(properties.getProperty ("database.primary.listener.port")),
				properties.getProperty ("database.primary.instance"));
		dbUtils = new DBUtils ();
		// Opened before the alias lookup, which queries this management database.
		dbUtils.setConnection(connectionUrl, false);
		this.alias = alias;
		/**
		 * Return if no alias given
		 */
		if (alias == null) {
			// A final field has to be assigned on every path before the early return.
			remoteConnectionUrl = null;
			return;
		}
		try {
			remoteConnectionUrl = lookupConnectionUrl (alias);
		} catch (SQLException e) {
			// The caller never receives a half-built object, so the management connection is
			// closed here before rethrowing.
			closeConnection();
			throw e;
		} catch (GeneralSecurityException e) {
			closeConnection();
			throw e;
		} catch (IOException e) {
			closeConnection();
			throw e;
		} catch (GuardException e) {
			closeConnection();
			throw e;
		}
	}

	/**
	 * Database alias name
	 */
	String getAlias () {
		
		return alias;
	}

	/**
	 * Properties object
	 */
	InstanceConfig getProperties () {
		
		return properties;
	}

	/**
	 * PropertyCipher object
	 */
	PropertyCipher getPropertyCipher () {
		
		return propertyCipher;
	}

	/**
	 * DBUtils object
	 */
	DBUtils getDBUtils () {
		
		return dbUtils;
	}

	/**
	 * Database connection url
	 */
	String getConnectionUrl () {
		
		return connectionUrl;
	}

	/**
	 * Remote database connection url
	 */
	String getRemoteConnectionUrl () {
		
		return remoteConnectionUrl;
	}

	/**
	 * Lookup DBA user information with alias.
	 * 
	 * @param alias Remote database alias
	 * @return connection url built from host, listener port, instance, sysdba username and password
	 * @throws SQLException in case of underlying JDBC problems
	 * @throws GeneralSecurityException in case of underlying encryption problems
	 * @throws IOException in case of underlying decryption problems
	 * @throws GuardException if the alias is not found
	 */
	private String lookupConnectionUrl (final String alias)
			throws SQLException, GeneralSecurityException, IOException, GuardException {

		String		host, instance;
		int			port;
		
		final PreparedStatement	pstDbConnection = dbUtils.getConnection().prepareStatement(
				"SELECT host,database_instance,listener_port,sysdba_user,sysdba_password "+
				"FROM database_instance "+
				"WHERE alias = ?");
		
		try {
			pstDbConnection.setString(1, alias);
			final ResultSet rsDbConnection = pstDbConnection.executeQuery();
			// Only the first row for the alias is used.
			if (rsDbConnection.next()) {
				host = rsDbConnection.getString(1);
				instance = rsDbConnection.getString(2);
				port = rsDbConnection.getInt(3);
				/**
				 * Generate connection url
				 */
				return DBUtils.getConnectionURL(
						rsDbConnection.getString(4),
						propertyCipher.decrypt(rsDbConnection.getString(5)),
						host, port,
						instance);
			} else {
				// Code 3 reports an alias that is not in database_instance.
				throw new GuardException((short)3);
			}
		} finally {
			// Closing the statement also closes its result set.
			pstDbConnection.close ();
		}
	}

	/**
	 * Close active database connection
	 */
	void closeConnection () {

		dbUtils.forceCloseConnection();
	}

}
