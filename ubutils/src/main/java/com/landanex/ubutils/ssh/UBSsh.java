/*
 * Shared SSH constants and a path helper that rewrites local file names into slash-separated
 * absolute SSH paths.
 */
package com.landanex.ubutils.ssh;

/**
 * Common base class for the handling of an SSH connection.
 */
public class UBSsh
{
	public static final char SSH_FILE_SEPARATOR = '/';
	public static final byte SSH_DEFAULT_COMPRESSION_LEVEL_ID = -1;
	public static final byte SSH_MAX_COMPRESSION_LEVEL_ID = 9;
	static final byte SSH_NO_COMPRESSION_LEVEL_ID = 0;

	static String convertToSsh(String pAbsoluteName)
	{
		// An empty name is returned unchanged; otherwise, for example, "dir\a.txt" becomes
		// "/dir/a.txt".
		if (pAbsoluteName.length() > 0)
		{
			pAbsoluteName = pAbsoluteName.replace('\\', SSH_FILE_SEPARATOR);
			if (!pAbsoluteName.startsWith(String.valueOf(SSH_FILE_SEPARATOR)))
			{
				pAbsoluteName = SSH_FILE_SEPARATOR + pAbsoluteName;
			}
		}
		return pAbsoluteName;
	}
}
