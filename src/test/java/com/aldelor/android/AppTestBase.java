package com.aldelor.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity as the program builds it, the AndroidPlayer interface it registered, and every script it ran. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    protected MainActivity activity;
    protected JsBridge bridge;

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so the shadow and the tests share it. startApp clears it, so it holds only the
         * current test's scripts.
         */
        static final List<String> scripts = new ArrayList<>();
        static ValueCallback<String> lastCallback;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Scripts without a callback leave it alone, so answer() reaches the last script that
            // expected a reply. It is null until such a script has run.
            if (callback != null) lastCallback = callback;
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void startApp() {
        RecordingWebView.scripts.clear();
        // setup() runs create, start, postCreate, resume and visible, so the WebView and its
        // interface exist afterwards.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidPlayer");
    }

    /** Runs the main looper for that much fake time. */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Whether the page was asked to run a script containing that text. */
    protected static boolean ran(String text) {
        for (String s : RecordingWebView.scripts) if (s.contains(text)) return true;
        return false;
    }

    /** The page's answer to the last script that asked for one. */
    protected static void answer(String value) {
        RecordingWebView.lastCallback.onReceiveValue(value);
    }

    /** Does the display's part: the TextureView becomes available. */
    protected void displayReady() {
        // 1920x1080 is the size handed to the activity's surface listener.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
    }

    /** Writes a file into the test's folder and returns its file:// URL. */
    protected String file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The URI form begins with file:, and the players receive it as the stream URL.
        return f.toURI().toString();
    }

    /** An HLS VOD playlist of that many 10 s segments. */
    protected String vod(String name, int segments) throws Exception {
        // Total length is segments x 10 s, e.g. 12 segments give a 120 s VOD. ENDLIST marks the
        // playlist as finished rather than live.
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        for (int i = 0; i < segments; i++) sb.append("#EXTINF:10.0,\nseg").append(i).append(".ts\n");
        return file(name, sb.append("#EXT-X-ENDLIST\n").toString());
    }
}
