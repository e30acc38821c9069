/*
 * Hashes a string's UTF-8 bytes with MD5 into 32 lowercase hex digits; any exception, including
 * null input, is rethrown as RuntimeException.
 */
package util;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * UTF-8 字节的 MD5，小写十六进制
	 */
	public static String MD5Encode(String origin) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(origin.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
