/*
 * Suspension frame for Dispatcher.dispatch, whose fields keep its locals across suspensions. On
 * resumption invokeSuspend stores the input and sets the sign bit of resultState to mark the frame
 * as resumed. It then re-enters dispatch with this frame. It returns COROUTINE_SUSPENDED every
 * time, whatever dispatch returns.
 */
package app.coroutine;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import jobs.OutputSink;

public final class DispatchContinuation extends ContinuationImpl {
    public AtomicSlot slots;
    public OutputSink sink;
    public Dispatcher owner;
    public ResumeHandler handler;
    public Object value;
    public Object input;
    public int resultState;
    public final Dispatcher dispatcher;

    public DispatchContinuation(Dispatcher dispatcher, ContinuationImpl completion) {
        super(completion);
        this.dispatcher = dispatcher;
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.input = input;
        this.resultState |= Integer.MIN_VALUE;
        this.dispatcher.dispatch(null, this);
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }
}
