/*
 * Dispatches method-channel calls by name. Most calls are queued on PluginState.execute as a
 * DocumentTask or CleanupTask. "directory" is answered at once, and unknown names get
 * notImplemented. "capture" and "pick" instead launch a system activity and park their Result in
 * state.pendingReply. When the activity returns, onActivityResult takes that reply and queues a
 * QueryTask to store whatever came back. Only one capture or pick can be waiting at a time,
 * because pendingReply holds a single reply.
 */
package app.autofill;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;

import com.pellarex.e_diary.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import state.PluginState;

/** Method calls, and the system pickers those calls wait on. */
public final class DocumentCallHandler implements ActivityResultCallback<Object>, MethodChannel.MethodCallHandler {
    /**
     * Only onActivityResult reads kind. 0 means the result is a List of URIs, and any other value
     * means a Boolean; onMethodCall ignores it.
     */
    public final int kind;
    public final PluginState state;

    public DocumentCallHandler(final PluginState state, final int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        final MainActivity activity = (MainActivity) state.activity;
        switch (call.method) {
            case "directory":
                // Answered directly on the calling thread, with no queued task.
                final String path = DocumentStore.getDocumentsDir(activity).getPath();
                result.success(path);
                return;
            case "importKey":
                state.execute(result, new DocumentTask(state, call, 1));
                return;
            case "exportKey":
                state.execute(result, new CleanupTask(0, state));
                return;
            case "deleteOriginals":
                // This two-argument constructor fixes kind 4, which deletes the original documents
                // named by URI strings through DocumentsContract.
                state.execute(result, new DocumentTask(call, state));
                return;
            // These hand off to the system and finish later: pendingReply holds the
            // reply until the user returns.
            case "capture":
                // A second request while one is pending is refused, so the first reply is neither
                // overwritten nor left unanswered.
                if (state.pendingReply != null) result.error("documents", "Already choosing a file", null);
                else {
                    // The reply is stored before launching so the result callback can find it,
                    // however soon it arrives.
                    state.pendingReply = result;
                    try {
                        ((ActivityResultLauncher) state.captureLauncher).launch(FileProvider.getUriForFile(
                                activity, (String) state.authority, state.captureFile()));
                    } catch (final Exception e) {
                        // If the launch throws, the slot is cleared so later requests are not
                        // refused forever, and the error is sent as the only answer.
                        state.pendingReply = null;
                        result.error("documents", e.getMessage(), null);
                    }
                }
                return;
            case "pick":
                if (state.pendingReply != null) result.error("documents", "Already choosing a file", null);
                else {
                    state.pendingReply = result;
                    try {
                        ((ActivityResultLauncher) state.pickLauncher).launch(new String[]{"*/*"});
                    } catch (final Exception e) {
                        // Same rollback as for capture: free the slot, then answer with the error.
                        state.pendingReply = null;
                        result.error("documents", e.getMessage(), null);
                    }
                }
                return;
            case "pdfOpen":
                state.execute(result, new DocumentTask(state, call, 2));
                return;
            case "pdfPage":
                state.execute(result, new DocumentTask(state, call, 3));
                return;
            case "pdfClose":
                // CleanupTask kind 1 closes the open PDF, so a later pdfPage fails until pdfOpen
                // runs again.
                state.execute(result, new CleanupTask(1, state));
                return;
            case "openWith":
                state.execute(result, new DocumentTask(state, call, 0));
                return;
            case "read":
                state.execute(result, new DocumentTask(state, call, 5));
                return;
            case "delete":
                // Kind 6 has no case of its own in DocumentTask and lands in its default branch,
                // which deletes stored documents by id.
                state.execute(result, new DocumentTask(state, call, 6));
                return;
            default:
                result.notImplemented();
        }
    }

    @Override
    public final void onActivityResult(final Object data) {
        switch (kind) {
            case 0: {
                final List uris = (List) data;
                final MethodChannel.Result reply = state.pendingReply;
                // The slot is freed before the storing work is queued, so a new capture or pick
                // can start while it runs. If nothing was pending, the result is dropped.
                state.pendingReply = null;
                if (reply != null) state.execute(reply, new QueryTask(state, 0, uris));
                return;
            }
            default: {
                final Boolean captured = (Boolean) data;
                final MethodChannel.Result reply = state.pendingReply;
                state.pendingReply = null;
                // A false value makes QueryTask delete the capture file and answer null.
                if (reply != null) state.execute(reply, new QueryTask(captured, state));
                return;
            }
        }
    }
}
