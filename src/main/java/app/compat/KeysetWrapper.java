/*
 * Groups unrelated behaviours in one class, chosen by the int kind that each constructor sets,
 * with target holding the object that kind works on. Each method casts target to the type it
 * expects (KeysetData, KeysetBuilder, KeyTypeHandler, TimeSource, File or ParcelFileDescriptor,
 * EanEncoder, ActionMenuView or a WebView provider factory), so a call on an instance built for
 * another kind ends in a ClassCastException. The keyset path reads or builds a KeysetData, wraps
 * it as kind 19, and validates it in getPrimitive before building one primitive per enabled key.
 * The SNTP path sends a request, decodes the reply with readTimestamp and checks it with
 * validateNtpResponse before computing the clock offset.
 */
package app.compat;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.play.core.integrity.au;
import com.google.android.play.core.integrity.ba;
import com.google.android.play.core.integrity.bp;
import com.google.android.play.core.integrity.bu;
import com.google.crypto.tink.shaded.protobuf.a_2;
import com.google.crypto.tink.shaded.protobuf.f0_2;
import com.google.crypto.tink.shaded.protobuf.i;
import com.google.crypto.tink.shaded.protobuf.j_2;
import com.google.crypto.tink.shaded.protobuf.m_2;
import com.google.crypto.tink.shaded.protobuf.r_2;
import com.google.crypto.tink.shaded.protobuf.x_2;
import com.google.protobuf.s1_2;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

import barcode.BarcodeWriter;
import boundary.BoundaryReflection;
import clock.TimeSource;
import common.EntryTable;
import common.InputHelper;
import common.StringUtils;
import ean.EanEncoder;
import emoji.TextViewHelper;
import factory.KeyGenerator;
import format.TextBuilder;
import inject.CachedProvider;
import integrity.ClientFactory;
import integrity.Components;
import integrity.IntegrityProvider;
import keydata.EncryptedKeysetData;
import keydata.KeyEntry;
import keydata.KeyMaterial;
import keydata.KeyStatus;
import keydata.KeyTemplateData;
import keydata.KeysetBuilder;
import keydata.KeysetData;
import keydata.MaterialType;
import keydata.PrefixType;
import keys.Decrypter;
import keys.KeyTypeHandler;
import keyset.KeyRegistry;
import keyset.KeysetUtil;
import keyset.OutputPrefixes;
import keyset.PrefixKey;
import keyset.PrimitiveAdapter;
import keyset.PrimitiveEntry;
import matrix.ModuleMatrix;
import menu.MenuCallback;
import menu.MenuContainer;
import menuhost.ToolbarCallbacks;
import ntp.NtpResult;
import ntp.NtpSetting;
import sntp.NtpResponseException;
import support.ErrorReporter;
import support.WorkerThreadFactory;
import webview.ProviderFactoryAdapter;

public final class KeysetWrapper implements MenuCallback, MenuItemClickListener, IntegrityProvider, ProviderFactoryAdapter, BarcodeWriter {
    /**
     * Set once by a constructor and read by openChannel and toString to pick a branch; values used
     * here are 2, 3, 4, 11, 12, 17, 18 and 19, plus whatever the two int-taking constructors
     * receive.
     */
    public final int kind;
    /**
     * Not final, so the held object can be replaced after construction; its runtime type must
     * match what the methods for this kind cast it to.
     */
    public Object target;

    /**
     * The same contextHolder and default components feed both au and bp, and the single bpProvider
     * object is passed to both bu and ba, so they depend on one provider instance; target ends up
     * as the CachedProvider around ba.
     */
    public KeysetWrapper(Context context) {
        this.kind = 11;
        androidx.emoji2.text.l_2 contextHolder = new androidx.emoji2.text.l_2(context, 1);
        CachedProvider clientProvider = CachedProvider.of(ClientFactory.INSTANCE);
        com.google.android.play.core.integrity.o components = Components.DEFAULT;
        au auComponent = new au(contextHolder, components);
        CachedProvider bpProvider = CachedProvider.of(new bp(contextHolder, clientProvider, auComponent, components));
        CachedProvider buProvider = CachedProvider.of(new bu(bpProvider));
        this.target = CachedProvider.of(new ba(bpProvider, buProvider));
    }

