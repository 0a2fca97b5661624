/*
 * Encrypts and decrypts strings with DES in CBC mode, using a key and IV fixed in the class, and
 * also makes MD5 hex digests. encrypt turns UTF-8 text into single-line Base64 ciphertext and
 * decrypt reverses it. Each call builds a fresh Cipher from the secretKey and ivSpec the
 * constructor prepares, and failures come back as an empty string rather than an exception.
 */
package app.util;

import android.util.Base64;
import android.util.Log;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Encryptor{
	public Key secretKey;
	public byte[] keyBytes, iv = { 0x12, 0x34, 0x56, 0x78, (byte) 0x90,
			(byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
	public AlgorithmParameterSpec ivSpec = null;

	public Encryptor() {
			try {
				// DESKeySpec reads only the first 8 bytes. If any step here throws, secretKey
				// stays null and each later encrypt or decrypt returns an empty string.
				keyBytes = "KEY_PLACEHOLDER".getBytes("UTF-8");
				DESKeySpec keySpec;

					keySpec = new DESKeySpec(keyBytes);
				ivSpec = new IvParameterSpec(iv);
				SecretKeyFactory keyFactory = SecretKeyFactory
						.getInstance("DES");
				secretKey = keyFactory.generateSecret(keySpec);
			} catch (Exception e) {
			}

	}

	public String decrypt(String encryptedString) {
			String decryptedString = "";
			try {
				byte[] byteText = decryptBytes(Base64.decode(encryptedString
						.getBytes(), Base64.DEFAULT));
				// When decryptBytes fails it returns null, new String then throws, and the catch
				// turns this into the empty result.
				decryptedString = new String(byteText, "UTF8");
			} catch (Exception e) {
				Log.e("SSEC_RTX", "根据密钥解密字符串出错: ", e);
			}
			return decryptedString;
	}
	
	private byte[] decryptBytes(byte[] sourceBytes) {
		byte[] resultBytes = null;
		try {
			Cipher cipher;
				cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
				resultBytes = cipher.doFinal(sourceBytes);
		} catch (Exception e) {
			Log.e("RTX", "根据密钥解密字节码出错: ", e);
		}
		return resultBytes;
	}

	public static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String toHex(byte[] bytes) {

		StringBuilder ret = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Masking before the shift keeps sign extension out. Byte 0xAB is -85; its high nibble
			// gives index 10 ('a') and its low nibble gives index 11 ('b').
			ret.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]);
			ret.append(HEX_DIGITS[bytes[i] & 0x0f]);
		}
		return ret.toString();
	}

	public String md5(String text) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(text.getBytes());
			return toHex(md5.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	
	public String encrypt(String source) {
			String resultString = "";
			try {
				// PKCS5 padding rounds up to the next 8-byte block, so 20 UTF-8 bytes become 24
				// cipher bytes and 32 Base64 characters. NO_WRAP keeps the output on one line,
				// which it must be to travel as an HTTP header value.
				resultString = new String(Base64.encode(encryptBytes(source
						.getBytes("UTF8")), Base64.NO_WRAP));
			} catch (Exception e) {
				Log.e("SSEC_RTX", "根据密钥加密字符串出错: ", e);
			}
			return resultString;

	}

	private byte[] encryptBytes(byte[] sourceBytes) {
		byte[] resultBytes = null;
		try {
			Cipher cipher;
			cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
			resultBytes = cipher.doFinal(sourceBytes);
		} catch (Exception e) {
			Log.e("RTX", "根据密钥加密字节码出错: ", e);
		}
		return resultBytes;
	}
}
