/*
 * Stores documents encrypted on disk and decrypts them back out. A random 256-bit AES data key
 * lives in a key file in the documents directory, wrapped by an AES key held in the Android
 * Keystore, and is cached in memory after first use. storeDocument splits input into chunks of up
 * to 1 MiB, each sealed with AES-GCM under its own random IV, and exportDocument reads the same
 * framing back; both get the key through loadKey. Documents are named by exactly 32 lowercase hex
 * characters.
 */
package app.autofill;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.pellarex.e_diary.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.Regex;

public final class DocumentStore {
    /**
     * The unwrapped data key, shared by all callers; it is set by loadKey or saveNewKey and never
     * cleared.
     */
    public static SecretKeySpec cachedKey;
    public static final DocumentStore INSTANCE;
    public static final Regex documentIdPattern;

    // The chunk index and the last-chunk flag are bound to each chunk as associated data
    public static Cipher gcmCipher(int option, SecretKey key, byte[] iv, int index, boolean isLast) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(option, key, new GCMParameterSpec(128, iv));
        // The associated data is 5 bytes: the index as a big-endian int, then 1 or 0 for the flag,
        // so the third and final chunk gets 00 00 00 02 01. A chunk decrypts only with the index
        // and flag it was sealed with, so reordered chunks, or a chunk passed off as the last one,
        // fail the tag check.
        cipher.updateAAD(ByteBuffer.allocate(5).putInt(index).put(isLast ? (byte)1 : (byte)0).array());
        return cipher;
    }

    public static void deleteDocuments(MainActivity activity, List<String> files) {
        for (String file: files) {
            // A name that is not a document id throws before anything is deleted for it, which
            // stops the loop with earlier files already gone; the result of delete is not checked.
            getDocumentFile(activity, file).delete();
        }
    }

    public static File getDocumentsDir(Context context) {
        File file = new File(context.getFilesDir(), "documents");
        // mkdirs runs on every lookup, so callers never have to create the directory first; its
        // result is ignored, and an existing directory is fine.
        file.mkdirs();
        return file;
    }

    public static File getDocumentFile(Context context, String name) {
        // Only exactly 32 lowercase hex characters pass, so "key", ".part" files and path
        // separators never resolve. Other names throw an error that names them.
        if (documentIdPattern.matches(name)) {
            return new File(getDocumentsDir(context), name);
        }
        throw new IllegalStateException("Not a document: " + name);
    }

    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey("ediary_documents", null);
        SecretKey key1 = key instanceof SecretKey ? (SecretKey)key : null;
        if (key1 != null) {
            return key1;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // When the alias is absent, a 256-bit AES key for GCM without padding is generated inside
        // the keystore under that alias, so later calls find it there.
        keyGenerator.init(new KeyGenParameterSpec.Builder("ediary_documents", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        SecretKey generated = keyGenerator.generateKey();
        return generated;
    }

    public final Pair storeDocument(Context context, InputStream input) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        try {
            SecretKey key = loadKey(context);
            // A random UUID without its dashes is 32 lowercase hex characters, so it passes
            // documentIdPattern in getDocumentFile.
            String file = UUID.randomUUID().toString().replace("-", "");
            File destination = getDocumentFile(context, file);
            // Data goes to a .part file that is renamed only after every chunk is written, so a
            // failed store leaves no half-written document under its id.
            File tempFile = new File(getDocumentsDir(context), file.concat(".part"));
            SecureRandom rand = new SecureRandom();
            DataOutputStream output;
            try {
                output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
            } catch (Throwable e) {
                tempFile.delete();
                throw e;
            }
            long count = 0L;
            int index = 0;
            try {
                // Each chunk is written as its length (high bit set on the last chunk), a 12-byte IV and the ciphertext
                byte[] buff = new byte[1048576];
                int last = 0;
                // Fills the first buffer completely unless the input ends first; a single read may
                // return fewer bytes than asked for.
                while (last < buff.length) {
                    int r = input.read(buff, last, buff.length - last);
                    if (r < 0) {
                        break;
                    }
                    last += r;
                }

                while(true) {
                    byte[] nextBuffer = new byte[1048576];
                    int current = last;
                    int nextLast = 0;
                    // Reads one chunk ahead: the next buffer is read only when the current one is
                    // full, and an empty look-ahead marks the current chunk as the last. 2.5 MiB
                    // of input gives chunks 0 and 1 of 1 MiB and chunk 2 of 0.5 MiB, flagged last;
                    // exactly 2 MiB makes chunk 1 the last; empty input gives one empty chunk.
                    if (last >= buff.length) {
                        while(nextLast < nextBuffer.length) {
                            int r = input.read(nextBuffer, nextLast, nextBuffer.length - nextLast);
                            if (r < 0) {
                                break;
                            }
                            nextLast += r;
                        }
                    }

                    boolean finalChunk = nextLast == 0;
                    byte[] iv = new byte[12];
                    rand.nextBytes(iv);
                    byte[] encrypted = gcmCipher(Cipher.ENCRYPT_MODE, key, iv, index, finalChunk).doFinal(buff, 0, last);
                    // The ciphertext is the plaintext plus a 16-byte tag, so a full 1 MiB chunk
                    // writes the length 1048592 and an empty final chunk writes 16, before bit 31
                    // is added.
                    output.writeInt(encrypted.length | (finalChunk ? Integer.MIN_VALUE : 0));
                    output.write(iv);
                    output.write(encrypted);
                    // count sums plaintext bytes, not file bytes, and is returned with the new id
                    // as the document size.
                    count += current;
                    if (finalChunk) {
                        break;
                    }

                    ++index;
                    buff = nextBuffer;
                    last = nextLast;
                }
            } catch (Throwable e) {
                try {
                    // On any failure the stream is closed, with a close error added to the
                    // original one, and the partial file is removed before rethrowing.
                    CloseableKt.closeFinally(output, e);
                } finally {
                    tempFile.delete();
                }
                throw e;
            }

            try {
                output.close();
                // renameTo returns false rather than throwing, so a failed rename is turned into
                // an exception here.
                if (!tempFile.renameTo(destination)) {
                    throw new IllegalStateException("Could not store the file");
                }
            } catch (Throwable e) {
                tempFile.delete();
                throw e;
            }

            tempFile.delete();
            return new Pair(file, Long.valueOf(count));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Both key methods lock the same object when called on INSTANCE, so two first calls cannot
     * each create a different key file.
     */
    public final synchronized SecretKey loadKey(Context context) {
        try {
            SecretKeySpec cached = cachedKey;
            if (cached != null) {
                return cached;
            }
            File file = new File(getDocumentsDir(context), "key");
            SecretKeySpec key;
            // With no key file, a fresh random key is generated and saved. Otherwise the file is
            // read as a 12-byte IV followed by the wrapped key and its tag, and unwrapped with the
            // keystore key.
            if (!file.exists()) {
                byte[] rawKey = new byte[32];
                (new SecureRandom()).nextBytes(rawKey);
                key = this.saveNewKey(context, rawKey);
            } else {
                byte[] input = FilesKt.readBytes(file);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, input, 0, 12));
                byte[] rawKey = cipher.doFinal(input, 12, input.length - 12);
                SecretKeySpec spec = new SecretKeySpec(rawKey, "AES");
                cachedKey = spec;
                key = spec;
            }
            return key;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void exportDocument(MainActivity activity, String file, OutputStream output) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey key = this.loadKey(activity);
        DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(getDocumentFile(activity, file))));

        try {
            boolean isLast;
            int index;
            // index counts chunks from 0 and must match the index each chunk was sealed with, or
            // decryption fails.
            for(index = 0; true; ++index) {
                int size = input.readInt();
                isLast = (size & 1 << 31) != 0;
                size &= Integer.MAX_VALUE;
                // Valid lengths run from 16 (an empty chunk, tag only) to 1048592 (a full 1 MiB
                // chunk with its tag). Anything else is reported as a damaged document before its
                // body is read.
                if (16 <= size) {
                    if (size < 1048593) {
                        byte[] iv = new byte[12];
                        input.readFully(iv);
                        byte[] bytes = new byte[size];
                        input.readFully(bytes);
                        byte[] decrypted = gcmCipher(Cipher.DECRYPT_MODE, key, iv, index, isLast).doFinal(bytes);
                        // Each chunk is written out as soon as it decrypts, so the output may
                        // already hold earlier chunks when a later one fails.
                        output.write(decrypted);
                        if (!isLast) {
                            continue;
                        }
                        // Reading stops at the chunk flagged last, and a file that ends before
                        // such a chunk makes readInt throw EOFException.
                        break;
                    }
                }

                throw new IllegalArgumentException("Damaged document");
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(input, e);
            }
        }

        input.close();
    }

    public final synchronized SecretKeySpec saveNewKey(Context context, byte[] rawKey) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The keystore picks the IV during encryption; it is read back with getIV and stored so
        // that loadKey can decrypt.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        File file = new File(getDocumentsDir(context), "key");
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(rawKey);
        // The key file holds the IV followed by the wrapped key
        int ivLength = iv.length;
        int encryptedLength = encrypted.length;
        byte[] stored = Arrays.copyOf(iv, ivLength + encryptedLength);
        System.arraycopy(encrypted, 0, stored, ivLength, encryptedLength);
        FileOutputStream output = new FileOutputStream(file);

        try {
            output.write(stored);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(output, e);
            }
        }

        output.close();
        SecretKeySpec key = new SecretKeySpec(rawKey, "AES");
        cachedKey = key;
        return key;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        INSTANCE = new DocumentStore();
        documentIdPattern = new Regex("[0-9a-f]{32}");
    }
}
