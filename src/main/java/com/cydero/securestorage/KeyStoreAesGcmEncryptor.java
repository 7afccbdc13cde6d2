/*
 * Encrypts and decrypts byte arrays with AES-256-GCM under a key generated in and held by the
 * Android Keystore, named by an alias built from the package name. init must run first: it records
 * the alias and loads or creates the key, and each public call throws IllegalStateException until
 * then. Encryption lets the Keystore choose a random 12-byte IV and prefixes it to the ciphertext,
 * and decryption splits that prefix back off. The key handle is cached in a static field guarded
 * by a shared lock, so once it is non-null later calls reuse it.
 */
package com.cydero.securestorage;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class KeyStoreAesGcmEncryptor {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * The size applies only when a key is generated, so changing it affects only aliases that do
     * not exist yet; an existing key keeps the size it was created with.
     */
    private static final int KEY_SIZE_BITS = 256;
    private static final int GCM_TAG_LENGTH_BITS = 128;
    /**
     * Nonce length that the decrypt path assumes when splitting input; encryptKeystore rejects any
     * Keystore-chosen IV of another length so both sides agree.
     */
    private static final int IV_LENGTH_BYTES = 12;
    private static final String KEY_ALIAS_PREFIX = "solrolor_secure_storage_key_";
    /**
     * Null until init runs, and being null is what ensureAliasInitialized tests; set once and
     * never replaced, so later init calls with other contexts keep the first alias.
     */
    private static String keyAlias;
    private static Context appContext;
    /**
     * Keystore key handle reused across calls once loaded; written only inside the lock.
     */
    private static javax.crypto.SecretKey cachedKey;
    private static final Object lock = new Object();

    public static byte[] decrypt(byte[] input)
            throws IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        // The initialization check runs before the null check, so even a null input throws
        // IllegalStateException when init has not been called.
        ensureAliasInitialized();
        if (input == null) {
            return null;
        }
        return decryptKeystore(input);
    }

    private static byte[] decryptKeystore(byte[] input)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Input of 12 bytes or fewer cannot hold an IV plus any ciphertext and yields null instead
        // of an exception; altered input, or input made under another key, fails tag verification
        // in doFinal and throws.
        if (input == null || input.length <= IV_LENGTH_BYTES) {
            return null;
        }

        SecretKey key = getOrCreateKey();

        // Layout written by encryptKeystore: the first 12 bytes are the IV, and everything after
        // is ciphertext with the 16-byte GCM tag at its end.
        ByteBuffer buffer = ByteBuffer.wrap(input);
        byte[] iv = new byte[IV_LENGTH_BYTES];
        buffer.get(iv);
        byte[] ciphertext = new byte[buffer.remaining()];
        buffer.get(ciphertext);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
        // The stored IV has to be passed explicitly here; only encryption may leave the IV to the
        // Keystore.
        cipher.init(Cipher.DECRYPT_MODE, key, spec);

        return cipher.doFinal(ciphertext);
    }

    public static byte[] encrypt(byte[] input)
            throws IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        ensureAliasInitialized();
        if (input == null) {
            return null;
        }
        return encryptKeystore(input);
    }

    private static byte[] encryptKeystore(byte[] input)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        ensureAliasInitialized();

        if (input == null) {
            return null;
        }

        SecretKey key = getOrCreateKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied because the key requires randomized encryption, so the Keystore
        // generates a fresh random IV on each init, read back below with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] iv = cipher.getIV();
        byte[] ciphertext = cipher.doFinal(input);

        // Checked because decryptKeystore splits at a fixed 12 bytes; an IV of another length
        // would produce output it could not parse.
        if (iv.length != IV_LENGTH_BYTES) {
            throw new IllegalStateException("Unexpected IV length: " + iv.length);
        }

        // Example: a 5-byte input gives 5 bytes of ciphertext plus a 16-byte tag, so the result is
        // 12 + 21 = 33 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(iv.length + ciphertext.length);
        buffer.put(iv);
        buffer.put(ciphertext);
        return buffer.array();
    }

    /**
     * Guard shared by every entry point; keyAlias is set only by init.
     */
    private static void ensureAliasInitialized() {
        if (keyAlias != null) {
            return;
        }
        throw new IllegalStateException("KeyStoreAesGcmEncryptor not initialized. Call init(Context) once from Unity before using encrypt/decrypt.");
    }

    private static javax.crypto.SecretKey getOrCreateKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        synchronized (lock) {
            ensureAliasInitialized();
            // The first caller loads or creates the key, and the lock keeps concurrent first
            // callers from generating two keys under the same alias.
            if (cachedKey == null) {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
                // The Android Keystore has to be loaded, with a null parameter, before alias
                // lookups work.
                keyStore.load(null);

                // An alias left by an earlier run is reused, so data encrypted then stays
                // decryptable; a key is generated only when the alias is absent.
                if (!keyStore.containsAlias(keyAlias)) {
                    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
                    // Requiring randomized encryption is why the encrypt path must not supply its
                    // own IV.
                    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                            keyAlias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(KEY_SIZE_BITS)
                            .setRandomizedEncryptionRequired(true)
                            .build();
                    generator.init(spec);
                    generator.generateKey();
                }

                // Returns a handle to the Keystore entry rather than raw key bytes; the cast
                // assumes the alias holds a secret key.
                cachedKey = (javax.crypto.SecretKey) keyStore.getKey(keyAlias, null);
            }
            return cachedKey;
        }
    }

    public static void init(Context context)
            throws IOException,
            InvalidAlgorithmParameterException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        synchronized (lock) {
            // Only the first call sets the alias, and it keeps the application context rather than
            // the context passed in.
            if (keyAlias == null) {
                appContext = context.getApplicationContext();
                keyAlias = KEY_ALIAS_PREFIX + context.getPackageName();
            }
        }

        // Loads or creates the key right away, so Keystore failures surface from init instead of
        // from the first encrypt or decrypt.
        getOrCreateKey();
    }
}
