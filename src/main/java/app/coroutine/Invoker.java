/*
 * Callback in suspend-call shape, taking a ResumeHandler plus a continuation.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;

public interface Invoker {
    Object invoke(ResumeHandler handler, Continuation continuation);
}
