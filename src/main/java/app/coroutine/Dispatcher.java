package app.coroutine;

import kotlin.coroutines.Continuation;

/**
 * Takes a value and the continuation to resume with it; callers hand it in.
 */
public interface Dispatcher {
    Object dispatch(Object value, Continuation continuation);
}
