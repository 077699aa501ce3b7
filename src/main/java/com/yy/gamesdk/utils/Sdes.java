/*
 * Encrypts a byte array with triple DES in one call, building a new key and cipher each time. Any
 * JCE failure, such as a key shorter than DESedeKeySpec accepts, is thrown to the caller.
 */
package com.yy.gamesdk.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class Sdes {
	// 3DES, ECB mode, PKCS5 padding; the key is 24 bytes
	public static byte[] des3EncodeECB(byte[] key, byte[] data) throws Exception {
		SecretKey desKey = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key));
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, desKey);
		return cipher.doFinal(data);
	}
}
