/*
 * Does the work for one channel call off the calling path, with kind choosing the job and
 * arguments taken from the MethodCall. Kind 0 opens a stored file in another app; kind 1 imports a
 * key; kinds 2 and 3 open a PDF and render one of its pages; kind 4 deletes originals by URI; kind
 * 5 reads a document's bytes; any other kind deletes stored documents. Kinds 2 and 3 share
 * state.pdfRenderer: 2 replaces it, and 3 requires it to be set. invoke returns the call's value,
 * and any failure, checked ones included, is rethrown unchanged through sneakyThrow.
 */
package app.autofill;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import com.pellarex.e_diary.MainActivity;

import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function0;
import state.PluginState;

/** Background work for DocumentCallHandler's method calls. */
public final class DocumentTask implements Function0<Object> {
    public final int kind;
    public final PluginState state;
    public final MethodCall call;

    @Override
    public final Object invoke() {
        try {
            switch (kind) {
                case 1: {
                    final MainActivity activity = (MainActivity) state.activity;

                    // A missing argument throws here, and that failure is rethrown like any other.
                    final byte[] key = Objects.requireNonNull((byte[]) call.arguments);
                    // Only a 32-byte key is saved. Any other length ends in an error and nothing
                    // is stored.
                    if (key.length == 32) DocumentStore.INSTANCE.saveNewKey(activity, key);
                    else throw new IllegalStateException("Not a document key");
                    return null;
                }
                case 5: {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final MainActivity activity = (MainActivity) state.activity;
                    final String name = Objects.requireNonNull((String) call.arguments);
                    // Whatever exportDocument writes into the buffer is returned as a single byte
                    // array.
                    DocumentStore.INSTANCE.exportDocument(activity, name, bytes);
                    return bytes.toByteArray();
                }
                case 2: {
                    final String original = Objects.requireNonNull((String) call.arguments);
                    // The old renderer is closed and cleared first. If the new open fails, no
                    // earlier document is left for pdfPage to draw.
                    final PdfRenderer previous = (PdfRenderer) state.pdfRenderer;
                    if (previous != null) previous.close();
                    state.pdfRenderer = null;
                    // state.fileFor yields a file for the stored original under the name view.pdf.
                    // That file is deleted in the finally below, whether opening succeeds or not.
                    final File file = state.fileFor(original, "view.pdf");
                    try {
                        final ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                                file, ParcelFileDescriptor.MODE_READ_ONLY);
                        final PdfRenderer renderer;
                        // A renderer that fails to open leaves its descriptor open, so it is
                        // closed here.
                        try { renderer = new PdfRenderer(descriptor); }
                        catch (final Exception e) { descriptor.close(); throw e; }
                        // Set only after a successful open, so a failed open leaves the field
                        // null.
                        state.pdfRenderer = renderer;
                        // The page count is the reply; pages are then requested by index 0 to
                        // count - 1.
                        return renderer.getPageCount();
                    } finally { file.delete(); }
                }
                case 3: {
                    // Channel integers can arrive as Integer or Long, so both values are read
                    // through Number.
                    final int page = ((Number) Objects.requireNonNull((Number) call.argument("index"))).intValue();
                    final int width = ((Number) Objects.requireNonNull((Number) call.argument("width"))).intValue();
                    // Throws when no PDF is open, either before pdfOpen or after pdfClose.
                    final PdfRenderer renderer = Objects.requireNonNull((PdfRenderer) state.pdfRenderer);
                    // An index outside 0 to count - 1 makes openPage throw.
                    final PdfRenderer.Page view = Objects.requireNonNull(renderer.openPage(page));
                    try {
                        // Pages render to a transparent bitmap, and PNG keeps that
                        // transparency, so the page is lifted against white first.
                        final Bitmap bitmap = Bitmap.createBitmap(
                                width, (int) ((long) width * view.getHeight() / view.getWidth()),
                                Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        view.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        final ByteArrayOutputStream image = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, image);
                        bitmap.recycle();
                        return image.toByteArray();
                    } finally { view.close(); }
                }
                case 4: {
                    final Iterable uris = Objects.requireNonNull((Iterable) call.arguments);
                    // The originals that could not be deleted are returned.
                    final ArrayList failed = new ArrayList<>();
                    for (final Object uri : uris) {
                        final String documentUri = (String) uri;
                        boolean deleted = false;
                        try {
                            deleted = DocumentsContract.deleteDocument(
                                    ((MainActivity) state.activity).getContentResolver(), Uri.parse(documentUri));
                        } catch (final Exception e) {
                            // A failure counts as not deleted.
                        }
                        // Both a false return and a thrown exception count as a failure. An empty
                        // list of URIs returns an empty list.
                        if (!deleted) failed.add(uri);
                    }
                    return failed;
                }
                default: {
                    final MainActivity activity = (MainActivity) state.activity;
                    // Kind 6 and any other kind not listed land here. The ids are stored document
                    // names handed to DocumentStore.
                    final List<String> ids = Objects.requireNonNull((List) call.arguments);
                    DocumentStore.deleteDocuments(activity, ids);
                    return null;
                }
                case 0: {
                    final String original = Objects.requireNonNull((String) call.argument("file"));
                    final String title = Objects.requireNonNull((String) call.argument("name"));
                    final String mime = Objects.requireNonNull((String) call.argument("mime"));
                    final MainActivity activity = (MainActivity) state.activity;
                    // A copy of the stored original is made under the user-visible title, so the
                    // receiving app sees that name.
                    final File file = state.fileFor(original, title);
                    final android.net.Uri uri = FileProvider.getUriForFile(
                            activity, (String) state.authority, file);
                    // The FileProvider URI is readable only because of this grant flag. The
                    // chooser lets the user pick the viewing app.
                    final Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, mime)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(intent, title));
                    // Returns as soon as the chooser is started, not when viewing ends.
                    return null;
                }
            }
        } catch (final Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Fixes kind 4, the deleteOriginals job.
     */
    public DocumentTask(final MethodCall call, final PluginState state) {
        this.kind = 4;
        this.call = call;
        this.state = state;
    }

    public DocumentTask(final PluginState state, final MethodCall call, final int kind) {
        this.kind = kind;
        this.state = state;
        this.call = call;
    }

    // Lets checked exceptions pass through invoke(), which declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