    public KeysetWrapper(EditText editText) {
        this.kind = 2;
        this.target = new InputHelper(editText);
    }

    public KeysetWrapper(TextView textView) {
        this.kind = 3;
        this.target = new TextViewHelper(textView);
    }

    /**
     * Only the time source is kept; requestNtpTime hands it to each NtpResult it builds.
     */
    public KeysetWrapper(TimeSource timeSource, final NtpSetting fromNtpSource, NtpSetting fallbackSource) {
        this.kind = 12;
        this.target = timeSource;
    }

    /**
     * Kind 13 leaves target null, kind 17 gets the EanEncoder that encode delegates to, and every
     * other kind gets an empty LinkedHashSet.
     */
    public KeysetWrapper(int kind) {
        this.kind = kind;
        switch (kind) {
            case 13:
                return;
            case 17:
                this.target = new EanEncoder(0);
                return;
            default:
                this.target = new LinkedHashSet();
                return;
        }
    }

    /**
     * Zero core threads, up to Integer.MAX_VALUE threads and a SynchronousQueue that stores
     * nothing, so each task goes to an idle thread or starts a new one; idle threads end after 60
     * seconds.
     */
    public KeysetWrapper(WorkerThreadFactory threadFactory) {
        this.kind = 4;
        this.target = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    /**
     * The handler is accepted only if cls is a key of its primitiveFactories map or is Void.class;
     * otherwise an IllegalArgumentException naming both is thrown.
     */
    public KeysetWrapper(KeyTypeHandler keyManager, Class cls) {
        this.kind = 18;
        if (keyManager.primitiveFactories.keySet().contains(cls) || Void.class.equals(cls)) {
            this.target = keyManager;
            return;
        }
        throw new IllegalArgumentException("Given internalKeyMananger " + keyManager.toString() + " does not support primitive class " + cls.getName());
    }

    /**
     * No checks; readKeyset and withNewKeyset use it with a KeysetData and kind 19.
     */
    public KeysetWrapper(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    // Rejects replies from unsynchronized or untrusted NTP servers.
    public static void validateNtpResponse(byte unsynchronizedLeapValue, byte lastVersionValue, int stratumValue, long transmitTimestampValue) throws NtpResponseException {
        // requestNtpTime passes the leap indicator here; value 3 is the NTP alarm state.
        if (unsynchronizedLeapValue == 3) {
            throw new NtpResponseException("unsynchronized server");
        }
        // requestNtpTime passes the low three bits of the header byte (the NTP mode field) as this
        // argument, so only replies with mode 4 or 5 pass.
        if (lastVersionValue != 4 && lastVersionValue != 5) {
            throw new NtpResponseException(StringUtils.prefixed(lastVersionValue, "untrusted mode: "));
        }
        // Stratum must lie in 1..15; 0 and 16..255 are refused.
        if (stratumValue == 0 || stratumValue > 15) {
            throw new NtpResponseException(StringUtils.prefixed(stratumValue, "untrusted stratum: "));
        }
        // This is the transmit time already converted by readTimestamp to Unix milliseconds, so
        // only a converted value of exactly zero is refused.
        if (transmitTimestampValue == 0) {
            throw new NtpResponseException("zero transmitTime");
        }
    }

    // Reads a big-endian unsigned 32-bit value.
    public static long readUint32(int offset, byte[] ntpMessage) {
        // Needs offset + 3 inside the array, else ArrayIndexOutOfBoundsException; each byte is
        // read sign-extended into an int.
        int byte0 = ntpMessage[offset];
        int byte1 = ntpMessage[offset + 1];
        int byte2 = ntpMessage[offset + 2];
        int byte3 = ntpMessage[offset + 3];
        // Turns a negative byte back into 128..255, e.g. 0xFF reads as -1, and (-1 & 127) + 128 =
        // 255.
        if ((byte0 & 128) == 128) {
            byte0 = (byte0 & Byte.MAX_VALUE) + 128;
        }
        long value0 = byte0;
        if ((byte1 & 128) == 128) {
            byte1 = (byte1 & Byte.MAX_VALUE) + 128;
        }
        long value1 = byte1;
        if ((byte2 & 128) == 128) {
            byte2 = (byte2 & Byte.MAX_VALUE) + 128;
        }
        long value2 = byte2;
        if ((byte3 & 128) == 128) {
            byte3 = (byte3 & Byte.MAX_VALUE) + 128;
        }
        // value0 to value2 are longs, so the shifts cannot reach the sign bit; the result lies in
        // 0..4294967295, e.g. bytes 01 00 00 02 give 16777218.
        return ((value0 << 24) + (value1 << 16) + (value2 << 8)) + byte3;
    }

    // Converts an NTP timestamp (seconds since 1900 plus a 32-bit fraction) to Unix milliseconds.
    public static long readTimestamp(int offset, byte[] ntpMessage) {
        // The 32-bit fraction is scaled to milliseconds and truncated, e.g. 2147483648 (half a
        // second) gives 500.
        long fraction = (readUint32(offset + 4, ntpMessage) * 1000) / 4294967296L;
        // 2208988800 seconds separate 1900 from 1970, so times before 1970 come out negative; the
        // largest product, about 4.3e12, fits in a long.
        return (((readUint32(offset, ntpMessage) - 2208988800L) * 1000) + fraction);
    }

    // Random non-zero key id with the sign bit cleared.
    public static int randomKeyId() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[4];
        int keyId = 0;
        while (keyId == 0) {
            secureRandom.nextBytes(bytes);
            // bytes[0] fills the top byte masked with 127, so the sign bit is clear and results
            // lie in 1..Integer.MAX_VALUE; the loop repeats only when all 31 bits came out zero.
            keyId = ((bytes[3] & 255) << 0) | ((bytes[1] & 255) << 16) | ((bytes[0] & Byte.MAX_VALUE) << 24) | ((bytes[2] & 255) << 8);
        }
        return keyId;
    }

    public static final KeysetWrapper readKeyset(InputHelper reader, Decrypter aead) throws f0_2, CharConversionException, FileNotFoundException, GeneralSecurityException {
        // A parse failure (f0_2) at this step reaches the caller, unlike the one caught below.
        EncryptedKeysetData encrypted = EncryptedKeysetData.parseFrom(reader.read(), r_2.a());
        // Empty ciphertext is passed to s1_2.t with the message, and null is returned if that call
        // returns.
        if (encrypted.getCiphertext().size() == 0) {
            s1_2.t("empty keyset");
            return null;
        }
        try {
            // Decrypts with an empty array as associated data, then parses the plaintext as a
            // KeysetData.
            KeysetData keyset = KeysetData.parseFrom(aead.decrypt(encrypted.getCiphertext().g(), new byte[0]), r_2.a());
            // A keyset with zero keys throws rather than returning null.
            if (keyset.getKeyCount() <= 0) {
                throw new GeneralSecurityException("empty keyset");
            }
            return new KeysetWrapper(keyset, 19);
        } 
        catch (f0_2 e) {
            s1_2.t("invalid keyset, corrupted key material");
            return null;
        }
    }

    public FileChannel openChannel() throws IOException {
        // Kind 8 expects a File; any other kind expects a ParcelFileDescriptor.
        switch (this.kind) {
            case 8:
                return new FileInputStream((File)this.target).getChannel();
            default:
                ParcelFileDescriptor fd = (ParcelFileDescriptor) this.target;
                // getStatSize returns -1 when the descriptor is not a regular file; for a file,
                // AutoCloseInputStream takes over the descriptor and closes it with the stream.
                if (fd.getStatSize() != -1) {
                    return new ParcelFileDescriptor.AutoCloseInputStream(fd).getChannel();
                }
                FileChannel localChannel = null;
                // The descriptor is closed before being passed to s1_2.s with the message; null is
                // returned if that call returns.
                fd.close();
                s1_2.s(fd, "Not a file: ");
                return localChannel;
        }
    }

    // UPC-A is encoded by the wrapped writer with a leading zero.
    @Override
    public ModuleMatrix encode(String contents, int format, EnumMap hints) {
        // Only format 15 is accepted; the contents go to the EanEncoder with format 8 and the same
        // hints, e.g. "12345678901" becomes "012345678901".
        if (format == 15) {
            return ((EanEncoder) this.target).encode("0".concat(String.valueOf(contents)), 8, hints);
        }
        // Any other format goes to ErrorReporter.fail, and null is returned if that call returns.
        ErrorReporter.fail("Can only encode UPC-A, but got ".concat(TextBuilder.nameOf(format)));
        return null;
    }

    /**
     * Locks this, the same monitor as hasKeyId and newKey; a keyset with zero keys throws,
     * otherwise it goes into a new kind-19 wrapper while this instance keeps its builder.
     */
    public synchronized KeysetWrapper withNewKeyset() throws GeneralSecurityException {
        KeysetData keyset = (KeysetData) ((KeysetBuilder) this.target).build();
        if (keyset.getKeyCount() <= 0) {
            throw new GeneralSecurityException("empty keyset");
        }
        return new KeysetWrapper(keyset, 19);
    }

    public Object getPrimitive(Class cls) throws GeneralSecurityException {
        Class inputClass;
        // Without an adapter registered for cls, GeneralSecurityException is thrown before the
        // keyset is read; otherwise two passes follow, one to validate the keys and one to build
        // the EntryTable the adapter wraps.
        PrimitiveAdapter adapter = (PrimitiveAdapter) KeyRegistry.wrappers.get(cls);
        if (adapter == null) {
            inputClass = null;
        } else {
            inputClass = adapter.getInputClass();
        }
        if (inputClass != null) {
            KeysetData keyset = (KeysetData) this.target;
            int marker = KeysetUtil.marker;
            int primaryKeyId = keyset.getPrimaryKeyId();
            int enabledCount = 0;
            boolean hasPrimary = false;
            boolean allPublic = true;
            // Keys that are not ENABLED are skipped without any check.
            for (KeyEntry key : (List<KeyEntry>) keyset.getKeyList()) {
                if (key.getStatus() == KeyStatus.ENABLED) {
                    if (key.hasKeyData()) {
                        if (key.getPrefixType() == PrefixType.UNKNOWN_PREFIX) {
                            throw new GeneralSecurityException(String.format("key %d has unknown prefix", Integer.valueOf(key.getKeyId())));
                        } else if (key.getStatus() == KeyStatus.UNKNOWN_STATUS) {
                            throw new GeneralSecurityException(String.format("key %d has unknown status", Integer.valueOf(key.getKeyId())));
                        } else {
                            if (key.getKeyId() == primaryKeyId) {
                                // A second enabled key carrying the primary id ends the call with
                                // s1_2.t and null.
                                if (hasPrimary) {
                                    s1_2.t("keyset contains multiple primary keys");
                                    return null;
                                }
                                hasPrimary = true;
                            }
                            // allPublic stays true only if every enabled key is ASYMMETRIC_PUBLIC.
                            if (key.getKeyData().getMaterialType() != MaterialType.ASYMMETRIC_PUBLIC) {
                                allPublic = false;
                            }
                            enabledCount++;
                        }
                    } else {
                        throw new GeneralSecurityException(String.format("key %d has no key data", Integer.valueOf(key.getKeyId())));
                    }
                }
            }
            // With at least one enabled key, the keyset passes if it has an enabled primary or all
            // enabled keys are public; e.g. two enabled public keys whose ids differ from the
            // primary id pass, while one enabled SYMMETRIC non-primary key gives null.
            if (enabledCount == 0) {
                s1_2.t("keyset must contain at least one ENABLED key");
                return null;
            } else if (hasPrimary || allPublic) {
                // primitiveClass is taken from the table as built here and later compared with the
                // adapter's input class.
                EntryTable entryTable = new EntryTable(inputClass, 23);
                Class primitiveClass = (Class) entryTable.primitiveClass;
                for (KeyEntry key : (List<KeyEntry>) keyset.getKeyList()) {
                    if (key.getStatus() == KeyStatus.ENABLED) {
                        // Each enabled key becomes a primitive of inputClass built from its type
                        // URL and serialized value.
                        Object primitive = KeyRegistry.getPrimitive(key.getKeyData().getTypeUrl(), key.getKeyData().getValue(), inputClass);
                        ConcurrentHashMap entries = (ConcurrentHashMap) entryTable.entries;
                        if (key.getStatus() != KeyStatus.ENABLED) {
                            s1_2.t("only ENABLED key is allowed");
                            return null;
                        }
                        byte[] prefix;
                        // Branches on the ordinal, so reordering PrefixType constants changes the
                        // mapping. ByteBuffer writes big-endian, so ordinal 1 with key id 258
                        // gives 01 00 00 01 02; ordinals 2 and 4 lead with 00; ordinal 3 uses
                        // OutputPrefixes.RAW; any other gives null.
                        switch (key.getPrefixType().ordinal()) {
                            case 1:
                                ByteBuffer allocate = ByteBuffer.allocate(5);
                                allocate.put((byte)1);
                                allocate.putInt(key.getKeyId());
                                prefix = allocate.array();
                                break;
                            case 2:
                                ByteBuffer allocate2 = ByteBuffer.allocate(5);
                                allocate2.put((byte)0);
                                allocate2.putInt(key.getKeyId());
                                prefix = allocate2.array();
                                break;
                            case 3:
                                prefix = OutputPrefixes.RAW;
                                break;
                            case 4:
                                ByteBuffer allocate3 = ByteBuffer.allocate(5);
                                allocate3.put((byte)0);
                                allocate3.putInt(key.getKeyId());
                                prefix = allocate3.array();
                                break;
                            default:
                                s1_2.t("unknown output prefix type");
                                return null;
                        }
                        PrimitiveEntry entry = new PrimitiveEntry(primitive, prefix, key.getStatus(), key.getPrefixType());
                        ArrayList arrayList = new ArrayList();
                        arrayList.add(entry);
                        PrefixKey prefixKey = new PrefixKey(entry.getIdentifier());
                        // Each prefix maps to an unmodifiable list; if one already existed it is
                        // replaced by a copy with the new entry appended, so keys sharing a prefix
                        // stay in keyset order, e.g. a second key with prefix P yields [first,
                        // second].
                        List list = (List) entries.put(prefixKey, Collections.unmodifiableList(arrayList));
                        if (list != null) {
                            ArrayList arrayList2 = new ArrayList();
                            arrayList2.addAll(list);
                            arrayList2.add(entry);
                            entries.put(prefixKey, Collections.unmodifiableList(arrayList2));
                        }
                        // The primary must be ENABLED and already listed under its identifier,
                        // which the put above ensures; otherwise ErrorReporter.fail is called and
                        // null returned if it returns.
                        if (key.getKeyId() == keyset.getPrimaryKeyId()) {
                            if (entry.status == KeyStatus.ENABLED) {
                                if (!entryTable.getEntries(entry.getIdentifier()).isEmpty()) {
                                    entryTable.primary = entry;
                                } else {
                                    ErrorReporter.fail("the primary entry cannot be set to an entry which is not held by this primitive set");
                                    return null;
                                }
                            } else {
                                ErrorReporter.fail("the primary entry has to be ENABLED");
                                return null;
                            }
                        }
                    }
                }
                // The adapter is fetched again and must take exactly the table's primitiveClass; a
                // mismatch or a missing adapter throws.
                PrimitiveAdapter wrapper = (PrimitiveAdapter) KeyRegistry.wrappers.get(cls);
                if (wrapper != null) {
                    if (wrapper.getInputClass().equals(primitiveClass)) {
                        return wrapper.wrap(entryTable);
                    }
                    throw new GeneralSecurityException("Wrong input primitive class, expected " + wrapper.getInputClass() + ", got " + primitiveClass);
                }
                throw new GeneralSecurityException("No wrapper found for ".concat(primitiveClass.getName()));
            } else {
                s1_2.t("keyset doesn't contain a valid primary key");
                return null;
            }
        } else {
            throw new GeneralSecurityException("No wrapper found for ".concat(cls.getName()));
        }
    }

    public synchronized boolean hasKeyId(int keyId) {
        // Linear scan of the builder's current keyset; true on the first matching id.
        Iterator it = Collections.unmodifiableList(((KeysetData) ((KeysetBuilder) this.target).keyset).getKeyList()).iterator();
        while (it.hasNext()) {
            if (((KeyEntry) it.next()).getKeyId() == keyId) {
                return true;
            }
        }
        return false;
    }

    public KeyEntry newKey(KeyTemplateData template) throws GeneralSecurityException {
        synchronized (this) {
            // The key data comes from the template, then random ids are drawn until one is absent
            // from the builder's keyset; the inner block takes the same monitor again, which Java
            // allows, and the returned ENABLED entry is not added to the builder here.
            KeyMaterial keyData = KeyRegistry.newKeyData(template);
            synchronized (this) {
                int randomKeyId = randomKeyId();
                while (hasKeyId(randomKeyId)) {
                    randomKeyId = randomKeyId();
                }
                PrefixType prefixType = template.getPrefixType();
                // A template with UNKNOWN_PREFIX yields a TINK-prefixed key.
                if (prefixType == PrefixType.UNKNOWN_PREFIX) {
                    prefixType = PrefixType.TINK;
                }
                x_2 builder = KeyEntry.newBuilder();
                builder.c();
                KeyEntry.setKeyData((KeyEntry) builder.b, keyData);
                builder.c();
                KeyEntry.setKeyId((KeyEntry) builder.b, randomKeyId);
                builder.c();
                KeyEntry.setEnabled((KeyEntry) builder.b);
                builder.c();
                KeyEntry.setPrefixType((KeyEntry) builder.b, prefixType);
                return (KeyEntry) builder.a();
            }
        }
    }

    public KeyMaterial serialize(j_2 serializedFormat) throws GeneralSecurityException {
        // Needs a kind-18 instance; the format is parsed, validated and turned into a key, whose
        // bytes become the value of the returned KeyMaterial along with the handler's type URL.
        KeyTypeHandler keyType = (KeyTypeHandler) this.target;
        try {
            KeyGenerator generator = keyType.keyFactory();
            a_2 format = generator.parseFormat(serializedFormat);
            generator.validateFormat(format);
            a_2 key = (a_2) generator.createKey(format);
            x_2 builder = KeyMaterial.newBuilder();
            String typeUrl = keyType.getKeyType();
            builder.c();
            KeyMaterial.setTypeUrl((KeyMaterial) builder.b, typeUrl);
            i value;
            try {
                // Writes into an array of exactly the size the key reports; unused room afterwards
                // throws IllegalStateException, and an IOException becomes a RuntimeException.
                int size = key.a();
                byte[] bytes = new byte[size];
                m_2 output = new m_2(bytes, size);
                key.d(output);
                if (output.c - output.d != 0) {
                    throw new IllegalStateException("Did not write as much data as expected.");
                }
                value = new i(bytes);
            } catch (IOException e) {
                throw new RuntimeException(key.b("ByteString"), e);
            }
            builder.c();
            KeyMaterial.setValue((KeyMaterial) builder.b, value);
            MaterialType materialType;
            // keyKind 5 or 6 gives REMOTE; every other value gives SYMMETRIC.
            switch (keyType.keyKind) {
                case 5:
                case 6:
                    materialType = MaterialType.REMOTE;
                    break;
                default:
                    materialType = MaterialType.SYMMETRIC;
                    break;
            }
            builder.c();
            KeyMaterial.setMaterialType((KeyMaterial) builder.b, materialType);
            return (KeyMaterial) builder.a();
        } catch (f0_2 e2) {
            throw new GeneralSecurityException("Unexpected proto", e2);
        }
    }

    // Sends one SNTP client request and computes the clock offset from the reply.
    public NtpResult requestNtpTime(String host, Long timeoutMillis) throws IOException {
        DatagramSocket socket = null;
        NtpResult result;
        try {
            // The socket is closed on both the normal and the failing path, and exceptions are
            // rethrown unchanged.
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            // The timeout is truncated to int and bounds the blocking receive below.
            socket.setSoTimeout(timeoutMillis.intValue());
            byte[] request = new byte[48];
            DatagramPacket packet = new DatagramPacket(
                request, 
                48, 
                address, 
                123
            );
            // leap indicator 0, version 3, mode 3 (client)
            request[0] = (byte)27;
            // Wall-clock time goes into the request, while elapsedRealtime times the round trip so
            // wall-clock changes meanwhile do not affect it.
            long currentTimeMillis = System.currentTimeMillis();
            long requestRealtime = SystemClock.elapsedRealtime();
            long seconds = currentTimeMillis / 1000;
            // Unix seconds plus 2208988800 gives NTP seconds since 1900, written big-endian into
            // bytes 40 to 43.
            long ntpSeconds = seconds + 2208988800L;
            request[40] = (byte)(int)(ntpSeconds >> 24);
            request[41] = (byte)(int)(ntpSeconds >> 16);
            request[42] = (byte)(int)(ntpSeconds >> 8);
            request[43] = (byte)(int)ntpSeconds;
            // The millisecond remainder is scaled to a 32-bit fraction, e.g. 250 ms gives
            // 1073741824; only its top three bytes are written, and byte 47 is random.
            long fraction = ((currentTimeMillis - seconds * 1000L) * 4294967296L) / 1000;
            request[44] = (byte)(int)(fraction >> 24);
            request[45] = (byte)(int)(fraction >> 16);
            request[46] = (byte)(int)(fraction >> 8);
            request[47] = (byte)(int)(Math.random() * 255.0);
            socket.send(packet);
            // The reply is received into a 48-byte copy of the request.
            byte[] ntpMessage = Arrays.copyOf(request, 48);
            socket.receive(new DatagramPacket(ntpMessage, ntpMessage.length));
            long responseRealtime = SystemClock.elapsedRealtime();
            // Local time of the reply: send-time wall clock plus the elapsed round trip.
            long responseTime = responseRealtime - requestRealtime + currentTimeMillis;
            byte header = ntpMessage[0];
            int stratum = ntpMessage[1] & 255;
            long originTimestamp = readTimestamp(24, ntpMessage);
            long receiveTimestamp = readTimestamp(32, ntpMessage);
            long transmitTimestamp = readTimestamp(40, ntpMessage);
            validateNtpResponse((byte)(header >> 6 & 3), (byte)(header & 7), stratum, transmitTimestamp);
            // Offset is ((T3 - T4) + (T2 - T1)) / 2 with T1 origin, T2 receive, T3 transmit and T4
            // responseTime; e.g. 1000, 1060, 1070 and 1030 give (40 + 60) / 2 = 50 ms.
            long clockOffset = ((transmitTimestamp - responseTime) + (receiveTimestamp - originTimestamp)) / 2L;
            result = new NtpResult(responseTime, responseRealtime, clockOffset, (TimeSource) this.target);
        } catch (Throwable e) {
            if (socket != null) {
                socket.close();
            }
            throw e;
        }
        socket.close();
        return result;
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        // Target must be a WebViewProviderFactoryBoundaryInterface; its converter is passed
        // through BoundaryReflection.castToSupportClass to get the
        // WebkitToCompatConverterBoundaryInterface type.
        return (WebkitToCompatConverterBoundaryInterface) BoundaryReflection.castToSupportClass(WebkitToCompatConverterBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.target).getWebkitToCompatConverter());
    }

