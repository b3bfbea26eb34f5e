package com.landanex.ubutils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Wraps one JDBC connection, set by setConnection. Every instance method except isClosedConnection
 * and forceCloseConnection uses gConnection directly, so setConnection must have succeeded first.
 */
public class DBUtils {

	
    private static final char SLASH_CHAR            = '/';
    private static final char AT_CHAR               = '@';
    private static final char COLON_CHAR            = ':';
	
    private static final String JDBC_DRIVER_TYPE = "jdbc:oracle:thin:"; //JDBC protocol and driver type that is used 
    
	private static final String ORACLE_INTERNAL_LOGON_TEXT = "internal_logon";
	private static final String ORACLE_INTERNAL_LOGON_MODE = "sysdba";
    public static final String ORACLE_STRING_ENCLOSER		= "'";

    private static final String ORACLE_CONNECT_STRING =
										"{1}/{2}@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST={3})(PORT={4}))(CONNECT_DATA=(SID={5})))";
    private static final String SQL_DROP_ROLE_PREFIX = "DROP ROLE ";
    private static final String SQL_CREATE_ROLE_PREFIX = "CREATE ROLE ";
    private static final String SQL_DROP_USER = "DROP USER {1} CASCADE";
    private static final String SQL_CREATE_USER =
													"CREATE USER {1} IDENTIFIED BY {2} DEFAULT TABLESPACE {3} TEMPORARY TABLESPACE {4} QUOTA UNLIMITED ON {5}";
    private static final String SQL_ALLOCATE_LOCK = "{call DBMS_LOCK.ALLOCATE_UNIQUE(?,?)}";
    private static final String SQL_REQUEST_LOCK = "{? = call DBMS_LOCK.REQUEST(lockhandle=>?,timeout=>?)}";
    private static final String SQL_RELEASE_LOCK = "{? = call DBMS_LOCK.RELEASE(?)}";
    private static final String SQL_DBMS_COPY_FILE = "{call DBMS_FILE_TRANSFER.COPY_FILE(?,?,?,?)}";
    private static final String SQL_VPARAMETER = "SELECT value FROM v$parameter WHERE name = ?";

    /**
     * The result is at most current_scn+1 of v$database. It is lower only for datafiles whose
     * header checkpoint is behind the controlfile checkpoint. For such a file, if the header
     * checkpoint lies inside the file's offline range, the range's online change is used. If no
     * offline range covers it, NVL falls back to the header checkpoint itself.
     */
    private static final String SQL_RECOVERY_START_SCN =
        "SELECT MIN(recovery_start_scn) FROM (SELECT (current_scn+1) recovery_start_scn FROM v$database                                                                                "+
                                                                               "UNION                                                                                "+
                                               "SELECT NVL((CASE WHEN dfh.checkpoint_change# between df.offline_change# and df.online_change#                                                                                             "+
                                                 "THEN df.online_change#                                                                                             "+
                                                 "ELSE (SELECT offr.online_change#                                                                                                     "+
                                                        "FROM v$offline_range offr                                                                                                    "+
                                                       "WHERE dfh.file# = offr.file# AND                                                                                                          "+
                                                             "dfh.checkpoint_change# BETWEEN offr.offline_change# AND offr.online_change#                                                                                                  "+
                                                     ")                                                                                             "+
                                            "END                                                                                           "+
                                           "),                                                                                           "+
                                          "dfh.checkpoint_change#                                                                                          "+
                                         ") recovery_start_scn                                                                                 "+
                                "FROM  v$datafile_header dfh,v$datafile df                                                                                 "+
                                "WHERE dfh.file#              = df.file# AND                                                                                       "+
                                      "dfh.checkpoint_change# > 0 AND                                                                                       "+
                                      "dfh.checkpoint_change# < df.checkpoint_change#                                                                               "+
                              ")";

    private static final String SQL_DIRECTORY_PATH = "SELECT directory_path FROM all_directories WHERE directory_name = ?";

    private static final String SQL_CREATE_REPLACE_DIRECTORY = "CREATE OR REPLACE DIRECTORY {1} AS '{2}'";

