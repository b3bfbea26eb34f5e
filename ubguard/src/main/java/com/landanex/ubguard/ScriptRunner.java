/*
 * Runs the guard script with the given arguments over an SSH exec session and returns its output.
 * The session is opened with the host from the remote connection URL and the local host found by
 * HostResolver.
 */
package com.landanex.ubguard;

import com.landanex.ubutils.DBUtils;
import com.landanex.ubutils.UBUtils;
import com.landanex.ubutils.system.UBSystemUtils;

final class ScriptRunner
{
//
// Private
//
  private static final String scriptPath =

    UBGuard.HOME_DIR + "bin/ubguard." + (UBSystemUtils.isWindows() ? "bat" : "sh");
//
// Package
//
  static String runScript(GuardConnection guardConnection, GuardArguments guardArguments)
  throws Exception
  {
    String command;
    SshExecSession session;
    String output;
    int exitStatus;

    command = scriptPath + ' ' + UBUtils.toString(guardArguments.getArguments(), ' ');
    session = new SshExecSession(new SshSessionConfig(guardConnection.getDBUtils(), guardConnection.getPropertyCipher(), DBUtils.getHost(guardConnection.getRemoteConnectionUrl()), HostResolver.resolveLocalHost(guardConnection.getDBUtils())));

    output = session.runCommand(command);
    // The exit status is taken before the sessions close; any value other than SUCCESS_ID becomes
    // GuardException 5, carrying the command and its output.
    exitStatus = session.getExitStatus();
    session.closeSessions();

    if(exitStatus != UBSystemUtils.SUCCESS_ID)
      throw new GuardException((short)5, new String[] {command, output});

    return(output);
  } // runScript()
} // ScriptRunner
