/*
 * Describes one fillable login form: the autofill ids of its username and password fields, the
 * nodes it was found in, and where it came from, as a web URL or an app package. It turns a
 * username and password into an autofill Dataset and gives one domain string for the form's
 * origin.
 */
package app.autofill;

import android.content.Context;
import android.service.autofill.Dataset;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import com.pellarex.e_diary.R;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class AutofillCredential {
    public final Object sourceNodes;
    public final AutofillId usernameId;
    public final AutofillId passwordId;
    public final String title;
    public final String label;
    public final String webUrl;
    public final String packageName;
    public static final List usernameHints;

    public AutofillCredential(List source, AutofillId username, AutofillId password, String title, String label, String webUrl, String packageName) {
        this.sourceNodes = source;
        this.usernameId = username;
        this.passwordId = password;
        this.title = title;
        this.label = label;
        this.webUrl = webUrl;
        this.packageName = packageName;
    }

    public Dataset buildDataset(Context context, String username, String password) {
        String packageName1 = context.getPackageName();
        RemoteViews remoteViews = new RemoteViews(packageName1, R.layout.autofill_item);
        Dataset.Builder builder = (new Dataset.Builder(remoteViews));
        // The username is filled only when the form has a username field and the given name is
        // non-empty, so a password-only entry still yields a dataset that sets the password field.
        if (this.usernameId != null && username.length() > 0) {
            builder.setValue(this.usernameId, AutofillValue.forText(username));
        }

        AutofillId id = this.passwordId;
        builder.setValue(id, AutofillValue.forText(password));
        Dataset dataset = builder.build();
        return dataset;
    }

    public String getWebDomain() {
        String url = this.webUrl;
        if (url == null) {
            String pkg = this.packageName;
            return "androidapp://".concat(pkg);
        } else {
            return url;
        }
    }

    static {
        usernameHints = CollectionsKt.listOf(new String[]{"user", "login", "email", "e-mail", "phone", "mobile"});
    }
}
