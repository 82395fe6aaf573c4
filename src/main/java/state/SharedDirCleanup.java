/*
 * Empties the shared cache folder of a PluginState, so owner must be a PluginState or run fails
 * with a ClassCastException.
 */
package state;

import java.io.File;

/** Deletes the plain copies that PluginState.fileFor left for other apps. */
public final class SharedDirCleanup implements Runnable {
    public final int kind;
    public final Object owner;

    public SharedDirCleanup(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // listFiles answers null when the folder can't be listed, and nothing is deleted then.
        File[] copies = ((PluginState) owner).sharedDir().listFiles();
        if (copies != null) {
            for (File copy : copies) {
                copy.delete();
            }
        }
    }
}
