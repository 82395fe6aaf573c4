/*
 * Finishes work that began outside a channel call. Kind 1 stores the camera's capture file as one
 * document. Kind 0 copies each picked content URI into DocumentStore. Any other kind hands a
 * MediaPlayer to a PlayerState. Stored files are described by maps with file (the stored name from
 * storeDocument), name, mime and size, and picked files also carry the source uri as a string.
 * Failures, checked ones included, pass out of invoke unchanged through sneakyThrow.
 */
package app.autofill;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.pellarex.e_diary.MainActivity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import state.PluginState;
import voice.PlayerState;

/** Stores picked or captured files as documents, and hands a prepared player over. */
public final class QueryTask implements Function0<Object> {
    public final int kind;
    public final Object owner;
    public final Object value;

    @Override
    public final Object invoke() {
        try {
            switch (kind) {
                case 1: {
                    // A null value would throw when !captured unboxes it below.
                    final Boolean captured = (Boolean) value;
                    final PluginState state = (PluginState) owner;

                    try {
                        // Returning from inside the try still runs the finally, so a cancelled
                        // capture's file is deleted too.
                        if (!captured) return null; // The camera app was cancelled
                        final FileInputStream stream = new FileInputStream(state.captureFile());
                        final Pair stored;
                        try {
                            stored = DocumentStore.INSTANCE.storeDocument((MainActivity) state.activity, stream);
                        } catch (final Throwable e) {
                            // closeFinally closes the stream, attaching any close failure to e as
                            // suppressed, and then the original error is rethrown.
                            CloseableKt.closeFinally(stream, e);
                            throw e;
                        }
                        stream.close();
                        // storeDocument returns a pair of the stored file name and its size in
                        // bytes.
                        final String file = (String) stored.getFirst();
                        final long size = ((Number) stored.getSecond()).longValue();
                        // The photo is kept under a date-stamped name.
                        final String stamp = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(new Date());
                        return MapsKt.mapOf(new Pair("file", file), new Pair("name", "Photo " + stamp + ".jpg"),
                                new Pair("mime", "image/jpeg"), new Pair("size", size));
                    } finally { state.captureFile().delete(); }
                }
                case 0: {
                    // A null list throws; an empty list returns an empty list and stores nothing.
                    final List<android.net.Uri> uris = Objects.requireNonNull((List) value);
                    final PluginState state = (PluginState) owner;
                    final MainActivity activity = (MainActivity) state.activity;
                    final android.content.ContentResolver resolver = activity.getContentResolver();
                    // Everything stored so far is deleted again if any copy fails.
                    final List<Map<String, Object>> out = new java.util.ArrayList<>();
                    try {
                        for (final android.net.Uri uri : uris) {
                            String name = null;
                            // The cursor can be null or empty. Then name stays null and the label
                            // falls back to "Document".
                            final Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                                    null, null, null);
                            if (cursor != null) {
                                try {
                                    if (cursor.moveToFirst()) name = cursor.getString(0);
                                } catch (final Throwable e) {
                                    CloseableKt.closeFinally(cursor, e);
                                    throw e;
                                }
                                cursor.close();
                            }
                            // A provider returning no stream throws here, which also triggers the
                            // rollback below.
                            final InputStream stream = (InputStream) Objects.requireNonNull(
                                    resolver.openInputStream(uri));
                            final Pair stored;
                            try {
                                stored = DocumentStore.INSTANCE.storeDocument(activity, stream);
                            } catch (final Throwable e) {
                                CloseableKt.closeFinally(stream, e);
                                throw e;
                            }
                            stream.close();
                            final String file = (String) stored.getFirst();
                            final long size = ((Number) stored.getSecond()).longValue();
                            String type = resolver.getType(uri);
                            // Providers that report no type get the generic binary type.
                            if (type == null) type = "application/octet-stream";
                            final String mime = type;
                            final String label = name == null ? "Document" : name;
                            out.add(MapsKt.mapOf(new Pair("file", file), new Pair("name", label), new Pair("mime", mime),
                                    new Pair("size", size), new Pair("uri", uri.toString())));
                        }
                        return out;
                    } catch (final Exception e) {
                        // Only files whose maps were already added are deleted. For example, if
                        // three URIs are picked and the second fails to open, the first's stored
                        // file is deleted and the error rethrown. A file being stored when
                        // storeDocument itself threw is not in the list.
                        final ArrayList<String> files = new ArrayList<>(out.size());
                        for (final Map<String, Object> doc : out) {
                            files.add((String) Objects.requireNonNull(doc.get("file")));
                        }
                        DocumentStore.deleteDocuments(activity, files);
                        throw e;
                    }
                }
                default: {
                    final PlayerState state = (PlayerState) owner;
                    // The prepared player becomes state.player, which CleanupTask's default kind
                    // later releases.
                    state.player = (MediaPlayer) value;
                    return Unit.INSTANCE;
                }
            }
        } catch (final Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public QueryTask(final Object owner, final int kind, final Object value) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    /**
     * Fixes kind 1, taking the camera's result and the plugin state.
     */
    public QueryTask(final Boolean value, final PluginState owner) {
        this.kind = 1;
        this.value = value;
        this.owner = owner;
    }

    // Lets checked exceptions pass through invoke(), which declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