    private static final String SQL_RECOVER_STANDBY_UNTIL_CHANGE =
        "ALTER DATABASE RECOVER AUTOMATIC STANDBY DATABASE UNTIL CHANGE {1}";

    private static final String SQL_CANCEL_RECOVERY = "ALTER DATABASE RECOVER CANCEL";

    private static final String SQL_SEQUENCE_NEXTVAL = "SELECT {1}.NEXTVAL FROM dual";

    /**
     * Accepts one or more dot-joined parts, each either a run of letters, digits, _, $ or #, or a
     * double-quoted text with no inner quote. Examples: SCOTT, app.emp_seq, "My Dir". Empty text,
     * spaces, quotes and semicolons outside a quoted part do not match.
     */
    private static final Pattern SQL_NAME_PATTERN =
        Pattern.compile("(\"[^\"]+\"|[\\p{L}\\p{N}_$#]+)(\\.(\"[^\"]+\"|[\\p{L}\\p{N}_$#]+))*");

    /**
     * A timeout of 0 makes the lock request return at once instead of waiting.
     */
    private static final byte LOCK_REQUEST_NO_WAIT_TIMEOUT = 0;
    public static final byte LOCK_SUCCESS_ID = 0;
    public static final byte LOCK_TIMEOUT_ID = 1;

    private Connection gConnection = null;

    /**
     * Cache of prepared statements keyed by exact SQL text. Entries stay open until
     * closeStatement removes them.
     */
    private final HashMap statementMap = new HashMap(); //statements

    /**
     * check that the given text is a plain or double-quoted (optionally qualified) Oracle name.
     * @param pName
     * @return the name as given.
     * @throws SQLException if the text is not such a name.
     */
    private static String sqlName(String pName) throws SQLException {
        // matches() must cover the whole text, so a valid name followed by more SQL is rejected.
        if (pName == null || !SQL_NAME_PATTERN.matcher(pName).matches())
            throw new SQLException("Invalid SQL name");
        return pName;
    }

    /**
     *
     * @return boolean. true if the gConnection is not set or is closed, else false.
     */
    public boolean isClosedConnection() throws SQLException {
        return gConnection == null || gConnection.isClosed();
    }

    /**
     * Try to close the gConnection if it is open, ignoring errors.
     * Afterwards the gConnection is set to null.
     */
    public void forceCloseConnection() {
        
        try {
            // Errors from close are ignored, and the field is nulled even when close fails.
            if(!isClosedConnection())
                gConnection.close();
        } catch(SQLException e) {}

        gConnection = null;
    }
 
    /**
     * Create new DataSource and set the connection, optionally logging on as SysDBA.
     * @param pConnectionURL URL to connect the database server. 
     * @param pSysDBA       if it's true, set the sysDBA otherwise only set connection.
     * @throws SQLException
     */
    public void setConnection(String pConnectionURL, boolean pSysDBA) throws SQLException {
    	OracleDataSource        dataSource;

        dataSource = new OracleDataSource();

        // The caller passes only the part after the driver prefix, e.g. u/p@h:1521:db.
        dataSource.setURL(new StringBuffer().append(JDBC_DRIVER_TYPE).append(pConnectionURL).toString());
    	/**
    	 * If the sysDBA is true for server, then set the ORACLE_INTERNAL_LOGON_TEXT, ORACLE_INTERNAL_LOGON_MODE in to properties. 
    	 */
        if(pSysDBA) {
            Properties props = new Properties();
            // internal_logon=sysdba makes the driver log on with the SYSDBA privilege.
            props.put(ORACLE_INTERNAL_LOGON_TEXT,ORACLE_INTERNAL_LOGON_MODE);
            dataSource.setConnectionProperties(props);
        }
        
        gConnection = dataSource.getConnection(); //set the gConnection; get connection from DataSource
    }

    /**
     * Set the AutoCommit.
     * @param pIsAutoCommit true | false.
     * @throws SQLException
     */
    public void setAutoCommit(boolean pIsAutoCommit) throws SQLException {
        gConnection.setAutoCommit(pIsAutoCommit);
    }

