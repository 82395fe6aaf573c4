package com.pellarex.e_diary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import app.autofill.DocumentStore;

import device.AndroidKeyStoreProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.Security;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as Android does and plays the Dart side on its channels. */
public final class App {
    public final ActivityController<? extends MainActivity> controller;
    public final MainActivity activity;

    static {
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Each test is a new process of the app: the caches that a process keeps start empty. */
    public App(ActivityController<? extends MainActivity> controller) {
        DocumentStore.cachedKey = null;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        this.controller = controller.setup();
        this.activity = this.controller.get();
    }

    public static App start() {
        return new App(Robolectric.buildActivity(MainActivity.class));
    }

    /** One reply of a channel: a value, an error or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public boolean done;
        public boolean notImplemented;
        public Object value;
        public String error;
        public String message;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String errorMessage, Object details) {
            error = code;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        /** Runs the main thread until the reply came, as the background work answers there. */
        public Reply await() throws InterruptedException {
            for (int i = 0; i < 2000 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!done) {
                    Thread.sleep(5);
                }
            }
            if (!done) {
                throw new AssertionError("no reply");
            }
            return this;
        }
    }

    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.engine.dartExecutor.messenger.send(
                "com.pellarex.e_diary/" + channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /** The reply's error, or notImplemented, fails the caller. */
    public Object call(String channel, String method, Object arguments) throws InterruptedException {
        Reply reply = send(channel, method, arguments).await();
        if (reply.error != null || reply.notImplemented) {
            throw new AssertionError(channel + " " + method + ": " + reply.error + " " + reply.message);
        }
        return reply.value;
    }
}
