package com.landanex.ubguard;

import com.landanex.ubutils.DBUtils;

import java.sql.SQLException;

/**
 * 
 * DBUtils for ubGuard management
 * 
 */
final class GuardDBUtils extends DBUtils {

	/**
	 * Roll back and close the connection if it is still open.
	 */
	final void closeIfOpen () throws SQLException {

		if (! isClosedConnection()) {
			// Uncommitted work is discarded before the connection is closed.
			rollback ();
			forceCloseConnection ();
		}
	}

}
