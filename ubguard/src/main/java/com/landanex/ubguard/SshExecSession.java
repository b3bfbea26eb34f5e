/*
 * Runs one remote command over the SshSessionConfig it wraps. runCommand opens the SSH session and
 * returns what connect gives back for the command; on a JSch or I/O failure it closes both. On
 * success both stay open until closeSessions.
 */
package com.landanex.ubguard;

import com.jcraft.jsch.JSchException;
import com.landanex.ubutils.ssh.UBSshExec;

import java.io.IOException;

final class SshExecSession extends UBSshExec {

    private final SshSessionConfig session;

    SshExecSession(SshSessionConfig sessionConfig) {
        super(sessionConfig);
        session = sessionConfig;
    }

    final void closeSessions() {
        disconnect();
        session.disconnect();
    }

    final String runCommand(String command) throws JSchException, IOException {
        try {
            session.openConnection();
            return connect(command);
        }
        catch(JSchException e) {
            closeSessions();
            throw e;
        }
        catch(IOException e) {
            closeSessions();
            throw e;
        }
    }
}
