/*
 * Typed access to guard settings kept as name/value rows in the property table. loadSettings fills
 * the catalog from that table, and the getters parse single entries into numbers. copySettings
 * takes values from another GuardConfig, encrypts the mail password and inserts the whole set back
 * into the table. Every read here goes through MessageCatalog.getProperty, so a missing or empty
 * setting fails with an unchecked exception rather than returning null.
 */
package com.landanex.ubguard;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;

class GuardConfig
extends MessageCatalog
{
  final void loadSettings(Connection connection)
  throws SQLException
  {
    super.load(connection, "SELECT property_name, property_value FROM property");
  } // loadSettings()

  /**
   * Throws NumberFormatException for text that is not a whole number or lies outside the short
   * range of -32768 to 32767.
   */
  final short getArchiveLogTransferPeriod()
  {
    return(Short.parseShort(super.getProperty("database.archivelog.transfer.period")));
  } // getArchiveLogTransferPeriod()

  final short getStandbyArchiveLogRetentionTime()
  {
    return(Short.parseShort(super.getProperty("database.standby.archivelog.retention.time")));
  } // getStandbyArchiveLogRetentionTime()

  final short getRepositoryRetentionTime()
  {
    return(Short.parseShort(super.getProperty("database.repository.retention.time")));
  } // getRepositoryRetentionTime()

  final int getMailTransportPort()
  {
    return(Integer.parseInt(super.getProperty("mail.transport.port")));
  } // getMailTransportPort()

  final void copySettings(Connection connection, GuardConfig from, PropertyCipher propertyCipher)
  throws SQLException, GeneralSecurityException, IOException
  {
    // Numeric settings pass through their getters, so a bad value in from fails here before
    // anything is inserted, and text such as "07" is stored as "7".
    this.setProperty("database.standby.archivelog.retention.time", String.valueOf(from.getStandbyArchiveLogRetentionTime()));
    this.setProperty("database.archivelog.transfer.period", String.valueOf(from.getArchiveLogTransferPeriod()));
    this.setProperty("database.repository.retention.time", String.valueOf(from.getRepositoryRetentionTime()));
    this.setProperty("mail.transport.host", from.getProperty("mail.transport.host"));
    this.setProperty("mail.transport.port", String.valueOf(from.getMailTransportPort()));
    this.setProperty("mail.transport.user", from.getProperty("mail.transport.user"));
    this.setProperty("mail.transport.password", propertyCipher.encrypt(from.getProperty("mail.transport.password")));
    this.setProperty("mail.from", from.getProperty("mail.from"));
    this.setProperty("mail.to", from.getProperty("mail.to"));
    this.setProperty("mail.cc", from.getProperty("mail.cc"));

    super.store(connection, "INSERT INTO property VALUES(?,?)");
  } // copySettings()
} // GuardConfig
