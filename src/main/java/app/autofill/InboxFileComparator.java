/*
 * Orders inbox files by last-modified time, oldest first, for listInboxFiles.
 */
package app.autofill;

import java.io.File;
import java.util.Comparator;

public final class InboxFileComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        // lastModified is 0 for a file that no longer exists, so such a file sorts first.
        Long first = Long.valueOf(((File) left).lastModified());
        Long second = Long.valueOf(((File) right).lastModified());
        return first == second ? 0 : first.compareTo(second);
    }
}
