/*
 * Exposes the activity's player, window, VPN and device controls to page script. WebView calls
 * these methods on its own background thread, so view changes are queued for the main thread as
 * ActivityTask, MainUiTask, JsDispatchTask, BufferOverlayTask or ActivityRunnable objects through
 * runOnUiThread or activity.handler. Getters and plain setters read or write MainActivity fields
 * directly. The VLC and ExoPlayer start methods set shared activity state such as isLiveContent,
 * resumePosition, fullscreen and useExoPlayer before queueing their delayed start steps.
 */
package com.aldelor.android;

import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.media3.common.Player;

import org.videolan.libvlc.MediaPlayer;

import tasks.BufferOverlayTask;

/**
 * Interfaccia JavaScript esposta alla WebView: riproduzione (VLC/ExoPlayer),
 * fullscreen, VPN, overlay di buffering e utilità varie.
 */
public final class JsBridge {

    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    // ---------- contatto con il codice JS ----------

    @JavascriptInterface
    public boolean isAndroid() {
        // Always true, so a script that finds and calls this method knows the native bridge is
        // attached.
        return true;
    }

    // ---------- riproduzione / player ----------

    @JavascriptInterface
    public void play(String url) {
        Log.d("AldeLor", "JS play: " + url);
        // The live flag is set before activity.play runs, so it already holds for the new stream;
        // playWithVLC sets it false instead.
        activity.isLiveContent = true;
        activity.showControls();
        activity.play(url);
    }

    @JavascriptInterface
    public void exitFullscreen() {
        Log.d("AldeLor", ">>> exitFull() called <<<");
        // fullscreen is cleared first, so isFullscreen returns false at once, before playback
        // stops and ActivityRunnable code 17 is queued.
        activity.fullscreen = false;
        activity.hideControls();
        activity.stopPlayback();
        activity.runOnUiThread(new ActivityRunnable(activity, 17));
    }

    @JavascriptInterface
    public void goFullscreen() {
        activity.enterFullscreen();
    }

    @JavascriptInterface
    public boolean isFullscreen() {
        return activity.fullscreen;
    }

    // ---------- VPN ----------

    @JavascriptInterface
    public void startVPN(String config) {
        Log.d("AldeLor", "startVPN called");
        // The config string goes unchanged to JsDispatchTask mode 0 on the main thread; stopVPN
        // uses ActivityTask mode 5, which does nothing when vpnController is null.
        activity.runOnUiThread(new JsDispatchTask(this, config, 0));
    }

    @JavascriptInterface
    public void stopVPN() {
        Log.d("AldeLor", "stopVPN called");
        activity.runOnUiThread(new ActivityTask(this, 5));
    }

    // ---------- varie ----------

    @JavascriptInterface
    public void setTitle(String title) {
        // Title and toast text go through JsDispatchTask modes 2 and 3, so the views change on the
        // main thread.
        activity.runOnUiThread(new JsDispatchTask(this, title, 2));
    }

    @JavascriptInterface
    public void showToast(String message) {
        activity.runOnUiThread(new JsDispatchTask(this, message, 3));
    }

    @JavascriptInterface
    public void setLandscape() {
        // Modes 0 and 4 request sensor landscape and sensor portrait, so rotation still follows
        // the device within that orientation.
        activity.runOnUiThread(new ActivityTask(this, 0));
    }

    @JavascriptInterface
    public void setPortrait() {
        activity.runOnUiThread(new ActivityTask(this, 4));
    }

    @JavascriptInterface
    public void exitApp() {
        // ActivityTask mode 2 finishes the activity and then ends the whole process.
        activity.runOnUiThread(new ActivityTask(this, 2));
    }

    @JavascriptInterface
    public void hide() {
        Log.d("AldeLor", "hide");
        // Errors thrown while posting are logged here and never reach the calling script.
        try {
            activity.runOnUiThread(new ActivityRunnable(activity, 9));
        } catch (Exception e) {
            Log.e("AldeLor", "hide error: " + e.getMessage());
        }
    }

    // ---------- API VLC nativa ----------

    @JavascriptInterface
    public void playWithVLC(String url, String title) {
        // The two-argument form starts from the beginning by passing a resume position of 0.
        playWithVLC(url, title, 0L);
    }

