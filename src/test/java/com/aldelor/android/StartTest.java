/*
 * Checks the app's state right after launch. The WebView has loaded the bundled index.html and the
 * bridge points at this activity. The video container and controls overlay are hidden, file access
 * and mixed content are off, and the bundled page names AndroidPlayer.
 */
package com.aldelor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebSettings;

import java.io.InputStream;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startsOnItsPageWithThePlayerAndControlsHidden() throws Exception {
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(activity, bridge.activity);
        assertEquals(View.GONE, activity.vlcContainer.getVisibility());
        assertEquals(View.GONE, activity.controlsOverlay.getVisibility());
        // the page reads no local files and takes no plain-http content into a secure page
        assertFalse(activity.webView.getSettings().getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
        try (InputStream page = activity.getAssets().open("www/index.html")) {
            // This is a plain text search on the page source, so it only shows the name appears
            // somewhere in the page, not that a script calls it.
            assertTrue(new String(page.readAllBytes()).contains("AndroidPlayer"));
        }
    }
}
