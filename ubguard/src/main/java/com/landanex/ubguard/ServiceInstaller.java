/*
 * Registers an OS service for each instance that has a row in database_parent_instance and whose
 * host is this machine. installServices reads those aliases through a GuardConnection. For each
 * local one it runs the ubguardws.exe wrapper twice through CommandRunner: first to delete any
 * service of that name, then to install it from the installCommand template. The statement and the
 * connection are closed in finally blocks even when a command fails.
 */
package com.landanex.ubguard;

import com.landanex.ubutils.UBNet;
import com.landanex.ubutils.UBUtils;
import com.landanex.ubutils.system.UBSystemUtils;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

final class ServiceInstaller {

    /**
     * Built by plain concatenation, so BIN_DIR has to end with a path separator for this to name
     * the executable.
     */
    private static final String guardExePath = new StringBuffer().append(UBGuard.BIN_DIR).append("ubguardws.exe").toString();
    /**
     * Template in which {1} stands for the alias, filled by UBUtils.replace at each install. For
     * alias prod the service is ubGuardprod, the start parameters are start;prod, the log prefix
     * becomes ubguardprod-osservice and the pid file is ubGuardprod.pid.
     */
    private static final String installCommand = new StringBuffer("install ubGuard{1} --Description=\"Disaster recovery for Oracle Server\" --JavaHome=").
                                                 append(UBSystemUtils.getJavaHome()).
                                                 append(" --Classpath=").
                                                 append(UBGuard.APP_PATH).
                                                 append(" --StartMode=java --StartClass=").
                                                 append(UBGuard.class.getName()).
                                                 append(" ++StartParams=start;{1} --StopMode=java").
                                                 append(" --StopClass=").
                                                 append(UBGuard.class.getName()).
                                                 append(" ++StopParams=stop;{1} --LogPath=").
                                                 append(UBGuard.LOG_DIR).
                                                 append(" --LogPrefix=").
                                                 append("ubGuard".toLowerCase()).
                                                 append("{1}-osservice --StdOutput=auto").
                                                 append(" --StdError=auto --PidFile=ubGuard{1}.pid").toString();
    static void installServices() throws Exception {
        CommandRunner runner = new CommandRunner();
        GuardConnection connection = new GuardConnection(null);

        try {
            PreparedStatement statement = connection.getDBUtils().getConnection().prepareStatement("SELECT alias,host FROM database_instance WHERE alias IN (SELECT alias FROM database_parent_instance)");

            try {
                ResultSet resultSet = statement.executeQuery();

                while(resultSet.next()) {
                    String alias = resultSet.getString(1);
                    String instanceHost = resultSet.getString(2);

                    if(UBNet.isLocalHost(instanceHost)) {
                        // remove an existing service first, failures are ignored
                        try {
                            runner.runCommand(new StringBuffer().append(guardExePath).append(" ").
                                              append(UBUtils.replace("delete ubGuard{1}",new String[] {alias})).toString());
                        }
                        catch(IOException ignore) { }
                        catch(InterruptedException ignore) { }
                        catch(GuardException ignore) { }
                        // Unlike the delete, a failing install propagates and ends the loop, so
                        // later rows get no service.
                        runner.runCommand(new StringBuffer().append(guardExePath).append(" ").
                                          append(UBUtils.replace(installCommand,new String[] {alias})).toString());
                    }
                }
            }
            finally {
                statement.close();
            }
        }
        finally {
            connection.closeConnection();
        }
    }
}
