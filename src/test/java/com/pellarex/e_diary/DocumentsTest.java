/*
 * Tests the documents channel of the main activity, which stores picked files, camera photos and
 * their reads encrypted under the app's files dir. A test acts as the system picker or camera by
 * catching the started intent and feeding back a result. It then awaits the reply that the
 * background work posts to the main thread. Sources are cache files exposed through the handler's
 * FileProvider authority, so they reach the app as content URIs with a display name and type.
 */
package com.pellarex.e_diary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.autofill.DocumentStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private App app;

    @Before
    public void start() {
        // Each test starts a fresh app process state, including an empty key cache.
        app = App.start();
    }

    private Uri source(String name, byte[] content) throws Exception {
        File file = new File(app.activity.getCacheDir(), name);
        Files.write(file.toPath(), content);
        // The URI goes through the activity's own provider, so the handler can query its name,
        // size and type like any picked document.
        return FileProvider.getUriForFile(app.activity, app.activity.documentsHandler.authority, file);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> pick(Uri... uris) throws Exception {
        App.Reply reply = app.send("documents", "pick", null);
        ShadowActivity.IntentForResult picker = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        ClipData clip = ClipData.newRawUri(null, uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        return (List<Map<String, Object>>) reply.await().value;
    }

    private String store(byte[] content) throws Exception {
        // Picks one source and returns the id under which it was stored.
        return (String) pick(source("doc.bin", content)).get(0).get("file");
    }

    @Test
    public void pickStoresEachChosenFileEncrypted() throws Exception {
        App.Reply first = app.send("documents", "pick", null);
        // While a pick is pending, a second pick and a capture are both refused with "Already
        // choosing a file".
        assertEquals("Already choosing a file", app.send("documents", "pick", null).await().message);
        assertEquals("Already choosing a file", app.send("documents", "capture", null).await().message);
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        Uri note = source("note.txt", "hello".getBytes(StandardCharsets.UTF_8));
        // A single document here comes back via setData instead of ClipData, and must be handled
        // the same way.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(note));
        @SuppressWarnings("unchecked")
        Map<String, Object> doc = ((List<Map<String, Object>>) first.await().value).get(0);
        // Stored ids are 32 lowercase hex characters. The name, type and size come from the
        // provider, with size as a Long: "hello" gives 5L.
        assertTrue(((String) doc.get("file")).matches("[0-9a-f]{32}"));
        assertEquals("note.txt", doc.get("name"));
        assertEquals("text/plain", doc.get("mime"));
        assertEquals(5L, doc.get("size"));
        assertEquals(note.toString(), doc.get("uri"));
        File stored = new File(app.activity.getFilesDir(), "documents/" + doc.get("file"));
        // The stored file under documents/ must not hold the plain text.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1).contains("hello"));
        File plain = new File(app.activity.getCacheDir(), "plain");
        Files.write(plain.toPath(), new byte[2]);
        List<Map<String, Object>> docs = pick(source("a", new byte[1]), Uri.fromFile(plain));
        assertEquals("Document", docs.get(1).get("name"));
        assertEquals("application/octet-stream", docs.get(1).get("mime"));
    }

    @Test
    public void captureStoresThePhotoOrNothingOnCancel() throws Exception {
        App.Reply reply = app.send("documents", "capture", null);
        Intent camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the handler's capture file, which the test fills itself before
        // reporting RESULT_OK with no data.
        File photo = app.activity.documentsHandler.captureFile();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK, null);
        @SuppressWarnings("unchecked")
        Map<String, Object> doc = (Map<String, Object>) reply.await().value;
        // Photos are named from the capture time, for example Photo 2024-01-31 14.05.09.jpg.
        assertTrue(((String) doc.get("name")).matches("Photo \\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));
        assertEquals("image/jpeg", doc.get("mime"));
        assertEquals(3L, doc.get("size"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) app.call("documents", "read", doc.get("file")));
        // Once stored encrypted, the temporary capture file is deleted.
        assertFalse(photo.exists());

        reply = app.send("documents", "capture", null);
        camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        Files.write(photo.toPath(), new byte[]{1});
        // A cancelled capture answers null, and the partial capture file is deleted too.
        shadowOf(app.activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(reply.await().value);
        assertFalse(photo.exists());
    }

    @Test
    public void readGivesBackWhatWasStoredAndRefusesOthers() throws Exception {
        // 3 MiB plus 5 bytes of seeded random data (3,145,733 bytes), so the round trip covers a
        // large document whose size isn't a round number.
        byte[] content = new byte[3 * 1024 * 1024 + 5];
        new Random(1).nextBytes(content);
        String id = store(content);
        assertArrayEquals(content, (byte[]) app.call("documents", "read", id));
        // An id that reaches outside the documents folder is refused with a "Not a document"
        // message carrying the id.
        assertEquals("Not a document: ../key", app.send("documents", "read", "../key").await().message);

        // Overwrites a byte near the 2 MiB offset of the stored file. A read must then fail with
        // error code documents rather than return altered bytes.
        try (RandomAccessFile file = new RandomAccessFile(new File(app.activity.getFilesDir(), "documents/" + id), "rw")) {
            file.seek(2 * 1024 * 1024);
            file.write(file.read() ^ 1);
        }
        assertEquals("documents", app.send("documents", "read", id).await().error);
    }

    @Test
    public void deleteRemovesStoredDocumentsAndOriginals() throws Exception {
        String id = store(new byte[]{7});
        // delete answers null and removes the encrypted file for each id in the list.
        assertNull(app.call("documents", "delete", List.of(id)));
        assertFalse(new File(app.activity.getFilesDir(), "documents/" + id).exists());

        String missing = "content://nowhere/document/1";
        String original = source("original.txt", new byte[]{1}).toString();
        // deleteOriginals returns only the URIs it could not delete. The provider-backed original
        // goes, and the unknown content URI is returned.
        assertEquals(List.of(missing), app.call("documents", "deleteOriginals", List.of(original, missing)));
    }

    @Test
    public void openWithHandsAPlainCopyToTheChosenApp() throws Exception {
        String id = store("text".getBytes(StandardCharsets.UTF_8));
        // openWith decrypts to cache/shared/<name> and starts a chooser around an ACTION_VIEW
        // intent with the given type. The intent carries a content URI and a read grant, so the
        // other app needs no file access.
        app.call("documents", "openWith", Map.of("file", id, "name", "note.txt", "mime", "text/plain"));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File copy = new File(app.activity.getCacheDir(), "shared/note.txt");
        assertEquals("text", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        app.controller.pause().resume();
        // After a pause and resume, a no-op task on the handler's executor is waited on before
        // checking that the shared plain copy has been removed.
        app.activity.documentsHandler.executor.submit(() -> null).get();
        assertFalse(copy.exists());
    }

    @Test
    public void pdfPagesRenderAtTheAskedWidth() throws Exception {
        // A minimal two-page PDF. Page 1 inherits the 612×792 box from its Pages node, and page 2
        // sets its own 400×200 box.
        String pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
                + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 400 200] >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";
        String id = store(pdf.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(2, app.call("documents", "pdfOpen", id));
        // Pages render at the asked width with the box's aspect ratio: 1080 × 792 / 612 ≈ 1397.6,
        // which the test expects as 1397.
        byte[] png = (byte[]) app.call("documents", "pdfPage", Map.of("index", 0, "width", 1080));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(png, 0, png.length, size);
        assertEquals(1080, size.outWidth);
        assertEquals(1397, size.outHeight);
        // After pdfClose there is no open document, so a page request fails with error code
        // documents.
        app.call("documents", "pdfClose", null);
        assertEquals("documents", app.send("documents", "pdfPage", Map.of("index", 0, "width", 100)).await().error);
    }

    @Test
    public void anImportedKeyReadsDocumentsAgainAfterTheKeyFileIsLost() throws Exception {
        String id = store(new byte[]{4, 2});
        // The exported key is the raw 32 bytes that encrypt stored documents.
        byte[] key = (byte[]) app.call("documents", "exportKey", null);
        assertEquals(32, key.length);
        assertTrue(new File(app.activity.getFilesDir(), "documents/key").delete());
        // Clearing the cache after deleting the key file makes importKey work without a key in
        // memory. Clearing it again makes the read load the imported key from disk.
        DocumentStore.cachedKey = null;
        app.call("documents", "importKey", key);
        DocumentStore.cachedKey = null;
        assertArrayEquals(new byte[]{4, 2}, (byte[]) app.call("documents", "read", id));
        // A 16-byte array is refused as not a document key.
        assertEquals("Not a document key", app.send("documents", "importKey", new byte[16]).await().message);
    }
}
