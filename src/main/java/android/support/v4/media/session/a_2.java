package android.support.v4.media.session;

import engine.Engine;

public final class a_2 {
    /** Registers the generated Flutter plugins; this app has none. */
    public static void E(Engine engine) {
    }
}
