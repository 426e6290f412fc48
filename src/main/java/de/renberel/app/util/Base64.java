/*
 * Maps the app's Base64 calls onto java.util.Base64: decoding is lenient, and encoding can break
 * lines.
 */
package de.renberel.app.util;

/**
 * Base64 as the licence services exchange it with their clients.
 */
public class Base64 {

	/**
	 * Decodes, passing over line breaks and other characters outside the alphabet.
	 */
	public static byte[] decodeFast(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static String encodeToString(byte[] bytes, boolean lineSeparators) {
		// The MIME encoder breaks lines every 76 characters with CRLF; the basic encoder gives a
		// single line.
		return lineSeparators ? java.util.Base64.getMimeEncoder().encodeToString(bytes) : java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
