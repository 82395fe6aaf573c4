package jobs;

/**
 * Where a dispatched frame writes its output.
 */
public interface OutputSink {
}
