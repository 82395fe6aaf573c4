package app.coroutine;

import continuation.BaseContinuation;

/**
 * Called with a value and the continuation frame to carry on from.
 */
public interface ResumeHandler {
    Object resume(Object value, BaseContinuation continuation);
}
