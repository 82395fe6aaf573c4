/*
 * Acts as the system autofill service. Each fill request parses the current screen, and each save
 * request stores the entered credential in the app's inbox. A parse with source nodes gets one
 * locked dataset that opens AutofillFillActivity, plus save info. A parse without source nodes
 * gets delayed user-name save info, so a later save can reach back to that screen for the name.
 * Every outcome, errors included, is written to AutofillLog, and the callback is always answered.
 */
package com.pellarex.e_diary;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import assist.AssistParser;

import app.autofill.AutofillCredential;
import app.autofill.AutofillInbox;
import app.autofill.AutofillLog;
import app.autofill.SaveInfoFactory;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class RtAutofillService extends AutofillService {
    /**
     * Builds the login response: save info that tracks every source node as optional, and one
     * dataset whose fields carry no values and that opens AutofillFillActivity when chosen.
     */
    public final FillResponse buildFillResponse(AutofillCredential autofillCredential) {
        int i;
        SaveInfo.Builder usernameAndPasswordSaveInfo = SaveInfoFactory.usernameAndPasswordSaveInfo();
        SaveInfo.Builder saveBuilder = usernameAndPasswordSaveInfo.setOptionalIds(
                (AutofillId[]) ((Collection) autofillCredential.sourceNodes).toArray(new AutofillId[0]));
        // Lets the save trigger once all tracked views have gone, for example when the login
        // screen closes.
        saveBuilder.setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE);

        // FLAG_UPDATE_CURRENT, plus FLAG_MUTABLE from Android 12 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 the intent must be mutable so that the system can add the assist
            // structure extra that AutofillFillActivity reads.
            i = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            i = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, AutofillFillActivity.class), i);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.autofill_item);
        Dataset.Builder datasetBuilder = new Dataset.Builder(remoteViews);
        // Only the ids the parser found are bound, so a missing user name or password field is
        // skipped.
        Iterator it = ArraysKt.filterNotNull(new AutofillId[]{autofillCredential.usernameId, autofillCredential.passwordId}).iterator();
        while (it.hasNext()) {
            datasetBuilder.setValue(
                    (AutofillId) it.next(), (AutofillValue) null);
        }
        // Choosing the dataset launches the activity through this intent sender instead of filling
        // values directly.
        datasetBuilder.setAuthentication(activity.getIntentSender());
        return new FillResponse.Builder().setSaveInfo(saveBuilder.build()).addDataset(datasetBuilder.build()).build();
    }

    public final void onConnected() {
        AutofillLog.INSTANCE.appendLog(this, "service connected");
    }

    public final void onFillRequest(FillRequest fillRequest, CancellationSignal cancellationSignal, FillCallback fillCallback) {
        FillResponse fillResponse;
        boolean isEmpty;
        AutofillLog autofillLog = AutofillLog.INSTANCE;
        try {
            List<FillContext> fillContexts = fillRequest.getFillContexts();
            // The last fill context is the screen being filled now.
            AssistStructure structure = CollectionsKt.last(fillContexts).getStructure();
            AutofillCredential credential = AssistParser.parse(structure, getPackageName());
            // isEmpty is true only for a parsed credential with no source nodes, which is the case
            // logged as user name noted.
            if (credential == null || !((List) credential.sourceNodes).isEmpty()) {
                isEmpty = false;
            } else {
                isEmpty = true;
            }
            String str = "no login form";
            // There are three outcomes. No credential gives no response. Source nodes give the
            // full login response. A credential without source nodes gives delayed save info from
            // Android 10 on, and no response before that.
            if (credential == null) {
                fillResponse = null;
            } else if (!isEmpty) {
                fillResponse = buildFillResponse(credential);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                fillResponse = null;
            } else {
                FillResponse.Builder builder = new FillResponse.Builder();
                SaveInfo.Builder usernameSaveInfo = SaveInfoFactory.usernameSaveInfo();
                AutofillId autofillId = credential.usernameId;
                SaveInfo.Builder optionalIds = usernameSaveInfo.setOptionalIds(new AutofillId[]{autofillId});
                // FLAG_DELAY_SAVE keeps this screen's context without saving yet, so a later save
                // request also lists it among its fill contexts.
                optionalIds.setFlags(SaveInfo.FLAG_DELAY_SAVE);
                fillResponse = builder.setSaveInfo(optionalIds.build()).build();
            }
            StringBuilder sb = new StringBuilder("fill ");
            sb.append(AssistParser.describe(structure));
            sb.append(" -> ");
            // A null response keeps the no login form text, so the log reads as fill, the
            // description, an arrow, then no login form.
            if (fillResponse != null) {
                if (isEmpty) {
                    str = "user name noted";
                } else {
                    str = "fill and save offered";
                }
            }
            sb.append((Object) str);
            autofillLog.appendLog(this, sb.toString());
            fillCallback.onSuccess(fillResponse);
        } catch (Exception e) {
            autofillLog.appendLog(this, "fill error: " + e);
            // Errors still answer with a null response, so the request is closed without offering
            // anything.
            fillCallback.onSuccess((FillResponse) null);
        }
    }

    public final void onSaveRequest(SaveRequest saveRequest, SaveCallback saveCallback) {
        String password;
        AutofillLog autofillLog = AutofillLog.INSTANCE;
        try {
            List<FillContext> fillContexts = saveRequest.getFillContexts();
            AssistStructure structure = CollectionsKt.last(fillContexts).getStructure();
            AutofillCredential credential = AssistParser.parse(structure, getPackageName());
            if (credential != null) {
                // The credential's label field serves as the password here.
                password = credential.label;
            } else {
                password = null;
            }
            // A missing form or an empty password ends the save with a failure message shown to
            // the user.
            if (credential == null || password == null || password.length() == 0) {
                autofillLog.appendLog(this, "save " + AssistParser.describe(structure) + " -> no password");
                saveCallback.onFailure("RT-eDiary: password \u0928\u0939\u0940\u0902 \u092e\u093f\u0932\u093e");
                return;
            }
            String candidate = credential.title;
            // An empty title counts as no user name.
            if (candidate == null || candidate.length() <= 0) {
                candidate = null;
            }
            String userName = candidate;
            if (userName == null) {
                // Look back through earlier screens of the same site or app for a user name
                ListIterator<FillContext> it = fillContexts.listIterator(fillContexts.size());
                while (true) {
                    if (!it.hasPrevious()) {
                        userName = null;
                        break;
                    }
                    FillContext fillContext = it.previous();
                    AssistStructure earlierStructure = fillContext.getStructure();
                    AutofillCredential earlier = AssistParser.parse(earlierStructure, getPackageName());
                    if (earlier != null) {
                        if (!earlier.getWebDomain().equals(credential.getWebDomain())) {
                            earlier = null;
                        }
                        if (earlier != null) {
                            candidate = earlier.title;
                            if (candidate == null || candidate.length() <= 0) {
                                candidate = null;
                            }
                            if (candidate != null) {
                                userName = candidate;
                                break;
                            }
                        }
                    }
                }
            }
            // The entry is keyed by web domain. The label prefers the web URL, then the app's
            // display name, then its package name.
            String key = credential.getWebDomain();
            String label = credential.packageName;
            String domain = credential.webUrl;
            if (domain != null) {
                label = domain;
            } else {
                try {
                    PackageManager packageManager = getPackageManager();
                    label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(label, 0)).toString();
                } catch (Exception ignored) {
                    // the package name stays as label
                }
            }
            // A missing user name is stored as an empty string, and the log notes that it is
            // missing.
            AutofillInbox.saveEntry(this, key, label, userName == null ? "" : userName, password);
            autofillLog.appendLog(this, "save " + AssistParser.describe(structure) + " -> stored" + (userName == null ? " without user name" : ""));
            saveCallback.onSuccess();
        } catch (Exception e) {
            autofillLog.appendLog(this, "save error: " + e);
            // Any exception reports a failure with a fixed message instead of crashing the
            // service.
            saveCallback.onFailure("RT-eDiary: save \u0928\u0939\u0940\u0902 \u0939\u094b \u0938\u0915\u093e");
        }
    }
}
