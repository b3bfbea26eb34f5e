/*
 * Checks that a script command for an alias runs over SSH on the alias's host. StandIn builds
 * fresh databases and an SSH server on this machine, Program starts prim, and a GuardConnection on
 * prim drives ScriptRunner and SshExecSession against that server. The finally block undoes the
 * setup in reverse order: connection, prim, server.
 */
package com.landanex.ubguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;

/** The alias's host runs its command over SSH: here an SSH server of this machine stands for that host. */
class ScriptRunnerTest {

  @Test
  void commandRunsOnTheAliasHost() throws Exception {
    StandIn.setup();
    // The server must start after setup, because sshServer writes its port into the host row that
    // setup creates.
    SshServer server = StandIn.sshServer();
    Process prim = Program.started("prim");
    GuardConnection connection = new GuardConnection("prim");
    try {
      // For a running alias, status reports code 8.
      String output = ScriptRunner.runScript(connection, new GuardArguments(new String[] {"status", "prim"}));
      assertTrue(output.contains("ubGuard-8: "), output);
      // a command by its plain name
      SshExecSession session = new SshExecSession(new SshSessionConfig(connection.getDBUtils(), connection.getPropertyCipher(), "localhost", "localhost"));
      assertEquals("hello", session.runCommand("echo hello").trim());
      session.closeSessions();

      // stby does not run, so its status ends with a non-zero exit.
      GuardException e = assertThrows(GuardException.class,
          () -> ScriptRunner.runScript(connection, new GuardArguments(new String[] {"status", "stby"})));
      // Status on stby cannot connect, so it fails with code 5; the message carries the script
      // command and the exception name.
      assertTrue(e.getMessage().startsWith("ubGuard-5: "), e.getMessage());
      assertTrue(e.getMessage().contains("bin/ubguard.sh status stby"), e.getMessage());
      assertTrue(e.getMessage().contains("ConnectException"), e.getMessage());

      // A session config for otherhost fails in the constructor itself, with code 10 naming that
      // host.
      e = assertThrows(GuardException.class,
          () -> new SshSessionConfig(connection.getDBUtils(), connection.getPropertyCipher(), "otherhost", "localhost"));
      assertTrue(e.getMessage().startsWith("ubGuard-10: ") && e.getMessage().contains("otherhost"), e.getMessage());
    } finally {
      connection.closeConnection();
      Program.run("stop", "prim");
      // Waits up to 10 seconds for prim's process to end after stop, then destroys it in case it
      // has not.
      prim.waitFor(10, TimeUnit.SECONDS);
      prim.destroy();
      server.stop(true);
    }
  }
}
