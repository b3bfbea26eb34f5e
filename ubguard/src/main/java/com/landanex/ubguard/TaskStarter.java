/*
 * Starts the background work for the instance behind a GuardConnection. startTasks loads settings
 * from the repository and builds one mailer shared by every task. For each parent of the
 * instance's alias it creates an ArchiveTask with its own SFTP handler. It creates one
 * HistoryPurgeTask with the first row and finally a ManagementServer for the connection.
 */
package com.landanex.ubguard;

import com.landanex.ubutils.DBUtils;
import com.landanex.ubutils.UBEmail;
import com.landanex.ubutils.system.UBSystemUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

final class TaskStarter {

    /**
     * Two line breaks, "---" and one more line break, placed before the banner in the mail text.
     */
    private static final String separator = new StringBuffer().append(UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR).append(UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR).append("---").append(UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR).toString();

    static void startTasks(GuardConnection connection) throws Exception {
        InstanceConfig instanceConfig = connection.getProperties();
        PropertyCipher cipher = connection.getPropertyCipher();
        DBUtils currentDB = connection.getDBUtils();

        // Settings must be loaded before the mail properties below are read.
        instanceConfig.loadSettings(currentDB.getConnection());

        // User and decrypted password are trimmed, so a value of only spaces becomes empty.
        UBEmail mailer = new UBEmail(instanceConfig.getProperty("mail.transport.host"),instanceConfig.getMailTransportPort(),instanceConfig.getProperty("mail.transport.user").trim(),cipher.decrypt(instanceConfig.getProperty("mail.transport.password")).trim());

        mailer.setFromAddress(instanceConfig.getProperty("mail.from"));
        mailer.setToAddress(instanceConfig.getProperty("mail.to"));
        mailer.setCCAddress(instanceConfig.getProperty("mail.cc"));
        mailer.appendMessageText(new StringBuffer().append(separator).append(UBGuard.getBanner()).toString());

        String remoteConnectionUrl = connection.getRemoteConnectionUrl();
        // Returns one row per parent of the bound alias. The outer join to p2 tests whether that
        // parent has a parent of its own: NVL2 yields its sysdba user and password only then, and
        // NULL otherwise. DISTINCT removes the repeats the join produces when a parent has several
        // parents.
        PreparedStatement statement = currentDB.getConnection().prepareStatement("SELECT DISTINCT NVL2(p2.alias,i.sysdba_user,null),NVL2(p2.alias,i.sysdba_password,null),i.host,i.listener_port,i.database_instance,i.alias FROM database_instance i, database_parent_instance p,  database_parent_instance p2 WHERE i.alias        = p.parent_alias AND       p.parent_alias = p2.alias (+) AND       p.alias        = ?");

        try {
            boolean purgeTaskStarted = false;
            String instanceAlias = connection.getAlias();
            String primaryConnectionUrl = connection.getConnectionUrl();

            statement.setString(1,instanceAlias);

            ResultSet resultSet = statement.executeQuery();

            while(resultSet.next()) {
                String sysdbaUser = resultSet.getString(1);
                String sysdbaPassword = resultSet.getString(2);
                String parentHost = resultSet.getString(3);
                int listenerPort = resultSet.getInt(4);
                String databaseInstance = resultSet.getString(5);
                String parentAlias = resultSet.getString(6);
                String parentConnectionUrl;

                if(sysdbaUser == null) { // connection using ubguard
                    parentConnectionUrl = DBUtils.getConnectionURL("ubguard",cipher.decrypt(instanceConfig.getProperty("database.user.ubguard.password")),parentHost,listenerPort,databaseInstance);
                    // From this row on, the ArchiveTasks and the purge task get this parent's
                    // ubguard URL as primary, while rows before it use the connection's own URL.
                    // With no ORDER BY, row order decides which tasks see which URL.
                    primaryConnectionUrl = parentConnectionUrl;
                }
                else // connection using sysdba
                    parentConnectionUrl = DBUtils.getConnectionURL(sysdbaUser,cipher.decrypt(sysdbaPassword),parentHost,listenerPort,databaseInstance);
                // SFTP goes to the parent's host from the host of this instance's remote connection
                // URL.
                new ArchiveTask(mailer,new SftpSessionHandler(new SshSessionConfig(currentDB,cipher,parentHost,DBUtils.getHost(remoteConnectionUrl))),primaryConnectionUrl,parentConnectionUrl,remoteConnectionUrl,parentAlias,instanceAlias,instanceConfig.getArchiveLogTransferPeriod(),instanceConfig.getStandbyArchiveLogRetentionTime());
                if(!purgeTaskStarted) { // only the first instance starts the history purge task
                    purgeTaskStarted = true;
                    new HistoryPurgeTask(mailer,primaryConnectionUrl,instanceAlias,instanceConfig.getRepositoryRetentionTime());
                }
            }
            // Created after the loop, also when the alias has no parents.
            new ManagementServer(connection);
        }
        finally {
            statement.close();
        }
    }
}
