package com.landanex.ubutils.ssh;

import com.jcraft.jsch.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Factory allowing creating and getting a socket that can be attached to SSH
 */
class UBSshSocketFactory implements SocketFactory
{
	private static final boolean SOCKET_REUSE_ADDRESS = true;
	private final Socket cSocket;
	private final InetSocketAddress cLocalInetSocketAddress;
	private final int cTimeout;

	/**
	 * Constructor
	 * 
	 * @param pLocalHost
	 *            The host name of the local host to connect
	 * @param pLocalPort
	 *            The port number of the local host to connect or 0 for a free port
	 * @param pTimeout
	 *            The connect operation will fail with a timeout if the connection can not be established within this
	 *            delay in ms
	 */
	UBSshSocketFactory(String pLocalHost, int pLocalPort, int pTimeout) throws SocketException
	{
		cTimeout = pTimeout;
		cSocket = new Socket();
		cSocket.setReuseAddress(SOCKET_REUSE_ADDRESS);
		cLocalInetSocketAddress = new InetSocketAddress(pLocalHost, pLocalPort);
	}

	/**
	 * Return a socket
	 * 
	 * @param pHost
	 *            The host name of the remote host to connect
	 * @param pPort
	 *            The port number of the remote host to connect
	 * @return Socket
	 * @throws IOException
	 */
	@Override
	public synchronized Socket createSocket(String pHost, int pPort) throws IOException
	{
		cSocket.bind(cLocalInetSocketAddress);
		cSocket.connect(new InetSocketAddress(pHost, pPort), cTimeout);
		return cSocket;
	}

	@Override
	public InputStream getInputStream(Socket socket) throws IOException
	{
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream(Socket socket) throws IOException
	{
		return socket.getOutputStream();
	}

	/**
	 * Return a socket
	 * 
	 * @return Socket
	 */
	Socket getSocket()
	{
		return cSocket;
	}
}
