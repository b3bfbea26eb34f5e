package com.landanex.ubutils.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.landanex.ubutils.system.UBSystemUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Allow the execution of processes via an SSH exec channel
 */
public class UBSshExec extends UBSshChannel
{
	private static final String SSH_CHANNEL_EXEC = "exec";

	/**
	 * Public constructor
	 * 
	 * @param pUBSshSession
	 */
	public UBSshExec(UBSshSession pUBSshSession)
	{
		super(pUBSshSession, SSH_CHANNEL_EXEC);
	}

	/**
	 * Input stream of a channel
	 * 
	 * @param pInputStream
	 *            The stream to be read
	 * @return A string with the channel content
	 * @throws IOException
	 */
	private String getStreamOutput(InputStream pInputStream) throws IOException
	{
		String streamOutput;
		BufferedReader channelInput;
		String line;

		channelInput = new BufferedReader(new InputStreamReader(pInputStream));
		streamOutput = "";
		while ((line = channelInput.readLine()) != null)
		{
			streamOutput = streamOutput + line + UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR;
		}
		return streamOutput;
	}

	/**
	 * Connect to the SSH channel and display the ssh command result
	 * 
	 * @param pCommand
	 * @return the standard output of the command followed by its error output
	 * @throws JSchException
	 * @throws java.io.IOException
	 */
	public String connect(String pCommand) throws JSchException, IOException
	{
		String commandOutput;
		InputStream channelInputStream;
		InputStream channelErrStream;
		ByteArrayOutputStream channelOutput;
		String errorOutput;
		ChannelExec channelExec;

		channelExec = (ChannelExec) openChannel();
		channelExec.setCommand(pCommand);
		// The standard output is collected while the error output is read, so neither can fill up
		// and stall the command. The error output ends when the channel closes.
		channelOutput = new ByteArrayOutputStream();
		channelExec.setOutputStream(channelOutput);
		channelErrStream = channelExec.getErrStream();
		connect();
		errorOutput = getStreamOutput(channelErrStream);
		channelInputStream = new ByteArrayInputStream(channelOutput.toByteArray());
		commandOutput = getStreamOutput(channelInputStream);
		commandOutput = commandOutput + errorOutput;
		return commandOutput;
	}
}
