/*
 * Drives VLCPlayerActivity under Robolectric against a local HTTP server that serves a
 * three-segment, 30 s HLS playlist at /vod.m3u8 and a 404 for any other path. Each test opens the
 * player through a VIEW intent, then steps simulated time with idle() so that timers posted to the
 * main looper fire. It checks the loading indicator, play/pause icon, seek bar and controls
 * overlay, and that close, back, end of media and a read error behave as expected. A fresh server
 * is started before each test and stopped after it.
 */
package com.aldelor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** VLCPlayerActivity opened by a VIEW intent on a 30 s HLS VOD (or a 404) served over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class VlcPlayerActivityTest {

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] vod = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\na.ts\n#EXTINF:10.0,\nb.ts\n#EXTINF:10.0,\nc.ts\n#EXT-X-ENDLIST\n"
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/", ex -> {
            // Only the exact path matches, so /missing.m3u8 gets a 404.
            boolean ok = ex.getRequestURI().getPath().equals("/vod.m3u8");
            // A length of -1 tells HttpServer there is no body, which suits the 404.
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? vod.length : -1);
            if (ok) ex.getResponseBody().write(vod);
            ex.close();
        });
        server.start();
        // Uses the port actually bound, since it is chosen at start.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void idle(long ms) {
        // Runs main-looper tasks due within the next ms of simulated time, so player timers such
        // as the hide delay fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the player as Android would: a VIEW intent resolved through the manifest filter. */
    private VLCPlayerActivity open(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(base + path));
        VLCPlayerActivity a = Robolectric.buildActivity(VLCPlayerActivity.class, intent).setup().get();
        // Fails unless the manifest's intent filter resolves an http VIEW intent for this URL to
        // the player, as the system would.
        assertEquals(VLCPlayerActivity.class.getName(),
                a.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return a;
    }

    private static int icon(VLCPlayerActivity a) {
        // Identifies the shown icon by the resource id its drawable was created from.
        return shadowOf(a.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensVodPlaysAndHidesControls() {
        VLCPlayerActivity a = open("/vod.m3u8");
        assertEquals(View.VISIBLE, a.loadingIndicator.getVisibility());
        idle(1500);
        assertTrue(a.mediaPlayer.isPlaying());
        assertEquals(View.GONE, a.loadingIndicator.getVisibility());
        assertEquals(android.R.drawable.ic_media_pause, icon(a));
        // The bar counts percent, so on the 30 s stream each step is 300 ms.
        assertEquals(100, a.seekBar.getMax());
        idle(3000);
        // At 4.5 s after opening, 10 of 100 means the position is 3 s.
        assertEquals(10, a.seekBar.getProgress());
        assertEquals(View.VISIBLE, a.controlsOverlay.getVisibility());
        idle(1000);
        // The overlay is gone by 5.5 s after opening, when it was still shown at 4.5 s.
        assertEquals(View.GONE, a.controlsOverlay.getVisibility());
    }

    @Test
    public void tapPlayPauseAndSeekDriveThePlayer() {
        VLCPlayerActivity a = open("/vod.m3u8");
        idle(3500);
        a.surfaceView.performClick();
        // A tap while the overlay is shown hides it, and the second tap shows it again.
        assertEquals(View.GONE, a.controlsOverlay.getVisibility());
        a.surfaceView.performClick();
        idle(2000);
        // Still shown 2 s after the tap, so the hide timer restarted at the tap rather than
        // keeping an earlier deadline.
        assertEquals("showing re-arms the 4 s hide", View.VISIBLE, a.controlsOverlay.getVisibility());

        a.playPauseButton.performClick();
        idle(2000);
        assertFalse(a.mediaPlayer.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(a));
        assertEquals("a click re-arms the 4 s hide", View.VISIBLE, a.controlsOverlay.getVisibility());
        a.playPauseButton.performClick();
        // idle(0) runs tasks already due without moving the clock.
        idle(0);
        assertTrue(a.mediaPlayer.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, icon(a));

        SeekBar.OnSeekBarChangeListener drag = shadowOf(a.seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(a.seekBar);
        a.seekBar.setProgress(50);
        // The listener is called by hand with fromUser true, as a drag would do. Seeking to 50 of
        // 100 on 30 000 ms gives 15 000 ms at once.
        drag.onProgressChanged(a.seekBar, 50, true);
        assertEquals(15000, a.mediaPlayer.getTime());
        idle(2000);
        assertEquals("no jump while dragging", 50, a.seekBar.getProgress());
        drag.onStopTrackingTouch(a.seekBar);
        idle(1000);
        // After release the bar follows playback again: 15 s plus 2 s during the drag plus 1 s
        // gives 18 s, which is 60 of 100.
        assertEquals(60, a.seekBar.getProgress());
    }

    @Test
    public void closeButtonAndBackReleaseAndFinish() {
        VLCPlayerActivity a = open("/vod.m3u8");
        idle(1500);
        // The close button is the overlay's first child.
        a.controlsOverlay.getChildAt(0).performClick();
        // Closing releases the player and LibVLC and clears both fields.
        assertNull(a.mediaPlayer);
        assertNull(a.libVLC);
        assertTrue(a.isFinishing());

        VLCPlayerActivity b = open("/vod.m3u8");
        idle(1500);
        b.onBackPressed();
        assertNull(b.mediaPlayer);
        assertTrue(b.isFinishing());
    }

    @Test
    public void endOfMediaClosesThePlayer() {
        VLCPlayerActivity a = open("/vod.m3u8");
        idle(1500 + 29_000);
        // At 30.5 s the 30 s stream has not ended yet, because playback starts after a delay.
        assertFalse(a.isFinishing());
        idle(1500);
        // By 32 s the end of media has been reached and the activity finishes, releasing the
        // player.
        assertTrue(a.isFinishing());
        assertNull(a.mediaPlayer);
    }

    @Test
    public void unreadableStreamShowsPlaybackErrorToast() {
        VLCPlayerActivity a = open("/missing.m3u8");
        idle(2000);
        // The 404 makes the read fail, which shows this toast and hides the indicator.
        assertEquals("Errore riproduzione", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.loadingIndicator.getVisibility());
    }
}
