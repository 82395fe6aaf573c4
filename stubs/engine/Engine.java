// Stand-in for the Flutter engine: it keeps the route the activity opens on and runs no Dart code.
package engine;

import dart.DartRunner;

public final class Engine {
    public final DartRunner dartExecutor = new DartRunner();
    public final String initialRoute;

    public Engine(String initialRoute) {
        this.initialRoute = initialRoute;
    }
}
