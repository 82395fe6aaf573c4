/*
 * Opened through the autofill dataset's authentication intent. It reads the assist structure the
 * system attached to that intent, parses it against this app's package, and exposes the result to
 * Dart on the autofill_fill channel, while the UI starts at the autofillMain route.
 */
package com.pellarex.e_diary;

import android.app.assist.AssistStructure;

import assist.AssistParser;

import app.autofill.AutofillCredential;
import app.autofill.AutofillMethodHandler;

import io.flutter.plugin.common.MethodChannel;

import engine.Engine;
import engine.EngineMessenger;

public final class AutofillFillActivity extends MainActivity {
    public static final int FILL_MARKER = 0;

    @Override
    public final void configureFlutterEngine(Engine engine) {
        super.configureFlutterEngine(engine);
        AssistStructure assistStructure = (AssistStructure) getIntent().getParcelableExtra("android.view.autofill.extra.ASSIST_STRUCTURE");
        // When the extra is absent, the handler gets a null credential.
        AutofillCredential credential = assistStructure != null ? AssistParser.parse(assistStructure, getPackageName()) : null;
        new MethodChannel((EngineMessenger) engine.dartExecutor.messenger, "com.pellarex.e_diary/autofill_fill")
                .setHandler(new AutofillMethodHandler(credential, this));
    }

    @Override
    public final String getInitialRoute() {
        return "autofillMain";
    }
}