    /**
     * get username from url.
     * @param pUrl
     * @return username(sub-string of url).
     */
    public static String getUser(String pUrl) { //username/password@host:port:instance
        // Works on the form username/password@host:port:instance, e.g. u/p@h:1521:db gives "u".
        // Without '/', indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        return pUrl.substring(0,pUrl.indexOf(SLASH_CHAR));
    }

    /**
     * get password from url.
     * @param pUrl
     * @return password(sub-string of url).
     */
    public static String getPassword(String pUrl) { //username/password@host:port:instance
        // For u/p@h:1521:db this cuts "/p" and drops the slash, giving "p". It uses the first '/'
        // and the first '@', so the password must not contain '@'.
        return pUrl.substring(pUrl.indexOf(SLASH_CHAR),pUrl.indexOf(AT_CHAR)).substring(1);
    }

    /**
     * get the host from url.
     * @param pUrl
     * @return host(sub-string of url).
     */
    public static String getHost(String pUrl) {  //username/password@host:port:instance
        // It uses the first ':', so nothing before the host may contain ':'. For u/p@h:1521:db
        // this gives "h".
        return pUrl.substring(pUrl.indexOf(AT_CHAR),pUrl.indexOf(COLON_CHAR)).substring(1);
    }
 
    /**
     * get the port from url.
     * @param pUrl
     * @return int
     */
    private static int getPort(String pUrl) { //username/password@host:port:instance
        // The port lies between the first and the last ':'. For u/p@h:1521:db that is "1521".
        return Integer.parseInt(pUrl.substring(pUrl.indexOf(COLON_CHAR),pUrl.lastIndexOf(COLON_CHAR)).substring(1));
    }
 
    /**
     * get the Instance of database from url.
     * @param pUrl
     * @return String
     */
    public static String getDatabaseInstance(String pUrl) { //username/password@host:port:instance
        // Everything after the last ':', e.g. "db".
        return pUrl.substring(pUrl.lastIndexOf(COLON_CHAR)).substring(1);
    }
 
    /**
     * create the Connection String from username, password, host, port and database.
     * @param pUsername user name of server.
     * @param pPassword password of server.
     * @param pHost		host.
     * @param pPort		port of host.
     * @param pDatabase database that connect to.
     * @return
     */
    public static String getConnectionURL(String pUsername, String pPassword, String pHost, int pPort, String pDatabase) { //username/password@host:port:instance
        // Builds the form the get* parsers read back, so the parts must not contain '/', '@' or
        // ':' in places that would shift the parsers' cut points.
        return new StringBuffer().append(pUsername).append(SLASH_CHAR).append(pPassword).append(AT_CHAR).append(pHost).append(COLON_CHAR).append(pPort).append(COLON_CHAR).append(pDatabase).toString();
    }
 
    /**
     * create the oracle Connection String by concatenate username, password, host, port and database.
     * @param pConnectionURL
     * @return String: Oracle Connection String.
     */
    public static String getOracleConnectionString(String pConnectionURL) {
        // The five values are listed in the order of the {1}..{5} markers: user, password, host,
        // port, SID.
        return UBUtils.replace(ORACLE_CONNECT_STRING,new String[]{getUser(pConnectionURL),getPassword(pConnectionURL),getHost(pConnectionURL),String.valueOf(getPort(pConnectionURL)),getDatabaseInstance(pConnectionURL)});
    }

    /**
     * 
     * @return Connection
     */
    public Connection getConnection() {
        return gConnection;
    }

    /**
     * run the preparedStatement, that passed by parameter
     * @param pSQL
     * @throws SQLException
     */
	public void executeUpdate(String pSQL)	throws SQLException {
		PreparedStatement stmt = gConnection.prepareStatement(pSQL);
        try {
        	//Statement.executeUpdate used for : INSERT, UPDATE, DELETE, DROP TABLE, 
        	//DDL statements returns an update count of 0.
            stmt.executeUpdate(); //Executes the SQL statement in this PreparedStatement object, 
            						//which must be an SQL Data Manipulation Language (DML) 
            						//statement, such as INSERT, UPDATE or DELETE; 
            						//or an SQL statement that returns nothing, 
            						//such as a DDL statement.
        } finally {
            // Closing the statement also closes any result it produced, even when executeUpdate
            // throws.
            stmt.close();
        }
    }

