/*
 * Tests the voice channel, which records through the microphone into a cache file, stores the
 * result encrypted as a document, and plays stored recordings back. The test acts as the
 * microphone by writing the cache file between start and stop, and it gives the file a duration
 * through the shadow metadata retriever. Permission requests are answered by calling
 * onRequestPermissionsResult directly, and playback uses the shadow media player with a fixed
 * length.
 */
package com.pellarex.e_diary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import app.autofill.DocumentStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private App app;
    /**
     * The cache file the recorder writes to, and which stop or cancel must remove.
     */
    private File recording;

    @Before
    public void start() {
        app = App.start();
        recording = new File(app.activity.getCacheDir(), "recording.m4a");
    }

    /** Records through the channel, as the microphone would fill the file, and stores the recording. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> record(byte[] sound) throws Exception {
        // Granting first lets start begin recording at once instead of asking for the permission.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, app.call("voice", "start", null));
        Files.write(recording.toPath(), sound);
        // The shadow retriever reports 1500 ms for this path, which stop returns as durationMs
        // 1500L.
        ShadowMediaMetadataRetriever.addMetadata(recording.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        return (Map<String, Object>) app.call("voice", "stop", null);
    }

    @Test
    public void stopStoresTheRecordingEncrypted() throws Exception {
        Map<String, Object> stored = record(new byte[]{9, 8, 7});
        assertEquals(1500L, stored.get("durationMs"));
        assertEquals(3L, stored.get("size"));
        // stop moves the recording into the document store, so the cache file is gone and the
        // bytes read back unchanged through the documents channel.
        assertFalse(recording.exists());
        assertArrayEquals(new byte[]{9, 8, 7}, (byte[]) app.call("documents", "read", stored.get("file")));
    }

    @Test
    public void cancelStoresNothing() throws Exception {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.call("voice", "start", null);
        Files.write(recording.toPath(), new byte[]{1});
        // cancel discards the recording. A stop afterwards then answers null, and the documents
        // folder stays empty.
        assertNull(app.call("voice", "cancel", null));
        assertFalse(recording.exists());
        assertNull(app.call("voice", "stop", null));
        assertEquals(0, DocumentStore.getDocumentsDir(app.activity).list().length);
    }

    @Test
    public void startAsksForTheMicrophoneOnce() throws Exception {
        App.Reply asking = app.send("voice", "start", null);
        // While a permission request is pending, a second start is refused with "Already asking
        // for the microphone".
        assertEquals("Already asking for the microphone", app.send("voice", "start", null).await().message);
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Feeds the permission result back to the activity, and the first start then answers true.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, asking.await().value);
        // Cancelled so the next start asks for the permission again, this time to be denied.
        app.call("voice", "cancel", null);

        App.Reply denied = app.send("voice", "start", null);
        request = shadowOf(app.activity).getLastRequestedPermission();
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied permission makes start answer false, not an error.
        assertEquals(false, denied.await().value);
    }

    @Test
    public void playsAStoredRecording() throws Exception {
        Object file = record(new byte[]{5}).get("file");
        // Every source the player opens reports 4000 ms, which play returns as the length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        assertEquals(4000, app.call("voice", "play", file));
        assertEquals(Map.of("position", 0, "playing", true), app.call("voice", "position", null));
        app.call("voice", "pause", null);
        app.call("voice", "seek", 1000);
        // The seek completes on the main thread, so it is run before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Map.of("position", 1000, "playing", false), app.call("voice", "position", null));
        app.call("voice", "resume", null);
        assertEquals(true, ((Map<?, ?>) app.call("voice", "position", null)).get("playing"));
        app.call("voice", "release", null);
        // After release there is no player, so position answers null.
        assertNull(app.call("voice", "position", null));
        // play refuses an id that isn't a stored document.
        assertEquals("Not a document: nope", app.send("voice", "play", "nope").await().message);
    }

    @Test
    public void deleteRemovesTheRecording() throws Exception {
        Object file = record(new byte[]{5}).get("file");
        // delete answers null and removes the encrypted recording from the documents folder.
        assertNull(app.call("voice", "delete", file));
        assertFalse(new File(app.activity.getFilesDir(), "documents/" + file).exists());
    }
}
