package com.aldelor.android;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts AldeLor with Robolectric as its Android host: MainActivity through create, start and resume. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Runs this class through JUnit so the Robolectric runner supplies Android. The exit status is
     * 0 only if start passed, and failure traces go to standard output.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // Only create, start and resume run; visible and the post-callbacks that setup() adds are
        // skipped.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        ShadowWebView web = shadowOf(activity.webView);
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
        System.out.println("WebView loaded " + web.getLastLoadedUrl());
        System.out.println("JavaScript interface AndroidPlayer -> " + web.getJavascriptInterface("AndroidPlayer").getClass().getName());
    }
}
