/*
 * Drains a channel into a handler as a resumable state machine. The StateContinuation frame keeps
 * the handler, the source, the consume flag and the iterator, and resultState records the step to
 * resume at: 1 after hasNext, 2 after the handler. When either step answers COROUTINE_SUSPENDED,
 * emitAll returns it at once. Resuming that frame later continues the loop from the recorded step
 * with the value it was resumed with.
 */
package app.coroutine;

import channels.ChannelSource;
import channels.ChannelState;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class FlowChannels {
    private FlowChannels() {
    }

    /**
     * Emits every element of the channel through handler, in order, suspending where hasNext or
     * resume suspends. With consume set, the channel is cancelled once it ends or fails.
     */
    public static Object emitAll(ResumeHandler handler, ChannelSource source, boolean consume, Continuation continuation) {
        StateContinuation frame;
        // The high bit marks a frame that is being re-entered; clearing it restores the step
        // number, while a first call wraps the caller's continuation in a new frame.
        if (continuation instanceof StateContinuation && (((StateContinuation) continuation).resultState & Integer.MIN_VALUE) != 0) {
            frame = (StateContinuation) continuation;
            frame.resultState -= Integer.MIN_VALUE;
        } else {
            frame = new StateContinuation(continuation);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        Object result = frame.result;
        Object hasNext = null;
        // Arguments are stored only on the first entry, since a re-entered call reads them back
        // from the frame.
        if (frame.resultState == 0) {
            ResultKt.throwOnFailure(result);
            frame.handler = handler;
            frame.source = source;
            frame.started = consume;
        }
        try {
            switch (frame.resultState) {
                case 0:
                    frame.state = source.iterator();
                    break;
                case 1:
                    ResultKt.throwOnFailure(result);
                    // Re-entered after hasNext suspended: result holds its Boolean, so the loop
                    // does not ask again.
                    hasNext = result;
                    break;
                case 2:
                    ResultKt.throwOnFailure(result);
                    break;
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
            while (true) {
                ChannelState state = frame.state;
                if (hasNext == null) {
                    frame.resultState = 1;
                    hasNext = state.hasNext(frame);
                    if (hasNext == suspended) {
                        return suspended;
                    }
                }
                if (!(Boolean) hasNext) {
                    break;
                }
                // Cleared so the next pass asks hasNext again; step 2 is recorded before the
                // handler runs, so a suspension there resumes with the next hasNext.
                hasNext = null;
                frame.resultState = 2;
                if (frame.handler.resume(state.next(), frame) == suspended) {
                    return suspended;
                }
            }
        } catch (Throwable e) {
            // With consume set, any failure cancels the channel with that cause before it is
            // rethrown.
            if (frame.started) {
                frame.source.cancel(e);
            }
            throw e;
        }
        // Normal end: cancel with a null cause, which ChannelSource reads as read to its end.
        if (frame.started) {
            frame.source.cancel(null);
        }
        return Unit.INSTANCE;
    }
}
