/*
 * Sets up the ubguard repository from conf/setup.properties, with installUbguard running every
 * step in a fixed order. It creates a keystore key under three random secrets and saves them, with
 * the primary database address, in the instance config. It then connects as sysdba to recreate the
 * ubguard user and role and runs setupStatements as one batch. Next it reconnects as ubguard,
 * copies settings and fills host, database_instance and database_parent_instance through the three
 * insert helpers, committing once. Each multi-valued property is a pipe-separated list whose
 * positions line up, so entry i of every list belongs to the same host or instance.
 */
package com.landanex.ubguard;

import com.landanex.ubutils.DBUtils;
import com.landanex.ubutils.ssh.UBSsh;
import com.landanex.ubutils.system.UBSystemUtils;

import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Builds the ubguard schema as sysdba and loads the hosts and instances from setup.properties;
 * with osServiceOnly it skips all of that and only registers services.
 */
final class SetupInstaller {

    /**
     * Run in this order as one sysdba batch: the grants need the user and role that are recreated
     * just before. Each table is created after the tables its foreign keys point to: host before
     * database_instance, that before database_parent_instance, and run_history before error_log
     * and archived_log. Names carry the ubguard prefix because the session belongs to sysdba.
     */
    private static final String[] setupStatements = {
            "GRANT CONNECT TO ubguard_role"
           ,"GRANT SELECT ON v_$instance TO ubguard_role"
           ,"GRANT SELECT ON v_$thread TO ubguard_role"
           ,"GRANT SELECT ON v_$archived_log TO ubguard_role"
           ,"GRANT SELECT ON v_$log TO ubguard_role"
           ,"GRANT CREATE ANY DIRECTORY TO ubguard_role"
           ,"GRANT EXECUTE ON dbms_lock TO ubguard_role"
           ,"GRANT EXECUTE ON dbms_file_transfer TO ubguard_role"
           ,"GRANT ubguard_role TO ubguard"
           ,"CREATE TABLE ubguard.message(" +
              "message_id          NUMBER         NOT NULL," +
              "message_text        VARCHAR2(2048) NOT NULL)"
           ,"CREATE UNIQUE INDEX ubguard.idx1_message ON ubguard.message(message_id)"
           ,"CREATE TABLE ubguard.property(" +
              "property_name   VARCHAR2(42)  NOT NULL," +
              "property_value  VARCHAR2(64)  NOT NULL)"
           ,"CREATE UNIQUE INDEX ubguard.idx1_property ON ubguard.property(property_name)"
           ,"CREATE TABLE ubguard.host(" +
              "host                     VARCHAR2(30) NOT NULL," +
              "ssh_port_server          NUMBER       NOT NULL," +
              "ssh_port_client          NUMBER       NOT NULL," +
              "ssh_user                 VARCHAR2(30) NOT NULL," +
              "ssh_password             VARCHAR2(64) NOT NULL," +
              "ssh_compression_level    NUMBER       NOT NULL," +
              "CONSTRAINT pk1_host PRIMARY KEY(host))"
           ,"CREATE TABLE ubguard.database_instance(" +
              "alias                    VARCHAR2(10) NOT NULL," +
              "host                     VARCHAR2(30) NOT NULL," +
              "database_instance        VARCHAR2(30) NOT NULL," +
              "listener_port            NUMBER       NOT NULL," +
              "sysdba_user              VARCHAR2(30) NOT NULL," +
              "sysdba_password          VARCHAR2(64) NOT NULL," +
              "management_port          NUMBER       NOT NULL," +
              "CONSTRAINT pk1_database_instance PRIMARY KEY(alias)," +
              "CONSTRAINT uq1_database_instance UNIQUE(host,database_instance)," +
              "CONSTRAINT fk1_database_instance FOREIGN KEY(host) REFERENCES ubguard.host(host))"
           ,"CREATE TABLE ubguard.database_parent_instance(" +
              "alias                        VARCHAR2(10) NOT NULL," +
              "parent_alias                 VARCHAR2(10) NOT NULL," +
              "CONSTRAINT fk1_database_parent_instance FOREIGN KEY(alias) REFERENCES ubguard.database_instance(alias)," +
              "CONSTRAINT fk2_database_parent_instance FOREIGN KEY(parent_alias) REFERENCES ubguard.database_instance(alias))"
           ,"CREATE SEQUENCE ubguard.run_id"
           ,"CREATE TABLE ubguard.run_history(" +
              "run_id                   NUMBER       NOT NULL," +
              "start_time               TIMESTAMP(3) NOT NULL," +
              "finish_time              TIMESTAMP(3)," +
              "task_id                  NUMBER       NOT NULL," +
              "database_instance_alias  VARCHAR2(10) NOT NULL," +
              "CONSTRAINT pk1_run_history PRIMARY KEY(run_id)," +
              "CONSTRAINT fk1_run_history FOREIGN KEY(database_instance_alias) REFERENCES ubguard.database_instance(alias))"
           ,"CREATE TABLE ubguard.error_log(" +
              "error_level     NUMBER         NOT NULL," +
              "error_message   VARCHAR2(2000)  NOT NULL," +
              "error_date      TIMESTAMP(3)   NOT NULL," +
              "run_id          NUMBER         NOT NULL," +
              "CONSTRAINT fk1_error_log FOREIGN KEY(run_id) REFERENCES ubguard.run_history(run_id) ON DELETE CASCADE)"
           ,"CREATE INDEX ubguard.idx1_error_log ON ubguard.error_log(run_id)"
           ,"CREATE TABLE ubguard.archived_log(" +
              "database_instance_alias         VARCHAR2(10)  NOT NULL," +
              "archival_thread                 NUMBER        NOT NULL," +
              "thread                          NUMBER        NOT NULL," +
              "resetlogs_id                    NUMBER        NOT NULL," +
              "sequence                        NUMBER        NOT NULL," +
              "first_change                    NUMBER        NOT NULL," +
              "next_change                     NUMBER        NOT NULL," +
              "primary_archivelog_name         VARCHAR2(513) NOT NULL," +
              "standby_archivelog_name         VARCHAR2(513) NOT NULL," +
              "run_id                          NUMBER        NOT NULL," +
              "CONSTRAINT pk1_archived_log PRIMARY KEY(next_change,thread,database_instance_alias)," +
              "CONSTRAINT fk1_archived_log FOREIGN KEY(database_instance_alias) REFERENCES ubguard.database_instance(alias)," +
              "CONSTRAINT fk2_archived_log FOREIGN KEY(run_id) REFERENCES ubguard.run_history(run_id) ON DELETE CASCADE)"
           };

