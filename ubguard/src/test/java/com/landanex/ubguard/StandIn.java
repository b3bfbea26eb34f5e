package com.landanex.ubguard;

import com.landanex.ubutils.DBUtils;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

/**
 * prim and stby on the Oracle stand-in, set up from the shipped conf/setup.properties, and SQL run
 * on them as their DBA.
 */
final class StandIn {

  static final File DIRECTORY = new File(System.getenv("ORACLE_STANDIN_DIR"));

  /** Writes the home's conf/setup.properties: the shipped one, with the given keys and values changed. */
  static void setupProperties(String... keysAndValues) throws Exception {
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream("src/main/home/conf/setup.properties")) {
      properties.load(in);
    }
    for (int i = 0; i < keysAndValues.length; i += 2) properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    try (OutputStream out = new FileOutputStream(UBGuard.HOME_DIR + "conf/setup.properties")) {
      properties.store(out, null);
    }
  }

  /** New, empty databases, and the setup job on them. */
  static void setup() throws Exception {
    StandIn.sql("prim", "DROP ALL OBJECTS");
    StandIn.sql("stby", "DROP ALL OBJECTS");
    UBGuard.messages.loadProperties();
    setupProperties();
    SetupInstaller.installUbguard(false);
  }

  /**
   * An SSH server for this machine's host row, which it points at: SFTP, and commands run as
   * processes of this machine, for the user and password of the shipped setup.properties. Its port
   * lies below 32768: ubGuard reads SSH ports as shorts.
   */
  static SshServer sshServer() throws Exception {
    SshServer server = SshServer.setUpDefaultServer();
    server.setHost("localhost");
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    server.setPasswordAuthenticator((user, password, session) -> user.equals("oracle") && password.equals("oracle"));
    server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    server.setCommandFactory(new ProcessShellCommandFactory());
    for (int port = 22022; !server.isStarted(); port++) {
      server.setPort(port);
      try {
        server.start();
      } catch (BindException e) {
        // taken; the next one
      }
    }
    sql("prim", "UPDATE ubguard.host SET ssh_port_server = ? WHERE host = 'localhost'", server.getPort());
    return server;
  }

  /** The count that a COUNT query on prim returns. */
  static int count(String sql) throws Exception {
    return ((Number) sql("prim", sql)).intValue();
  }

  /** Runs SQL as sysdba on the instance, prim or stby; returns the first column of the first row of a query. */
  static Object sql(String instance, String sql, Object... parameters) throws Exception {
    DBUtils db = new DBUtils();
    db.setConnection(DBUtils.getConnectionURL("sys", "change_on_install", "localhost", 1521, instance), true);
    try (PreparedStatement statement = db.getConnection().prepareStatement(sql)) {
      for (int i = 0; i < parameters.length; i++) statement.setObject(i + 1, parameters[i]);
      if (!statement.execute()) return statement.getUpdateCount();
      ResultSet result = statement.getResultSet();
      return result.next() ? result.getObject(1) : null;
    } finally {
      db.forceCloseConnection();
    }
  }
}
