package app.coroutine;

import suspension.Resumable;

/**
 * Runs with a resume handler and the caller's continuation.
 */
public interface Invoker {
    Object invoke(ResumeHandler handler, Resumable continuation);
}
