/*
 * The remote contract: stop ends the server process, and status returns only if the server
 * answers.
 */
package com.landanex.ubutils.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

interface UBRemote extends Remote{

	public void stop() throws RemoteException;
	 
	public void status() throws RemoteException;

}
