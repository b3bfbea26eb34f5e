package com.landanex.ubguard;

import com.landanex.ubutils.DBUtils;
import com.landanex.ubutils.UBEmail;
import com.landanex.ubutils.logging.UBLoggingEmailHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

/**
 * Makes some backup-related task.
 * 
 */
abstract class GuardTask extends TimerTask {

  /**
   * Prefix of lock names allocated by this class.
   */
  private final static String lockPrefix = UBGuard.class.getName() + '_';

  /**
   * Holds primary database session.
   */
  final GuardDBUtils session;

  /**
   * Holds secondary (backup) database session.
   */
  final GuardDBUtils secondarySession;

  /**
   * Task logger.
   */
  final GuardLogger logger;

  /**
   * Handler sending logging messages by e-mail.
   */
  private final UBLoggingEmailHandler emailHandler;

  /**
   * Keeps primary database connection url.
   */
  private final String primaryUrl;

  /**
   * Keeps backup database connection url.
   */
  private final String secondaryUrl;

  /**
   * Keeps instance identifier.
   */
  private final byte instanceId;

  /**
   * Keeps description of current run.
   */
  final String description;

  /**
   * List of thread locks held by this task.
   */
  private List lockNames;

  /**
   * Identifier of run.
   */
  private long runId;

  /**
   * Constructs this object from given parameters.
   * <p>
   * Configures <code>UBLoggingEmailHandler</code> with given
   * <code>UBEmail</code> and sets it as handler of <code>GuardLogger</code>.
   * When both urls are equal, both sessions are the same object.
   * 
   * @param emailSender
   *          <code>UBEmail</code> used to send logged messages
   * @param primaryUrl
   *          primary database connection url
   * @param secondaryUrl
   *          backup database connection url
   * @param instanceId
   *          instance identifier
   * @param description
   *          description of current task
   */
  GuardTask(UBEmail emailSender, String primaryUrl, String secondaryUrl,
      byte instanceId, String description) {
    session = new GuardDBUtils();
    logger = new GuardLogger();
    emailHandler = new UBLoggingEmailHandler(emailSender);
    logger.addHandler(emailHandler);
    this.primaryUrl = primaryUrl;
    this.secondaryUrl = secondaryUrl;
    this.instanceId = instanceId;
    this.description = description;
    // primaryUrl must not be null. With equal urls, commits, rollbacks and closes on either
    // session affect both.
    if (this.primaryUrl.equals(this.secondaryUrl)) {
      secondarySession = session;
    } else {
      secondarySession = new GuardDBUtils();
    }
  }

  /**
   * Returns value of current run identifier.
   * 
   * @return current run identifier
   */
  final long getRunId() {
    return runId;
  }

  /**
   * Obtains lock for every closed thread and the thread of the current
   * instance, as read from the secondary session, and stores the lock names in
   * given list.
   * 
   * @param lockNames
   *          list to which names of obtained locks are added
   * @return String with locked thread numbers, separated and enclosed by
   *         commas, or <code>null</code> if no lock was obtained
   */
  private String lockOpenThreads(List lockNames) throws SQLException, GuardException {
    // The thread list comes from the secondary session, but locks are taken through the primary
    // session.
    PreparedStatement statement = secondarySession.getConnection()
        .prepareStatement(
            "SELECT thread# FROM v$thread WHERE status=? OR thread#=(SELECT thread# FROM v$instance) ORDER BY thread#");
    try {
      short threadNumber;
      String result = ",";
      byte res;
      String lockName;
      statement.setString(1, "CLOSED");
      ResultSet results = statement.executeQuery();
      while (results.next()) {
        threadNumber = results.getShort(1);
        // Example: description "arch", instanceId 1, thread 2 gives
        // "com.landanex.ubguard.UBGuard_arch_1_2".
        lockName = session.allocateLock(lockPrefix + description + '_'
            + instanceId + '_' + threadNumber);
        // Result 0 adds the lock. Result 1 skips the thread. Any other result aborts with error 6,
        // keeping the locks already added in the list for the caller to release.
        switch (res = session.requestLockNoWait(lockName)) {
        case DBUtils.LOCK_SUCCESS_ID:
          lockNames.add(lockName);
          // Commas surround every number, for example ",1,3,". This lets hasThreadOne match ",1,"
          // without hitting 11 or 21.
          result += threadNumber + ",";
          break;
        case DBUtils.LOCK_TIMEOUT_ID:
          break;
        default:
          throw new GuardException((short) 6,
              new String[]{instanceId + ","
                  + res});
        }
      }
      if (result.equals(",")) result = null;
      return (result);
    } finally {
      statement.close();
    }
  }

  /**
   * Indicates if given list of open threads contains thread 1.
   * 
   * @param threads
   *          list of open thread numbers
   * @return <code>true</code> if given list of open thread numbers contains
   *         thread 1; otherwise <code>false</code>
   */
  static boolean hasThreadOne(String threads) {
    // threads must be non-null. lockThreads returns null when nothing was locked. ",1,3," gives
    // true; ",11," gives false.
    return (threads.indexOf(",1,") >= 0);
  }