    /**
     * Inserts one host row per list position, encrypting the SSH password with cipher before it is
     * bound. For host "a|b", ssh.port.server "22|2222" and matching lists for the other keys, two
     * rows are batched: (a,22,...) and (b,2222,...). Nothing is committed here; installUbguard
     * commits after all three inserts.
     */
    private static void insertHosts(DBUtils db, SetupProperties properties, PropertyCipher cipher) throws Exception {
        PreparedStatement statement = null;
        int index, count;
        byte compressionLevel;
        // split without a limit drops trailing empty entries, so "a|b|" gives two entries, not
        // three.
        String[] host = properties.getProperty("host").split("\\|");
        String[] sshPortServer = properties.getProperty("ssh.port.server").split("\\|");
        String[] sshPortClient = properties.getProperty("ssh.port.client").split("\\|");
        String[] sshUser = properties.getProperty("ssh.user").split("\\|");
        String[] sshPassword = properties.getProperty("ssh.password").split("\\|");
        String[] sshCompressionLevel = properties.getProperty("ssh.compression.level").split("\\|");

        // lists of different length end in an incomplete setup error
        count = Math.max(Math.max(Math.max(Math.max(Math.max(host.length,sshPortServer.length),sshPortClient.length),sshUser.length),sshPassword.length),sshCompressionLevel.length);
        try {
            // Positional VALUES, so the bind order has to match the column order of ubguard.host.
            statement = db.getConnection().prepareStatement("INSERT INTO host VALUES(?,?,?,?,?,?)");
            for(index = 0; index < count; index++) {
                statement.setString(1,host[index].trim());
                // A non-numeric port throws NumberFormatException, which the catch below does not
                // convert.
                statement.setInt(2,Integer.parseInt(sshPortServer[index].trim()));
                statement.setInt(3,Integer.parseInt(sshPortClient[index].trim()));
                statement.setString(4,sshUser[index].trim());
                statement.setString(5,cipher.encrypt(sshPassword[index].trim()));
                // The level must lie between UBSsh's default and maximum ids inclusive. Otherwise
                // GuardException 2 is thrown before executeBatch, so no row of this batch reaches
                // the database.
                if((compressionLevel = Byte.parseByte(sshCompressionLevel[index].trim())) < UBSsh.SSH_DEFAULT_COMPRESSION_LEVEL_ID || compressionLevel > UBSsh.SSH_MAX_COMPRESSION_LEVEL_ID)
                    throw new GuardException((short)2);
                statement.setByte(6,compressionLevel);
                statement.addBatch();
            }
            // All rows are sent in one executeBatch; if it fails, installUbguard never reaches its
            // commit.
            statement.executeBatch();
        }
        catch(ArrayIndexOutOfBoundsException e) {
            throw new GuardException((short)1,e);
        }
        finally {
            if(statement != null)
                statement.close();
        }
    }

