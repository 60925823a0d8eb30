/*
 * Stores string pairs in a private SharedPreferences file. Each value is AES-encrypted in CBC mode
 * under a fresh random IV and, when encrypt_keys is set, each key is encrypted too. The AES key is
 * the SHA-256 digest of secure_key, so the same secret string reads the same file on a later run.
 * put and getString both map keys through toStoredKey, so a lookup finds what put wrote.
 */
package com.mibedor.iab;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values (and, if asked, keys) are stored AES-encrypted with a key made
 * from the given secret.
 */
public class SecurePreferences {

	private static final String KEY_CIPHER = "AES/ECB/PKCS5Padding";
	private static final String VALUE_CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private SharedPreferences mPreferences;
	private SecretKeySpec mKey;
	private boolean mEncryptKeys;

	public SecurePreferences(Context context, String preference_name, String secure_key, boolean encrypt_keys) {
		mPreferences = context.getSharedPreferences(preference_name, Context.MODE_PRIVATE);
		mEncryptKeys = encrypt_keys;
		try {
			// SHA-256 yields 32 bytes whatever the secret's length, which gives a 256-bit AES key.
			byte[] key_bytes = MessageDigest.getInstance("SHA-256").digest(secure_key.getBytes("UTF-8"));
			mKey = new SecretKeySpec(key_bytes, "AES");
		} catch (Exception e) {
			// The checked exceptions become an unchecked one, so construction fails instead of
			// leaving mKey unset.
			throw new IllegalStateException(e);
		}
	}

	public void put(String key, String value) {
		mPreferences.edit().putString(toStoredKey(key), encryptValue(value)).commit();
	}

	// null when the key is absent or its value can't be decrypted
	public String getString(String key) {
		String stored = mPreferences.getString(toStoredKey(key), null);
		return stored == null ? null : decryptValue(stored);
	}

	public void clear() {
		mPreferences.edit().clear().commit();
	}

	// the same key always gives the same stored key, so it can be looked up again
	private String toStoredKey(String key) {
		if (!mEncryptKeys)
			return key;
		try {
			Cipher cipher = Cipher.getInstance(KEY_CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, mKey);
			// NO_WRAP keeps the Base64 text on one line, because it is used as a preference key.
			return Base64.encodeToString(cipher.doFinal(key.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String encryptValue(String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(VALUE_CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
			// Stored layout: the 16 IV bytes, then the ciphertext. A 5-byte value pads to one
			// 16-byte block, giving 32 bytes and 44 Base64 characters.
			byte[] stored = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(stored, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String decryptValue(String stored_value) {
		try {
			byte[] stored = Base64.decode(stored_value, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(VALUE_CIPHER);
			// Reads the first 16 bytes back as the IV and decrypts the rest, the reverse of
			// encryptValue's layout.
			cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(stored, 0, IV_LENGTH));
			return new String(cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