  /**
   * Starts new run.
   * <p>
   * Sets up primary database connection with autoCommit=false in
   * <code>session</code>. If backup database url is specified and differs
   * from primary database, sets up its connection with autoCommit=false in
   * <code>secondarySession</code>. Writes new run identifier, start time,
   * instance identifier and description to the <b>run_history</b> table and
   * sets run identifier to <code>GuardLogger</code>. On database error closes
   * both sessions.
   */
  final void startRun() {
    try {
      try {
        session.setConnection(primaryUrl, false);
        session.setAutoCommit(false);
        // This step is skipped when there is no secondary alias or when both sessions are one
        // object.
        if (secondaryUrl != null && secondarySession != session) {
          secondarySession.setConnection(secondaryUrl, true);
          secondarySession.setAutoCommit(false);
        }
        runId = session.getSequenceNextVal("run_id");
        PreparedStatement statement = session.getConnection()
            .prepareStatement("INSERT INTO run_history VALUES(?,?,?,?,?)");
        try {
          statement.setLong(1, runId);
          statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
          // The finish time stays null until finishRun updates it.
          statement.setTimestamp(3, null);
          statement.setByte(4, instanceId);
          statement.setString(5, description);
          statement.executeUpdate();
        } finally {
          statement.close();
        }
        // The run row is committed here so the rollback at the start of finishRun cannot remove
        // it.
        session.commit();
        // The logger gets the run identifier only after the row is committed.
        logger.setContextId(runId);
      } catch (SQLException ex) {
        try {
          // The nested finally closes the secondary session even if closing the primary one
          // throws.
          session.closeIfOpen();
        } finally {
          secondarySession.closeIfOpen();
        }
        throw ex;
      }
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Releases previously locked thread locks.
   * <p>
   * Tries to release every lock and then throws the last caught exception.
   * 
   * @see #lockOpenThreads(List)
   */
  final void releaseLocks() {
    try {
      byte res;
      SQLException sqlExceptionForThrow = null;
      GuardException guardExceptionForThrow = null;
      // lockThreads must have run first, because it creates this list.
      Iterator names = lockNames.iterator();
      while (names.hasNext()) {
        try {
          // Releasing continues past failures. Only the last exception of each kind is kept, and
          // an SQLException wins over a GuardException.
          if ((res = session.releaseLock((String)names.next())) != DBUtils.LOCK_SUCCESS_ID) {
            throw new GuardException((short) 7,
                new String[]{instanceId + ","
                    + res});
          }
        } catch (SQLException ex) {
          sqlExceptionForThrow = ex;
        } catch (GuardException ex) {
          guardExceptionForThrow = ex;
        }
      }
      if (sqlExceptionForThrow != null) throw sqlExceptionForThrow;
      if (guardExceptionForThrow != null) throw guardExceptionForThrow;
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Obtains locks on threads and returns their numbers.
   * <p>
   * Locks obtained by this method can be released by <code>releaseLocks()</code>
   * method.
   * <p>
   * If some exception will be thrown, this method releases taken locks.
   * 
   * @return String with locked thread numbers, separated and enclosed by
   *         commas, or <code>null</code> if no lock was obtained
   * @throws GuardException whatever <code>lockOpenThreads(List)</code> throws
   * @see #lockOpenThreads(List)
   * @see #releaseLocks()
   */
  final String lockThreads() throws GuardException, SQLException {
    try {
      // Each call replaces the list. Call releaseLocks before calling again, or earlier names are
      // no longer tracked.
      lockNames = new LinkedList();
      return (lockOpenThreads(lockNames));
    } catch (SQLException ex) {
      // This releases locks taken before the failure. If releasing throws, that exception replaces
      // ex.
      releaseLocks();
      throw ex;
    } catch (GuardException ex) {
      releaseLocks();
      throw ex;
    }
  }

  /**
   * Finishes run.
   * <p>
   * Rolls back transaction, stores finish time and commits it.
   * <p>
   * Closes <code>session</code> and <code>secondarySession</code> objects.
   * 
   * @see GuardDBUtils#closeIfOpen()
   */
  final void finishRun() {
    try {
      try {
        // The rollback discards the task's uncommitted work, so the commit below stores only the
        // finish time.
        session.rollback();
        PreparedStatement statement = session.getConnection().prepareStatement(
            "UPDATE run_history SET finish_time= ? WHERE run_id = ?");
        try {
          statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
          statement.setLong(2, runId);
          statement.executeUpdate();
        } finally {
          statement.close();
        }
        session.commit();
      } finally {
        // Both sessions are closed even when the update or the commit fails.
        try {
          session.closeIfOpen();
        } finally {
          secondarySession.closeIfOpen();
        }
      }
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Rethrows given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
