/*
 * Tests the archive task and the history purge of the standby stby against its primary prim, with
 * a local SSH server for file transfer and a GreenMail server for mail. The BeforeAll method fills
 * prim's log catalog and stby's recovery point, and task() builds each task from the stored
 * settings the way TaskStarter does. The tests run in Order sequence and share state. The second
 * run expects the copies and rows of the first, the third stops the SSH server the earlier ones
 * need, and the purge adds rows next to those already written.
 */
package com.landanex.ubguard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.landanex.ubutils.DBUtils;
import com.landanex.ubutils.UBEmail;
import com.landanex.ubutils.logging.UBLoggingDBHandler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.logging.Level;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * prim's archived logs 9 to 12 (11 in ASM) lie on this machine behind an SSH server; stby has
 * recovered up to SCN 149, prim's current log starts at SCN 350. Each test builds on the ones before.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArchiveTaskTest {

  /**
   * stby's log_archive_dest, set in setup, where the copies are looked for; setup empties it so
   * files left by an earlier run cannot pass the checks.
   */
  private static final File DEST = new File(StandIn.DIRECTORY, "stby-arch");
  /**
   * Read after a run for the RMAN commands issued; each test that reads it deletes it first, so
   * what it finds comes from that run.
   */
  private static final File RMAN_LOG = new File(StandIn.DIRECTORY, "rman.log");
  private static SshServer sshServer;
  private static GreenMail mailServer;

  /** A primary archived log of thread 1, incarnation 987: its file of the given size, and its row. */
  private static void archivedLog(long sequence, long first, long next, String name, int bytes) throws Exception {
    // An ASM name such as +DATA/prim/archivelog/1_11_987.arc drops its + and lies under
    // DIRECTORY/asm/, the folder the data source's directory lookup maps a + path to.
    File file = name.startsWith("+") ? new File(StandIn.DIRECTORY, "asm/" + name.substring(1)) : new File(name);
    file.getParentFile().mkdirs();
    // Every byte is the sequence number, so a copy shows which log it came from: copy(11) starting
    // with byte 11 proves the ASM log was fetched.
    byte[] content = new byte[bytes];
    Arrays.fill(content, (byte) sequence);
    Files.write(file.toPath(), content);
    StandIn.sql("prim", "INSERT INTO v$archived_log VALUES(1, 1, 987, ?, ?, ?, SYSDATE, ?, 3, 512, 'YES', 'NO')", sequence, first, next, name);
  }

  /**
   * prim names a log 1_<sequence>_987.arc, e.g. prim-arch/1_9_987.arc, while copy() puts the
   * incarnation first on the standby side, as 1_987_9.arch.
   */
  private static String primaryLog(long sequence) {
    return new File(StandIn.DIRECTORY, "prim-arch/1_" + sequence + "_987.arc").getAbsolutePath();
  }

  private static File copy(long sequence) {
    return new File(DEST, "1_987_" + sequence + ".arch");
  }

  /**
   * The data source turns RECOVER ... UNTIL CHANGE n into current_scn = n - 1, so this is one less
   * than the change recovery was asked to stop at.
   */
  private static long standbyScn() throws Exception {
    return ((Number) StandIn.sql("stby", "SELECT current_scn FROM v$database")).longValue();
  }

  /** The archive task (or the history purge) of stby, as TaskStarter creates it from the stored settings. */
  private static GuardTask task(boolean purge) throws Exception {
    // A fresh connection per call, so each task reads the settings as the tests have changed them
    // at that moment.
    GuardConnection connection = new GuardConnection("stby");
    try {
      InstanceConfig config = connection.getProperties();
      PropertyCipher cipher = connection.getPropertyCipher();
      config.loadSettings(connection.getDBUtils().getConnection());
      UBEmail mailer = new UBEmail(config.getProperty("mail.transport.host"), config.getMailTransportPort(),
          config.getProperty("mail.transport.user").trim(), cipher.decrypt(config.getProperty("mail.transport.password")).trim());
      mailer.setFromAddress(config.getProperty("mail.from"));
      mailer.setToAddress(config.getProperty("mail.to"));
      mailer.setCCAddress(config.getProperty("mail.cc"));
      // prim has no parent, so it is reached as ubguard.
      String prim = DBUtils.getConnectionURL("ubguard", cipher.decrypt(config.getProperty("database.user.ubguard.password")), "localhost", 1521, "prim");
      if (purge) return new HistoryPurgeTask(mailer, prim, "stby", config.getRepositoryRetentionTime());
      // Primary and parent URL are both prim's ubguard URL, as in TaskStarter, which for a parent
      // whose sysdba user comes back null builds that URL and also puts it in place of the primary
      // URL.
      return new ArchiveTask(mailer, new SftpSessionHandler(new SshSessionConfig(connection.getDBUtils(), cipher, "localhost",
          DBUtils.getHost(connection.getRemoteConnectionUrl()))), prim, prim, connection.getRemoteConnectionUrl(), "prim", "stby",
          config.getArchiveLogTransferPeriod(), config.getStandbyArchiveLogRetentionTime());
    } finally {
      connection.closeConnection();
    }
  }

  @BeforeAll
  static void primaryAndStandby() throws Exception {
    StandIn.setup();
    sshServer = StandIn.sshServer();
    // The port is dynamic, so it is stored next as mail.transport.port, which task() reads.
    mailServer = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    mailServer.start();
    StandIn.sql("prim", "UPDATE ubguard.property SET property_value = ? WHERE property_name = 'mail.transport.port'", mailServer.getSmtp().getPort());
    StandIn.sql("prim", "UPDATE ubguard.property SET property_value = '0' WHERE property_name = 'database.archivelog.transfer.period'");

    StandIn.sql("prim", "INSERT INTO v$thread VALUES(1, 'OPEN')");
    StandIn.sql("prim", "INSERT INTO v$instance VALUES(1)");
    // prim's current log begins at change 350; the second test moves it to 500.
    StandIn.sql("prim", "INSERT INTO v$log VALUES(350, 'NO')");
    // Logs 9 to 12 cover changes 50-100, 100-200, 200-300 and 300-400. With stby at 149, log 9
    // ends before anything stby still needs, so only 10 to 12 are expected as copies.
    archivedLog(9, 50, 100, primaryLog(9), 2048);
    archivedLog(10, 100, 200, primaryLog(10), 2048);
    archivedLog(11, 200, 300, "+DATA/prim/archivelog/1_11_987.arc", 2048);
    archivedLog(12, 300, 400, primaryLog(12), 2048);

    // The task stages ASM logs in java.io.tmpdir's ubGuard/stby/ over SFTP. It makes that folder with a
    // trailing slash, which OpenSSH's server takes and MINA's refuses, so it is made here.
    new File(System.getProperty("java.io.tmpdir"), "ubGuard/stby").mkdirs();
    // listFiles returns null while the folder does not exist yet.
    for (File file : DEST.listFiles() == null ? new File[0] : DEST.listFiles()) file.delete();
    DEST.mkdirs();
    RMAN_LOG.delete();
    StandIn.sql("stby", "INSERT INTO v$database VALUES(149)");
    StandIn.sql("stby", "INSERT INTO v$parameter VALUES('log_archive_dest', ?)", DEST.getPath());
    // stby's own catalog: log 10 is two days older than log 11
    StandIn.sql("stby", "INSERT INTO v$archived_log VALUES(1, 1, 987, 10, 100, 200, SYSDATE - 2, 'a', 3, 512, 'YES', 'NO')");
    StandIn.sql("stby", "INSERT INTO v$archived_log VALUES(1, 1, 987, 11, 200, 300, SYSDATE, 'b', 3, 512, 'YES', 'NO')");
  }

  @AfterAll
  static void stopServers() throws Exception {
    sshServer.stop(true);
    mailServer.stop();
  }

  @Test
  @Order(1)
  void runCopiesRecordsRecoversAndCatalogs() throws Exception {
    task(false).run();

    assertFalse(copy(9).exists());
    for (long sequence = 10; sequence <= 12; sequence++) assertEquals(2048, copy(sequence).length());
    assertEquals(11, Files.readAllBytes(copy(11).toPath())[0]);
    // The data source stores CREATE OR REPLACE DIRECTORY as an upper-cased row of all_directories,
    // which this reads back to find prim's ASM folder.
    assertEquals("+DATA/prim/archivelog/", StandIn.sql("prim", "SELECT directory_path FROM all_directories WHERE directory_name = 'UBGUARD_ASM_ARCHIVE_PRIM_STBY'"));
    // One row per copied log (10, 11, 12), one finished run and no errors.
    assertEquals(3, StandIn.count("SELECT COUNT(*) FROM ubguard.archived_log WHERE database_instance_alias = 'stby'"));
    assertEquals(1, StandIn.count("SELECT COUNT(*) FROM ubguard.run_history WHERE finish_time IS NOT NULL"));
    assertEquals(0, StandIn.count("SELECT COUNT(*) FROM ubguard.error_log"));
    // Logs 10 to 12 are complete, but prim's current log starts at 350.
    assertEquals(349, standbyScn());
    String rman = Files.readString(RMAN_LOG.toPath());
    // CATALOG START WITH names DEST plus the 1_ prefix that every copy() name begins with.
    assertTrue(rman.contains("CATALOG START WITH '" + DEST.getPath() + "/1_' NOPROMPT;"), rman);
    // Of stby's logs up to SCN 350, log 10 is older than the retention of a day.
    assertTrue(rman.contains("DELETE FORCE NOPROMPT ARCHIVELOG UNTIL SCN 200;"), rman);
  }

  @Test
  @Order(2)
  void secondRunSkipsCompleteCopiesStopsRecoveryAtShortOneAndDeletesNothingWithoutRetention() throws Exception {
    byte[] copied = Files.readAllBytes(copy(12).toPath());
    // The primary log 12 is overwritten with zeros while its copy is kept; an unchanged copy
    // afterwards shows a full-size copy is not fetched again.
    Files.write(new File(primaryLog(12)).toPath(), new byte[2048]);
    archivedLog(13, 400, 450, primaryLog(13), 2048);
    // Log 14 covers 450-480 but its file is only 1000 bytes, against 2048 for the others.
    archivedLog(14, 450, 480, primaryLog(14), 1000);
    StandIn.sql("prim", "UPDATE v$log SET first_change# = 500");
    // A retention of 0 must leave out the DELETE command altogether.
    StandIn.sql("prim", "UPDATE ubguard.property SET property_value = '0' WHERE property_name = 'database.standby.archivelog.retention.time'");
    RMAN_LOG.delete();

    task(false).run();

    String rman = Files.readString(RMAN_LOG.toPath());
    assertTrue(rman.contains("CATALOG START WITH") && !rman.contains("DELETE"), rman);
    assertArrayEquals(copied, Files.readAllBytes(copy(12).toPath()));
    assertEquals(2048, copy(13).length());
    assertEquals(1000, copy(14).length());
    // Three rows from the first run plus logs 13 and 14, so log 12 is not recorded again.
    assertEquals(5, StandIn.count("SELECT COUNT(*) FROM ubguard.archived_log WHERE database_instance_alias = 'stby'"));
    // 449 is change 450, the first of the short log 14, minus one: recovery ends before that log.
    assertEquals(449, standbyScn());
  }

  @Test
  @Order(3)
  void failureGoesToErrorLogAndByMail() throws Exception {
    // Without the SSH server the transfer fails, which the run must write to error_log and send by
    // mail.
    sshServer.stop(true);
    // a mailer with a user and password, which this mail server does not ask for, in the same process
    new UBEmail("localhost", mailServer.getSmtp().getPort(), "dba", "secret");

    GuardTask task = task(false);
    task.run();

    assertTrue(StandIn.count("SELECT COUNT(*) FROM ubguard.error_log WHERE run_id = (SELECT MAX(run_id) FROM ubguard.run_history)") > 0);
    MimeMessage[] mails = mailServer.getReceivedMessages();
    // GreenMail keeps one message per recipient, so 2 is one mail to the stored mail.to and
    // mail.cc addresses.
    assertEquals(2, mails.length);
    assertEquals(new InternetAddress("dba@localhost"), mails[0].getRecipients(Message.RecipientType.TO)[0]);
    assertEquals(new InternetAddress("oracle@localhost"), mails[0].getRecipients(Message.RecipientType.CC)[0]);

    // A record without message or run id still goes by mail; error_log, which needs both, refuses it.
    GuardConnection connection = new GuardConnection("stby");
    try {
      task.logger.addHandler(new UBLoggingDBHandler(connection.getDBUtils().getConnection()));
      task.logger.log(Level.SEVERE, (String) null);
    } finally {
      connection.closeConnection();
    }
    // one more mail, to dba and oracle
    assertEquals(mails.length + 2, mailServer.getReceivedMessages().length);
  }

  @Test
  @Order(4)
  void commandThatReadsItsInputToTheEndEnds() {
    // cat ends only once its standard input ends, so this passes only if runCommand lets that
    // input end; a hang is cut off after 30 seconds.
    assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new CommandRunner().runCommand("cat", "EXIT"));
  }

  @Test
  @Order(5)
  void purgeDeletesHistoryPastRetention() throws Exception {
    // For days 40 and 1 it adds a run (run_id 1040 or 1001) dated that many days back, with one
    // error_log and one archived_log row of that run.
    for (int day : new int[] {40, 1}) {
      StandIn.sql("prim", "INSERT INTO ubguard.run_history VALUES(?, SYSDATE - ?, SYSDATE - ?, 0, 'stby')", 1000 + day, day, day);
      StandIn.sql("prim", "INSERT INTO ubguard.error_log VALUES(1000, 'failed', SYSDATE - ?, ?)", day, 1000 + day);
      StandIn.sql("prim", "INSERT INTO ubguard.archived_log VALUES('stby', 1, 2, 987, ?, 1, ?, 'a', 'b', ?)", day, 10000 + day, 1000 + day);
    }

    task(true).run();

    // These hold only if the stored repository retention is more than one day and less than forty:
    // run 1040 must be gone from all three tables, run 1001 must keep its three rows.
    assertNull(StandIn.sql("prim", "SELECT run_id FROM ubguard.run_history WHERE run_id = 1040"));
    assertEquals(0, StandIn.count("SELECT COUNT(*) FROM ubguard.error_log WHERE run_id = 1040")
        + StandIn.count("SELECT COUNT(*) FROM ubguard.archived_log WHERE run_id = 1040"));
    assertEquals(3, StandIn.count("SELECT COUNT(*) FROM ubguard.run_history WHERE run_id = 1001")
        + StandIn.count("SELECT COUNT(*) FROM ubguard.error_log WHERE run_id = 1001")
        + StandIn.count("SELECT COUNT(*) FROM ubguard.archived_log WHERE run_id = 1001"));
  }
}
