/*
 * Holds the voice channel's state for one activity: a single-thread executor, a pending result,
 * the current player, the permission launcher and the recorder. startRecording sets up a recorder
 * that writes AAC in MPEG-4 to a fixed cache file and keeps it. stopRecording takes the recorder
 * back, stops it and releases it.
 */
package voice;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.autofill.VoicePlayerHandler;

import com.pellarex.e_diary.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** What the voice channel keeps between calls: the recorder, the player and the permission request. */
public final class PlayerState {
    public final MainActivity activity;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public MethodChannel.Result pendingResult;
    public MediaPlayer player;
    public final ActivityResultLauncher<String> launcher;
    private MediaRecorder recorder;

    public PlayerState(MainActivity activity) {
        this.activity = activity;
        // androidx requires registerForActivityResult before the activity is started, so this
        // object must be built early in the activity's life.
        this.launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                new VoicePlayerHandler(this));
    }

    public void startRecording() throws IOException {
        MediaRecorder recorder = new MediaRecorder(activity);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(recordingFile());
        recorder.prepare();
        recorder.start();
        // The recorder is stored only after start succeeds.
        this.recorder = recorder;
    }

    /** True when a running recording was stopped cleanly. */
    public boolean stopRecording() {
        MediaRecorder recorder = this.recorder;
        // The field is cleared first, so a second stop answers false without touching any
        // recorder.
        this.recorder = null;
        if (recorder == null) {
            return false;
        }
        try {
            recorder.stop();
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            // The recorder is released in every case, whether stop succeeded or not.
            recorder.release();
        }
    }

    public File recordingFile() {
        // The same path is used each time, so each recording replaces the last.
        return new File(activity.getCacheDir(), "recording.m4a");
    }
}
