package com.pellarex.e_diary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does and, playing the Dart side, prints four of its replies. Run it with
 * the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        App app = App.start();
        System.out.println("device id:            " + app.call("device", "id", null));
        System.out.println("autofill state:       " + app.call("autofill", "state", null));
        System.out.println("autofill inboxCount:  " + app.call("autofill", "inboxCount", null));
        System.out.println("documents directory:  " + app.call("documents", "directory", null));
    }
}