    @JavascriptInterface
    public void playWithVLC(String url, String title, final long resumePositionMs) {
        Log.d("AldeLor", "JS playWithVLC: " + url + " resume: " + resumePositionMs + "ms");
        // VLC content counts as not live, and the resume position is stored on the activity for
        // the later start step.
        activity.isLiveContent = false;
        activity.resumePosition = resumePositionMs;

        // Aggiorna il titolo sul main thread
        activity.runOnUiThread(new MainUiTask(activity, title, 3));

        // Current playback stops here, on the calling thread, before anything for the new URL is
        // queued.
        activity.stopPlayback();
        activity.showControls();

        // Nasconde i controlli e, dopo 200 ms, passa a schermo intero e avvia VLC
        activity.runOnUiThread(new ActivityTask(this, 1));
        // The overlay hide is queued at once, while the URL step, JsDispatchTask mode 1, waits 200
        // ms on activity.handler.
        activity.handler.postDelayed(new JsDispatchTask(this, url, 1), 200L);
    }

    @JavascriptInterface
    public void pause() {
        MediaPlayer vlc = activity.vlcPlayer;
        if (vlc != null && vlc.isPlaying()) vlc.pause();
    }

    @JavascriptInterface
    public void resume() {
        MediaPlayer vlc = activity.vlcPlayer;
        if (vlc != null) vlc.play();
    }

