package com.landanex.ubguard;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.landanex.ubutils.DBUtils;
import com.landanex.ubutils.UBEmail;
import com.landanex.ubutils.logging.UBLoggingDBHandler;
import com.landanex.ubutils.system.UBSystemUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Copy primary archived logs via SFTP to local directory.<br>
 * Delete the old files if retention time defined.<p> 
 * 
 */
final class ArchiveTask extends GuardTask {

	/** 
	 * Embedded SFTP class
	 */
	private final SftpSessionHandler	sftp;
	/** 
	 * Archived log file operations
	 */
	private final RmanCommands			archiveFiles;
	/** 
	 * Task repeat interval in minutes. 0 = disabled.
	 */
	private final short					intervalMinutes;
	/** 
	 * Archive retention time in minutes. 0 = disabled.
	 */
	private final short					retentionMinutes;
	/** 
	 * Connection url of the instance the archived logs are recovered on
	 */
	private final String				instanceUrl;
	/** 
	 * Oracle directory object name for file archive
	 */
	private final String				asmDirectoryName;
	/** 
	 * Oracle directory object name for temp file archive
	 */
	private final String				tmpDirectoryName;
	/** 
	 * Calculated ASM path for directory object creation
	 */
	private String						asmDirPath = null;
	/** 
	 * Calculated temp path for directory object creation
	 */
	private String						tmpDirPath = null;

	/**
	 * Class constructor. Submits the task after complete initialization when an interval is defined
	 * 
	 * @param notify mail sender
	 * @param sftp SFTP class span
	 * @param primaryUrl connection url of the database the run history is kept in
	 * @param secondaryUrl connection url of the database the archived logs come from
	 * @param instanceUrl connection url of the instance the archived logs are recovered on
	 * @param parentAlias alias part of the directory object names
	 * @param description task description
	 * @param intervalMinutes task repeat interval in minutes. 0 = disabled.
	 * @param retentionMinutes archive retention time in minutes. 0 = disabled.
	 */
	ArchiveTask (final UBEmail notify, final SftpSessionHandler sftp, final String primaryUrl, final String secondaryUrl,
			final String instanceUrl, final String parentAlias, final String description,
			final short intervalMinutes, final short retentionMinutes) {

		/**
		 * Initialize global fields
		 */
		super (notify, primaryUrl, secondaryUrl, (byte) 0, description);
		this.sftp				= sftp;
		this.instanceUrl		= instanceUrl;
		this.intervalMinutes	= intervalMinutes;
		this.retentionMinutes	= retentionMinutes;
		/**
		 * Create archive and tmp directory object names from alias and task description
		 */
		archiveFiles = new RmanCommands ();
		archiveFiles.setTarget(this.instanceUrl);
		// For example, parentAlias "prod" and description "arch1" give UBGUARD_ASM_ARCHIVE_PROD_ARCH1.
		// Alias and description keep the directory objects of different tasks apart.
		asmDirectoryName = new StringBuffer("UBGUARD_ASM_ARCHIVE_").append(parentAlias.toUpperCase()).append('_')
				.append(this.description.toUpperCase()).toString();
		tmpDirectoryName = new StringBuffer("UBGUARD_TMP_ARCHIVE_").append(parentAlias.toUpperCase()).append('_')
				.append(this.description.toUpperCase()).toString();
		/**
		 * Run the task and schedule for following run according to defined interval
		 */
		if (this.intervalMinutes > 0) {
			// Must stay last: a delay of 0 starts run() at once on the timer thread, so every
			// field has to be set first. For example, 15 minutes gives 900000 ms. The largest
			// short, 32767, gives 1966020000, which still fits in an int.
			new Timer().schedule(this, 0, this.intervalMinutes*60*1000);
		}
	}

	/**
	 * Format Oracle archived log filename
	 * 
	 * @param thNo Thread No
	 * @param resetlogsId Incarnation No
	 * @param arNo Archived Log Sequence No
	 * @return formatted file name
	 */
	private static String archiveFileName (short thNo, long resetlogsId, long arNo) {

		// For example, thread 1, incarnation 987 and sequence 42 give "1_987_42.arch".
		// findRecoverableSCN rebuilds this name, and catalogFiles matches the "thread_" prefix, so
		// all three must agree.
		return new StringBuffer().append(thNo).append("_").append(resetlogsId).append("_").append(arNo).append(".arch").toString();
	}

