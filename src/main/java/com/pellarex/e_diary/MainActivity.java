/*
 * Hosts the Flutter UI, wires the platform channels for documents, voice, device and autofill, and
 * answers autofill management calls from Dart. configureFlutterEngine must run before onResume,
 * because onResume needs the PluginState it stores and throws if that state is missing. Autofill
 * data lives in the app's files directory: entries are files in autofill_inbox, and the log is the
 * text file autofill_log.txt.
 */
package com.pellarex.e_diary;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;

import app.autofill.AutofillInbox;
import app.autofill.AutofillLog;
import app.autofill.DeviceIdHandler;
import app.autofill.DocumentCallHandler;
import app.autofill.VoicePlayerHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import kotlin.collections.CollectionsKt;

import dart.DartRunner;

import engine.Engine;
import engine.EngineMessenger;

import voice.PlayerState;
import state.PluginState;
import state.SharedDirCleanup;

import host.HostActivity;
import host.HostFragment;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;

public class MainActivity extends HostActivity {
    public static final int MARKER = 0;
    public PluginState documentsHandler;

    /**
     * Answers one Dart call by method name and replies exactly once. Unknown names get
     * notImplemented, and any exception becomes an error with code autofill and the exception's
     * message.
     */
    public static void handleMethodCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result reply) {
        try {
            switch (call.method) {
                case "removeFromInbox": {
                    List<String> guids = (List<String>) call.arguments;
                    // A null argument list is treated as empty, so the call still succeeds.
                    for (String guid : guids == null ? CollectionsKt.<String>emptyList() : guids) {
                        Regex idPattern = AutofillInbox.ID_PATTERN;
                        // Only plain entry ids are accepted as file names
                        if (idPattern.matches(guid)) {
                            File inboxDir = new File(mainActivity.getFilesDir(), "autofill_inbox");
                            // The directory is created if absent. Deleting a file that is not
                            // there just returns false, and the reply is success either way.
                            inboxDir.mkdirs();
                            new File(inboxDir, guid).delete();
                        }
                    }
                    reply.success(null);
                    return;
                }
                case "openSettings":
                    // The autofill service setting needs Android 8. On older versions nothing is
                    // opened, but success is still replied.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mainActivity.startActivity(new Intent(
                                "android.settings.REQUEST_SET_AUTOFILL_SERVICE",
                                Uri.parse("package:" + mainActivity.getPackageName())));
                    }
                    reply.success(null);
                    return;
                case "log": {
                    String content;
                    // The file is read while holding the AutofillLog.INSTANCE lock, so the read is
                    // serialized with any other code that synchronizes on that object. A missing
                    // log gives an empty string.
                    synchronized (AutofillLog.INSTANCE) {
                        File logFile = new File(mainActivity.getFilesDir(), "autofill_log.txt");
                        content = logFile.exists() ? FilesKt.readText(logFile, Charsets.UTF_8) : "";
                    }
                    reply.success(content);
                    return;
                }
                case "inbox":
                    reply.success(AutofillInbox.readEntries(mainActivity));
                    return;
                case "state": {
                    String str = "unsupported";
                    // Replies unsupported below Android 8 or when the device lacks autofill.
                    // Otherwise it replies on or off, depending on whether this app's own autofill
                    // service is enabled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AutofillManager autofillManager = mainActivity.getSystemService(AutofillManager.class);
                        if (autofillManager != null && autofillManager.isAutofillSupported()) {
                            str = autofillManager.hasEnabledAutofillServices() ? "on" : "off";
                        }
                    }
                    reply.success(str);
                    return;
                }
                case "inboxCount":
                    // Counts the entry files without reading them.
                    reply.success(AutofillInbox.listInboxFiles(mainActivity).size());
                    return;
                default:
                    break;
            }
            reply.notImplemented();
        } catch (Exception e) {
            reply.error("autofill", e.getMessage(), null);
        }
    }

    @Override
    public void configureFlutterEngine(Engine engine) {
        DartRunner dartExecutor = engine.dartExecutor;
        HostFragment fragment = hostFragment;
        // Falls back to the fragment attached under the flutter_fragment tag when the field is not
        // set.
        if (fragment == null) {
            fragment = (HostFragment) getSupportFragmentManager().findFragmentByTag("flutter_fragment");
        }
        // Plugins are registered here unless the fragment got its engine from the host
        if (fragment == null || !fragment.delegate.engineFromHost) {
            GeneratedPluginRegistrant.registerWith(engine);
        }

        PluginState pluginState = new PluginState(this);
        EngineMessenger messenger = (EngineMessenger) dartExecutor.messenger;
        new MethodChannel(messenger, "com.pellarex.e_diary/documents").setHandler(new DocumentCallHandler(pluginState, 2));
        // Kept for onResume, which schedules cleanup on this state's executor.
        this.documentsHandler = pluginState;

        PlayerState playerState = new PlayerState(this);
        new MethodChannel(messenger, "com.pellarex.e_diary/voice").setHandler(new VoicePlayerHandler(playerState));
        // The device and autofill channels share DeviceIdHandler and are told apart only by its
        // second argument.
        new MethodChannel(messenger, "com.pellarex.e_diary/device").setHandler(new DeviceIdHandler(this, 0));
        new MethodChannel(messenger, "com.pellarex.e_diary/autofill").setHandler(new DeviceIdHandler(this, 1));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // FLAG_SECURE: keeps the window out of screenshots and recents previews
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        PluginState documentsHandler = this.documentsHandler;
        if (documentsHandler == null) {
            Intrinsics.throwUninitializedPropertyAccessException("documents");
            throw null;
        }
        ((ExecutorService) documentsHandler.executor).execute(new SharedDirCleanup(10, documentsHandler));
    }
}
