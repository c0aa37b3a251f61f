/*
 * Hex-encodes an MD5 digest, writing two characters for each of its 16 bytes.
 */
package tv.velrevel.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes of text, 32 characters.
	 */
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(text.getBytes("UTF-8"));
			char[] hex = new char[bytes.length * 2];
			for (int i = 0; i < bytes.length; i++) {
				// The mask removes sign extension. Example: byte 0xAB is -85, and -85 >> 4 gives
				// 0xFFFFFFFA, which & 0x0f makes 0xA ('a'); the low half is 0xB ('b').
				hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
				hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
			}
			return new String(hex);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5 and UTF-8, so these only wrap checked
			// exceptions that are not expected to occur.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
