package com.landanex.ubguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandLineTest {

  @Test
  void wrongCommandLinePrintsUsageAndCode4() throws Exception {
    for (String[] arguments : new String[][] {{}, {"start"}, {"setup", "foo"}, {"restart", "x"}}) {
      Program.Ran ran = Program.run(arguments);
      assertNotEquals(0, ran.exit(), ran.output());
      assertTrue(ran.output().contains(GuardArguments.usage), ran.output());
      assertTrue(ran.output().contains("ubGuard-4: Invalid arguments."), ran.output());
    }
  }

  @Test
  void argumentRules() throws Exception {
    UBGuard.settings.loadMessages();
    GuardArguments arguments = new GuardArguments(new String[] {"SETUP", "OS_Service"});
    assertTrue(arguments.isSetup() && arguments.isOsService());
    arguments = new GuardArguments(new String[] {"setup"});
    assertTrue(arguments.isSetup() && !arguments.isOsService());
    arguments = new GuardArguments(new String[] {"Status", "STBY"});
    assertTrue(arguments.isStatus());
    assertFalse(arguments.isStart() || arguments.isStop() || arguments.isSetup());
    assertEquals("stby", arguments.getAlias());
    assertThrows(GuardException.class, () -> new GuardArguments(new String[] {"stop", "stby", "now"}));
  }
}
