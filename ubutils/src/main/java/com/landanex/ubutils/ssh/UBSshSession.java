package com.landanex.ubutils.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.net.SocketException;

/**
 * Handles the establishment of a global SSH session
 */
public class UBSshSession
{
	private static final String SSH_STRICT_HOST_KEY_CHECKING = "StrictHostKeyChecking";
	private static final String SSH_STRICT_HOST_KEY_CHECKING_VALUE = "no";
	private static final String SSH_COMPRESSION_SERVER_TO_CLIENT = "compression.s2c";
	private static final String SSH_COMPRESSION_CLIENT_TO_SERVER = "compression.c2s";
	private static final String SSH_COMPRESSION_ALGORITHM = "zlib@openssh.com,zlib";
	private static final String SSH_COMPRESSION_LEVEL = "compression_level";
	private static final boolean IS_DAEMON_THREAD = true;
	private Session gSession = null;

	/**
	 * Return the SSH session that has been established
	 * 
	 * @return an SSH session
	 */
	Session getSession()
	{
		return gSession;
	}

	/**
	 * Get an SSH session for the given parameters
	 *
	 * @param pHost
	 *            The SSH server host name
	 * @param pPort
	 *            The SSH server port number
	 * @param pUsername
	 *            The SSH login username
	 * @param pPassword
	 *            The SSH login password
	 * @param pTimeout
	 *            Timeout of this session in ms. (TCP timeout for the various protocol exchange)
	 * @param pUBSshSocketFactory
	 * @return always null, no session is created
	 * @throws JSchException
	 */
	static Session getSession(String pHost, int pPort, String pUsername, String pPassword, int pTimeout, UBSshSocketFactory pUBSshSocketFactory) throws JSchException
	{
		return null;
	}

	/**
	 * Disconnect the SSH session
	 */
	public void disconnect()
	{
		if (gSession != null)
		{
			gSession.disconnect();
		}
	}

	/**
	 * Try to connect to an SSH session
	 * 
	 * @param pHost
	 *            The SSH server host name
	 * @param pPort
	 *            The SSH server port number
	 * @param pClientHost
	 *            The SSH client host name
	 * @param pClientPort
	 *            The SSH client port number
	 * @param pUsername
	 *            The SSH login username
	 * @param pPassword
	 *            The SSH login password
	 * @param pCompressionLevel
	 *            The compression level from 1 to 9 or -1 to use the default compression or 0 for no compression
	 * @param pTimeout
	 *            Timeout of this channel in ms. (TCP timeout for the various protocol exchange)
	 * @throws JSchException
	 * @throws java.net.SocketException
	 */
	public void connect(String pHost, int pPort, String pClientHost, int pClientPort, String pUsername, String pPassword, byte pCompressionLevel, int pTimeout) throws JSchException, SocketException
	{
		disconnect();
		try
		{
			gSession = new JSch().getSession(pUsername, pHost, pPort);
			gSession.setPassword(pPassword);
			gSession.setDaemonThread(IS_DAEMON_THREAD);
			gSession.setSocketFactory(new UBSshSocketFactory(pClientHost, pClientPort, pTimeout));
			gSession.setConfig(SSH_STRICT_HOST_KEY_CHECKING, SSH_STRICT_HOST_KEY_CHECKING_VALUE);
			if (pCompressionLevel != UBSsh.SSH_NO_COMPRESSION_LEVEL_ID)
			{
				gSession.setConfig(SSH_COMPRESSION_SERVER_TO_CLIENT, SSH_COMPRESSION_ALGORITHM);
				gSession.setConfig(SSH_COMPRESSION_CLIENT_TO_SERVER, SSH_COMPRESSION_ALGORITHM);
				gSession.setConfig(SSH_COMPRESSION_LEVEL, Byte.toString(pCompressionLevel));
			}
			gSession.setTimeout(pTimeout);
			gSession.connect();
		}
		catch (JSchException pJSchException)
		{
			disconnect();
			throw pJSchException;
		}
		catch (SocketException pSocketException)
		{
			disconnect();
			throw pSocketException;
		}
	}
}
