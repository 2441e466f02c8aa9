/*
 * Derives and checks clan password hashes with PBKDF2-HMAC-SHA256. salt() makes a fresh random
 * 16-byte salt, and hash() stretches a password with that salt into a 32-byte key. matches()
 * recomputes the key for a candidate password and compares it with the stored one.
 */
package ua.torberia.clans;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Clan password hashing. ClanService calls it on its worker thread, because each derivation is
 * deliberately slow.
 */
final class ClanPasswords {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int ITERATIONS = 120_000;
	/**
	 * 256 bits gives a 32-byte encoded key, which is the length matches() compares against.
	 */
	private static final int KEY_BITS = 256;

	static byte[] salt() {
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		return salt;
	}

	static byte[] hash(String password, byte[] salt) {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException exception) {
			throw new IllegalStateException("PBKDF2WithHmacSHA256 is unavailable", exception);
		} finally {
			// The password characters copied into the spec are wiped here whether derivation
			// succeeds or throws.
			spec.clearPassword();
		}
	}

	/**
	 * Compares in constant time. A clan saved without a salt or hash never matches.
	 */
	static boolean matches(String password, byte[] salt, byte[] hash) {
		if (salt == null || salt.length == 0 || hash == null || hash.length == 0) return false;
		return MessageDigest.isEqual(hash(password, salt), hash);
	}

	private ClanPasswords() {
	}
}