    /**
     * Same positional scheme as insertHosts, over the lowercased aliases and the database.* lists.
     * Each host must be one inserted by insertHosts because of fk1_database_instance, which is why
     * this runs second. A shorter list again ends in GuardException 1.
     */
    private static void insertDatabaseInstances(DBUtils db, SetupProperties properties, PropertyCipher cipher) throws Exception {
        PreparedStatement statement = null;
        int index, count;
        String[] alias = properties.getInstanceAlias().split("\\|");
        String[] host = properties.getProperty("database.host").split("\\|");
        String[] instance = properties.getProperty("database.instance").split("\\|");
        String[] listenerPort = properties.getProperty("database.listener.port").split("\\|");
        String[] sysdbaUser = properties.getProperty("database.sysdba.user").split("\\|");
        String[] sysdbaPassword = properties.getProperty("database.sysdba.password").split("\\|");

        count = Math.max(Math.max(Math.max(Math.max(Math.max(alias.length,host.length),instance.length),listenerPort.length),sysdbaUser.length),sysdbaPassword.length);
        try {
            // Seven positional values in the column order of database_instance.
            statement = db.getConnection().prepareStatement("INSERT INTO database_instance VALUES(?,?,?,?,?,?,?)");
            for(index = 0; index < count; index++) {
                statement.setString(1,alias[index].trim());
                statement.setString(2,host[index].trim());
                statement.setString(3,instance[index].trim());
                statement.setInt(4,Integer.parseInt(listenerPort[index].trim()));
                statement.setString(5,sysdbaUser[index].trim());
                statement.setString(6,cipher.encrypt(sysdbaPassword[index].trim()));
                // management_port starts as 0 for every instance.
                statement.setByte(7,(byte)0);
                statement.addBatch();
            }
            statement.executeBatch();
        }
        catch(ArrayIndexOutOfBoundsException e) {
            throw new GuardException((short)1,e);
        }
        finally {
            if(statement != null)
                statement.close();
        }
    }

    /**
     * Links each instance to its parents: entry a of database.instance.parent.alias is a
     * comma-separated list of parent aliases for alias a, and an empty entry means no parent. With
     * aliases "p|s" and parents "|p", the split gives ["", "p"], so only the row (s, p) is
     * batched. Both columns reference database_instance, so this runs after
     * insertDatabaseInstances.
     */
    private static void insertParentInstances(DBUtils db, SetupProperties properties) throws Exception {
        PreparedStatement statement = null;
        int a, index, count;
        String[] alias = properties.getInstanceAlias().split("\\|");
        // Lowercased to match the aliases from getInstanceAlias. The -1 limit keeps trailing empty
        // entries, so "p||" still yields three positions.
        String[] parentAlias = properties.getProperty("database.instance.parent.alias").toLowerCase().split("\\|",-1);

        count = Math.max(alias.length,parentAlias.length);
        try {
            statement = db.getConnection().prepareStatement("INSERT INTO database_parent_instance VALUES(?,?)");
            for(a = 0; a < count; a++)
                if(parentAlias[a].trim().length() > 0) {
                    String[] parent = parentAlias[a].split("\\,");

                    for(index = 0; index < parent.length; index++) {
                        statement.setString(1,alias[a].trim());
                        statement.setString(2,parent[index].trim());
                        statement.addBatch();
                    }
                }
            // With no parents at all the batch is empty and nothing is inserted.
            statement.executeBatch();
        }
        catch(ArrayIndexOutOfBoundsException e) {
            throw new GuardException((short)1,e);
        }
        finally {
            if(statement != null)
                statement.close();
        }
    }

