/*
 * Turns a Base64 X.509 public key string into a PublicKey and encrypts bytes with it as one RSA
 * PKCS#1 v1.5 block, returning null on any failure.
 */
package com.peldelia.gamelunesdk.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥加密
 */
public class RSAUtils {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * @param publicKeyStr Base64 编码的 X.509 公钥
	 */
	public static PublicKey loadPublicKey(String publicKeyStr) throws Exception {
		byte[] buffer = Base64.decode(publicKeyStr, Base64.DEFAULT);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePublic(new X509EncodedKeySpec(buffer));
	}

	/**
	 * @return 加密后的数据，失败时为 null
	 */
	public static byte[] encryptData(byte[] data, PublicKey publicKey) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// One doFinal call handles a single block, so the data must fit within the key size
			// minus 11 bytes, e.g. 245 bytes for a 2048-bit key; longer input throws and gives
			// null.
			return cipher.doFinal(data);
		} catch (Exception e) {
			MLog.e(Constants.TAG, "RSA encrypt failed", e);
			return null;
		}
	}
}
