/*
 * Exercises the autofill service, its fill screen, and the app's autofill and device channels
 * under Robolectric. The login screens are built from real EditText views and captured as an
 * AssistStructure. Helpers pass a screen to the service as a fill or save request and record what
 * came back in shared fields, which the tests then check. A test that reads the inbox or the log
 * through a channel starts an App first, because those channels belong to the main activity. A
 * saved login goes from the service's save request into an encrypted inbox, which the autofill
 * channel lists, counts and prunes.
 */
package com.pellarex.e_diary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.ICancellationSignal;
import android.os.Looper;
import android.provider.Settings;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAutofillManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AutofillTest {
    private RtAutofillService service;
    /**
     * Set by screen() to the AutofillId of the last user name field it built, so tests can compare
     * it with the ids in a dataset or SaveInfo.
     */
    private AutofillId userId;
    /**
     * Set by screen() to the AutofillId of the last password field it built.
     */
    private AutofillId passwordId;
    /**
     * The message of the last failed save, left null while every save succeeds.
     */
    private CharSequence failure;
    /**
     * Counts every fill or save callback, whether it succeeded or failed, so a test can prove the
     * service answered each request exactly once.
     */
    private int callbacks;
    /**
     * When true, screen() builds the user name field as a phone-number input with a mobile hint,
     * to check that such a field still counts as a user name.
     */
    private boolean phone;

    @Before
    public void start() {
        // A fresh service for each test, so the files it writes under getFilesDir() are the only
        // state shared with an App started later.
        service = Robolectric.setupService(RtAutofillService.class);
    }

    /** A screen of another app, from real views: a user name field and a password field, each where given. */
    private AssistStructure screen(String packageName, String user, String password) {
        // A throwaway activity hosts the views, so their autofill ids and the captured structure
        // come from a real view tree.
        Activity form = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(form);
        if (user != null) {
            EditText name = new EditText(form);
            name.setHint(phone ? "Mobile number" : "Email or phone");
            if (phone) {
                name.setInputType(InputType.TYPE_CLASS_PHONE);
            }
            name.setText(user);
            layout.addView(name);
            // The id is read after the view is created, and each call overwrites the one stored by
            // the previous screen.
            userId = name.getAutofillId();
        }
        if (password != null) {
            EditText secret = new EditText(form);
            secret.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            secret.setText(password);
            layout.addView(secret);
            passwordId = secret.getAutofillId();
        }
        form.setContentView(layout);
        // Runs the pending main-thread work, so the content view is laid out before the structure
        // is captured from it.
        shadowOf(Looper.getMainLooper()).idle();
        AssistStructure structure = new AssistStructure(form, true, 0);
        structure.setActivityComponent(new ComponentName(packageName, "Login"));
        return structure;
    }

    private AssistStructure screen(String user, String password) {
        return screen("com.example.bank", user, password);
    }

    /**
     * Wraps one structure in a fill request with id 1, matching the FillCallback's id. It returns
     * response[0] right after onFillRequest, so it relies on the service answering before that
     * call returns; null means the service answered with no response.
     */
    private FillResponse fill(AssistStructure structure) {
        FillResponse[] response = new FillResponse[1];
        FillCallback callback = new FillCallback(new IFillCallback.Stub() {
            @Override
            public void onCancellable(ICancellationSignal signal) {
            }

            @Override
            public void onSuccess(FillResponse answer) {
                response[0] = answer;
                callbacks++;
            }

            @Override
            public void onFailure(int requestId, CharSequence message) {
                // Failures only count. The helper then returns null, the same as a null success.
                callbacks++;
            }
        }, 1);
        List<FillContext> contexts = new ArrayList<>(List.of(new FillContext(1, structure, new AutofillId(1))));
        service.onFillRequest(new FillRequest(1, contexts, new ArrayList<>(), null, 0, null, null), new CancellationSignal(), callback);
        return response[0];
    }

    /**
     * Each screen becomes its own FillContext, numbered 0, 1, …, so a single save request can
     * carry a user name from one screen and a password from a later one.
     */
    private void save(AssistStructure... screens) {
        ArrayList<FillContext> contexts = new ArrayList<>();
        for (AssistStructure structure : screens) {
            contexts.add(new FillContext(contexts.size(), structure, new AutofillId(1)));
        }
        // SaveCallback has no public constructor, so reflection builds it around a stub that
        // records success or the failure message.
        SaveCallback callback = ReflectionHelpers.callConstructor(SaveCallback.class,
                ReflectionHelpers.ClassParameter.from(ISaveCallback.class, new ISaveCallback.Stub() {
                    @Override
                    public void onSuccess(android.content.IntentSender sender) {
                        callbacks++;
                    }

                    @Override
                    public void onFailure(CharSequence message) {
                        failure = message;
                        callbacks++;
                    }
                }));
        service.onSaveRequest(new SaveRequest(contexts, null, new ArrayList<>()), callback);
    }

    private String log() throws Exception {
        // The service appends its log to autofill_log.txt in its files dir, and tests check the
        // tail of the whole file.
        return new String(Files.readAllBytes(new File(service.getFilesDir(), "autofill_log.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void connectingIsLogged() throws Exception {
        service.onConnected();
        // Each line ends with a two-space separator and the event, so the tail is matched without
        // the text before it.
        assertTrue(log().endsWith("  service connected"));
    }

    @Test
    public void aLoginFormGetsALockedDatasetAndASaveInfo() throws Exception {
        FillResponse response = fill(screen("ann", "secret"));
        Dataset dataset = response.getDatasets().get(0);
        // A user name and password screen yields one dataset covering both fields, in that order,
        // and locked behind an authentication intent.
        assertEquals(List.of(userId, passwordId), dataset.getFieldIds());
        assertNotNull(dataset.getAuthentication());
        SaveInfo saveInfo = response.getSaveInfo();
        // The SaveInfo asks for both data types and lists both fields as optional, so the
        // framework offers a save even if only one of them changes.
        assertEquals(SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_PASSWORD, saveInfo.getType());
        assertArrayEquals(new AutofillId[]{userId, passwordId}, saveInfo.getOptionalIds());
        assertTrue(log().endsWith("fill com.example.bank -> fill and save offered"));

        // A password-only screen still gets a dataset, holding just the password id.
        response = fill(screen(null, "secret"));
        assertEquals(List.of(passwordId), response.getDatasets().get(0).getFieldIds());
        // One callback for each of the two fills above.
        assertEquals(2, callbacks);

        // Started before the phone case, because the save below is read back through this
        // activity's inbox channel.
        App app = App.start();
        phone = true;
        response = fill(screen("5550100", "secret"));
        assertEquals(List.of(userId, passwordId), response.getDatasets().get(0).getFieldIds());
        save(screen("5550100", "secret"));
        // A phone-style user name field is saved like an e-mail one, and the inbox entry keeps the
        // number as the username.
        assertEquals("5550100", ((List<Map<?, ?>>) app.call("autofill", "inbox", null)).get(0).get("username"));
    }

    @Test
    public void otherScreensGetASaveInfoForTheUserNameOrNothing() throws Exception {
        FillResponse response = fill(screen("ann", null));
        // A screen with only a user name gets no datasets. It gets a user-name SaveInfo with
        // FLAG_DELAY_SAVE, so the name can be kept until a later screen supplies the password.
        assertNull(response.getDatasets());
        assertEquals(SaveInfo.SAVE_DATA_TYPE_USERNAME, response.getSaveInfo().getType());
        assertEquals(SaveInfo.FLAG_DELAY_SAVE, response.getSaveInfo().getFlags());
        assertTrue(log().endsWith("-> user name noted"));

        // A screen with neither field, and a screen of this app's own package, are both answered
        // with a null response.
        assertNull(fill(screen(null, null)));
        assertTrue(log().endsWith("-> no login form"));
        assertNull(fill(screen(service.getPackageName(), "ann", "secret")));
        // Three callbacks: the user-name screen, the empty screen and the own-package screen.
        assertEquals(3, callbacks);
    }

    @Test
    public void savedLoginsReachTheInboxEncrypted() throws Exception {
        App app = App.start();
        save(screen("ann", "secret"));
        // One save over two screens: the first gives the user name and the second, whose user
        // field is empty, gives the password, together making one inbox entry.
        save(screen("bob", null), screen("", "hunter2"));
        // A save with a user name but no password never reaches the inbox. It fails with the
        // service's fixed message, checked on the next line.
        save(screen("carl", null));
        assertEquals("RT-eDiary: password \u0928\u0939\u0940\u0902 \u092e\u093f\u0932\u093e", failure.toString());
        // Two successful saves and one failure make three callbacks.
        assertEquals(3, callbacks);

        File inbox = new File(app.activity.getFilesDir(), "autofill_inbox");
        // A file with a 64-character name and 40 bytes that don't decrypt. The inbox call must
        // skip it and delete it, leaving only the two real entries.
        File damaged = new File(inbox, "f".repeat(64));
        Files.write(damaged.toPath(), new byte[40]);
        @SuppressWarnings("unchecked")
        List<Map<String, String>> entries = (List<Map<String, String>>) app.call("autofill", "inbox", null);
        assertEquals(2, entries.size());
        assertFalse(damaged.exists());
        Map<String, String> bob = entries.get(0).get("username").equals("bob") ? entries.get(0) : entries.get(1);
        // Backdating the second entry's file to time 0 must move it to the front of the next
        // listing, so the inbox is expected oldest first by file time.
        assertTrue(new File(inbox, entries.get(1).get("id")).setLastModified(0));
        assertEquals(entries.get(1), ((List<?>) app.call("autofill", "inbox", null)).get(0));
        assertEquals("androidapp://com.example.bank", bob.get("site"));
        assertEquals("com.example.bank", bob.get("label"));
        assertEquals("hunter2", bob.get("password"));
        for (File file : inbox.listFiles()) {
            // ISO_8859_1 maps each byte to one char, so any byte sequence can be searched for the
            // password in clear.
            assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("hunter2"));
        }

        assertEquals(2, app.call("autofill", "inboxCount", null));
        // Removing with null arguments must not fail. The next call mixes a real id with a name
        // that leaves the inbox folder, and the count drops by exactly one.
        app.call("autofill", "removeFromInbox", null);
        app.call("autofill", "removeFromInbox", List.of(bob.get("id"), "../autofill_log.txt"));
        assertEquals(1, app.call("autofill", "inboxCount", null));
    }

    @Test
    public void theLogKeepsItsNewestFortyLines() throws Exception {
        // 45 connections write 45 lines, more than the log keeps.
        for (int i = 0; i < 45; i++) {
            service.onConnected();
        }
        App app = App.start();
        // The log channel returns only the newest 40 lines.
        assertEquals(40, ((String) app.call("autofill", "log", null)).split("\n").length);
    }

    @Test
    public void theAutofillChannelTellsTheStateAndOpensTheSettings() throws Exception {
        App app = App.start();
        // Under Robolectric autofill starts out unsupported. Once the shadow says it is supported,
        // the state is off, as this service isn't the selected one.
        assertEquals("unsupported", app.call("autofill", "state", null));
        ShadowAutofillManager manager = Shadow.extract(app.activity.getSystemService(AutofillManager.class));
        manager.setAutofillSupported(true);
        assertEquals("off", app.call("autofill", "state", null));

        // openSettings starts the system screen for choosing an autofill service, with this app's
        // package as the data.
        app.call("autofill", "openSettings", null);
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, settings.getAction());
        assertEquals("package:com.pellarex.e_diary", settings.getDataString());
        // An unknown method on the autofill channel is answered as not implemented rather than
        // with an error.
        assertTrue(app.send("autofill", "nothing", null).await().notImplemented);
    }

    @Test
    public void theDeviceIdIsTheHashOfTheAndroidId() throws Exception {
        App app = App.start();
        Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");
        // The id is the lowercase hex SHA-256 of "rt-ediary:" followed by ANDROID_ID. For
        // "1234abcd" the hashed text is "rt-ediary:1234abcd", giving 64 hex characters.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("rt-ediary:1234abcd".getBytes(StandardCharsets.UTF_8));
        assertEquals(HexFormat.of().formatHex(hash), app.call("device", "id", null));
    }

    /**
     * Launches the fill screen with the captured structure in EXTRA_ASSIST_STRUCTURE, as the
     * framework does when a locked dataset is opened. The App constructor clears the process
     * caches first.
     */
    private App fillScreen(AssistStructure structure) {
        Intent intent = new Intent().putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, structure);
        return new App(Robolectric.buildActivity(AutofillFillActivity.class, intent));
    }

    @Test
    public void theFillScreenFillsTheLoginItWasStartedFor() throws Exception {
        App app = fillScreen(screen("ann", "secret"));
        // The fill screen runs its Flutter engine on the autofillMain route instead of "/".
        assertEquals("autofillMain", app.activity.engine.initialRoute);
        assertEquals(Map.of("site", "androidapp://com.example.bank", "label", "com.example.bank"),
                app.call("autofill_fill", "request", null));
        // A fill without a password is refused with error code autofill, and the activity stays
        // open.
        assertEquals("autofill", app.send("autofill_fill", "fill", Map.of("username", "ann")).await().error);

        app.call("autofill_fill", "fill", Map.of("username", "ann", "password", "secret"));
        assertEquals(Activity.RESULT_OK, shadowOf(app.activity).getResultCode());
        Dataset dataset = shadowOf(app.activity).getResultIntent()
                .getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset.class);
        assertEquals(List.of(userId, passwordId), dataset.getFieldIds());
        assertEquals("secret", dataset.getFieldValues().get(1).getTextValue().toString());
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void theFillScreenWithoutALoginFormCancels() throws Exception {
        App app = fillScreen(screen("ann", null));
        // With no password field there is nothing to fill, so request gives null and cancel
        // finishes with RESULT_CANCELED.
        assertNull(app.call("autofill_fill", "request", null));
        app.call("autofill_fill", "cancel", null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(app.activity).getResultCode());
        assertTrue(app.activity.isFinishing());
        // An activity started with no assist structure at all also reports a null request.
        assertNull(new App(Robolectric.buildActivity(AutofillFillActivity.class)).call("autofill_fill", "request", null));
    }
}