	/**
	 * Copy archived logs for given threads and from Start SCN.
	 * 
	 * @param allthreads
	 *            All instance threads as comma delimited '(1,2)'
	 * @param startScn
	 *            Start SCN for archive logs
	 * @param archiveDir
	 *            Archive directory on standby system
	 * @param runId
	 *            Task id
	 * @throws SQLException
	 *             in case of underlying JDBC problems
	 * @throws JSchException
	 *             in case of underlying SFTP problems
	 * @throws SocketException
	 *             in case of underlying SSH socket problems
	 */
	private void copyArchivedLogs (final String allthreads, final long startScn, final String archiveDir,
			final long runId) throws SQLException, JSchException, SocketException {

		// prevFileName skips further rows for the same log, which the ORDER BY places next to each
		// other. It is set only after a file is present locally, so a failed copy is retried from
		// the next row for the same log.
		String		logName, fileName, localFile, sourceFile, prevFileName = null;
		// Stays 0 when the query returns no rows, which skips the commit at the end.
		long		nextChange = 0, blocks, firstChange, resetlogsId, arNo;
		short		threadNo, archivalThread, blockSize;
		/**
		 * Get archived logs and copy with SFTP for the primary instance
		 * threads after start SCN. Files already existing with the expected size
		 * are saved but not copied again.
		 */
		final PreparedStatement	pstArch = secondarySession.getConnection().prepareStatement(
				"SELECT archival_thread#,thread#,resetlogs_id,sequence#,first_change#,next_change#,"+
				"name,blocks,block_size "+
				"FROM v$archived_log "+
				"WHERE ? LIKE '%'||?||archival_thread#||?||'%' AND "+
				"      next_change# > ? AND "+
				"      archived     = ? AND "+
				"      name IS NOT NULL "+
				"ORDER BY first_change#,thread#,name DESC");
		try {
	        final PreparedStatement 	pstSaveArch = session.getConnection().prepareStatement(
	        		"INSERT INTO archived_log VALUES(?,?,?,?,?,?,?,?,?,?)");
	        try {
				sftp.openSftp();
				try {
					pstArch.setFetchSize(100);
					pstArch.setString(1, allthreads);
					// The two comma binds make the test match a whole thread number framed by
					// commas, so thread 1 does not match inside 11.
					pstArch.setString(2, ",");
					pstArch.setString(3, ",");
					pstArch.setLong(4, startScn);
					pstArch.setString(5, "YES");
					final ResultSet	rsArch = pstArch.executeQuery();
					while (rsArch.next()) {
						archivalThread = rsArch.getShort(1);
						threadNo = rsArch.getShort(2);
						resetlogsId = rsArch.getLong(3);
						arNo = rsArch.getLong(4);
						firstChange = rsArch.getLong(5);
						nextChange = rsArch.getLong(6);
						logName = rsArch.getString(7);
						blocks = rsArch.getLong(8);
						blockSize = rsArch.getShort(9);
						fileName = archiveFileName (threadNo, resetlogsId, arNo);
						if (! fileName.equals(prevFileName)) {
							localFile = new StringBuffer().append(archiveDir).append(fileName).toString();
							// The expected size counts one block more than the blocks column. For
							// example, 1000 blocks of 512 bytes give 512512 bytes. A missing file
							// has length 0, so it is always copied.
							if (new File(localFile).length() != (blocks+1)*blockSize) {
								try {
									// A name starting with '+' is an ASM path, which SFTP cannot
									// read. It is first staged into a plain directory with
									// DBMS_FILE_TRANSFER.
									if (logName.charAt(0) == '+') {
										/**
										 * ASM file: copy it to a temp directory with DBMS_FILE_TRANSFER first
										 */
										final String asmDir = logName.substring(0, logName.lastIndexOf('/')+1);
										// The directory object is only re-pointed when this log's
										// ASM directory differs from the cached path.
										if (asmDirPath == null) asmDirPath = session.getOracleDirectoryPath (asmDirectoryName);
										if (! asmDir.equals(asmDirPath)) {
											session.createOracleDirectory (asmDirectoryName, asmDir);
											asmDirPath = asmDir;
										}
										// The temp path is resolved once per task. An existing
										// directory object is reused; otherwise it is created
										// under java.io.tmpdir, for example "/tmp/ubGuard/arch1/".
										if (tmpDirPath == null) {
											String tmpPath = session.getOracleDirectoryPath (tmpDirectoryName);
											if (tmpPath == null) {
												String userDir = UBSystemUtils.SYSTEM_PROPERTY_JAVA_IO_TMPDIR;
												if (! userDir.endsWith(File.separator)) userDir += File.separator;
												tmpPath = userDir + "ubGuard" +
														File.separator+description+File.separator;
												session.createOracleDirectory (tmpDirectoryName, tmpPath);
											}
											sftp.mkdir(tmpPath);
											tmpDirPath = tmpPath;
										}
										// Clears the staging directory before each transfer so
										// that only the current file is kept there.
										sftp.rm(new StringBuffer(tmpDirPath).append(UBSystemUtils.ALL_FILE_CHAR).toString());
										session.copyDBMSFile (asmDirectoryName, logName.substring(logName.lastIndexOf('/')+1), tmpDirectoryName, fileName);
										sourceFile = new StringBuffer(tmpDirPath).append(fileName).toString();
									} else {
										sourceFile = logName;
									}
									sftp.get(sourceFile, localFile);
									prevFileName = fileName;
								} catch (SQLException e) {
									// A failed copy is logged and the loop continues with the next
									// row.
									logger.logException(e);
								} catch (SftpException e) {
									logger.logException(e);
								}
							} else {
								prevFileName = fileName;
							}
							try {
								pstSaveArch.setString(1, description);
								pstSaveArch.setShort(2, archivalThread);
								pstSaveArch.setShort(3, threadNo);
								pstSaveArch.setLong(4, resetlogsId);
								pstSaveArch.setLong(5, arNo);
								pstSaveArch.setLong(6, firstChange);
								pstSaveArch.setLong(7, nextChange);
								pstSaveArch.setString(8, logName);
								pstSaveArch.setString(9, localFile);
								pstSaveArch.setLong(10, runId);
								pstSaveArch.executeUpdate();
							} catch (SQLException e) {
								/** Error code 1: record already saved */
								if (e.getErrorCode() != 1) {
									// Any other error aborts the whole copy.
									throw e;
								}
							}
						}
					}
				} finally {
					// SFTP sessions are closed even when the loop throws.
					sftp.closeSessions();
				}
	        } finally {
				pstSaveArch.close ();
	        }
		} finally {
			pstArch.close ();
		}
		if (nextChange > 0) {
			session.commit (); // commit if any archived log was read
		}
	}

