package android.support.v4.media.session;

import java.io.Closeable;
import java.io.IOException;

import engine.Engine;

public final class a_2 {
    /** Closes the closeable; a failure to close is added to the given throwable instead of hiding it. */
    public static void c(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }

    /** Registers the generated Flutter plugins; this app has none. */
    public static void E(Engine engine) {
    }
}
