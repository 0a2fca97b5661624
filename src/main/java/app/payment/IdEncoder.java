/*
 * Encrypts strings to Base64 text of DES-CBC ciphertext, decrypts them back, and hex-encodes MD5
 * digests. The constructor builds the key and IV once. encrypt and decrypt then wrap the private
 * byte helpers, which create a fresh Cipher from that shared key and IV on each call. Failures are
 * logged or swallowed and come back as an empty string or null, never as an exception, so callers
 * must check results.
 */
package app.payment;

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

public class IdEncoder {

	public static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	public byte[] keyBytes;
	public Key key;
	public byte[] IV_BYTES = { 0x12, 0x34, 0x56, 0x78, (byte) 0x90,
			(byte) 0xAB, (byte) 0xCD, (byte) 0xEF };
	public AlgorithmParameterSpec ivSpec = null;

	/**
	 * An exception here is swallowed and leaves key, and possibly ivSpec, null; cipher calls made
	 * later then fail inside the byte helpers.
	 */
	public IdEncoder() {
		try {
			keyBytes = "DES_KEY_PLACEHOLDER".getBytes("UTF-8");

			DESKeySpec keySpec = new DESKeySpec(keyBytes);

			ivSpec = new IvParameterSpec(IV_BYTES);

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

			key = keyFactory.generateSecret(keySpec);

		} catch (Exception e) {
		}
	}

	/**
	 * 使用密钥加密字符串
	 */
	public String encrypt(String data) {
		// If encryptBytes returns null, Base64.encode throws, the catch logs it, and "" is
		// returned.
		String rets = "";
		try {
			byte[] bytes = Base64.encode(encryptBytes(data.getBytes("UTF8")),
					android.util.Base64.DEFAULT);
			rets = new String(bytes);

		} catch (Exception e) {
			
			Log.e("SSEC_RTX", "根据密钥加密字符串出错: ", e);
			
		}
		return rets;
	}

	/**
	 * 使用密钥解密字符串
	 */
	public String decrypt(String encryptData) {
		String rets = "";
		try {
			// A null from decryptBytes makes new String throw, so a bad key, IV or padding also
			// ends up as "".
			byte[] receive = decryptBytes(Base64.decode(encryptData.getBytes(),
					android.util.Base64.DEFAULT));
			rets = new String(receive, "UTF8");
		} catch (Exception e) {			
			Log.e("SSEC_RTX", "根据密钥解密字符串出错: ", e);
		}
		return rets;
	}

	/**
	 * 使用密钥加密字节码
	 */
	private byte[] encryptBytes(byte[] data) {
		byte[] encryptData = null;
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
			encryptData = cipher.doFinal(data);
		} catch (Exception e) {
			Log.e("RTX", "根据密钥加密字节码出错: ", e);
		}
		return encryptData;
	}

	/**
	 * 使用密钥解密字节码
	 */
	private byte[] decryptBytes(byte[] encryptData) {
		byte[] decryptData = null;
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
			decryptData = cipher.doFinal(encryptData);
		} catch (Exception e) {
			Log.e("RTX", "根据密钥解密字节码出错: ", e);
		}
		return decryptData;
	}

	public String md5(String string) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
		return toHex(hash);
	}

	/**
	 * Each byte becomes two lowercase hex characters, high nibble first, so a 16-byte MD5 digest
	 * gives 32 characters.
	 */
	public static String toHex(byte[] buf) {
		StringBuilder r = new StringBuilder(buf.length * 2);
		for (int i = 0; i < buf.length; i++) {
			// Masking with 0xF0 before the unsigned shift stops negative bytes from
			// sign-extending: (byte)0xAF & 0xF0 is 0xA0, and shifting it right by 4 gives 10,
			// which is 'a'.
			r.append(HEX_DIGITS[(buf[i] & 0xF0) >>> 4]);
			r.append(HEX_DIGITS[buf[i] & 0x0F]);
		}
		return r.toString();
	}

}
