/*
 * Accepts a file only when its whole name matches AutofillInbox.ID_PATTERN, so listing skips
 * anything not named by saveEntry's hash.
 */
package app.autofill;

import java.io.File;
import java.io.FileFilter;

import kotlin.text.Regex;

public final class InboxFileFilter implements FileFilter {
    @Override
    public final boolean accept(File it) {
        Regex idPattern = AutofillInbox.ID_PATTERN;
        String name = it.getName();
        name.getClass();
        idPattern.getClass();
        return idPattern.matches(name);
    }
}