    @JavascriptInterface
    public void stop() {
        try {
            activity.stopPlayback();
            activity.showControls();
        } catch (Exception e) {
            Log.e("AldeLor", "JSInterface stop error: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void vlcSeek(long positionMs) {
        MediaPlayer vlc = activity.vlcPlayer;
        // Absolute position in milliseconds, passed to VLC without clamping, unlike vlcRewind and
        // vlcForward.
        if (vlc != null) vlc.setTime(positionMs);
    }

    @JavascriptInterface
    public long getVLCTime() {
        MediaPlayer vlc = activity.vlcPlayer;
        return vlc != null ? vlc.getTime() : 0L;
    }

    @JavascriptInterface
    public long getVLCDuration() {
        // ExoPlayer's duration is used only when useExoPlayer is set and exoPlayer exists;
        // otherwise the VLC length, or 0 with no player.
        if (activity.useExoPlayer) {
            Player ep = activity.exoPlayer;
            if (ep != null) {
                return ep.getDuration();
            }
        }
        MediaPlayer vlc = activity.vlcPlayer;
        return vlc != null ? vlc.getLength() : 0L;
    }

    @JavascriptInterface
    public boolean vlcIsPlaying() {
        MediaPlayer vlc = activity.vlcPlayer;
        return vlc != null && vlc.isPlaying();
    }

    @JavascriptInterface
    public void hideBufferOverlay() {
        Log.d("AldeLor", "JS hideBufferOverlay");
        // The flag changes at once on the calling thread, while hiding the message view with
        // ActivityTask mode 3 waits for the main thread.
        activity.bufferOverlayVisible = false;
        activity.runOnUiThread(new ActivityTask(this, 3));
    }

    @JavascriptInterface
    public void showBufferOverlay(final int estimatedSeconds) {
        Log.d("AldeLor", "JS showBufferOverlay: " + estimatedSeconds + "s");
        activity.bufferOverlayVisible = true;
        // Showing follows the same order: flag first, then BufferOverlayTask with the estimate and
        // mode 1 on the main thread.
        activity.runOnUiThread(new BufferOverlayTask(estimatedSeconds, 1, this));
    }

    // ---------- API ExoPlayer nativa ----------

    @JavascriptInterface
    public void setPlayerType(String type) {
        Log.d("AldeLor", "JS setPlayerType: " + type);
        // Case-sensitive: only exactly "exoplayer" sets useExoPlayer; any other text, or null,
        // clears it.
        activity.useExoPlayer = "exoplayer".equals(type);
    }

    @JavascriptInterface
    public void playWithExo(String url, String title, final long resumePositionMs) {
        Log.d("AldeLor", "JS playWithExo: " + url + " resume: " + resumePositionMs + "ms");
        activity.useExoPlayer = true;
        activity.fullscreen = true;
        // Live unless the URL contains .mp4, .mkv, /movie/ or /series/; a URL ending
        // /series/5/ep2.ts is not live, one ending /live/7.ts is.
        activity.isLiveContent = !url.contains(".mp4") && !url.contains(".mkv")
                && !url.contains("/movie/") && !url.contains("/series/");
        activity.resumePosition = resumePositionMs;
        activity.runOnUiThread(new MainUiTask(activity, title, 3));

        activity.stopPlayback();
        // The VLC player is also stopped directly, and any error from it is ignored so the
        // ExoPlayer start still goes ahead.
        if (activity.vlcPlayer != null) {
            try { activity.vlcPlayer.stop(); } catch (Exception e) {}
        }
        Log.d("AldeLor", "exoPlay: " + url);
        // An empty URL skips loading, yet the fullscreen and seek step below is still posted.
        if (!url.isEmpty()) {
            activity.loading = true;
            Handler h = activity.handler;
            // Clearing every pending callback and message drops start or seek steps still waiting
            // from an earlier call, so rapid repeated calls start only the latest URL.
            h.removeCallbacksAndMessages(null);
            activity.runOnUiThread(new ActivityRunnable(activity, 23));
            // After 200 ms, MainUiTask kind 5 runs ActivityRunnable code 28 when exoPlayer is
            // null, then queues kind 6, which sets the media item, prepares, starts playback and
            // clears loading.
            h.postDelayed(new MainUiTask(activity, url, 5), 200L);
        }
        // At 250 ms, after the start step, PlaybackSeekTask mode 0 enters fullscreen and, when the
        // resume position is above 0 and exoPlayer exists, seeks 300 ms later and shows the resume
        // toast in the page; so a 90000 ms resume is applied about 550 ms after this call.
        activity.handler.postDelayed(new PlaybackSeekTask(this, resumePositionMs, 0), 250L);
    }

    @JavascriptInterface
    public int getVLCAudioTracksCount() {
        MediaPlayer vlc = activity.vlcPlayer;
        if (vlc != null) {
            MediaPlayer.TrackDescription[] t = vlc.getAudioTracks();
            return t != null ? t.length : 0;
        }
        return 0;
    }

    @JavascriptInterface
    public void vlcTogglePlayPause() {
        MediaPlayer vlc = activity.vlcPlayer;
        if (vlc != null) {
            if (vlc.isPlaying()) vlc.pause();
            else vlc.play();
        }
    }

    @JavascriptInterface
    public void vlcRewind(int seconds) {
        MediaPlayer vlc = activity.vlcPlayer;
        if (vlc != null) {
            long t = vlc.getTime();
            // Clamped at 0: at 5000 ms, rewinding 10 s gives max(0, -5000) = 0. The 1000L keeps
            // the product in long arithmetic.
            vlc.setTime(Math.max(0, t - seconds * 1000L));
        }
    }

    @JavascriptInterface
    public void vlcForward(int seconds) {
        MediaPlayer vlc = activity.vlcPlayer;
        if (vlc != null) {
            long t = vlc.getTime();
            long len = vlc.getLength();
            // Clamped to the length: at 3590000 of 3600000 ms, forwarding 30 s gives min(3600000,
            // 3620000) = 3600000.
            vlc.setTime(Math.min(len, t + seconds * 1000L));
        }
    }

    @JavascriptInterface
    public void vlcNextAudioTrack() {
        // Opens the activity's audio track dialog instead of stepping to a track; the subtitle,
        // video and aspect methods below likewise hand off to the activity.
        activity.showAudioTrackDialog();
    }

    @JavascriptInterface
    public void vlcNextSubtitleTrack() {
        activity.showSubtitleTrackDialog();
    }

    @JavascriptInterface
    public void vlcNextVideoTrack() {
        activity.showVideoTrackDialog();
    }

    @JavascriptInterface
    public void vlcNextAspect() {
        activity.cycleAspectRatio();
    }

    @JavascriptInterface
    public void setPreviewPosition(int x, int y, int width, int height) {
        // Coordinates pass unchanged to the static setPreviewRect, the same call ActivityTask's
        // default mode makes with the full TextureView size.
        MainActivity.setPreviewRect(activity, x, y, width, height);
    }

    @JavascriptInterface
    public String getAndroidId() {
        try {
            // Returns the ANDROID_ID setting, or an empty string if the lookup throws.
            return Settings.Secure.getString(activity.getContentResolver(),
                                              Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e("AldeLor", "getAndroidId error: " + e.getMessage());
            return "";
        }
    }

    // ---------- Stato player e schermata ----------

    @JavascriptInterface
    public void setNetworkCaching(int ms) {
        Log.d("AldeLor", "JS setNetworkCaching: " + ms + "ms");
        // Only stored on the activity; nothing here restarts playback with the new value.
        activity.cachingMs = ms;
    }

    @JavascriptInterface
    public void setScreen(String screen) {
        activity.currentScreen = screen;
    }

    @JavascriptInterface
    public boolean isPlaying() {
        return activity.playing;
    }

    @JavascriptInterface
    public boolean isTVDevice() {
        return activity.isTvDevice;
    }

    @JavascriptInterface
    public void setNavArea(String area) {
        // null becomes an empty string, so navArea is never null after this call.
        activity.navArea = area != null ? area : "";
    }

    // ---------- Speed test nativo (ping, download e upload HTTP) ----------

    @JavascriptInterface
    public String runNativeSpeedTest() {
        // All three phases block the calling thread, and the script waits for the returned JSON;
        // each connection is bounded by its own connect and read timeouts.
        try {
            // 1. PING: HTTP reale a Cloudflare
            long t0 = System.nanoTime();
            java.net.URL url = new java.net.URL("https://speed.cloudflare.com/__down?bytes=0");
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            conn.getResponseCode();
            // Ping is the whole request time, including connection setup and waiting for the
            // response code, turned from nanoseconds into whole milliseconds.
            long ping = (System.nanoTime() - t0) / 1_000_000;
            conn.disconnect();

            // 2. DOWNLOAD: scarica da Cloudflare (misura i byte ricevuti)
            int dlBytes = 10_000_000; // 10MB
            long t1 = System.nanoTime();
            long totalBytesReceived = 0;
            for (int i = 0; i < 3; i++) {
                // The r parameter carries the current time, so each of the three requests has a
                // distinct URL.
                java.net.URL dUrl = new java.net.URL("https://speed.cloudflare.com/__down?bytes=" + dlBytes + "&r=" + System.currentTimeMillis());
                java.net.HttpURLConnection dConn = (java.net.HttpURLConnection) dUrl.openConnection();
                dConn.setConnectTimeout(10000);
                dConn.setReadTimeout(15000);
                try (java.io.InputStream dIn = dConn.getInputStream()) {
                    byte[] buf = new byte[65536];
                    int read;
                    while ((read = dIn.read(buf)) != -1) totalBytesReceived += read;
                } finally {
                    dConn.disconnect();
                }
            }
            long dlElapsed = System.nanoTime() - t1;
            // Bits over seconds over a million: 30000000 bytes in 4 s gives 240000000 / 4 /
            // 1000000 = 60.0 Mbps. It counts bytes actually read, not the requested size.
            double downloadMbps = (totalBytesReceived * 8.0) / (dlElapsed / 1_000_000_000.0) / 1_000_000.0;

            // 3. UPLOAD: invia a Cloudflare (misura i byte inviati)
            int ulBytes = 2_000_000; // 2MB
            byte[] ulData = new byte[ulBytes];
            long t2 = System.nanoTime();
            long totalBytesSent = 0;
            for (int i = 0; i < 3; i++) {
                java.net.URL uUrl = new java.net.URL("https://speed.cloudflare.com/__up?r=" + System.currentTimeMillis());
                java.net.HttpURLConnection uConn = (java.net.HttpURLConnection) uUrl.openConnection();
                uConn.setRequestMethod("POST");
                uConn.setDoOutput(true);
                uConn.setConnectTimeout(10000);
                uConn.setReadTimeout(15000);
                java.io.OutputStream ou = uConn.getOutputStream();
                ou.write(ulData);
                uConn.getResponseCode();
                // Each round adds the full 2000000 bytes only after the response code is read, so
                // it counts once the server has answered.
                totalBytesSent += ulBytes;
                uConn.disconnect();
            }
            long ulElapsed = System.nanoTime() - t2;
            // 6000000 bytes in 2 s gives 48000000 / 2 / 1000000 = 24.0 Mbps.
            double uploadMbps = (totalBytesSent * 8.0) / (ulElapsed / 1_000_000_000.0) / 1_000_000.0;

            // Locale.US fixes the decimal point so the text stays valid JSON, such as
            // {"ping":42,"download":60.0,"upload":24.0}.
            return String.format(java.util.Locale.US, "{\"ping\":%d,\"download\":%.1f,\"upload\":%.1f}",
                ping, downloadMbps, uploadMbps);
        } catch (Exception e) {
            Log.e("AldeLor", "Speed test error: " + e.getMessage());
            // Any failure in any phase returns an object with only an error field, whose message
            // is escaped by quote.
            return "{\"error\":" + org.json.JSONObject.quote(e.getMessage()) + "}";
        }
    }
}
