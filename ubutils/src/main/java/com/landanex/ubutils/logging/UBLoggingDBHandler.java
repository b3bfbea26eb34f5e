/*
 * A logging handler that writes each loggable record as one error_log row through the supplied
 * JDBC connection. It runs an anonymous block with an autonomous transaction, so the insert
 * commits by itself without affecting work pending on the shared connection. SQL failures go to
 * UBLoggingErrorManager instead of being thrown to the logger.
 */
package com.landanex.ubutils.logging;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class UBLoggingDBHandler extends Handler{

	/**
	 * The INSERT has no column list, so the bind order must follow the table's column order:
	 * level, message, timestamp, id.
	 */
	private static final String SQL_INSERT_ERROR_LOG = "DECLARE PRAGMA AUTONOMOUS_TRANSACTION;BEGIN INSERT INTO error_log VALUES(?,?,?,?); COMMIT;END;";

	public static final short MESSAGE_MAX_LENGTH = 2000;

	private final Connection cConnection;

	public UBLoggingDBHandler(Connection pConnection){
		cConnection = pConnection;
		this.setErrorManager(new UBLoggingErrorManager());
	}

	public void close() { }

	public void flush() { }

	public void publish(LogRecord pLogRecord){
		// String.valueOf turns a null message into "null", so the length check cannot throw.
		String vMessage = String.valueOf(pLogRecord.getMessage());
		Object[] vParameters = pLogRecord.getParameters();
		CallableStatement vCallableStatement;

		if(!isLoggable(pLogRecord)){
			return;
		}

		// For example, a 2500-character message is bound as its first 2000 characters.
		if(vMessage.length() > MESSAGE_MAX_LENGTH){
			vMessage = vMessage.substring(0, MESSAGE_MAX_LENGTH);
		}

		try{
			vCallableStatement = cConnection.prepareCall(SQL_INSERT_ERROR_LOG);
			try{
				// Binds Level.intValue, for example 1000 for SEVERE or 900 for WARNING.
				vCallableStatement.setInt(1, pLogRecord.getLevel().intValue());
				vCallableStatement.setString(2, vMessage);
				vCallableStatement.setTimestamp(3, new Timestamp(pLogRecord.getMillis()));
				// A record without a Long first parameter has no run id; the failed insert goes to the
				// error manager.
				if(vParameters != null && vParameters.length > 0 && vParameters[0] instanceof Long){
					vCallableStatement.setLong(4, (Long)vParameters[0]);
				} else{
					vCallableStatement.setNull(4, Types.NUMERIC);
				}
				vCallableStatement.execute();	
			} finally{
				// The statement is closed even when execute fails, and the SQLException still
				// reaches the catch below.
				vCallableStatement.close();
			}
		} catch(SQLException vSQLException){
			this.reportError(vSQLException.toString(), new Exception(new SimpleFormatter().format(pLogRecord)), ErrorManager.GENERIC_FAILURE);
		}
	}

}
