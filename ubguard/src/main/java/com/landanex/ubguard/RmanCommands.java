package com.landanex.ubguard;

import com.landanex.ubutils.DBUtils;
import com.landanex.ubutils.UBUtils;
import com.landanex.ubutils.system.UBSystemUtils;

import java.io.IOException;

/**
 * Executes RMAN commands.
 * 
 */
final class RmanCommands extends CommandRunner {

  private String connectString;

  /**
   * Creates connect string from given alias and stores it.
   * 
   * @param target
   *          target database TNS alias
   */
  final void setTarget(String target) {
    // catalogStart and deleteArchivelogs embed this stored value, so call this method first.
    connectString = DBUtils.getOracleConnectionString(target);
  }

  /**
   * Executes CATALOG START command with given path in RMAN.
   * 
   * @param path
   *          path where RMAN should search for files
   */
  final void catalogStart(String path)
      throws IOException, InterruptedException, GuardException {
    // The script goes to rman's standard input. The final EXIT ends the session so rman
    // terminates. A non-zero rman exit becomes GuardException 5.
    runCommand("rman", UBUtils.replace(
        "CONNECT TARGET '{1}'", new String[]{connectString})
        + UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR
        + UBUtils.replace(
            "CATALOG START WITH '{1}' NOPROMPT;", new String[]{path})
        + UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR + "EXIT"
        + UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR);
  }

  /**
   * Executes DELETE ARCHIVELOG command with given until_scn.
   * 
   * @param untilScn
   *          SCN up to which archived logs are deleted
   */
  final void deleteArchivelogs(long untilScn)
      throws IOException, InterruptedException, GuardException {
    // For untilScn 12345 the script line is "DELETE FORCE NOPROMPT ARCHIVELOG UNTIL SCN 12345;".
    // NOPROMPT is needed because nobody can answer a prompt.
    runCommand("rman", UBUtils.replace(
        "CONNECT TARGET '{1}'", new String[]{connectString})
        + UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR
        + UBUtils.replace(
            "DELETE FORCE NOPROMPT ARCHIVELOG UNTIL SCN {1};",
            new String[]{String.valueOf(untilScn)})
        + UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR + "EXIT"
        + UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR);
  }
}
