/*
 * hash returns the MD5 digest as hex through Encryptor.toHex, or an empty string if MD5 is
 * unavailable.
 */
package app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 of bytes as lower-case hex. */
public class DigestUtil {

	public static String hash(byte[] data) {
		try {
			return Encryptor.toHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
}
