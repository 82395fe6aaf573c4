package io.flutter.plugins;

import engine.Engine;

public final class GeneratedPluginRegistrant {
    /** Registers the generated Flutter plugins; this app has none. */
    public static void registerWith(Engine engine) {
    }
}
