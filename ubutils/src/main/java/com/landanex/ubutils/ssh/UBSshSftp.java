package com.landanex.ubutils.ssh;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;

/**
 * Allow all SFTP transactions over the global SSH session
 */
public class UBSshSftp extends UBSshChannel
{
	private static final String SSH_CHANNEL_SFTP = "sftp";
	private ChannelSftp gChannelSftp = null;

	/**
	 * Public constructor
	 * 
	 * @param pUBSshSession
	 */
	public UBSshSftp(UBSshSession pUBSshSession)
	{
		super(pUBSshSession, SSH_CHANNEL_SFTP);
	}

	/**
	 * Disconnect from the SSH channel
	 */
	@Override
	public void disconnect()
	{
		if (gChannelSftp != null)
		{
			gChannelSftp.disconnect();
		}
		super.disconnect();
	}

	/**
	 * Try to connect to an SFTP channel
	 * 
	 * @param pUBSshSession
	 * @throws JSchException
	 */
	public void connect(UBSshSession pUBSshSession) throws JSchException
	{
		gChannelSftp = (ChannelSftp) openChannel();
		connect();
	}

	/**
	 * Get a file from the SFTP channel
	 * 
	 * @param pSourceFile
	 *            The path to the file on the source SFTP server
	 * @param pDestinationFile
	 *            The path of the local file to write
	 * @throws com.jcraft.jsch.SftpException
	 */
	public void get(String pSourceFile, String pDestinationFile) throws SftpException
	{
		try
		{
			gChannelSftp.get(UBSsh.convertToSsh(pSourceFile), UBSsh.convertToSsh(pDestinationFile));
		}
		catch (SftpException pSftpException)
		{
			throw new SftpException(pSftpException.id, pSftpException.getMessage() + " " + pSourceFile, pSftpException.getCause());
		}
	}

	/**
	 * Put a file onto the SFTP channel
	 * 
	 * @param pSourceFile
	 *            The path to the file to send to the destination SFTP server
	 * @param pDestinationFile
	 *            The path to the file on the destination SFTP server
	 * @throws SftpException
	 */
	private void put(String pSourceFile, String pDestinationFile) throws SftpException
	{
		gChannelSftp.put(pSourceFile, pDestinationFile);
	}

	/**
	 * Remove a remote file
	 * 
	 * @param pFile
	 *            The file to be removed
	 * @throws com.jcraft.jsch.SftpException
	 */
	public void rm(String pFile) throws SftpException
	{
		try
		{
			gChannelSftp.rm(UBSsh.convertToSsh(pFile));
		}
		catch (SftpException pSftpException)
		{
			if (pSftpException.id != ChannelSftp.SSH_FX_NO_SUCH_FILE)
			{
				throw new SftpException(pSftpException.id, pSftpException.getMessage() + " " + pFile, pSftpException.getCause());
			}
		}
	}

	/**
	 * Return an SftpATTRS object for the given remote path
	 * 
	 * @param pName
	 * @return an SftpATTRS object for the given remote path
	 * @throws com.jcraft.jsch.SftpException
	 */
	private SftpATTRS stat(String pName) throws SftpException
	{
		try
		{
			return gChannelSftp.stat(UBSsh.convertToSsh(pName));
		}
		catch (SftpException pSftpException)
		{
			throw new SftpException(pSftpException.id, pSftpException.getMessage() + " " + pName, pSftpException.getCause());
		}
	}

	/**
	 * Check if the entry name is a directory
	 * 
	 * @param pName
	 *            An absolute directory path
	 * @return true if the entry name is a directory else false
	 * @throws com.jcraft.jsch.SftpException
	 */
	private boolean isDir(String pName) throws SftpException
	{
		boolean returnValue;

		try
		{
			returnValue = gChannelSftp.stat(UBSsh.convertToSsh(pName)).isDir();
		}
		catch (SftpException pSftpException)
		{
			if (pSftpException.id != ChannelSftp.SSH_FX_NO_SUCH_FILE)
			{
				throw new SftpException(pSftpException.id, pSftpException.getMessage() + " " + pName, pSftpException.getCause());
			}
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Make a directory named pDirectoryName, if it does not exist (including any of its parents directory)
	 * 
	 * @param pDirectoryName
	 *            An absolute path
	 * @throws com.jcraft.jsch.SftpException
	 */
	public void mkdir(String pDirectoryName) throws SftpException
	{
		int i;
		String directoryName;

		i = 0;
		do
		{
			i = pDirectoryName.indexOf(File.separator, i);
			if (i == -1)
			{
				i = pDirectoryName.length();
			}
			else
			{
				i++;
			}
			directoryName = pDirectoryName.substring(0, i);
			if (!isDir(directoryName))
			{
				try
				{
					gChannelSftp.mkdir(UBSsh.convertToSsh(directoryName));
				}
				catch (SftpException pSftpException)
				{
					throw new SftpException(pSftpException.id, pSftpException.getMessage() + " " + directoryName, pSftpException.getCause());
				}
			}
		} while (i < pDirectoryName.length());
	}
}
