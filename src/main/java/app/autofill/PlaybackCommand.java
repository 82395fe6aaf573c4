/*
 * Runs one voice call against a stored recording as a Function0 so that a background runner can
 * execute it. Kind 1 deletes the document named by the call's string argument. Any other kind
 * first runs CleanupTask kind 2 on the shared PlayerState, then decrypts the document into a
 * temporary cache file and plays it with a new MediaPlayer. It then hands that player to QueryTask
 * and answers the duration. The temporary file is deleted whether playback started or failed.
 */
package app.autofill;

import android.media.MediaPlayer;

import com.pellarex.e_diary.MainActivity;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileOutputStream;

import kotlin.jvm.functions.Function0;
import voice.PlayerState;

/** Voice calls on a stored recording: kind 0 plays it and answers its duration in ms, kind 1 deletes it. */
public final class PlaybackCommand implements Function0<Object> {
    public final PlayerState state;
    public final MethodCall call;
    public final int kind;

    public PlaybackCommand(PlayerState state, MethodCall call, int kind) {
        this.state = state;
        this.call = call;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            MainActivity activity = state.activity;
            // The call's argument must be the stored document's name as a String; any other type
            // fails this cast and is rethrown to the caller.
            String file = (String) call.arguments;
            if (kind == 1) {
                DocumentStore.getDocumentFile(activity, file).delete();
                return null;
            }
            new CleanupTask(2, state).invoke();
            // MediaPlayer is given a path here, so the document is first exported into a uniquely
            // named file in the cache folder.
            File plain = File.createTempFile("voice", ".m4a", activity.getCacheDir());
            try {
                try (FileOutputStream output = new FileOutputStream(plain)) {
                    DocumentStore.INSTANCE.exportDocument(activity, file, output);
                }
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(plain.getPath());
                player.prepare();
                player.start();
                new QueryTask(state, 2, player).invoke();
                // The duration is in milliseconds, as MediaPlayer reports it.
                return player.getDuration();
            } finally {
                // Runs on success and on failure alike, so no decrypted copy of the recording
                // stays in the cache.
                plain.delete();
            }
        } catch (Throwable e) {
            // Checked and unchecked failures both leave invoke as they are, so the runner's catch
            // sees the original exception.
            throw sneakyThrow(e);
        }
    }

    // Lets checked exceptions pass through invoke(), which declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
