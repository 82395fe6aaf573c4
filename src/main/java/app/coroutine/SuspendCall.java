/*
 * Suspension frame for SuspendSource.call, keeping the collector and latest result between
 * suspensions. After resumption it re-enters target.call with this frame and returns what that
 * call returns, which may be COROUTINE_SUSPENDED again.
 */
package app.coroutine;

import channels.ChannelCollector;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import source.SuspendSource;

public final class SuspendCall extends ContinuationImpl {
    public ChannelCollector collector;
    public final SuspendSource target;
    public Object result;
    public int resultState;

    public SuspendCall(SuspendSource target, ContinuationImpl completion) {
        super(completion);
        this.target = target;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Store the result and mark the frame as resumed before re-entering the call.
        this.result = result;
        this.resultState |= Integer.MIN_VALUE;
        return this.target.call(null, this);
    }
}
