/*
 * Pairs an SFTP channel with the SshSessionConfig it was built from. openSftp opens the SSH
 * session and then the channel over it, and on a JSch or socket failure closes both before
 * rethrowing.
 */
package com.landanex.ubguard;

import com.jcraft.jsch.JSchException;
import com.landanex.ubutils.ssh.UBSshSftp;

import java.net.SocketException;

final class SftpSessionHandler extends UBSshSftp {

    private final SshSessionConfig session;

    SftpSessionHandler(SshSessionConfig sessionConfig) {
        super(sessionConfig);
        session = sessionConfig;
    }

    /**
     * Closes the channel before its session.
     */
    final void closeSessions() {
        disconnect();
        session.disconnect();
    }

    final void openSftp() throws JSchException, SocketException {
        try {
            session.openConnection();
            connect(session);
        }
        catch(JSchException e) {
            closeSessions();
            throw e;
        }
        catch(SocketException e) {
            closeSessions();
            throw e;
        }
    }
}
