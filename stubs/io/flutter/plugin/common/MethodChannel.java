// Stand-in for the Flutter engine's MethodChannel: a named channel whose handler answers the Dart side.
package io.flutter.plugin.common;

import engine.EngineMessenger;

/**
 * setHandler files the handler under this channel's name, replacing any earlier one.
 */
public final class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result) throws Exception;
    }

    private final EngineMessenger messenger;
    private final String name;

    public MethodChannel(EngineMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }
}
