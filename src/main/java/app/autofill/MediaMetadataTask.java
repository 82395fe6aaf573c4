/*
 * Finishes a voice recording: it reads the recording's duration, stores the file encrypted through
 * DocumentStore, and then deletes the raw recording, whether storing succeeded or failed. The
 * result is a map with the document id, the duration in milliseconds and the stored size in bytes,
 * or null when the recording was not stopped successfully.
 */
package app.autofill;

import android.media.MediaMetadataRetriever;

import com.pellarex.e_diary.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;
import voice.PlayerState;

public final class MediaMetadataTask implements Function0<Object> {
    public final boolean includeMetadata;
    public final PlayerState session;

    public MediaMetadataTask(boolean metadata, PlayerState state) {
        this.includeMetadata = metadata;
        this.session = state;
    }

    @Override
    public final Object invoke() {
        try {
            // includeMetadata carries whether stopping the recording succeeded; when it did not,
            // nothing is stored and the file is left as it is.
            if (!this.includeMetadata) {
                return null;
            }

            PlayerState state = this.session;
            File file = state.recordingFile();

            long duration = 0;
            FileInputStream input;
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getPath());
                    // The duration comes back as text in milliseconds; if it is missing or not a
                    // number, it stays 0 instead of failing the store.
                    String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (value != null) {
                        Object parsed = StringsKt.toLongOrNull(value);
                        if (parsed != null) {
                            duration = ((Number) parsed).longValue();
                        }
                    }
                } finally {
                    retriever.release();
                }

                input = new FileInputStream(file);
            } catch (Throwable ex) {
                file.delete();
                throw ex;
            }

            Map<String, Object> result;
            try {
                Pair infoPair;
                try {
                    DocumentStore store = DocumentStore.INSTANCE;
                    Object activity = state.activity;
                    infoPair = store.storeDocument((MainActivity) activity, input);
                } catch (Throwable ex) {
                    CloseableKt.closeFinally(input, ex);
                    throw ex;
                }

                input.close();

                // size is the plaintext byte count from storeDocument, which is the recording's
                // length, not the size of the encrypted file.
                Map<String, Object> returnMap = MapsKt.mapOf(
                        new Pair[] {
                                new Pair("file", (String) infoPair.getFirst()),
                                new Pair("durationMs", duration),
                                new Pair("size", ((Number) infoPair.getSecond()).longValue())
                        });

                result = returnMap;
            } catch (Throwable ex) {
                file.delete();
                throw ex;
            }

            // The recording is only kept in its encrypted copy
            file.delete();
            return result;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
