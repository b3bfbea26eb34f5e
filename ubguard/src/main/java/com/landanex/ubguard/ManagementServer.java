/*
 * Remote management endpoint for one database instance. The constructor starts a server on the
 * loopback address, records its port in the database_instance row for the alias and commits.
 * ManagementClient later reads that port back through getManagementPort and looks the server up by
 * the qualify name.
 */
package com.landanex.ubguard;

import com.landanex.ubutils.UBNet;
import com.landanex.ubutils.remote.UBRemoteServer;

import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ManagementServer
extends UBRemoteServer
{
//
// Package
//
  ManagementServer(GuardConnection guardConnection)
  throws IOException, SQLException, AlreadyBoundException, GuardException
  {
    // With port 0 passed here, the port in use is read back from getLocalPort below rather than
    // assumed.
    super(UBNet.getLoopbackAddress(), 0, qualify(guardConnection.getAlias()));

    PreparedStatement psSetPort =

      guardConnection.getDBUtils().getConnection().prepareStatement("UPDATE database_instance SET management_port = ? WHERE alias = ?");

    try
    {
      psSetPort.setInt(1, super.getLocalPort());
      psSetPort.setString(2, guardConnection.getAlias());

      // Anything but exactly one updated row, such as an unknown alias, throws before the commit.
      if(psSetPort.executeUpdate() != 1)
        throw new GuardException((short)3);

      guardConnection.getDBUtils().commit();
    } // try
    finally
    {
      psSetPort.close();
    } // finally
  } // ManagementServer()

  static String qualify(String alias)
  {
    // For example, alias prod gives com.landanex.ubguard.ManagementServer.prod.
    return(className + '.' + alias);
  } // qualify()

  static int getManagementPort(GuardConnection guardConnection)
  throws SQLException, GuardException
  {
    PreparedStatement psManagementPort =

      guardConnection.getDBUtils().getConnection().prepareStatement("SELECT management_port FROM database_instance WHERE alias = ?");

    try
    {
      psManagementPort.setString(1, guardConnection.getAlias());
      ResultSet portSet = psManagementPort.executeQuery();

      // Only the first matching row is used; a NULL port reads as 0.
      if(portSet.next())
        return(portSet.getInt(1));

      throw new GuardException((short)3);
    } // try
    finally
    {
      psManagementPort.close();
    } // finally
  } // getManagementPort()
//
// Private
//
  private static final String className = ManagementServer.class.getName();
} // ManagementServer
