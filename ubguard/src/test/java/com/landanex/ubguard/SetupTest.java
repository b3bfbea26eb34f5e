package com.landanex.ubguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class SetupTest {

  @Test
  void setupTwiceLeavesOneFreshSchema() throws Exception {
    // Setup has already installed once, so the install call below is the second one.
    StandIn.setup();
    StandIn.setupProperties("database.user.ubguard.password", "ubguard$1");
    SetupInstaller.installUbguard(false);

    assertTrue(new File(UBGuard.HOME_DIR + "conf/.ubGuard.jks").isFile());
    // Two instances, prim and stby, and one parent link from stby to prim. The property count of
    // 10 and the empty log tables show that the second install did not add to the first.
    assertEquals(2, StandIn.count("SELECT COUNT(*) FROM ubguard.database_instance"));
    assertEquals(1, StandIn.count("SELECT COUNT(*) FROM ubguard.database_parent_instance WHERE alias = 'stby' AND parent_alias = 'prim'"));
    assertEquals(10, StandIn.count("SELECT COUNT(*) FROM ubguard.property"));
    assertEquals(0, StandIn.count("SELECT COUNT(*) FROM ubguard.message") + StandIn.count("SELECT COUNT(*) FROM ubguard.run_history")
        + StandIn.count("SELECT COUNT(*) FROM ubguard.error_log") + StandIn.count("SELECT COUNT(*) FROM ubguard.archived_log"));
    // As ubguard, with the password and key that instance.properties keeps.
    GuardConnection connection = new GuardConnection(null);
    try {
      PropertyCipher cipher = connection.getPropertyCipher();
      ResultSet host = connection.getDBUtils().getConnection().createStatement().executeQuery(
          "SELECT host, ssh_port_server, ssh_user, ssh_password FROM host");
      assertTrue(host.next());
      assertEquals("localhost", host.getString(1));
      // Port 22 is the shipped value, since this test never calls sshServer, which is what
      // rewrites the port.
      assertEquals(22, host.getInt(2));
      assertEquals("oracle", host.getString(3));
      assertEquals("oracle", cipher.decrypt(host.getString(4)));
      ResultSet instance = connection.getDBUtils().getConnection().createStatement().executeQuery(
          "SELECT alias, database_instance, sysdba_user, sysdba_password FROM database_instance ORDER BY alias");
      for (String alias : new String[] {"prim", "stby"}) {
        assertTrue(instance.next());
        // Ordered by alias, the rows come as prim then stby, and each instance name equals its
        // alias.
        assertEquals(alias, instance.getString(2));
        assertEquals("change_on_install", cipher.decrypt(instance.getString(4)));
      }
      // The run_id sequence starts again at 1, so the second install reset it.
      assertEquals(1, connection.getDBUtils().getSequenceNextVal("run_id"));
    } finally {
      connection.closeConnection();
    }

    // An unknown alias, and a wrong ubguard password in instance.properties
    GuardException e = assertThrows(GuardException.class, () -> new GuardConnection("nosuch"));
    // Code 3 marks an alias unknown to the setup.
    assertTrue(e.getMessage().startsWith("ubGuard-3: "), e.getMessage());
    // The connection is already closed, but its properties object still serves to rewrite
    // instance.properties.
    InstanceConfig instance = connection.getProperties();
    String password = instance.getProperty("database.user.ubguard.password");
    // The stored password is encrypted, so the wrong one is encrypted too; the login is then
    // refused by the database as an SQLException rather than a GuardException.
    instance.setProperty("database.user.ubguard.password", connection.getPropertyCipher().encrypt("wrong"));
    instance.storeInstanceProperties();
    try {
      assertThrows(SQLException.class, () -> new GuardConnection(null));
    } finally {
      // Puts back the saved encrypted value, so later tests can still connect.
      instance.setProperty("database.user.ubguard.password", password);
      instance.storeInstanceProperties();
    }
  }

  @Test
  void setupErrors() throws Exception {
    // This test never calls StandIn.setup, so it loads the messages itself to get the coded error
    // texts.
    UBGuard.messages.loadProperties();
    // With two hosts in the pipe-separated lists, install fails with code 1 and leaves the host
    // table empty.
    StandIn.setupProperties("host", "localhost|otherhost", "ssh.user", "oracle|oracle");
    GuardException e = assertThrows(GuardException.class, () -> SetupInstaller.installUbguard(false));
    assertTrue(e.getMessage().startsWith("ubGuard-1: "), e.getMessage());
    assertEquals(0, StandIn.count("SELECT COUNT(*) FROM ubguard.host"));

    // setupProperties starts from the shipped file each time, so only the compression level
    // differs here; a level of 10 gives code 2.
    StandIn.setupProperties("ssh.compression.level", "10");
    e = assertThrows(GuardException.class, () -> SetupInstaller.installUbguard(false));
    assertTrue(e.getMessage().startsWith("ubGuard-2: "), e.getMessage());

    // The same file with installUbguard(true) yields code 15 instead.
    e = assertThrows(GuardException.class, () -> SetupInstaller.installUbguard(true));
    assertTrue(e.getMessage().startsWith("ubGuard-15: "), e.getMessage());

    // far, the third alias, has no parent: the list's last entry is empty
    StandIn.setupProperties("database.instance.alias", "prim|stby|far", "database.host", "localhost|localhost|localhost",
        "database.instance", "prim|stby|far", "database.listener.port", "1521|1521|1521",
        "database.sysdba.user", "sys|sys|sys", "database.sysdba.password", "change_on_install|change_on_install|change_on_install",
        "database.instance.parent.alias", "|prim|");
    // Parents empty, prim and empty for the three aliases give three instances but only one parent
    // link, stby to prim.
    SetupInstaller.installUbguard(false);
    assertEquals(3, StandIn.count("SELECT COUNT(*) FROM ubguard.database_instance"));
    assertEquals(1, StandIn.count("SELECT COUNT(*) FROM ubguard.database_parent_instance"));
    assertEquals(1, StandIn.count("SELECT COUNT(*) FROM ubguard.database_parent_instance WHERE alias = 'stby' AND parent_alias = 'prim'"));
  }
}
