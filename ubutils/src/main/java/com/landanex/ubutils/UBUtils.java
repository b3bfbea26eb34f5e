/*
 * Static string helpers for numbered-placeholder substitution, joining an array with a separator,
 * and rendering an exception's stack trace as text.
 */
package com.landanex.ubutils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;

public class UBUtils{

	public static final char CLASS_SEPARATOR = '.';

	public static final byte JAVA_NOT_FOUND_IN_STRING_ID = -1;

	private static final String REPLACE_REGEX_PREFIX = "\\{";

	private static final String REPLACE_REGEX_POSTFIX = "\\}";
	
	/**
	 * Replaces {1}, {2} and so on with the array elements in order, then trims the result. For
	 * example, "Hi {1} " with ["Bob"] gives "Hi Bob". quoteReplacement keeps $ and \ in values
	 * literal, but an inserted value containing {2} is matched again by the later pass.
	 */
	public static String replace(String pSource, String[] pReplacement){
		String vReturnValue = pSource;
		
		for(int i=0; i<pReplacement.length; i++){
			vReturnValue = vReturnValue.replaceAll(REPLACE_REGEX_PREFIX + (i+1) + REPLACE_REGEX_POSTFIX, Matcher.quoteReplacement(pReplacement[i]));
		}
		
		return vReturnValue.trim();
	}

	private static String removeFirstString(String pSource, String pRemoval){
		String vReturnValue = pSource;
		int i;
		
		i = pSource.indexOf(pRemoval);
		if(i >= 0){
			vReturnValue = pSource.substring(i + pRemoval.length());
		}
		
		return vReturnValue;
	}

	private static String getSimpleClassName(Class pClass){
		return pClass.getName().substring(pClass.getName().lastIndexOf(CLASS_SEPARATOR) + 1);
	}
	
	/**
	 * For example, ["a","b"] with ',' gives "a,b". An empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String toString(String[] pArgs, char pSeparator){
		String vReturnValue;
		
		vReturnValue = pArgs[0];
		
		for(int i=1; i < pArgs.length; i++){
			vReturnValue += pSeparator + pArgs[i];
		}
		
		return vReturnValue;
	}
	
	public static String getStackTrace(Exception pException) {
		StringWriter errors = new StringWriter();
		pException.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}
	
}
