/*
 * Loads the SSH settings for a connection to host from the repository's host table and opens the
 * session with them. The server port, user, password and compression level come from the target
 * host's row, and the client port comes from sourceHost's row. The password is decrypted with the
 * given cipher.
 */
package com.landanex.ubguard;

import com.jcraft.jsch.JSchException;
import com.landanex.ubutils.DBUtils;
import com.landanex.ubutils.ssh.UBSshSession;

import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public final class SshSessionConfig extends UBSshSession {

    private final String host;
    private final String sourceHost;
    private final short sshPortServer;
    private final short sshPortClient;
    private final String sshUser;
    private final String sshPassword;
    private final byte compressionLevel;

    SshSessionConfig(DBUtils db, PropertyCipher cipher, String newHost, String newSourceHost) throws Exception {
        host = newHost;
        sourceHost = newSourceHost;

        // Parameter 1 feeds the subquery for sourceHost, parameter 2 the outer row for host. If
        // sourceHost has no row, the subquery yields NULL, which getShort reads as 0.
        PreparedStatement statement = db.getConnection().prepareStatement("SELECT ssh_port_server,(SELECT ssh_port_client FROM host WHERE host = ?),ssh_user,ssh_password,ssh_compression_level FROM host WHERE host = ?");

        try {
            statement.setString(1,sourceHost);
            statement.setString(2,host);

            ResultSet resultSet = statement.executeQuery();

            // Without a row for host, GuardException 10 is thrown carrying the host name.
            if(resultSet.next()) {
                sshPortServer = resultSet.getShort(1);
                sshPortClient = resultSet.getShort(2);
                sshUser = resultSet.getString(3);
                sshPassword = cipher.decrypt(resultSet.getString(4));
                compressionLevel = resultSet.getByte(5);
            }
            else
                throw new GuardException((short)10,new String[] {host});
        }
        finally {
            statement.close();
        }
    }

    final void openConnection() throws JSchException, SocketException {
        super.connect(host,sshPortServer,sourceHost,sshPortClient,sshUser,sshPassword,compressionLevel,10000);
    }
}