    @Override
    public String[] getSupportedFeatures2() {
        return ((WebViewProviderFactoryBoundaryInterface) this.target).getSupportedFeatures();
    }

    @Override
    public boolean onMenuItemSelected(MenuContainer menu, MenuItem menuItem) {
        // Target must be an ActionMenuView, and its E field, when set, must be another
        // KeysetWrapper whose target is a Toolbar, or the casts fail.
        MenuItemClickListener listener = ((ActionMenuView)this.target).E;
        if (listener != null) {
            Toolbar toolbar = (Toolbar) ((KeysetWrapper) listener).target;
            boolean handled;
            // toolbar.K.a is tried first; only if it returns false is the item offered to the
            // window callback of the ToolbarCallbacks in toolbar.M with feature id 0, and a null M
            // counts as unhandled.
            if (toolbar.K.a(menuItem)) {
                handled = true;
            } else {
                ToolbarItemListener callback = toolbar.M;
                handled = callback != null ? ((ToolbarCallbacks) callback).owner.windowCallback.onMenuItemSelected(0, menuItem) : false;
            }
            if (handled) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void dispatchMenu(MenuContainer menu) {
        // Forwards the menu mode change to the ToolbarCallbacks in the ActionMenuView's z field,
        // if set.
        ToolbarCallbacks callbacks = ((ActionMenuView)this.target).z;
        if (callbacks != null) {
            callbacks.onMenuModeChange(menu);
        }
    }

    @Override
    public String toString() {
        // Kind 19 prints the KeysetUtil description of the keyset; every other kind uses
        // Object.toString.
        switch (this.kind) {
            case 19:
                return KeysetUtil.describe((KeysetData) this.target).toString();
            default:
                return super.toString();
        }
    }
}
