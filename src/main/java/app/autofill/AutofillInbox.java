/*
 * Stores autofill credentials as encrypted files in the app's "autofill_inbox" directory and reads
 * them back. saveEntry turns site, label, username and password into JSON and encrypts it with an
 * AES-256-GCM key from the Android Keystore. It writes the IV followed by the ciphertext to a file
 * named by the hex SHA-256 of site and username, so saving the same pair again overwrites the
 * earlier file. readEntries lists the hash-named files, oldest first, decrypts each with the same
 * key and returns one map per entry. Both paths get the key from getOrCreateKey, which creates it
 * on first use.
 */
package app.autofill;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import com.pellarex.e_diary.MainActivity;
import com.pellarex.e_diary.RtAutofillService;

import kotlin.text.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.Regex;

import kotlin.Pair;

public abstract class AutofillInbox {
    /**
     * Matches exactly the 64-character lowercase hex names that saveEntry produces (32 digest
     * bytes, two digits each); Kotlin's Regex.matches needs the whole name to match, so
     * InboxFileFilter ignores any other file in the directory.
     */
    public static final Regex ID_PATTERN = new Regex("[0-9a-f]{64}");

    /**
     * Returns entries in listInboxFiles order, each a map with keys id, site, label, username and
     * password. A file that fails to read, decrypt, parse or lacks one of the four JSON strings is
     * deleted and left out of the result. A GCM tag mismatch counts as a decryption failure.
     */
    public static ArrayList readEntries(MainActivity activity) {
        List inboxFiles = listInboxFiles(activity);
        ArrayList entries = new ArrayList();
        for (Object item : inboxFiles) {
            File file = (File) item;
            Map map = null;
            try {
                byte[] data = FilesKt.readBytes(file);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The first 12 bytes of each file are the GCM IV.
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, data, 0, 12));
                // Decrypts everything after the 12-byte IV; doFinal also checks the 16-byte
                // (128-bit) tag at the end, so a truncated or altered file throws here instead of
                // yielding data.
                byte[] plain = cipher.doFinal(data, 12, data.length - 12);
                plain.getClass();
                Charset charset = Charsets.UTF_8;
                JSONObject json = new JSONObject(new String(plain, charset));
                // The id is the file name, that is the site/username hash, so a caller can refer
                // back to the exact file.
                map = MapsKt.mapOf(new Pair("id", file.getName()), new Pair("site", json.getString("site")), new Pair("label", json.getString("label")), new Pair("username", json.getString("username")), new Pair("password", json.getString("password")));
            } catch (Exception e) {
                // Unreadable entries are discarded.
                file.delete();
            }
            if (map != null) {
                entries.add(map);
            }
        }
        return entries;
    }

    /**
     * Creates the directory first so the first run lists an empty folder; listFiles returns null
     * when the path can't be listed, which becomes an empty list. Files are sorted by ascending
     * lastModified, and because saveEntry rewrites a file in place, re-saving a credential moves
     * it to the end.
     */
    public static List listInboxFiles(MainActivity activity) {
        File file = new File(activity.getFilesDir(), "autofill_inbox");
        file.mkdirs();
        File[] files = file.listFiles(new InboxFileFilter());
        if (files == null) {
            return CollectionsKt.emptyList();
        }
        InboxFileComparator comparator = new InboxFileComparator();
        if (files.length != 0) {
            files = (File[]) Arrays.copyOf(files, files.length);
            if (files.length > 1) {
                Arrays.sort(files, comparator);
            }
        }
        List list = Arrays.asList(files);
        list.getClass();
        return list;
    }

    /**
     * Loads the Android Keystore and returns the secret key stored under alias
     * "ediary_autofill_inbox". If there is none, or the entry isn't a secret key, it generates a
     * 256-bit AES key limited to GCM without padding, for encryption and decryption, which the
     * keystore keeps under that alias. Files written under an earlier key then fail to decrypt,
     * and readEntries deletes them.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        SecretKey secretKey;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey("ediary_autofill_inbox", null);
        if (key instanceof SecretKey) {
            secretKey = (SecretKey) key;
        } else {
            secretKey = null;
        }
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder("ediary_autofill_inbox", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        SecretKey generatedKey = keyGenerator.generateKey();
        generatedKey.getClass();
        return generatedKey;
    }

    /**
     * label and password must be non-null, since getClass throws NullPointerException on null. Any
     * hashing, key, cipher or I/O failure is thrown to the caller. The target file is opened only
     * after encryption succeeds, so a crypto failure leaves any existing entry untouched.
     */
    public static void saveEntry(RtAutofillService service, String domain, String label, String username, String password) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        label.getClass();
        password.getClass();
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        // The newline separator keeps pairs apart that would otherwise join to the same text, e.g.
        // domain "a" with user "bc" versus domain "ab" with user "c".
        String idSource = domain + '\n' + username;
        Charset charset = Charsets.UTF_8;
        byte[] bytes = idSource.getBytes(charset);
        bytes.getClass();
        byte[] digest = messageDigest.digest(bytes);
        digest.getClass();
        // The entry's file name is the hex SHA-256 of site and username.
        StringBuilder sb = new StringBuilder();
        ((Appendable) sb).append((CharSequence) "");
        int count = 0;
        // Each digest byte becomes two lowercase hex digits, and %02x formats a negative Byte as
        // its unsigned value: 0x0A gives "0a" and -1 gives "ff", so 32 bytes always give 64
        // characters.
        for (byte b : digest) {
            int next = count + 1;
            if (next > 1) {
                ((Appendable) sb).append((CharSequence) "");
            }
            ((Appendable) sb).append((CharSequence) String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
            count = next;
        }
        ((Appendable) sb).append((CharSequence) "");
        String fileName = sb.toString();
        JSONObject json = new JSONObject().put("site", domain).put("label", label).put("username", username).put("password", password);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Initialising without an IV lets the keystore pick a fresh random IV for every save; it
        // is read back with getIV after encryption.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        String text = json.toString();
        text.getClass();
        byte[] plainBytes = text.getBytes(charset);
        plainBytes.getClass();
        byte[] encrypted = cipher.doFinal(plainBytes);
        File dir = new File(service.getFilesDir(), "autofill_inbox");
        dir.mkdirs();
        File target = new File(dir, fileName);
        byte[] iv = cipher.getIV();
        iv.getClass();
        encrypted.getClass();
        // File layout: IV followed by the ciphertext.
        int length = iv.length;
        int length2 = encrypted.length;
        int total = length + length2;
        // copyOf pads the IV with zeros to the full length and arraycopy then fills in the
        // ciphertext after it; a 12-byte IV and 100-byte ciphertext give a 112-byte file, matching
        // the 12-byte offset readEntries splits on.
        byte[] combined = Arrays.copyOf(iv, total);
        System.arraycopy(encrypted, 0, combined, length, length2);
        // Opening the stream truncates an existing file of the same name, which is how re-saving
        // replaces an entry.
        FileOutputStream fileOutputStream = new FileOutputStream(target);
        // If the write throws, closeFinally closes the stream and the original exception
        // propagates; on success the stream is closed after the try block.
        try {
            fileOutputStream.write(combined);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(fileOutputStream, th);
            }
        }
        fileOutputStream.close();
    }
}
