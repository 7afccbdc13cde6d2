/*
 * Checks two AES-GCM helpers under Robolectric. The keystore-backed one must first be initialised
 * with a context, which creates a key under a fixed alias, and then encrypts and decrypts byte
 * arrays. The legacy one takes a context on every call and keeps its key in shared preferences.
 * Each test starts from reset statics, so the order of init and use matters only within one test.
 */
package com.cydero.securestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import device.keystore.AndroidKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.AEADBadTagException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreAesGcmEncryptorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] plain = "hello".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        // Clearing both statics returns the encryptor to its pre-init state. A test that skips
        // init then sees IllegalStateException, and a key cached by an earlier test cannot hide a
        // keystore lookup.
        ReflectionHelpers.setStaticField(KeyStoreAesGcmEncryptor.class, "keyAlias", null);
        ReflectionHelpers.setStaticField(KeyStoreAesGcmEncryptor.class, "cachedKey", null);
    }

    @Test
    public void encryptThenDecryptReturnsTheInputAndATamperedCiphertextFails() throws Exception {
        KeyStoreAesGcmEncryptor.init(context);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertNotNull(keyStore.getKey("solrolor_secure_storage_key_com.cydero.monopolygo", null));

        byte[] sealed = KeyStoreAesGcmEncryptor.encrypt(plain);
        // 33 bytes: a 12-byte GCM nonce, 5 bytes of ciphertext for the five bytes of "hello", and
        // a 16-byte tag.
        assertEquals(12 + 5 + 16, sealed.length);
        assertArrayEquals(plain, KeyStoreAesGcmEncryptor.decrypt(sealed));

        // Flipping one bit at index 14, past the first 12 bytes, alters authenticated data, so the
        // tag check fails instead of returning changed plaintext.
        sealed[14] ^= 1;
        assertThrows(AEADBadTagException.class, () -> KeyStoreAesGcmEncryptor.decrypt(sealed));
    }

    @Test
    public void theKeyOfTheAliasSurvivesAReloadAndShortInputDecryptsToNull() throws Exception {
        KeyStoreAesGcmEncryptor.init(context);
        byte[] sealed = KeyStoreAesGcmEncryptor.encrypt(plain);
        // Dropping the cached key forces decrypt to fetch the key by its alias again, which shows
        // the key kept in the keystore is the one that sealed the data.
        ReflectionHelpers.setStaticField(KeyStoreAesGcmEncryptor.class, "cachedKey", null);
        assertArrayEquals(plain, KeyStoreAesGcmEncryptor.decrypt(sealed));
        // Twelve bytes leave no room for ciphertext or tag, and decrypt answers null rather than
        // throwing.
        assertNull(KeyStoreAesGcmEncryptor.decrypt(new byte[12]));
        assertNull(KeyStoreAesGcmEncryptor.encrypt(null));
    }

    @Test
    public void useBeforeInitFails() {
        assertThrows(IllegalStateException.class, () -> KeyStoreAesGcmEncryptor.encrypt(plain));
        // decrypt(null) still throws IllegalStateException, so the init check runs before any
        // input check.
        assertThrows(IllegalStateException.class, () -> KeyStoreAesGcmEncryptor.decrypt(null));
        assertThrows(IllegalArgumentException.class, () -> KeyStoreAesGcmEncryptor.init(null));
    }

    @Test
    public void legacyEncryptorKeepsItsKeyInPreferences() throws Exception {
        byte[] sealed = LegacyAesGcmEncryptor.encrypt(context, plain);
        assertNotNull(context.getSharedPreferences("solrolor_legacy_crypto_prefs", Context.MODE_PRIVATE)
                .getString("legacy_aes_key", null));
        assertArrayEquals(plain, LegacyAesGcmEncryptor.decrypt(context, sealed));

        // Clearing the preferences loses the stored key, so decrypt works with a different key and
        // the tag check fails.
        context.getSharedPreferences("solrolor_legacy_crypto_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        assertThrows(AEADBadTagException.class, () -> LegacyAesGcmEncryptor.decrypt(context, sealed));
    }

    @Test
    public void legacyEncryptorsRacingForTheFirstKeyAllUseOne() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(8);
        // The barrier releases all eight tasks at once so they race to create the first key. Every
        // result decrypts afterwards only if all of them sealed with one stored key; a second key
        // would make some decrypts fail.
        CyclicBarrier together = new CyclicBarrier(8);
        List<Future<byte[]>> sealed = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            sealed.add(threads.submit(() -> {
                together.await();
                return LegacyAesGcmEncryptor.encrypt(context, plain);
            }));
        }
        for (Future<byte[]> each : sealed) {
            assertArrayEquals(plain, LegacyAesGcmEncryptor.decrypt(context, each.get()));
        }
        threads.shutdown();
    }
}
