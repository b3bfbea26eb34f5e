package com.landanex.ubguard;

import com.landanex.ubutils.DBUtils;
import com.landanex.ubutils.UBNet;
import com.landanex.ubutils.system.UBSystemUtils;

import java.io.File;
import java.io.IOException;
import java.rmi.ConnectException;
import java.util.Date;

/**
 * 
 * Constant definitions, path and config parameter initialization for ubGuard
 * 
 */
public final class UBGuard {
	
	private final static String VERSION_INFO = 
			"ubGuard: Release 1.1.3 Production - Java Version "+UBSystemUtils.SYSTEM_PROPERTY_JAVA_VERSION;
	private final static String LICENSE_TEXT = 
			"Permission to use ubGuard for 30 days is granted only for test purpose."+
			UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR+
			"Permission to copy, modify, decompile, distribute, and sell this software for any purpose is not granted.";
	/**
	 * HOME, BIN, LOG directories and application absolute path
	 */
	static final String HOME_DIR = UBSystemUtils.getHomeDirectory(UBGuard.class);
	static final String BIN_DIR = HOME_DIR+"bin"+File.separator;
	static final String LOG_DIR = HOME_DIR+"log"+File.separator;
	static final String APP_PATH = UBSystemUtils.getAbsolutePath(UBGuard.class);
	/**
	 * ubGuard messages based on error codes
	 */
	static final MessageCatalog messages = new MessageCatalog ();

	static String getBanner() {
		return
		UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR+new Date().toString()+
		UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR+VERSION_INFO+
		UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR+"Copyright (c) 2012, Example Vendor, http://www.vendor.example, Example City/Country.  All rights reserved."+
		UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR+UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR+LICENSE_TEXT+
		UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR;
	}

	/**
	 * Command line entry point
	 * 
	 * @param argArray parameters from the command line
	 */
	public static void main (String[] argArray) throws IOException {
		// Stays null until parsing succeeds, so the catch block can tell a bad command line from a
		// later failure.
		GuardArguments	arguments = null;
		
		System.out.println(getBanner());
		// Messages must be loaded before anything calls GuardException.formatMessage, which reads
		// them from this catalog.
		messages.loadProperties();
		try {
			/**
			 * Parse the command line arguments
			 */
			arguments = new GuardArguments(argArray);

			if (arguments.isSetup()) {
				/**
				 * Run the setup
				 */
				SetupInstaller.installUbguard(arguments.isOsService());
				System.out.println(GuardException.formatMessage ((short)11));
			} else {
				// Created outside the inner try so the finally block only closes a connection that
				// was fully built. A failed alias lookup closes the connection inside the
				// constructor.
				GuardConnection	conn = new GuardConnection(arguments.getAlias());

				try {
					/** 
					 * Check whether the instance is local or not for runnings
					 * Instance is local then connect to management port
					 * Instance is not local then run scripts remotely
					 */
					if (UBNet.isLocalHost(DBUtils.getHost(conn.getRemoteConnectionUrl()))) {
						if (arguments.isStart()) {
							// A successful status call means an instance is already listening, so
							// code 8 is thrown. Only ConnectException counts as "not running"; any
							// other error reaches the outer catch.
							try {
								/**
								 * Try connecting to the local ubGuard management port
								 */
								new ManagementClient(conn).status();
								/**
								 * If connected then ubGuard already running.
								 */
								throw new GuardException ((short)8);
					        } catch (ConnectException e) {
					        	/** ubGuard is not running. */
								TaskStarter.startTasks(conn);
								System.out.println (GuardException.formatMessage ((short)12));
					        }
						} else if (arguments.isStop()) {
							new ManagementClient(conn).stop();
							System.out.println (GuardException.formatMessage ((short)13));
						} else if (arguments.isStatus()) {
							new ManagementClient(conn).status();
							System.out.println (GuardException.formatMessage ((short)8));
						}
					} else {
						// For a non-local host every command, including start, goes through the
						// script runner instead of the management port.
						System.out.println(ScriptRunner.runScript(conn, arguments));
					}
				} finally {
					conn.closeConnection();
				}
			}
			System.out.println ();
		} catch (Exception e) {
			// Usage is printed only when argument parsing itself failed.
			if (arguments == null) {
				System.out.println(GuardArguments.usage);
				System.out.println();
			}
			UBSystemUtils.printStackTrace(e);
			System.out.println ();
			// Any failure ends the process with a non-zero exit status.
			System.exit (UBSystemUtils.FAILURE_ID);
		}
	}

}
