/*
 * Starts an RMI registry on the given port and binds a UBRemoteImpl under the instance name, with
 * both listening on the host's address through one socket factory. Setting
 * java.rmi.server.hostname makes the stubs handed to clients carry that host.
 */
package com.landanex.ubutils.remote;

import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

@SuppressWarnings("unused")
public class UBRemoteServer{
	
	private static final String JAVA_RMI_SERVER_HOSTNAME = "java.rmi.server.hostname";
	
	private final UBRemoteServerSocketFactory cUBRemoteServerSocketFactory;
	
	public UBRemoteServer(String pHost, int pPort, String pInstanceName) throws RemoteException, AlreadyBoundException{
		UBRemote vUBRemote;
		Registry vRegistry;
		
		cUBRemoteServerSocketFactory = new UBRemoteServerSocketFactory(pHost);
		
		System.setProperty(JAVA_RMI_SERVER_HOSTNAME, pHost);
		
		vRegistry = LocateRegistry.createRegistry(pPort, null, cUBRemoteServerSocketFactory);
		
		// Uses the registry's port and the same factory; factory equality by host lets RMI share
		// the listening endpoint.
		vUBRemote = new UBRemoteImpl(pPort, null, cUBRemoteServerSocketFactory);
		
		vRegistry.bind(pInstanceName, vUBRemote);
		
	}
	
	/**
	 * Returns the port of the last socket the factory opened, or -1 before any has been opened.
	 */
	public int getLocalPort(){
		return cUBRemoteServerSocketFactory.getLocalPort();
	}

}
