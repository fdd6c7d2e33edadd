package ch.dallarix.commons.utils.security;

import ch.dallarix.commons.security.SecureApplication;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes and decodes text with a key of a secure application.
 * Version 1: AES-GCM, key = SHA-256 of the chosen application key, Base64 of iv || ciphertext.
 * 
 */
public final class CryptUtils {

	private static final int 		IV_LENGTH 		= 12;
	private static final int 		TAG_BITS 		= 128;

	private CryptUtils() {
	}

	/**
	 * @param version format version, only 1
	 * @param text plain text
	 * @param app application supplying the key
	 * @param internalKey true uses the internal security key, false the unique security key
	 * @return encoded text
	 * @throws GeneralSecurityException on an unknown version, a missing key or a failed encryption
	 */
	public static String encode(int version, String text, SecureApplication app, boolean internalKey) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = cipher(version, Cipher.ENCRYPT_MODE, app, internalKey, iv);
		byte[] ct = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array());
	}

	/**
	 * Reverses encode.
	 * 
	 * @throws GeneralSecurityException when the text was not encoded with this version and key
	 */
	public static String decode(int version, String text, SecureApplication app, boolean internalKey) throws GeneralSecurityException {
		byte[] data;
		try {
			data = Base64.getDecoder().decode(text.trim());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Encoded text is not Base64.", e);
		}
		if( data.length <= IV_LENGTH )
			throw new GeneralSecurityException("Encoded text is too short.");
		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(data, 0, iv, 0, IV_LENGTH);
		Cipher cipher = cipher(version, Cipher.DECRYPT_MODE, app, internalKey, iv);
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int version, int mode, SecureApplication app, boolean internalKey, byte[] iv) throws GeneralSecurityException {
		if( version != 1 )
			throw new GeneralSecurityException("Unknown encoding version: " + version);
		String key = internalKey ? app.getInternalSecurityKey() : app.getUniqueSecurityKey();
		if( key == null || key.isEmpty() )
			throw new GeneralSecurityException("No " + (internalKey ? "internal" : "unique") + " security key.");
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(hash, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}
}
