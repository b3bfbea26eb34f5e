package com.landanex.ubutils.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSchException;

/**
 * Common base class for the SSH channels
 */
class UBSshChannel
{
	private Channel gChannel = null;
	private final UBSshSession cUBSshSession;
	private final String cChannelType;

	UBSshChannel(UBSshSession pUBSshSession, String pChannelType)
	{
		cUBSshSession = pUBSshSession;
		cChannelType = pChannelType;
	}

	/**
	 * Disconnect from the SSH channel
	 */
	public void disconnect()
	{
		if (gChannel != null)
		{
			gChannel.disconnect();
		}
	}

	/**
	 * Disconnect any previous channel and open a new one
	 * 
	 * @return SSH Channel
	 * @throws JSchException
	 */
	Channel openChannel() throws JSchException
	{
		disconnect();
		gChannel = cUBSshSession.getSession().openChannel(cChannelType);
		return gChannel;
	}

	/**
	 * Connect to the SSH channel
	 * 
	 * @throws JSchException
	 */
	void connect() throws JSchException
	{
		try
		{
			gChannel.connect(cUBSshSession.getSession().getTimeout());
		}
		catch (JSchException pJSchException)
		{
			disconnect();
			throw pJSchException;
		}
	}

	/**
	 * Get the SSH Channel exit status
	 * 
	 * @return the SSH channel exit status
	 */
	public int getExitStatus()
	{
		return gChannel.getExitStatus();
	}
}
