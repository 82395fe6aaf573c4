/*
 * Suspend-style callback taking a value plus the caller's continuation frame.
 */
package app.coroutine;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public interface ResumeHandler {
    Object resume(Object value, ContinuationImpl continuation);
}