    /**
     * recreate the user. first drop the user from the SQL. create the user in database.
     * @param pUsername
     * @param pPassword
     * @param pDefaultTablespace
     * @param pTemporaryTablespace
     * @throws SQLException
     */
    public void recreateUser(String pUsername, String pPassword, 
    							String pDefaultTablespace, String pTemporaryTablespace)	throws SQLException {
        // All four values are checked before anything runs, so an invalid argument throws before
        // the existing user is dropped. The password must match the name pattern as well.
        sqlName(pUsername);
        sqlName(pPassword);
        sqlName(pDefaultTablespace);
        sqlName(pTemporaryTablespace);
        try {
            // A failed drop is ignored, e.g. when the user does not exist yet. A failure of the
            // create still propagates.
            executeUpdate(UBUtils.replace(SQL_DROP_USER,new String[]{pUsername}));
        } catch(SQLException e) {}
        // The default tablespace appears twice: once for DEFAULT TABLESPACE and once for the QUOTA
        // UNLIMITED clause.
        executeUpdate(UBUtils.replace(SQL_CREATE_USER,new String[]{pUsername, pPassword, pDefaultTablespace, pTemporaryTablespace, pDefaultTablespace}));
    }

    /**
     * recreate the role. first drop the role from the SQL. create the role in database.
     * @param pRoleName
     * @throws SQLException
     */
    public void recreateRole(String pRoleName) throws SQLException {
        sqlName(pRoleName);
        try {
            // A drop error, such as a missing role, is ignored. Only the create decides the
            // outcome.
            executeUpdate(new StringBuffer().append(SQL_DROP_ROLE_PREFIX).append(pRoleName).toString());
        } catch(SQLException e) {}
        executeUpdate(new StringBuffer().append(SQL_CREATE_ROLE_PREFIX).append(pRoleName).toString());
    }

    /**
     * get the value of an instance parameter from v$parameter.
     * @param parameterName
     * @return
     * @throws SQLException
     */
    public String getInstanceParameter(String parameterName) throws SQLException {
        // The name is bound as a parameter, so it is matched as a value and not spliced into the
        // SQL.
        PreparedStatement stmt = gConnection.prepareStatement(SQL_VPARAMETER);

        try {
            stmt.setString(1,parameterName);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            parameterName = rs.getString(1); //reuse of the parameter.
        } finally {
            stmt.close();
        }

        return parameterName;
    }

    /**
     * get SCN on recovery from SQL_RECOVERY_START_SCN, that define in the static variable above.
     * @return
     * @throws SQLException
     */
    public long getRecoveryStartSCN() throws SQLException {
        // The query never returns an empty result: MIN over the UNION always gives one row.
        PreparedStatement stmt = gConnection.prepareStatement(SQL_RECOVERY_START_SCN);

        try {
            ResultSet rs = stmt.executeQuery();
            rs.next();
            return rs.getLong(1);
        } finally {
            stmt.close();
        }
    }

    /**
     * get the oracle Directory Path from database.
     * @param pDirectoryName
     * @return
     * @throws SQLException
     */
    public String getOracleDirectoryPath(String pDirectoryName) throws SQLException {
        PreparedStatement stmt = gConnection.prepareStatement(SQL_DIRECTORY_PATH);
        String ret = null;

        try {
        	//SELECT directory_path FROM all_directories WHERE directory_name = ?
            stmt.setString(1,pDirectoryName);
            ResultSet rs = stmt.executeQuery();
            // Returns null when no directory of that name is visible to the session.
            if (rs.next())
            ret = rs.getString(1);

        } finally {
            stmt.close();
        }

        return ret;
    }

    /**
     * allocate lock from DBMS.
     * @param pLockName
     * @return
     * @throws SQLException
     */
    public String allocateLock(String pLockName) throws SQLException {
        // Returns the lock handle produced for the name. That handle, not the name, is what
        // requestLockNoWait and releaseLock take.
        CallableStatement stmt = gConnection.prepareCall(SQL_ALLOCATE_LOCK);

        try {
            stmt.setString(1,pLockName);
            stmt.registerOutParameter(2,java.sql.Types.VARCHAR);

            stmt.execute();

            return stmt.getString(2);
        } finally {
            stmt.close();
        }
    }