    static void installUbguard(boolean osServiceOnly) throws Exception {
        // With osServiceOnly set, the repository is left as it is and only the service step at the
        // end runs.
        if(!osServiceOnly) {
            // The loaded properties also feed copySettings and the three insert helpers.
            SetupProperties setupProperties = new SetupProperties();

            // Set before load so they keep a single space when setup.properties lacks these keys;
            // values in the file replace them.
            setupProperties.setProperty("mail.transport.user"," ");
            setupProperties.setProperty("mail.transport.password"," ");
            setupProperties.loadProperties();

            // Three separate random values from generateSalt become the keystore password, key
            // alias and key password. They are written into the instance config a few steps below.
            String storePassword = PropertyCipher.generateSalt();
            String keyAlias = PropertyCipher.generateSalt();
            String keyPassword = PropertyCipher.generateSalt();
            PropertyCipher cipher = new PropertyCipher(storePassword,keyAlias,keyPassword);

            cipher.createKey();

            InstanceConfig instanceConfig = new InstanceConfig();

            instanceConfig.setProperty("security.keystore.storepassword",storePassword);
            instanceConfig.setProperty("security.keystore.alias",keyAlias);
            instanceConfig.setProperty("security.keystore.keypassword",keyPassword);
            // Only the encrypted form of the ubguard password is stored; the plain value is still
            // read from setupProperties for the logins below.
            instanceConfig.setProperty("database.user.ubguard.password",cipher.encrypt(setupProperties.getProperty("database.user.ubguard.password")));
            // The first entries of the database.* lists name the primary database.
            instanceConfig.setProperty("database.primary.host",setupProperties.getHost());
            instanceConfig.setProperty("database.primary.listener.port",String.valueOf(setupProperties.getListenerPort()));
            instanceConfig.setProperty("database.primary.instance",setupProperties.getInstance());
            instanceConfig.storeInstanceProperties();

            DBUtils db = new DBUtils();

            db.setConnection(DBUtils.getConnectionURL(setupProperties.getSysdbaUser(),setupProperties.getSysdbaPassword(),setupProperties.getHost(),setupProperties.getListenerPort(),setupProperties.getInstance()),true);
            // The user and role are recreated before the batch, since its grants name both.
            db.recreateUser("ubguard",setupProperties.getProperty("database.user.ubguard.password"),setupProperties.getProperty("database.user.ubguard.tablespace.default"),setupProperties.getProperty("database.user.ubguard.tablespace.temporary"));
            db.recreateRole("ubguard_role");

            Statement statement = db.getConnection().createStatement();

            try {
                for(int a = 0; a < setupStatements.length; a++)
                    statement.addBatch(setupStatements[a]);
                statement.executeBatch();
                // Commits the sysdba batch before the connection is closed.
                db.commit();
            }
            finally {
                statement.close();
                // Closed before reconnecting as ubguard, also when the batch fails. From here on,
                // unqualified names such as "host" resolve to the ubguard schema.
                db.forceCloseConnection();
            }

            // The ubguard login uses the plain password from setup.properties and the primary
            // host, port and instance.
            String connectionUrl = DBUtils.getConnectionURL("ubguard",setupProperties.getProperty("database.user.ubguard.password"),setupProperties.getHost(),setupProperties.getListenerPort(),setupProperties.getInstance());
            DBUtils ubguardDB = new DBUtils();

            ubguardDB.setConnection(connectionUrl,false);
            try {
                GuardConfig config = new GuardConfig();

                // Order follows the foreign keys: hosts, then instances, then parent links.
                config.copySettings(ubguardDB.getConnection(),setupProperties,cipher);
                insertHosts(ubguardDB,setupProperties,cipher);
                insertDatabaseInstances(ubguardDB,setupProperties,cipher);
                insertParentInstances(ubguardDB,setupProperties);
                // A single commit covers the settings and all three inserts. If any step throws,
                // this commit is skipped and the connection is force-closed.
                ubguardDB.commit();
            }
            finally {
                ubguardDB.forceCloseConnection();
            }
        }
        // Services are only installed on Windows. Elsewhere a full install ends here without them,
        // and an osServiceOnly run gives GuardException 15.
        if(UBSystemUtils.isWindows())
            ServiceInstaller.installServices();
        else
            if(osServiceOnly)
                throw new GuardException((short)15);
    }
}
