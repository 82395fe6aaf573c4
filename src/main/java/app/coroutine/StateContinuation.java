/*
 * Suspension frame for FlowChannels.emitAll, keeping its handler, source, state and started flag
 * across suspensions. On resumption it stores the result and sets the sign bit of resultState to
 * mark the frame as resumed. It then calls emitAll with null arguments and this frame.
 */
package app.coroutine;

import channels.ChannelSource;
import channels.ChannelState;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlin.coroutines.Continuation;

public final class StateContinuation extends ContinuationImpl {
    public ResumeHandler handler;
    public boolean started;
    public ChannelSource source;
    public ChannelState state;
    public Object result;
    public int resultState;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.resultState |= Integer.MIN_VALUE;
        return FlowChannels.emitAll(null, null, false, this);
    }

    public StateContinuation(Continuation completion) {
        super(completion);
    }
}
