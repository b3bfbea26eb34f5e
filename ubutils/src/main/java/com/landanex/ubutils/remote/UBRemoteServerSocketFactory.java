/*
 * Creates RMI server sockets bound only to the configured host's address. It records the port of
 * the latest socket it opened, and equality by host lets RMI treat two factories for the same host
 * as one endpoint.
 */
package com.landanex.ubutils.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

class UBRemoteServerSocketFactory implements RMIServerSocketFactory{
	
	/**
	 * A timeout of 0 makes accept wait without a time limit.
	 */
	private static final int SERVER_SOCKET_TIMEOUT = 0;
	
	/**
	 * A backlog of 0 makes ServerSocket use its default queue length.
	 */
	private static final int LISTEN_BACKLOG = 0;
	
	private static final boolean SOCKET_REUSE_ADDRESS = true;
	
	private final String cHost;
	
	private int gLocalPort = -1;
	
	public UBRemoteServerSocketFactory(String pHost){
		cHost = pHost;
	}

	public ServerSocket createServerSocket(int pPort) throws IOException {
		ServerSocket vServerSocket;
		
		// When pPort is 0 the system picks a free port, and the local port recorded below reports
		// it.
		vServerSocket = new ServerSocket(pPort, LISTEN_BACKLOG, InetAddress.getByName(cHost));
        vServerSocket.setSoTimeout(SERVER_SOCKET_TIMEOUT);
        vServerSocket.setReuseAddress(SOCKET_REUSE_ADDRESS);
        
        gLocalPort = vServerSocket.getLocalPort();
        
        return vServerSocket;
        
	}
	
	int getLocalPort(){
		return gLocalPort;
	}
	
	/**
	 * Hash code and equality both depend only on cHost, which keeps them consistent.
	 */
	public int hashCode() {
        return cHost.hashCode();
    }

    public boolean equals(Object object) {
        return (getClass() == object.getClass()) &&
            (cHost.equals(((UBRemoteServerSocketFactory)object).cHost));
    }

}
