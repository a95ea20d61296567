package com.aldelor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Permission;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import speedhost.SpeedServer;

public class BridgeTest extends AppTestBase {

    /**
     * The stream handler factory can be set only once per JVM, so later calls only change
     * speedPort.
     */
    static boolean mapped;
    /**
     * Volatile because the handler reads it on whichever thread opens the connection.
     */
    static volatile int speedPort;
    /**
     * Its quotes check that the error text survives JSON encoding.
     */
    static final String NO_HOST = "Unable to resolve host \"speed.cloudflare.com\": No address associated with hostname";

    /** Sends the speed host's https URLs to the local SpeedServer on speedPort; port -1 fails as Android does with no network. */
    static void mapSpeedHost(int port) {
        speedPort = port;
        if (mapped) return;
        mapped = true;
        URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (speedPort < 0) throw new java.net.UnknownHostException(NO_HOST);
                return new URL("http://127.0.0.1:" + speedPort + u.getFile()).openConnection();
            }
        });
    }

    private String vodUrl;

    /** A 300 s VOD with two audio tracks, just started in VLC. */
    private void playVod() throws Exception {
        // Cached because TemporaryFolder.newFile throws when the file exists, and a test may call
        // playVod twice. 30 segments of 10 s give 300 000 ms, and the two AUDIO entries give two
        // tracks.
        if (vodUrl == null) vodUrl = file("v.m3u8", "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,NAME=\"it\"\n#EXT-X-MEDIA:TYPE=AUDIO,NAME=\"en\"\n"
                + "#EXTINF:10.0,\ns.ts\n".repeat(30) + "#EXT-X-ENDLIST\n");
        bridge.playWithVLC(vodUrl, "Film", 0);
        idle(200); // idle(ms) jumps the clock first, so each delayed step needs its own call
        idle(200);
        displayReady();
        idle(200);
        idle(2000);
        assertTrue(bridge.vlcIsPlaying());
    }

    @Test
    public void speedTestReportsFiguresFromTheBytesMoved() throws Exception {
        SpeedServer server = new SpeedServer(0);
        try {
            mapSpeedHost(server.getPort());
            long t0 = System.nanoTime();
            JSONObject r = new JSONObject(bridge.runNativeSpeedTest());
            double secs = (System.nanoTime() - t0) / 1e9;
            assertTrue(r.toString(), r.getLong("ping") >= 0);
            // 3 x 10 MB down and 3 x 2 MB up in less than the whole call took
            assertTrue(r.toString(), r.getDouble("download") >= 240 / secs - 0.1);
            assertTrue(r.toString(), r.getDouble("upload") >= 48 / secs - 0.1);
        } finally {
            server.stop();
        }
    }

    @Test
    public void speedTestReportsAnErrorWithQuotesAsJson() throws Exception {
        mapSpeedHost(-1);
        JSONObject r = new JSONObject(bridge.runNativeSpeedTest());
        // The message must come back with its quotes intact, and no figures are reported on
        // failure.
        assertEquals(NO_HOST, r.getString("error"));
        assertFalse(r.has("ping"));
    }

    @Test
    public void uiCallsChangeTitleToastAndOrientation() {
        bridge.setTitle("Rai 1");
        bridge.showToast("Ciao");
        bridge.setLandscape();
        idle(0);
        assertEquals("Rai 1", activity.titleView.getText().toString());
        assertEquals("Ciao", ShadowToast.getTextOfLatestToast());
        // 6 and 7 are ActivityInfo's sensor landscape and sensor portrait.
        assertEquals(6, activity.getRequestedOrientation());
        bridge.setPortrait();
        assertEquals(7, activity.getRequestedOrientation());
    }

    @Test
    public void deviceAndScreenCallsAnswerAndRouteKeys() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", bridge.getAndroidId());
        assertTrue(bridge.isAndroid());
        assertFalse(bridge.isTVDevice());
        assertFalse(bridge.isFullscreen() || bridge.isPlaying());
        // on the first screens the system handles keys; elsewhere they go to the page
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        idle(0);
        assertFalse(ran("Nav.handleKey("));
        bridge.setScreen("channelListScreen");
        // A null nav area is accepted.
        bridge.setNavArea(null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        idle(0);
        // Keys reach the page as browser key codes: up is 38 and enter is 13.
        assertTrue(ran("Nav.handleKey(38);"));
        // live channels: enter is sent on release
        bridge.setNavArea("live_channels");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle(0);
        assertFalse(ran("Nav.handleKey(13);"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle(0);
        assertTrue(ran("Nav.handleKey(13);"));
    }

    @Test
    public void vlcCallsDoNothingBeforeAPlayerExists() {
        bridge.pause(); bridge.resume(); bridge.vlcSeek(5000); bridge.vlcTogglePlayPause();
        bridge.vlcRewind(10); bridge.vlcForward(10);
        bridge.vlcNextAudioTrack(); bridge.vlcNextSubtitleTrack(); bridge.vlcNextVideoTrack(); bridge.vlcNextAspect();
        idle(1000);
        assertEquals(0, bridge.getVLCTime() + bridge.getVLCDuration() + bridge.getVLCAudioTracksCount());
        assertFalse(bridge.vlcIsPlaying());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // vlcNextAspect without a player does not advance the cycle.
        assertEquals(0, activity.aspectIndex);
    }

    @Test
    public void vlcCallsDriveAPlayingVod() throws Exception {
        playVod();
        assertTrue(bridge.isPlaying() && bridge.isFullscreen());
        assertEquals(300_000, bridge.getVLCDuration());
        assertEquals(2, bridge.getVLCAudioTracksCount());
        bridge.vlcSeek(60_000);
        assertEquals(60_000, bridge.getVLCTime());
        // Rewind and forward take seconds. 60 s minus 30 s leaves 30 000 ms, a further 60 s clamps
        // at 0, and 600 s forward clamps at the 300 000 ms length.
        bridge.vlcRewind(30);
        assertEquals(30_000, bridge.getVLCTime());
        bridge.vlcRewind(60);
        assertEquals(0, bridge.getVLCTime());
        bridge.pause();
        // A paused player stays at 0 through a second of fake time.
        idle(1000);
        assertFalse(bridge.vlcIsPlaying());
        assertEquals(0, bridge.getVLCTime());
        bridge.resume();
        assertTrue(bridge.vlcIsPlaying());
        bridge.vlcTogglePlayPause();
        assertFalse(bridge.vlcIsPlaying());
        bridge.vlcTogglePlayPause();
        assertTrue(bridge.vlcIsPlaying());
        bridge.vlcForward(600);
        assertEquals(300_000, bridge.getVLCTime());
    }

    @Test
    public void trackCallsOpenDialogsAndAspectCycles() throws Exception {
        playVod();
        bridge.vlcNextAudioTrack();
        AlertDialog audio = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose Audio Track", shadowOf(audio).getTitle().toString());
        assertEquals(2, shadowOf(audio).getItems().length);
        bridge.vlcNextSubtitleTrack();
        assertEquals("Disable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        bridge.vlcNextVideoTrack(); // the playlist has no video variants
        idle(0);
        assertEquals("Nessuna traccia video disponibile", ShadowToast.getTextOfLatestToast());
        bridge.vlcNextAspect();
        idle(0);
        assertEquals("Formato: 4:3", ShadowToast.getTextOfLatestToast());
        // There are five formats, so the first press plus four more returns to index 0.
        for (int i = 0; i < 4; i++) bridge.vlcNextAspect();
        assertEquals(0, activity.aspectIndex);
    }

    @Test
    public void stopEndsPlaybackAndHideAlsoHidesThePlayer() throws Exception {
        playVod();
        // stop leaves the preview overlay showing. hide also removes the player and its controls.
        bridge.stop();
        idle(0);
        assertFalse(bridge.vlcIsPlaying() || bridge.isPlaying());
        assertEquals(View.VISIBLE, activity.previewOverlay.getVisibility());
        playVod();
        bridge.hide();
        idle(0);
        assertFalse(bridge.vlcIsPlaying() || bridge.isPlaying() || bridge.isFullscreen());
        assertEquals(View.GONE, activity.vlcContainer.getVisibility());
        assertEquals(View.GONE, activity.controlsOverlay.getVisibility());
    }

    @Test
    public void exitAppFinishesAndExitsWithStatusZero() {
        int[] status = {-1};
        // checkPermission allows everything else. checkExit records the status and throws, so the
        // test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("exit " + s);
            }
        });
        try {
            bridge.exitApp();
            idle(0);
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally so other tests can exit normally.
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        assertTrue(activity.isFinishing());
    }

    private boolean savedOnPauseAt(long ms) {
        bridge.vlcSeek(ms);
        // Cleared so only the report from this pause and resume counts.
        RecordingWebView.scripts.clear();
        activity.onPause();
        activity.onResume();
        idle(0);
        return ran("ExternalPlayer.onVLCPositionUpdate(" + ms + ")");
    }

    @Test
    public void pauseSavesVodPositionOnlyPast10sAndBefore95PercentAndResumeKeepsTheVpn() throws Exception {
        VpnController vpn = activity.vpnController;
        assertNotNull(vpn);
        playVod();
        // The window is strict at both ends: 10 000 ms is not past 10 s, and 285 000 ms is exactly
        // 95% of 300 000.
        assertFalse(savedOnPauseAt(10_000));
        assertTrue(savedOnPauseAt(60_000));
        assertFalse(savedOnPauseAt(285_000));
        // Resuming keeps the same VpnController instance.
        assertSame(vpn, activity.vpnController);
    }

    @Test
    public void destroySavesPositionAndReleasesBothPlayers() throws Exception {
        bridge.playWithExo(file("e.mp4", "x"), "Exo", 0);
        idle(300);
        // Taken before playVod switches to VLC. The thread must end once destroy releases
        // ExoPlayer.
        Thread exoThread = activity.exoPlayer.getPlaybackLooper().getThread();
        playVod();
        bridge.vlcSeek(60_000);
        activity.onDestroy();
        idle(0);
        assertTrue(ran("ExternalPlayer.onVLCPositionUpdate(60000)"));
        assertNull(activity.exoPlayer);
        // Allows up to 5 s of real time for the playback thread to stop.
        exoThread.join(5000);
        assertFalse(exoThread.isAlive());
        activity.vlcPlayer.play(); // a released player plays nothing
        idle(3000);
        assertFalse(bridge.vlcIsPlaying());
    }
}
