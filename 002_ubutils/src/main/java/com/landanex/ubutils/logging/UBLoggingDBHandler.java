package com.landanex.ubutils.logging;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class UBLoggingDBHandler extends Handler{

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
		String vMessage = pLogRecord.getMessage();
		CallableStatement vCalleableStatement;

		if(vMessage.length() > MESSAGE_MAX_LENGTH){
			vMessage = vMessage.substring(0, MESSAGE_MAX_LENGTH);
		}

		try{
			vCalleableStatement = cConnection.prepareCall(SQL_INSERT_ERROR_LOG);
			try{
				vCalleableStatement.setInt(1, pLogRecord.getLevel().intValue());
				vCalleableStatement.setString(2, vMessage);
				vCalleableStatement.setTimestamp(3, new Timestamp(pLogRecord.getMillis()));
				vCalleableStatement.setLong(4, (Long)pLogRecord.getParameters()[0]);
				vCalleableStatement.execute();	
			} finally{
				vCalleableStatement.close();
			}
		} catch(SQLException vSQLException){
			this.reportError(vSQLException.toString(), new Exception(new SimpleFormatter().format(pLogRecord)), ErrorManager.GENERIC_FAILURE);
		}
	}

}
