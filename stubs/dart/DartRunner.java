// Stand-in for the Flutter engine's Dart executor: it only hands on the messenger.
package dart;

import engine.EngineMessenger;

public final class DartRunner {
    public final EngineMessenger messenger = new EngineMessenger();
}
