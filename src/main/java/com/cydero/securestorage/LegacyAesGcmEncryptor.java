/*
 * Encrypts and decrypts byte arrays with AES-256-GCM using raw key bytes kept in app-private
 * SharedPreferences instead of the Keystore. Both entry points get the key through
 * getOrCreateAppKey, which creates and persists it on first use. Both use one format: a 12-byte
 * random IV followed by the ciphertext and its 16-byte tag.
 */
package com.cydero.securestorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryptor that uses a randomly generated AES key stored
 * in SharedPreferences. It does not use hardware-backed keys.
 */
class LegacyAesGcmEncryptor {

    private static final String PREFS = "solrolor_legacy_crypto_prefs";
    private static final String KEY_NAME = "legacy_aes_key";
    private static final int KEY_SIZE_BITS = 256;
    /**
     * 32 bytes of random key material, Base64-encoded when stored.
     */
    private static final int KEY_SIZE_BYTES = KEY_SIZE_BITS / 8;
    private static final int GCM_TAG_LENGTH_BITS = 128;
    private static final int IV_LENGTH_BYTES = 12;

    public LegacyAesGcmEncryptor() {}

    public static byte[] encrypt(Context context, byte[] data)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey key = getOrCreateAppKey(context);

        byte[] iv = new byte[IV_LENGTH_BYTES];
        // A fresh random IV on each call, since a GCM IV must not repeat under one key; it travels
        // in clear as the output prefix.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, spec);

        byte[] ciphertext = cipher.doFinal(data);

        // Example: 10 input bytes give 12 + 10 + 16 = 38 output bytes.
        ByteBuffer buffer = ByteBuffer.allocate(iv.length + ciphertext.length);
        buffer.put(iv);
        buffer.put(ciphertext);
        return buffer.array();
    }

    public static byte[] decrypt(Context context, byte[] data)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Data shorter than 12 bytes makes buffer.get(iv) throw BufferUnderflowException; a wrong
        // key or altered bytes fail tag checking in doFinal.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        byte[] iv = new byte[IV_LENGTH_BYTES];
        buffer.get(iv);
        byte[] ciphertext = new byte[buffer.remaining()];
        buffer.get(ciphertext);

        // When no key is stored yet this creates a fresh one, and data encrypted under any earlier
        // key then fails authentication in doFinal.
        SecretKey key = getOrCreateAppKey(context);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
        cipher.init(Cipher.DECRYPT_MODE, key, spec);

        return cipher.doFinal(ciphertext);
    }

    /**
     * The key is stored Base64-encoded in private preferences. Removing that entry makes all
     * earlier output undecryptable. Synchronized so that callers racing for the first key all get
     * the one that is stored.
     */
    private static synchronized SecretKey getOrCreateAppKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_NAME, null);
        // A stored key always wins, so every call after the first uses the same bytes.
        if (stored != null) {
            byte[] raw = Base64.decode(stored, Base64.DEFAULT);
            return new SecretKeySpec(raw, "AES");
        }

        byte[] raw = new byte[KEY_SIZE_BYTES];
        new SecureRandom().nextBytes(raw);
        // NO_WRAP keeps the stored value on one line, and decoding with DEFAULT still accepts it.
        String encoded = Base64.encodeToString(raw, Base64.NO_WRAP);
        // commit() writes before the key is used, so no output outlives a key that was never stored.
        prefs.edit().putString(KEY_NAME, encoded).commit();
        return new SecretKeySpec(raw, "AES");
    }
}
