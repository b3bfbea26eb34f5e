/*
 * Reads conf/setup.properties under HOME_DIR into the inherited property set and gives back the
 * primary database's settings. Each getter except getInstanceAlias returns the first entry of a
 * pipe-separated list, trimmed.
 */
package com.landanex.ubguard;

import java.io.FileInputStream;
import java.io.IOException;

final class SetupProperties extends InstanceConfig {

    SetupProperties() { }

    final void loadProperties() throws IOException {
        try(FileInputStream in = new FileInputStream(new StringBuffer().append(UBGuard.HOME_DIR).append("conf/setup.properties").toString())) {
            super.load(in);
        }
    }

    /**
     * For "db1 | db2" this returns "db1"; a value with no pipe is returned trimmed.
     */
    private static String firstValue(String values) {
        return values.split("\\|")[0].trim();
    }

    final String getHost() {
        return firstValue(getProperty("database.host"));
    }

    final String getInstance() {
        return firstValue(getProperty("database.instance"));
    }

    /**
     * Parsed as a short, so a port above 32767 throws NumberFormatException.
     */
    final short getListenerPort() {
        return Short.parseShort(firstValue(getProperty("database.listener.port")));
    }

    final String getSysdbaUser() {
        return firstValue(getProperty("database.sysdba.user"));
    }

    final String getSysdbaPassword() {
        return firstValue(getProperty("database.sysdba.password"));
    }

    final String getInstanceAlias() {
        return getProperty("database.instance.alias").toLowerCase();
    }
}
