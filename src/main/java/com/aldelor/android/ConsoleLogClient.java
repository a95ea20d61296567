/*
 * Forwards each WebView console message to logcat under the tag AldeLor, prefixed with "JS: ", by
 * overriding the WebChromeClient console hook.
 */
package com.aldelor.android;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/** WebChromeClient che inoltra i console message della WebView al logcat. */
public final class ConsoleLogClient extends WebChromeClient {

    final MainActivity activity;

    public ConsoleLogClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("AldeLor", "JS: " + consoleMessage.message());
        // Returning true marks the message as handled.
        return true;
    }
}
