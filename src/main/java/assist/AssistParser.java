/*
 * Walks every window's view tree of another app's screen to find user name fields, password fields
 * and the web domains shown. parse and describe share the recursive collect, which sorts each node
 * as a password field first and otherwise as a user name field. parse then packs the first field
 * of each kind, with its current text, into an AutofillCredential, while describe keeps only the
 * domains. Password detection uses autofill hints, input types and the HTML type attribute. User
 * name detection needs a text, phone or HTML input field and then looks for an e-mail variation or
 * a known hint word in the node's names.
 */
package assist;

import android.app.assist.AssistStructure;
import android.text.InputType;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;

import app.autofill.AutofillCredential;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Finds the user name and password fields of a screen that another app shows. */
public final class AssistParser {
    private AssistParser() {
    }

    /** The login on screen, or null for this app's own screens and screens with neither kind of field. */
    public static AutofillCredential parse(AssistStructure structure, String ownPackage) {
        // Screens of ownPackage yield null before any tree is walked.
        String packageName = structure.getActivityComponent().getPackageName();
        if (packageName.equals(ownPackage)) {
            return null;
        }
        List<AssistStructure.ViewNode> users = new ArrayList<>();
        List<AssistStructure.ViewNode> passwords = new ArrayList<>();
        List<String> domains = new ArrayList<>();
        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            collect(structure.getWindowNodeAt(i).getRootViewNode(), users, passwords, domains);
        }
        // A screen with neither kind of field gives nothing to fill or save.
        if (users.isEmpty() && passwords.isEmpty()) {
            return null;
        }
        List<AutofillId> sourceNodes = new ArrayList<>();
        // sourceNodes lists the user fields, then the password fields, but stays empty when no
        // password field exists, so a user name field alone gives an empty list.
        if (!passwords.isEmpty()) {
            for (AssistStructure.ViewNode node : users) {
                sourceNodes.add(node.getAutofillId());
            }
            for (AssistStructure.ViewNode node : passwords) {
                sourceNodes.add(node.getAutofillId());
            }
        }
        // For each kind only the first field is used, in depth-first order, window by window.
        AssistStructure.ViewNode user = users.isEmpty() ? null : users.get(0);
        AssistStructure.ViewNode password = passwords.isEmpty() ? null : passwords.get(0);
        return new AutofillCredential(sourceNodes,
                user == null ? null : user.getAutofillId(),
                password == null ? null : password.getAutofillId(),
                textOf(user), textOf(password),
                domains.isEmpty() ? null : domains.get(0),
                packageName);
    }

    /** The web domain of the screen, else its package, for the log. */
    public static String describe(AssistStructure structure) {
        List<String> domains = new ArrayList<>();
        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            collect(structure.getWindowNodeAt(i).getRootViewNode(), new ArrayList<>(), new ArrayList<>(), domains);
        }
        // With no web domain on any node, the activity's package names the screen.
        return domains.isEmpty() ? structure.getActivityComponent().getPackageName() : domains.get(0);
    }

    private static void collect(AssistStructure.ViewNode node, List<AssistStructure.ViewNode> users,
                                List<AssistStructure.ViewNode> passwords, List<String> domains) {
        // Every non-empty domain is kept in tree order; both callers use only the first.
        if (node.getWebDomain() != null && !node.getWebDomain().isEmpty()) {
            domains.add(node.getWebDomain());
        }
        // A node found to be a password field is never also counted as a user name.
        if (isPassword(node)) {
            passwords.add(node);
        } else if (isUserName(node)) {
            users.add(node);
        }
        // Depth first: each node is handled before its children, and children in index order.
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChildAt(i), users, passwords, domains);
        }
    }

    private static boolean isPassword(AssistStructure.ViewNode node) {
        String[] hints = node.getAutofillHints();
        if (hints != null) {
            // A password autofill hint, in any letter case, decides at once.
            for (String hint : hints) {
                if ("password".equalsIgnoreCase(hint)) {
                    return true;
                }
            }
        }
        int type = node.getInputType();
        // The input type packs a class and a variation, and each class has its own variation
        // constants; e.g. 0x81 is class text (1) with variation 0x80, the text password variation.
        int variation = type & InputType.TYPE_MASK_VARIATION;
        switch (type & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_TEXT:
                if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                    return true;
                }
                break;
            case InputType.TYPE_CLASS_NUMBER:
                if (variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) {
                    return true;
                }
                break;
            default:
                break;
        }
        // Falls back to the HTML type attribute when neither the hints nor the input type matched.
        return "password".equalsIgnoreCase(htmlAttribute(node, "type"));
    }

    private static boolean isUserName(AssistStructure.ViewNode node) {
        int type = node.getInputType();
        boolean htmlInput = node.getHtmlInfo() != null && "input".equalsIgnoreCase(node.getHtmlInfo().getTag());
        int inputClass = type & InputType.TYPE_MASK_CLASS;
        // Only text, phone or HTML input fields can be user names; a number field whose id holds a
        // hint word is still rejected.
        if (inputClass != InputType.TYPE_CLASS_TEXT && inputClass != InputType.TYPE_CLASS_PHONE && !htmlInput) {
            return false;
        }
        int variation = type & InputType.TYPE_MASK_VARIATION;
        // E-mail variations count as user names without any name check.
        if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
            return true;
        }
        // The autofill hints, resource id, hint text and the HTML name, type and id attributes are
        // each searched for any usernameHints entry as a substring; null entries are skipped.
        List<String> names = new ArrayList<>();
        if (node.getAutofillHints() != null) {
            names.addAll(List.of(node.getAutofillHints()));
        }
        names.add(node.getIdEntry());
        names.add(node.getHint());
        names.add(htmlAttribute(node, "name"));
        names.add(htmlAttribute(node, "type"));
        names.add(htmlAttribute(node, "id"));
        for (String name : names) {
            if (name == null) {
                continue;
            }
            // Locale.ROOT keeps the lower-casing the same under every device language, e.g. "ID"
            // becomes "id" even under a Turkish locale.
            String lower = name.toLowerCase(Locale.ROOT);
            for (Object hint : AutofillCredential.usernameHints) {
                if (lower.contains((String) hint)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String htmlAttribute(AssistStructure.ViewNode node, String attribute) {
        ViewStructure.HtmlInfo info = node.getHtmlInfo();
        if (info == null || info.getAttributes() == null) {
            return null;
        }
        for (android.util.Pair<String, String> pair : info.getAttributes()) {
            // Attribute names match in any letter case; the first matching pair wins.
            if (attribute.equalsIgnoreCase(pair.first)) {
                return pair.second;
            }
        }
        return null;
    }

    private static String textOf(AssistStructure.ViewNode node) {
        if (node == null) {
            return null;
        }
        AutofillValue value = node.getAutofillValue();
        // The autofill value is preferred when it is text; otherwise the view's displayed text is
        // used.
        CharSequence text = value != null && value.isText() ? value.getTextValue() : node.getText();
        return text == null ? null : text.toString();
    }
}