	/**
     * getMinScn function returns minimum number from a Map
     *
     * @param threads
     *            Map with thread-SCN entities
     * @return minimum numeric
     */
    private static long getMinScn (Map<Short,Long> threads) {

        // 0 means "no value yet", and an empty map returns 0. For example, {1=500, 2=450} gives
        // 450.
        long    minScn = 0, curScn;

		for (Map.Entry<Short,Long> entry : threads.entrySet()) {
			if ((curScn = entry.getValue()) < minScn || minScn == 0) minScn = curScn;
		}

        return minScn;
    }

    /**
	 * Get the lowest first change of the logs not archived yet
	 * 
     * @return lowest first change of the unarchived logs
	 * @throws SQLException in case of underlying JDBC problems
	 */
	private long getMinUnarchivedChange () throws SQLException {

		long	minChange = 0;
		
		final PreparedStatement	pstMinUnarch = session.getConnection().prepareStatement(
				"SELECT MIN(first_change#) "+
				"FROM v$log "+
				"WHERE archived = ?");

		try {
			pstMinUnarch.setString(1, "NO");
			final ResultSet rsMinUnarch = pstMinUnarch.executeQuery();
			if (rsMinUnarch.next()) {
				// MIN over no rows yields NULL, which getLong returns as 0.
				minChange = rsMinUnarch.getLong(1);
			}
		} finally {
			pstMinUnarch.close ();
		}
		
		return minChange;
	}

