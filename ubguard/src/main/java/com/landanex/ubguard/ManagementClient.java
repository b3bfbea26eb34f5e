/*
 * Client side of the management channel: connects over loopback to the port that ManagementServer
 * recorded for this connection's alias, under the same qualified name, so the server must have
 * registered first.
 */
package com.landanex.ubguard;

import com.landanex.ubutils.UBNet;
import com.landanex.ubutils.remote.UBRemoteClient;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.sql.SQLException;

final class ManagementClient
extends UBRemoteClient
{
//
// Public
//
  public ManagementClient(GuardConnection guardConnection)
  throws IOException, SQLException, NotBoundException, GuardException
  {
    super(UBNet.getLoopbackAddress(), ManagementServer.getManagementPort(guardConnection), ManagementServer.qualify(guardConnection.getAlias()));
  } // ManagementClient()
} // ManagementClient
