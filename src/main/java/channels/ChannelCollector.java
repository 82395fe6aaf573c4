package channels;

/**
 * Receives what a channel emits.
 */
public interface ChannelCollector {
}
