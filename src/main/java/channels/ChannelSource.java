package channels;

/**
 * A channel that is read through its iterator and cancelled once consumed.
 */
public interface ChannelSource {
    ChannelState iterator();

    /** cause is null when the channel was read to its end. */
    void cancel(Throwable cause);
}
