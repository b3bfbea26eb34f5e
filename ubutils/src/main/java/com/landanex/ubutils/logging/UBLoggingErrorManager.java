/*
 * Shared by the logging handlers: prints each reported failure through UBSystemUtils, wrapping the
 * handler's exception with its message, and ignores the code.
 */
package com.landanex.ubutils.logging;

import com.landanex.ubutils.system.UBSystemUtils;

import java.util.logging.ErrorManager;

class UBLoggingErrorManager extends ErrorManager{
	
	public void error(String pMessage, Exception pException, int pCode){
		UBSystemUtils.printStackTrace(new Exception(pMessage, pException));
	}
	
}
