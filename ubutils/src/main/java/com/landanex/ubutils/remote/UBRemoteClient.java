/*
 * Looks up the object bound under the instance name in the registry at the given host and port
 * once, in the constructor, then forwards stop and status to it. An unbound name throws
 * NotBoundException, and a normal return from status shows that the server answered.
 */
package com.landanex.ubutils.remote;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

@SuppressWarnings("unused")
public class UBRemoteClient{
	
	private final UBRemote cUBRemote;
	
	public UBRemoteClient(String pHost, int pPort, String pInstanceName) throws RemoteException, NotBoundException{
		Registry vRegistry;
		
		vRegistry = LocateRegistry.getRegistry(pHost, pPort);
		cUBRemote = (UBRemote)vRegistry.lookup(pInstanceName);
	}
	
	public void stop() throws RemoteException{
		cUBRemote.stop();
	}
	
	public void status() throws RemoteException{
		cUBRemote.status();
	}

}
