package com.landanex.ubutils.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.net.Socket;

/**
 * Allow the opening of an SSH direct-tcpip channel
 */
class UBSshSocket extends Socket
{
	private Channel gChannel = null;

	/**
	 * Attach the socket streams to the given channel and connect it
	 * 
	 * @param pChannel
	 * @param host
	 *            String
	 * @param port
	 *            int
	 * @throws IOException
	 * @throws JSchException
	 */
	void openChannel(Channel pChannel, String host, int port) throws IOException, JSchException
	{
		gChannel = pChannel;
		gChannel.setInputStream(getInputStream());
		gChannel.setOutputStream(getOutputStream());
		gChannel.connect();
	}

	/**
	 * Close the socket if it is not already closed
	 * 
	 * @throws IOException
	 */
	@Override
	public void close() throws IOException
	{
		if (!isClosed())
		{
			super.close();
		}
	}
}
