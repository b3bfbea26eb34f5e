/*
 * The server side of UBRemote, exported on the given port with the supplied socket factories. stop
 * schedules a JVM exit on a separate thread and returns at once. status does nothing, so a normal
 * return only confirms that the call reached the server.
 */
package com.landanex.ubutils.remote;

import com.landanex.ubutils.system.UBSystemUtils;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

@SuppressWarnings("unused")
class UBRemoteImpl extends UnicastRemoteObject implements UBRemote{
	
	private static final short THREAD_STOP_SLEEP_TIME = 1000;

	UBRemoteImpl(int pPort, RMIClientSocketFactory pRMIClientSocketFactory, RMIServerSocketFactory pRMIServerSocketFactory) throws RemoteException{
		super(pPort, pRMIClientSocketFactory, pRMIServerSocketFactory);
	}
	
	public void stop() throws RemoteException{
		
		Thread vThread;
		
		// exits after a delay so the remote call can still return to the client
		vThread = new Thread(){
			
			public void run(){
				try {
					// Both paths exit with UBSystemUtils.SUCCESS_ID, so an interrupted sleep still
					// ends the JVM, only sooner.
					Thread.sleep(THREAD_STOP_SLEEP_TIME);
					System.exit(UBSystemUtils.SUCCESS_ID);
				} catch (InterruptedException vInterruptedException) {
					System.exit(UBSystemUtils.SUCCESS_ID);
				}
			}
			
		};
		
		
		vThread.start();
	}
	
	public void status() throws RemoteException{
	}

}
