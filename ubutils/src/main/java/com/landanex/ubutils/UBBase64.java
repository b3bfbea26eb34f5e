/*
 * Converts byte arrays to standard Base64 text and back with java.util.Base64.
 */
package com.landanex.ubutils;

import java.util.Base64;

/**
 * Standard Base64 text for byte arrays.
 */
public class UBBase64{

	public static String byteArrayToBase64(byte[] pBytes){
		return Base64.getEncoder().encodeToString(pBytes);
	}

	public static byte[] base64ToByteArray(String pBase64){
		// Throws IllegalArgumentException on text that is not valid Base64.
		return Base64.getDecoder().decode(pBase64);
	}

}
