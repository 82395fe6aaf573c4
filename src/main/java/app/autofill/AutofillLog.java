/*
 * Keeps a short text log of autofill events in "autofill_log.txt" in the service's files
 * directory. appendLog reads the whole file, adds one timestamped line, keeps the newest 40 lines
 * and rewrites the file. It is synchronized on the singleton, so concurrent appends don't
 * interleave. Any exception is swallowed, so logging never fails the caller.
 */
package app.autofill;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import com.pellarex.e_diary.RtAutofillService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class AutofillLog {
    public static final AutofillLog INSTANCE = new AutofillLog();

    public final synchronized void appendLog(RtAutofillService context, String message) {
        try {
            // The stamp has no year: day, abbreviated English month and 24-hour time with seconds.
            String timestamp = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.US).format(new Date());
            File file = new File(context.getFilesDir(), "autofill_log.txt");
            Collection lines;
            if (file.exists()) {
                lines = FilesKt.readLines(file, Charsets.UTF_8);
            } else {
                lines = CollectionsKt.emptyList();
            }
            String line = timestamp + "  " + message;
            ArrayList all = new ArrayList(lines.size() + 1);
            all.addAll(lines);
            all.add(line);
            int size = all.size();
            List kept;
            // Keep only the newest 40 lines.
            if (40 >= size) {
                kept = CollectionsKt.toList(all);
            } else {
                ArrayList tail = new ArrayList(40);
                kept = tail;
                // With 41 lines after the append, this copies indices 1 to 40, dropping only the
                // oldest line.
                for (int i = size - 40; i < size; i++) {
                    tail.add(all.get(i));
                }
            }
            // Lines are joined with "\n" and no trailing newline; readLines splits them back into
            // the same lines on the next append.
            FilesKt.writeText(file, String.join("\n", kept), Charsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}