    /**
     * private method. request Lock from database.
     * @param pLockHandle
     * @param pTimeout
     * @return
     * @throws SQLException
     */
    private byte requestLock(String pLockHandle, short pTimeout) throws SQLException {
        CallableStatement stmt = gConnection.prepareCall(SQL_REQUEST_LOCK);

        try {
        	stmt.registerOutParameter(1,java.sql.Types.TINYINT);
            stmt.setString(2,pLockHandle);
            stmt.setShort(3,pTimeout);

            stmt.execute();

            // 0 (LOCK_SUCCESS_ID) means the lock was granted, and 1 (LOCK_TIMEOUT_ID) means the
            // timeout expired. Other values are passed through unchanged.
            return stmt.getByte(1);
        } finally {
            stmt.close();
        }
    }

    /**
     * requestLock with LOCK_REQUEST_NO_WAIT_TIMEOUT.
     * @param pLockHandle
     * @return byte
     * @throws SQLException
     */
    public byte requestLockNoWait(String pLockHandle) throws SQLException {
        // With timeout 0 a lock held elsewhere gives LOCK_TIMEOUT_ID immediately instead of
        // blocking.
        return requestLock(pLockHandle,LOCK_REQUEST_NO_WAIT_TIMEOUT);
    }

    /**
     * release the lock from database.
     * @param pLockHandle
     * @return byte
     * @throws SQLException
     */
    public byte releaseLock(String pLockHandle) throws SQLException {
        CallableStatement stmt = gConnection.prepareCall(SQL_RELEASE_LOCK);

        try {
            stmt.registerOutParameter(1,java.sql.Types.TINYINT);
            stmt.setString(2,pLockHandle);

            stmt.execute();

            return stmt.getByte(1);
        } finally {
            stmt.close();
        }
    }

    /**
     * archive the current redo log.
     * @throws SQLException
     */
    private void archiveCurrent() throws SQLException {
        executeUpdate("ALTER SYSTEM ARCHIVE LOG CURRENT");
    }

    /**
     * create or replace directory on OracleDirectory.
     * @param pDirectoryName
     * @param pDirectoryPath
     * @throws SQLException
     */
    public void createOracleDirectory(String pDirectoryName, String pDirectoryPath) throws SQLException {
        // The path is placed inside single quotes in the statement, so each ' is doubled. For
        // example, a path containing O'Brien becomes O''Brien. The directory name is checked
        // against the name pattern instead.
        executeUpdate(UBUtils.replace(SQL_CREATE_REPLACE_DIRECTORY,new String[]{sqlName(pDirectoryName),
                pDirectoryPath == null ? null : pDirectoryPath.replaceAll("'","''")}));
    }

    /**
     * copy DBMS File; create CallableStatement, than run.
     * @param pSourceDirectory
     * @param pSourceFile
     * @param pTargetDirectory
     * @param pTargetFile
     * @throws SQLException
     */
    public void copyDBMSFile(String pSourceDirectory,
    						String pSourceFile,
    						String pTargetDirectory,
    						String pTargetFile) throws SQLException {
        CallableStatement stmt = gConnection.prepareCall(SQL_DBMS_COPY_FILE);

        try {
            stmt.setString(1,pSourceDirectory);
            stmt.setString(2,pSourceFile);
            stmt.setString(3,pTargetDirectory);
            stmt.setString(4,pTargetFile);

            stmt.execute();

        } finally {
            stmt.close();
        }
    }


    /**
     * recover the standby database until the given SCN.
     * @param pSCN
     * @throws SQLException
     */
    public void recoverStandbyUntilChange(long pSCN) throws SQLException {
        // The SCN is a long rendered by String.valueOf, so it needs no quoting.
        executeUpdate(UBUtils.replace(SQL_RECOVER_STANDBY_UNTIL_CHANGE,new String[]{String.valueOf(pSCN)}));
    }

