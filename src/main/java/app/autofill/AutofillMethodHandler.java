/*
 * Answers Flutter method-channel calls for AutofillFillActivity. "request" returns the pending
 * request's site and a display label. "fill" builds a Dataset from the chosen username and
 * password and returns it as the authentication result. "cancel" ends the activity with
 * RESULT_CANCELED. "fill" and "cancel" reply before finishing the activity. Other method names get
 * notImplemented, and any exception is reported as error code "autofill" with its message.
 */
package app.autofill;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.autofill.Dataset;

import kotlin.collections.MapsKt;

import com.pellarex.e_diary.AutofillFillActivity;

import java.util.Collection;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;

public final class AutofillMethodHandler implements MethodChannel.MethodCallHandler {
    /**
     * The pending request may be null; "request" then replies null, while "fill" throws at
     * getClass and the caller gets an "autofill" error.
     */
    public final AutofillCredential entries;
    public final AutofillFillActivity activity;

    public AutofillMethodHandler(AutofillCredential autofillCredential, AutofillFillActivity autofillFillActivity) {
        this.entries = autofillCredential;
        this.activity = autofillFillActivity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result resultSink) {
        int i = AutofillFillActivity.FILL_MARKER;
        Map map;
        methodCall.getClass();
        String errorCode = "autofill";
        AutofillCredential entries = null;
        String method = methodCall.method;
        AutofillFillActivity activity = this.activity;
        try {
            // Java's string-switch form: the hash picks a case and equals confirms it, so a
            // different name with the same hash breaks out to notImplemented.
            switch (method.hashCode()) {
                case -1367724422:
                    if (!method.equals("cancel")) {
                        break;
                    } else {
                        activity.setResult(Activity.RESULT_CANCELED);
                        resultSink.success(null);
                        activity.finish();
                        return;
                    }
                case 3143043:
                    if (!method.equals("fill")) {
                        break;
                    } else {
                        AutofillCredential request = this.entries;
                        request.getClass();
                        String username = (String) methodCall.argument("username");
                        // A missing username becomes an empty string, but a missing password
                        // throws NullPointerException and is reported as an error.
                        if (username == null) {
                            username = "";
                        }
                        Object password = methodCall.argument("password");
                        password.getClass();
                        Dataset dataset = request.buildDataset(activity, username, (String) password);
                        // The extra key is AutofillManager.EXTRA_AUTHENTICATION_RESULT; returning
                        // the Dataset under it with RESULT_OK hands it to the autofill framework
                        // for filling.
                        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("android.view.autofill.extra.AUTHENTICATION_RESULT", dataset));
                        resultSink.success(null);
                        activity.finish();
                        return;
                    }
                case 1095692943:
                    if (!method.equals("request")) {
                        break;
                    } else {
                        AutofillCredential credential = this.entries;
                        if (credential != null) {
                            boolean hasIds = true;
                            // A request with no source nodes is treated like no request at all and
                            // answered with null.
                            if (((Collection) credential.sourceNodes).isEmpty()) {
                                hasIds = false;
                            }
                            entries = hasIds ? credential : null;
                        }
                        if (entries != null) {
                            String webDomain = entries.getWebDomain();
                            String packageName = entries.packageName;
                            String webUrl = entries.webUrl;
                            // The label is the web URL when present; otherwise it is the app label
                            // for the package, and if that lookup throws it stays the package
                            // name.
                            if (webUrl != null) {
                                packageName = webUrl;
                            } else {
                                try {
                                    PackageManager packageManager = activity.getPackageManager();
                                    packageName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
                                } catch (Exception ignored) {
                                    // Fall back to the package name as label.
                                }
                            }
                            map = MapsKt.mapOf(new Pair("site", webDomain), new Pair("label", packageName));
                        } else {
                            map = null;
                        }
                        resultSink.success(map);
                        return;
                    }
            }
            resultSink.notImplemented();
        } catch (Exception e) {
            resultSink.error(errorCode, e.getMessage(), null);
        }
    }
}
