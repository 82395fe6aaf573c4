/*
 * Checks that the main activity starts with screen capture blocked and on the default route. It
 * also checks that the documents, voice, device and autofill channels each answer, and that an
 * unknown method is reported as not implemented.
 */
package com.pellarex.e_diary;

import static org.junit.Assert.*;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsSecureWithItsFourChannels() throws Exception {
        App app = App.start();
        // FLAG_SECURE on the window keeps the screen out of screenshots and the recent-apps
        // preview.
        assertNotEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals("/", app.activity.engine.initialRoute);
        assertTrue(((String) app.call("documents", "directory", null)).endsWith("/documents"));
        // With nothing playing, the voice position is null.
        assertNull(app.call("voice", "position", null));
        assertTrue(((String) app.call("device", "id", null)).matches("[0-9a-f]{64}"));
        assertTrue(app.call("autofill", "state", null) instanceof String);
        assertTrue(app.send("documents", "nothing", null).await().notImplemented);
    }
}
