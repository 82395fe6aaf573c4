/*
 * Runs a Function0 on a background thread and hands its value to the Flutter reply on the
 * activity's UI thread, or an error with the code "voice" when it throws.
 */
package tasks;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;
import voice.PlayerState;

/** Runs a voice task on the executor's thread and answers on the main thread. */
public final class TaskRunnable implements Runnable {
    public final Function0<?> task;
    public final PlayerState state;
    public final MethodChannel.Result reply;
    public final int kind;

    public TaskRunnable(Function0<?> task, PlayerState state, MethodChannel.Result reply, int kind) {
        this.task = task;
        this.state = state;
        this.reply = reply;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            Object value = task.invoke();
            state.activity.runOnUiThread(() -> reply.success(value));
        } catch (Exception e) {
            // An exception without a message falls back to its toString, e.g.
            // "java.lang.IllegalStateException", so the error message is never null.
            String message = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
            state.activity.runOnUiThread(() -> reply.error("voice", message, null));
        }
    }
}
