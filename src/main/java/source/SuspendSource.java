package source;

import kotlin.coroutines.Continuation;

/**
 * A suspending call that callers hand in: it answers its result or COROUTINE_SUSPENDED.
 */
public interface SuspendSource {
    Object call(Object value, Continuation continuation);
}
