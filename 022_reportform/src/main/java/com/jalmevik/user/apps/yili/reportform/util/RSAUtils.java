package com.jalmevik.user.apps.yili.reportform.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/** RSA decryption of the user data that the digital-token service sends (Base64, PKCS#1 v1.5 blocks). */
public class RSAUtils {

	/** The private key from its Base64 PKCS#8 text. */
	public static PrivateKey getPrivateKey(String privateKey) throws Exception {
		// The MIME decoder skips line breaks, so key text wrapped over several lines decodes.
		byte[] bytes = Base64.getMimeDecoder().decode(privateKey);
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes));
	}

	/** Decrypts Base64 data block by block (one block = the key's length) into UTF-8 text. */
	public static String decryptByPrivateKey(String data, PrivateKey privateKey) throws Exception {
		byte[] bytes = Base64.getMimeDecoder().decode(data);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		// Block length in bytes, the modulus bits rounded up: a 2048-bit key gives 256.
		int block = (((RSAPrivateKey) privateKey).getModulus().bitLength() + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < bytes.length; i += block) {
			// Each step decrypts exactly one cipher block; the plain pieces are appended in order.
			out.write(cipher.doFinal(bytes, i, Math.min(block, bytes.length - i)));
		}
		// Decoding only after joining keeps a UTF-8 character split across two blocks whole.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
