/*
 * Starts stby as a process, then checks status, a second start, stop and a status after stop, each
 * by its exit code and message code. It ends by checking that the archive run recorded at start
 * has finished.
 */
package com.landanex.ubguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StartStopTest {

  /**
   * Passes when the exit is zero exactly when succeeded is true, and the output holds the code
   * followed by ": ".
   */
  private static void assertRan(boolean succeeded, String code, Program.Ran ran) {
    assertEquals(succeeded, ran.exit() == 0, ran.output());
    assertTrue(ran.output().contains(code + ": "), ran.output());
  }

  @Test
  void startStatusStopOnThisMachine() throws Exception {
    StandIn.setup();
    Process start = Program.started("stby");
    try {
      // A running instance records a positive management port in its row on prim.
      assertTrue(((Number) StandIn.sql("prim", "SELECT management_port FROM ubguard.database_instance WHERE alias = 'stby'")).intValue() > 0);

      assertRan(true, "ubGuard-8", Program.run("status", "stby"));
      // A second start on a running alias fails, and reports the same code 8 as status.
      assertRan(false, "ubGuard-8", Program.run("start", "stby"));
      assertRan(true, "ubGuard-13", Program.run("stop", "stby"));
      // After stop, the started process must end within 10 seconds.
      assertTrue(start.waitFor(10, TimeUnit.SECONDS));
      assertNotEquals(0, Program.run("status", "stby").exit());
    } finally {
      start.destroy();
    }
    // The archive task ran at start, on an empty catalog, and finished its run.
    assertEquals(1, StandIn.count("SELECT COUNT(*) FROM ubguard.run_history WHERE database_instance_alias = 'stby' AND finish_time IS NOT NULL"));
    // An unknown alias fails with code 3.
    assertRan(false, "ubGuard-3", Program.run("start", "nosuch"));
  }
}
