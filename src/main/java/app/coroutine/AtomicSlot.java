/*
 * Wraps a single AtomicReference that starts out null.
 */
package app.coroutine;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicSlot {
    public final AtomicReference slot = new AtomicReference(null);
}
