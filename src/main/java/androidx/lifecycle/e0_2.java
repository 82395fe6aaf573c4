package androidx.lifecycle;

import java.io.File;

import state.PluginState;

/** Deletes the plain copies that PluginState.fileFor left for other apps. */
public final class e0_2 implements Runnable {
    public final int predatorId;
    public final Object owner;

    public e0_2(int predatorId, Object owner) {
        this.predatorId = predatorId;
        this.owner = owner;
    }

    @Override
    public final void run() {
        File[] copies = ((PluginState) owner).sharedDir().listFiles();
        if (copies != null) {
            for (File copy : copies) {
                copy.delete();
            }
        }
    }
}
