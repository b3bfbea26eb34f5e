/*
 * Picks the address this machine is known by: the first entry of the host table that UBNet's
 * isLocalHost accepts, otherwise the local host's IP address.
 */
package com.landanex.ubguard;

import com.landanex.ubutils.DBUtils;
import com.landanex.ubutils.UBNet;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class HostResolver
extends UBNet
{
  static String resolveLocalHost(DBUtils dbUtils)
  throws SQLException, UnknownHostException, SocketException
  {
    int found;
    String host;

    host = null;
    found = 0;

    PreparedStatement psHostList = dbUtils.getConnection().prepareStatement("SELECT host FROM host");

    try
    {
      ResultSet hostSet = psHostList.executeQuery();

      // found works as a flag, so the scan stops at the first local match; with no match, host
      // keeps the last row's value until it is replaced below.
      while(found == 0 && hostSet.next())
      {
        host = hostSet.getString(1);

        if(isLocalHost(host))
          found = 1;
      } // while
    } // try
    finally
    {
      psHostList.close();
    } // finally

    if(found == 0)
      host = InetAddress.getLocalHost().getHostAddress();

    return(host);
  } // resolveLocalHost()
} // HostResolver