    /**
     * cancel the recovery of the processing of database.
     * @throws SQLException
     */
    public void cancelRecovery() throws SQLException {
        executeUpdate(SQL_CANCEL_RECOVERY);
    }


    /**
     * it try to get the PreparedStatement from statementMap; if result is null then it will 
     * get prepare connection and put it into map. at last, run the PS.
     * @param pSQL
     * @throws SQLException
     */
    private void executePreparedUpdate(String pSQL) throws SQLException {
        PreparedStatement stmt = null;

        // The same SQL text reuses one cached statement. For example, two SAVEPOINT A calls
        // prepare once.
        if ((stmt = (PreparedStatement)statementMap.get(pSQL)) == null) {
            stmt = gConnection.prepareStatement(pSQL);
            statementMap.put(pSQL,stmt);
        }

        stmt.executeUpdate();
    }

    /**
     * close Statement.
     * @param pSQL
     * @throws SQLException
     */
    private void closeStatement(String pSQL) throws SQLException {
        Statement stmt;

        if ((stmt = (Statement)statementMap.get(pSQL)) != null) {
            // Closing first and then removing means a failing close leaves the entry in the map.
            stmt.close();

            statementMap.remove(pSQL);
        }
    }

    /**
     * execute the '"SAVEPOINT " + name'.
     * @param pName
     * @throws SQLException
     */
    private void setSavepoint(String pName) throws SQLException {
        executePreparedUpdate(new StringBuffer().append("SAVEPOINT ").append(sqlName(pName)).toString());
    }

    /**
     * close the cached savepoint and rollback statements for savepoint-name.
     * @param pSavepointName
     * @throws SQLException
     */
    private void releaseSavepoint(String pSavepointName) throws SQLException {
        // Keys are built the same way as in setSavepoint and rollback, so only names that were
        // used there can match. Any other name finds no entry and does nothing.
        closeStatement(new StringBuffer().append("SAVEPOINT ").append(pSavepointName).toString());
        closeStatement(new StringBuffer().append("ROLLBACK TO ").append(pSavepointName).toString());
    }

    /**
     * execute the '"ROLLBACK TO " + savepoint-name'.
     * @param pSavepointName
     * @throws SQLException
     */
    private void rollback(String pSavepointName) throws SQLException {
        // The savepoint name is checked because it is concatenated into the SQL text.
        executePreparedUpdate(new StringBuffer().append("ROLLBACK TO ").append(sqlName(pSavepointName)).toString());
    }

    /**
     * rollback the request.
     * @throws SQLException
     */
    public void rollback() throws SQLException {
        gConnection.rollback();
    }

    /**
     * commit the request.
     * @throws SQLException
     */
    public void commit() throws SQLException {
        gConnection.commit();
    }

    /**
     * get the next value of the given sequence.
     * @param pSequenceName
     * @return long
     * @throws SQLException
     */
    public long getSequenceNextVal(String pSequenceName) throws SQLException {
        // Each call consumes one sequence value, even if the result is then unused.
        PreparedStatement stmt = gConnection.prepareStatement(UBUtils.replace(SQL_SEQUENCE_NEXTVAL,new String[]{sqlName(pSequenceName)}));

        try {
            ResultSet rs = stmt.executeQuery();
            rs.next();
            return rs.getLong(1);
        } finally {
            stmt.close();
        }
    }
 
    /**
     * get the database id from v$database.
     * @return long
     * @throws SQLException
     */
    private long getDatabaseID() throws SQLException {
        PreparedStatement stmt = null;

        try {
            stmt = gConnection.prepareStatement("SELECT dbid FROM v$database");
            ResultSet rs = stmt.executeQuery();
            rs.next();
            return rs.getLong(1);
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * get the thread number from v$instance.
     * @return short
     * @throws SQLException
     */
    private short getThreadID() throws SQLException {
        PreparedStatement stmt = null;

        try {
            stmt = gConnection.prepareStatement("SELECT thread# FROM v$instance");
            ResultSet rs = stmt.executeQuery();
            rs.next();

            return rs.getShort(1);
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }
}
