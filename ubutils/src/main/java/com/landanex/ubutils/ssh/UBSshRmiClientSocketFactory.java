package com.landanex.ubutils.ssh;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;
import java.rmi.server.RMIClientSocketFactory;

/**
 * Used to attach a SocketFactory to a RMI server
 */
class UBSshRmiClientSocketFactory implements RMIClientSocketFactory, Serializable
{
	private static final String SSH_DIRECT_TCPIP_CHANNEL = "direct-tcpip";
	private final UBSshSocketFactory cUBSshSocketFactory;
	private final UBSshSocket cSocket;
	private String gSshHost = null;
	private int gSshPort = 0;
	private final String cLocalHost;
	private final int cLocalPort;
	private final int cTimeout;
	private String gUsername = null;
	private String gPassword = null;

	/**
	 * Public constructor
	 * 
	 * @param pLocalHost
	 * @param pLocalPort
	 * @param pTimeout
	 * @throws SocketException
	 */
	public UBSshRmiClientSocketFactory(String pLocalHost, int pLocalPort, int pTimeout) throws SocketException
	{
		cLocalHost = pLocalHost;
		cLocalPort = pLocalPort;
		cTimeout = pTimeout;
		cUBSshSocketFactory = new UBSshSocketFactory(cLocalHost, cLocalPort, cTimeout);
		cSocket = (UBSshSocket) cUBSshSocketFactory.getSocket();
	}

	/**
	 * Set the SSH host name
	 * 
	 * @param pSshHost
	 */
	void setSshHost(String pSshHost)
	{
		gSshHost = pSshHost;
	}

	/**
	 * Set the SSH port number
	 * 
	 * @param pSshPort
	 */
	void setSshPort(int pSshPort)
	{
		gSshPort = pSshPort;
	}

	/**
	 * Set the SSH login username
	 * 
	 * @param pUsername
	 */
	void setUsername(String pUsername)
	{
		gUsername = pUsername;
	}

	/**
	 * Set the SSH login password
	 * 
	 * @param pPassword
	 */
	void setPassword(String pPassword)
	{
		gPassword = pPassword;
	}

	/**
	 * Create a client socket connected to the specified host and port
	 * 
	 * @param pHost
	 *            the server host
	 * @param pPort
	 *            the server port
	 * @return a socket connected to the specified host and port.
	 * @throws IOException
	 * @throws SocketException
	 */
	@Override
	public Socket createSocket(String pHost, int pPort) throws IOException, SocketException
	{
		try
		{
			Session sshSession;
			
			sshSession = UBSshSession.getSession(gSshHost, gSshPort, gUsername, gPassword, cTimeout, cUBSshSocketFactory);
			cSocket.openChannel((ChannelDirectTCPIP) sshSession.openChannel(SSH_DIRECT_TCPIP_CHANNEL), pHost, pPort);
		}
		catch (JSchException pJSchException)
		{
			throw new IOException(pJSchException.getMessage());
		}
		return cSocket;
	}

	/**
	 * Return the hash code value for this factory
	 * 
	 * @return the hash code value for this factory
	 */
	@Override
	public int hashCode()
	{
		return cLocalHost.hashCode() + cLocalPort + cTimeout;
	}

	/**
	 * Returns <code>true</code> if and only if the specified socket factory refers to the same address as this socket
	 * factory
	 * 
	 * @param obj
	 *            the other object
	 * @return true if equal else false
	 */
	@Override
	public boolean equals(Object obj)
	{
		return (this.getClass() == obj.getClass() && cLocalHost.equals(((UBSshRmiClientSocketFactory) obj).cLocalHost) && cLocalPort == ((UBSshRmiClientSocketFactory) obj).cLocalPort && cTimeout == ((UBSshRmiClientSocketFactory) obj).cTimeout);
	}
}
