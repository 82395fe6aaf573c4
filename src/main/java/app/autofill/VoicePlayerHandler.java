/*
 * Serves the voice channel's method calls against one shared PlayerState and receives the result
 * of the microphone permission request. Recording starts at once when permission is held;
 * otherwise the reply is parked in pendingResult until onActivityResult answers it. play, delete
 * and the work after stop are handed to the session's executor, while pause, resume, seek,
 * position and release act on the current MediaPlayer directly. Failures are replied with the
 * error code voice and the exception message, or its string form when the message is null.
 */
package app.autofill;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;


import java.util.concurrent.ExecutorService;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import tasks.TaskRunnable;
import voice.PlayerState;

public final class VoicePlayerHandler implements ActivityResultCallback<Boolean>, MethodChannel.MethodCallHandler {
    public final PlayerState session;

    public VoicePlayerHandler(PlayerState state) {
        this.session = state;
    }

    @Override
    public void onActivityResult(Boolean object) {
        boolean result = (Boolean) object;
        PlayerState state = this.session;
        MethodChannel.Result pendingResult = state.pendingResult;
        // The pending reply is taken and cleared first, so a later start can ask again, and a
        // repeated callback finds nothing and returns.
        state.pendingResult = null;
        if (pendingResult == null) {
            return;
        }
        if (!result) {
            // A denied permission is an ordinary false reply, not an error.
            pendingResult.success(false);
            return;
        }
        try {
            // startRecording can still throw after permission is granted, and that failure goes
            // back on the same stored reply.
            state.startRecording();
            pendingResult.success(true);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = String.valueOf(e);
            }
            pendingResult.error("voice", message, null);
        }
    }
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result reply) {
        PlayerState state = this.session;
        ExecutorService executor = (ExecutorService) state.executor;
        String str = call.method;
        // The hash code only narrows the choice: each case still checks equals, so a different
        // name with the same hash falls through to notImplemented.
        switch (str.hashCode()) {
            case -1367724422: // cancel
                if (str.equals("cancel")) {
                    // cancel stops recording and deletes the file without storing it, unlike stop.
                    state.stopRecording();
                    state.recordingFile().delete();
                    MethodChannel.Result result = reply;
                    result.success(null);
                    return;
                }

                break;

            case -1335458389: // delete
                if (str.equals("delete")) {
                    // The reply is passed to the TaskRunnable together with the session instead of
                    // being answered here.
                    executor.execute(new TaskRunnable(new PlaybackCommand(state, call, 1), state, reply, 2));
                    return;
                }
                break;

            case -934426579: // resume
                if (str.equals("resume")) {
                    try {
                        // resume calls MediaPlayer.start, which throws IllegalStateException in a
                        // wrong player state, and that is replied as an error. With no player,
                        // resume succeeds and does nothing.
                        MediaPlayer mediaPlayer = (MediaPlayer) state.player;
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                        }

                        MethodChannel.Result result = reply;
                        result.success(null);
                        return;
                    } catch (Exception ex) {
                        String message = ex.getMessage();
                        if (message == null) {
                            message = String.valueOf(ex);
                        }

                        MethodChannel.Result result = reply;
                        result.error("voice", message, null);
                        return;
                    }
                }
                break;

            case 3443508: // play
                if (str.equals("play")) {
                    executor.execute(new TaskRunnable(new PlaybackCommand(state, call, 0), state, reply, 2));
                    return;
                }
                break;

            case 3526264: // seek
                if (str.equals("seek")) {
                    try {
                        MediaPlayer mp = (MediaPlayer) state.player;
                        if (mp != null) {
                            Object arguments = call.arguments;
                            // The argument is taken as a position in milliseconds; a missing or
                            // non-numeric argument throws and is replied as an error.
                            mp.seekTo(((Number) arguments).intValue());
                        }

                        MethodChannel.Result result = reply;
                        result.success(null);
                        return;
                    } catch (Exception ex) {
                        String message = ex.getMessage();
                        if (message == null) {
                            message = String.valueOf(ex);
                        }

                        MethodChannel.Result result = reply;
                        result.error("voice", message, null);
                        return;
                    }
                }
                break;

            case 3540994: // stop
                if (str.equals("stop")) {
                    // The stop result goes into MediaMetadataTask, which stores the recording only
                    // when stopping succeeded; the encrypting and storing run on the executor.
                    boolean success = state.stopRecording();
                    executor.execute(new TaskRunnable(new MediaMetadataTask(success, state), state, reply, 2));
                    return;
                }
                break;

            case 106440182: // pause
                if (str.equals("pause")) {
                    try {
                        MediaPlayer mp = (MediaPlayer) state.player;
                        if (mp != null) {
                            // Pausing is skipped unless the player is playing, so pause on a
                            // stopped or finished player does nothing and still succeeds.
                            if (!mp.isPlaying()) {
                                mp = null;
                            }

                            if (mp != null) {
                                mp.pause();
                            }
                        }

                        MethodChannel.Result result = reply;
                        result.success(null);
                        return;
                    } catch (Exception ex) {
                        String message = ex.getMessage();
                        if (message == null) {
                            message = String.valueOf(ex);
                        }

                        MethodChannel.Result result = reply;
                        result.error("voice", message, null);
                        return;
                    }
                }
                break;

            case 109757538: // start
                if (str.equals("start")) {
                    // With permission already granted, start replies true once recording has
                    // begun.
                    if (ContextCompat.checkSelfPermission(state.activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            state.startRecording();
                            MethodChannel.Result result = reply;
                            result.success(true);
                        } catch (Exception ex) {
                            String message = ex.getMessage();
                            if (message == null) {
                                message = String.valueOf(ex);
                            }

                            MethodChannel.Result result = reply;
                            result.error("voice", message, null);
                            return;
                        }
                    } else {
                        // Only one permission request may be outstanding, because onActivityResult
                        // can answer just one stored reply.
                        if (state.pendingResult != null) {
                            MethodChannel.Result result = reply;
                            result.error("voice", "Already asking for the microphone", null);
                            return;
                        }

                        // This reply is answered later in onActivityResult, not here.
                        state.pendingResult = reply;
                        state.launcher.launch(Manifest.permission.RECORD_AUDIO);
                    }
                    return;
                }
                break;

            case 747804969: // position
                if (str.equals("position")) {
                    MethodChannel.Result result = reply;

                    try {
                        MediaPlayer mp = (MediaPlayer) state.player;
                        Object data = null;
                        if (mp != null) {
                            Pair[] pairs = new Pair[] {
                                    new Pair("position", mp.getCurrentPosition()),
                                    new Pair("playing", mp.isPlaying())
                            };
                            // position is in milliseconds, so 1.5 s into playback gives {position:
                            // 1500, playing: true}; the reply is null when no player exists.
                            data = MapsKt.mapOf(pairs);
                        }

                        result.success(data);
                    } catch (Exception ex) {
                        String message = ex.getMessage();
                        if (message == null) {
                            message = String.valueOf(ex);
                        }
                        result.error("voice", message, null);
                    }
                    return;
                }
                break;

            case 1090594823: // release
                if (str.equals("release")) {
                    try {
                        MediaPlayer mp = (MediaPlayer) state.player;
                        if (mp != null) {
                            mp.release();
                        }

                        // The field is cleared even when no player existed, so later pause, seek
                        // or position calls see no player instead of a released one.
                        state.player = null;
                        MethodChannel.Result result = reply;
                        result.success(null);
                        return;
                    } catch (Exception ex) {
                        String message = ex.getMessage();
                        if (message == null) {
                            message = String.valueOf(ex);
                        }

                        MethodChannel.Result result = reply;
                        result.error("voice", message, null);
                        return;
                    }
                }
                break;
        }

        reply.notImplemented();
    }
}
