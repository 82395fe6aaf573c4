/*
 * Runs one of three argument-free jobs, chosen by kind. Kind 0 loads the document key from
 * DocumentStore and returns its raw bytes. Kind 1 closes the PDF renderer held in a PluginState
 * and clears it. Any other kind releases the MediaPlayer held in a PlayerState and clears it.
 * DocumentCallHandler queues kinds 0 and 1 through PluginState.execute. owner must be a
 * PluginState for kinds 0 and 1 and a PlayerState otherwise, or the cast throws.
 */
package app.autofill;

import android.graphics.pdf.PdfRenderer;
import android.media.MediaPlayer;

import com.pellarex.e_diary.MainActivity;

import javax.crypto.spec.SecretKeySpec;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import state.PluginState;
import voice.PlayerState;

/** Tasks with no arguments of their own: key export, PDF and player teardown. */
public final class CleanupTask implements Function0<Object> {
    public final int kind;
    public final Object owner;

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                final PluginState state = (PluginState) owner;
                final MainActivity activity = (MainActivity) state.activity;
                final byte[] encoded = ((SecretKeySpec) DocumentStore.INSTANCE.loadKey(activity)).getEncoded();
                return encoded;
            }
            case 1: {
                final PluginState state = (PluginState) owner;
                final PdfRenderer renderer = (PdfRenderer) state.pdfRenderer;
                if (renderer != null) renderer.close();
                // The field is cleared even when it was already null, so a later pdfPage fails its
                // null check instead of reaching a closed renderer.
                state.pdfRenderer = null;
                return null;
            }
            default: {
                final PlayerState state = (PlayerState) owner;
                final MediaPlayer player = (MediaPlayer) state.player;
                if (player != null) player.release();
                // Clearing the field means a second run finds null and skips release.
                state.player = null;
                return Unit.INSTANCE;
            }
        }
    }

    public CleanupTask(final int kind, final Object owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
