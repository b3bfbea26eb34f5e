/*
 * Checks the command line: wrong argument sets through the real start script, the script run from
 * a home folder whose path holds a space, and the parsing rules of GuardArguments directly.
 */
package com.landanex.ubguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class CommandLineTest {

  @Test
  void wrongCommandLinePrintsUsageAndCode4() throws Exception {
    // No arguments, a command without its alias, setup with an unknown option and restart with an
    // alias must each end non-zero with the usage and ubGuard-4.
    for (String[] arguments : new String[][] {{}, {"start"}, {"setup", "foo"}, {"restart", "x"}}) {
      Program.Ran ran = Program.run(arguments);
      assertNotEquals(0, ran.exit(), ran.output());
      assertTrue(ran.output().contains(GuardArguments.usage), ran.output());
      assertTrue(ran.output().contains("ubGuard-4: Invalid arguments."), ran.output());
    }
  }

  @Test
  void homeWithASpaceInItsPath() throws Exception {
    File home = new File(new File(UBGuard.HOME_DIR).getParentFile(), "home with space");
    // cp -RT copies the home folder's contents into the new folder, which then goes first on
    // UBGUARD_CLASSPATH; run with no arguments, the script must still reach the program's
    // ubGuard-4 message.
    new ProcessBuilder("cp", "-RT", UBGuard.HOME_DIR, home.getPath()).start().waitFor();
    ProcessBuilder builder = new ProcessBuilder(home + "/bin/ubguard.sh").redirectErrorStream(true);
    builder.environment().put("UBGUARD_CLASSPATH", home + File.pathSeparator + System.getenv("UBGUARD_CLASSPATH"));
    String output = new String(builder.start().getInputStream().readAllBytes());
    assertTrue(output.contains("ubGuard-4: Invalid arguments."), output);
  }

  @Test
  void argumentRules() throws Exception {
    UBGuard.messages.loadProperties();
    GuardArguments arguments = new GuardArguments(new String[] {"SETUP", "OS_Service"});
    assertTrue(arguments.isSetup() && arguments.isOsService());
    arguments = new GuardArguments(new String[] {"setup"});
    assertTrue(arguments.isSetup() && !arguments.isOsService());
    // Command and option names match in any case, and the alias comes back lower-cased.
    arguments = new GuardArguments(new String[] {"Status", "STBY"});
    assertTrue(arguments.isStatus());
    assertFalse(arguments.isStart() || arguments.isStop() || arguments.isSetup());
    assertEquals("stby", arguments.getAlias());
    // A third argument after stop and the alias is refused.
    assertThrows(GuardException.class, () -> new GuardArguments(new String[] {"stop", "stby", "now"}));
  }
}
