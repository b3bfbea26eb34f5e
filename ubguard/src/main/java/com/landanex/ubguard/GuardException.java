package com.landanex.ubguard;

import com.landanex.ubutils.UBUtils;

/**
 * 
 * ubGuard Exception class. Builds formatted messages based on the exception code.
 * 
 */
final class GuardException extends Exception {

	/**
	 * Format ubGuard message including code.
	 * 
	 * @param exNo ubGuard exception number
	 * @return formatted message
	 */
	static String formatMessage (final short exNo) {

		// Needs UBGuard.messages loaded. For example, code 12 gives "ubGuard-12: " followed by the
		// catalog text for key "12".
		return new StringBuffer("ubGuard-").append(exNo).append(": ").append(UBGuard.messages.getProperty(String.valueOf(exNo))).toString();
	}

	/**
	 * Initializes the GuardException class with formatted message from given exception code
	 * 
	 * @param exNo exception code
	 */
	GuardException (final short exNo) {

		super (formatMessage (exNo));
	}

	/**
	 * Initializes the GuardException class with the formatted message of code 1 and the inner exception
	 * 
	 * @param exNo exception code
	 * @param cause inner exception
	 */
	GuardException (final short exNo, final Exception cause) {

		super (formatMessage ((short)1), cause);
	}

	/**
	 * Initializes the GuardException class with message from given exception code and parameter replacements
	 * 
	 * @param exNo exception code
	 * @param params parameter list to replace in corresponding message
	 */
	GuardException (final short exNo, final String[] params) {
		
		// The params are substituted into the already formatted message, which includes the code
		// prefix.
		super (UBUtils.replace (formatMessage(exNo), params));
	}
	
}
