package state;

import android.graphics.pdf.PdfRenderer;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.autofill.DocumentCallHandler;
import app.autofill.DocumentStore;

import com.pellarex.e_diary.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;

/** What the documents channel keeps between calls: its pickers, the reply they wait on and the open PDF. */
public final class PluginState {
    public final MainActivity activity;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public MethodChannel.Result pendingReply;
    public final ActivityResultLauncher captureLauncher;
    public final ActivityResultLauncher pickLauncher;
    public final String authority;
    public PdfRenderer pdfRenderer;

    @SuppressWarnings("unchecked")
    public PluginState(MainActivity activity) {
        this.activity = activity;
        this.authority = activity.getPackageName() + ".fileprovider";
        this.captureLauncher = activity.registerForActivityResult(new ActivityResultContracts.TakePicture(),
                (ActivityResultCallback) new DocumentCallHandler(this, 1));
        this.pickLauncher = activity.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(),
                (ActivityResultCallback) new DocumentCallHandler(this, 0));
    }

    /** The one file that the camera app writes through the FileProvider. */
    public File captureFile() {
        return new File(activity.getCacheDir(), "capture.jpg");
    }

    /** The cache folder of the plain copies handed to other apps. */
    public File sharedDir() {
        File dir = new File(activity.getCacheDir(), "shared");
        dir.mkdirs();
        return dir;
    }

    /** Decrypts stored document id into a plain file called name, in the folder that the FileProvider serves. */
    public File fileFor(String id, String name) throws Exception {
        File file = new File(sharedDir(), name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            DocumentStore.INSTANCE.exportDocument(activity, id, output);
        }
        return file;
    }

    /** Runs the task in the background and answers on the main thread. */
    public void execute(MethodChannel.Result reply, Function0<?> task) {
        executor.execute(() -> {
            try {
                Object value = task.invoke();
                activity.runOnUiThread(() -> reply.success(value));
            } catch (Exception e) {
                activity.runOnUiThread(() -> reply.error("documents", e.getMessage(), null));
            }
        });
    }
}
