package channels;

import kotlin.coroutines.Continuation;

/**
 * A channel's iterator: hasNext answers a Boolean, or COROUTINE_SUSPENDED and resumes the continuation with it.
 */
public interface ChannelState {
    Object hasNext(Continuation continuation);

    Object next();
}