	/**
	 * findRecoverableSCN function finds max SCN before any missing/corrupt log
	 * 
	 * @param startScn
	 *            Start SCN for the search
	 * @param archiveDir
	 *            Archive directory
	 * @return Minimum of SCNs for all threads after startScn
	 * @throws SQLException
	 *             in case of underlying JDBC problems
	 */
	private long findRecoverableSCN (final long startScn, final String archiveDir)
            throws SQLException {

		boolean				proceed = true;
        short				thNo, blockSize;
        long				nextChange, firstChange, currentCh, blocks, arNo, resetlogsId;
        long				recoverableScn;
		Map<Short,Long>		threads = new HashMap<Short,Long> ();

        // currentCh is the upper bound for the search and for the returned SCN.
        if (session == secondarySession) {
    		currentCh = getMinUnarchivedChange();
        } else {
    		currentCh = secondarySession.getRecoveryStartSCN();
        }
		final PreparedStatement	pstArch = secondarySession.getConnection().prepareStatement(
				"SELECT DISTINCT thread#,resetlogs_id,sequence#,first_change#,next_change#,blocks,block_size "+
				"FROM v$archived_log "+
				"WHERE next_change#  > ? AND "+
				"      archived      = ? AND "+
				"      first_change# < ? "+
				"ORDER BY first_change#,next_change#");
        try {
        	pstArch.setFetchSize(100);
        	pstArch.setLong(1, startScn);
        	pstArch.setString(2, "YES");
        	pstArch.setLong(3, currentCh);
        	final ResultSet rsArch = pstArch.executeQuery();
        	// Scanning stops at the first missing or incomplete file.
        	while (proceed && rsArch.next()) {
            	thNo = rsArch.getShort(1);
            	resetlogsId = rsArch.getLong(2);
            	arNo = rsArch.getLong(3);
            	firstChange = rsArch.getLong(4);
            	nextChange = rsArch.getLong(5);
            	blocks = rsArch.getLong(6);
            	blockSize = rsArch.getShort(7);
                if (new File(new StringBuffer(archiveDir).append(archiveFileName (thNo, resetlogsId, arNo)).toString()).length() == (blocks+1)*blockSize) {
                	// A complete file moves this thread's reachable SCN to its next_change#. Later
                	// rows overwrite earlier ones because they are ordered by first_change#.
                	threads.put (thNo, nextChange);
                } else {
                	// An incomplete file pins this thread at the start of that log, which recovery
                	// cannot pass.
                	threads.put (thNo, firstChange);
                    proceed = false;
                }
            }
        } finally {
        	pstArch.close ();
        }
        // Recovery can only reach an SCN that every thread has logs for. For example, threads at
        // 900 and 850 give 850. An empty map gives 0.
        recoverableScn = getMinScn(threads);
        /**
         * Do not go beyond the current change
         */
        if (recoverableScn > currentCh) {
        	recoverableScn = currentCh;
        }
        /**
         * Return 0 if nothing is recoverable beyond startScn
         */
        return (recoverableScn > startScn ? recoverableScn : 0);
    }

	/**
	 * Catalog the archived log files of each thread with RMAN
	 * 
	 * @param allthreads
	 *            All instance threads as comma delimited '(1,2)'
	 * @param archiveDir
	 *            Archive directory
	 */
    private void catalogFiles (String allthreads, String archiveDir) {

		String[]	threads;

		// Strips the first and last characters, for example "(1,2)" to "1,2". The input needs at
		// least two characters.
		allthreads = allthreads.substring(1, allthreads.length()-1);
		threads = allthreads.split(",");
		for (int i=0; i<threads.length; i++) {
			try {
				// For example, ".../arch/" and thread 1 give the prefix ".../arch/1_", the start
				// of every file name from archiveFileName. A failure for one thread is logged and
				// the others are still processed.
				StringBuffer		currentThPath = new StringBuffer(archiveDir.replace(UBSystemUtils.WINDOWS_FILE_SEPARATOR, UBSystemUtils.UNIX_FILE_SEPARATOR)).append(threads[i]).append("_");
	            archiveFiles.catalogStart(currentThPath.toString());
			} catch (IOException e) {
				logger.logException(e);
			} catch (InterruptedException e) {
				logger.logException(e);
			} catch (GuardException e) {
				logger.logException(e);
			}
		}
	}

