package com.zalroren.base.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES decryption of configured secrets.
 */
public final class DESEncryption
{
	private DESEncryption()
	{
	}

	/**
	 * Decrypts hexadecimal DES/ECB/PKCS5Padding cipher text. The key is the
	 * key string's UTF-8 bytes, cut or zero-padded to 8.
	 * 
	 * @param cipherHex
	 *            the cipher text, in hexadecimal
	 * @param key
	 *            the key
	 * @return the plain text, decoded as UTF-8
	 */
	public static String unencrypt16(String cipherHex, String key)
	{
		byte[] cipherBytes = new byte[cipherHex.length() / 2];
		for (int i = 0; i < cipherBytes.length; i++)
		{
			cipherBytes[i] = (byte) Integer.parseInt(cipherHex.substring(2 * i, 2 * i + 2), 16);
		}
		try
		{
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE,
					new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
			return new String(cipher.doFinal(cipherBytes), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException("Cannot decrypt with the given key", e);
		}
	}
}