    /**
     * Find the max SCN of archived logs older than the retention interval
     * 
     * @param ds
     *            Data source to query
     * @param startScn
     *            Start SCN from recovery process started
     * @return max deletable SCN
     */
    private long findDeletableSCN (final DBUtils ds, final long startScn) throws SQLException {

    	long	maxDeleteScn = 0;
    	
		final PreparedStatement	pstDelete = ds.getConnection().prepareStatement(
				"SELECT MAX(next_change#) "+
				"FROM (SELECT next_change#,next_time,deleted,"+
				"MAX(next_time) OVER () max_next_time "+
				"   FROM v$archived_log "+
				"  WHERE next_change# <= ? "+
				") "+
				"WHERE next_time <= (max_next_time - ?) AND "+
				"      deleted    = ?");
		
		try {
	    	// Only logs at or below startScn are candidates. Retention counts back from the newest
	    	// next_time among them, not from the wall clock.
	    	pstDelete.setLong(1, startScn);
	    	// Oracle date arithmetic works in days. For example, 1440 minutes gives 1.0 and 60
	    	// minutes about 0.0417.
	    	pstDelete.setFloat(2, retentionMinutes*(1f/(24*60)));
	    	pstDelete.setString(3, "NO");
			final ResultSet rsDelete = pstDelete.executeQuery();
			if (rsDelete.next()) {
				// No qualifying log yields NULL, read as 0, which skips deletion.
				maxDeleteScn = rsDelete.getLong(1);
			}
    	} finally {
			pstDelete.close();
    	}
		
		return maxDeleteScn;
	}

    /**
     * Copy primary archived logs via SFTP to local directory.<br>
     * Delete the old files if retention time defined.
     *  
     */
	public final void run () {

		try {
			String				allThreads;
			String				archivePath;
			long				maxDeleteScn;
			long				startScn;

			startRun ();
			try {
				/**
				 * Use management connection for default log records
				 */
				final UBLoggingDBHandler	handler = new UBLoggingDBHandler(session.getConnection());
				logger.addHandler(handler);
				try {
					/**
					 * All threads of current instance
					 */
					if ((allThreads = lockThreads()) != null) {
						try {
							final long		runId = getRunId();
							final DBUtils	dbUtils = new DBUtils();
							dbUtils.setConnection(instanceUrl, true);
							try {
								/**
								 * Local archive directory
								 */
								archivePath = dbUtils.getInstanceParameter ("log_archive_dest");
								// File names are appended directly to this path, so it must end in
								// a separator.
								if (! archivePath.endsWith(File.separator)) archivePath = archivePath + File.separator;
								/**
								 * Start SCN for recovery
								 */
								startScn = dbUtils.getRecoveryStartSCN();
								copyArchivedLogs (allThreads, startScn, archivePath, runId);
								if (hasThreadOne(allThreads)) {
									/**
									 * Find max recoverable SCN. Maximum of minimum of SCNs for all threads after startScn
									 */
									long recoverableScn = findRecoverableSCN (startScn, archivePath);
									/**
									 * If recoverable SCN found
									 */
									if (recoverableScn > startScn) {
										try {
											dbUtils.recoverStandbyUntilChange (recoverableScn);
											// Advanced only after recovery succeeds, so the
											// deletion bound below never passes applied changes.
											startScn = recoverableScn;
										} catch (SQLException e) {
											try {
												try {
													dbUtils.cancelRecovery();
												} finally {
													// Re-read even when the cancel fails, so the
													// deletion bound reflects the actual recovery point.
													startScn = dbUtils.getRecoveryStartSCN();
												}
											} catch (SQLException e2) {
												logger.logException(e2);
											}
											logger.logException(e);
										}
									}
								}
								/**
								 * Catalog the files, and delete old ones if retention active
								 */
								catalogFiles (allThreads, archivePath);
								// Deletion uses startScn after any recovery in this run.
								if (retentionMinutes > 0 && hasThreadOne(allThreads) && (maxDeleteScn = findDeletableSCN (dbUtils, startScn)) > 0) {
									try {
										archiveFiles.deleteArchivelogs (maxDeleteScn);
									} catch (IOException e) {
										logger.logException(e);
									} catch (InterruptedException e) {
										logger.logException(e);
									} catch (GuardException e) {
										logger.logException(e);
									}
								}
							} finally {
								dbUtils.forceCloseConnection();
							}
						} finally {
							releaseLocks ();
						}
					}
				} catch (SQLException e) {
					logger.logException(e);
				} catch (GuardException e) {
					logger.logException(e);
				} catch (JSchException e) {
					logger.logException(e);
				} catch (SocketException e) {
					logger.logException(e);
				} finally {
					// Removing the handler keeps later runs from stacking handlers on the shared
					// logger.
					logger.removeHandler(handler);
				}
			} finally {
				System.gc();
				finishRun ();
			}
		} catch (Exception e) {
			// Nothing may escape run(): an uncaught exception would end the Timer thread and
			// cancel all later runs.
			UBSystemUtils.printStackTrace(e);
		}
	}

}
