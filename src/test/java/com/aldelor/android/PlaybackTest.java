package com.aldelor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends AppTestBase {

    /**
     * Two audio renditions and one subtitle rendition for a single 720p variant. The audio dialog
     * lists two items, and the subtitle dialog lists Disable plus one.
     */
    private static final String TRACKS = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Italiano\",URI=\"it.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",URI=\"en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Italiano CC\",URI=\"cc.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,AUDIO=\"a\"\nhd.m3u8\n";

    /** The page's preview: box position, then play; the display comes up, VLC buffers for cachingMs. */
    private void preview(String url) {
        bridge.setScreen("previewScreen");
        // Set before play so the player opens in the box.
        bridge.setPreviewPosition(10, 20, 320, 180);
        bridge.play(url);
        idle(200);
        displayReady();
        // 200 ms for the step after the display, plus cachingMs for buffering.
        idle(200 + activity.cachingMs);
    }

    /** The page's movie detail: Play with VLC, resuming from resumeMs. */
    private void vodWithVlc(String url, long resumeMs) {
        bridge.setScreen("movieDetailScreen");
        bridge.playWithVLC(url, "Il film", resumeMs);
        idle(500);
        displayReady();
        idle(200 + activity.cachingMs);
    }

    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(0);
    }

    private static String text(View button) {
        // Buttons are LinearLayouts whose second child is the label.
        return ((TextView) ((LinearLayout) button).getChildAt(1)).getText().toString();
    }

    @Test
    public void liveChannelPlaysInThePreviewBoxWithTheChosenCaching() throws Exception {
        bridge.setNetworkCaching(500);
        preview(file("live.m3u8", "#EXTM3U\n#EXTINF:6.0,\nlive0.ts\n"));
        float d = activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) activity.vlcContainer.getLayoutParams();
        // Box values are dp. At density 1.5, width 320 becomes 480 px and top 20 becomes 30; the
        // int cast truncates.
        assertEquals((int) (320 * d), box.width);
        assertEquals((int) (20 * d), box.topMargin);
        assertEquals(View.VISIBLE, activity.vlcContainer.getVisibility());
        assertTrue(activity.vlcPlayer.isPlaying());
        assertEquals(View.GONE, activity.previewOverlay.getVisibility());
        assertTrue(ran("VLCEvents.on('playing')"));
    }

    @Test
    public void networkCachingDelaysThePlayingState() throws Exception {
        bridge.setNetworkCaching(3000);
        bridge.setPreviewPosition(0, 0, 320, 180);
        bridge.play(vod("v.m3u8", 3));
        idle(200);
        displayReady();
        // 3100 ms after the display is still short of 200 + 3000, so playing has not started. 200
        // ms more passes that point.
        idle(200 + 2900);
        assertFalse(activity.vlcPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.previewOverlay.getVisibility());
        idle(200);
        assertTrue(activity.vlcPlayer.isPlaying());
    }

    @Test
    public void fullscreenAndBackToThePreview() throws Exception {
        preview(file("live.m3u8", "#EXTM3U\n#EXTINF:6.0,\nlive0.ts\n"));
        bridge.goFullscreen();
        idle(0);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, activity.vlcContainer.getLayoutParams().width);
        assertEquals(View.VISIBLE, activity.controlsOverlay.getVisibility());
        assertTrue(ran("VLCEvents.on('fullscreen')"));

        key(KeyEvent.KEYCODE_BACK);
        assertFalse(activity.fullscreen);
        // Back returns the container to physicalWidth and keeps playing. exitFullscreen below
        // makes the same width change but stops the player.
        assertEquals(activity.physicalWidth, activity.vlcContainer.getLayoutParams().width);
        assertEquals(View.GONE, activity.controlsOverlay.getVisibility());
        assertTrue(activity.vlcPlayer.isPlaying());
        // The page's preview index is set back from previewChannelIndex.
        assertTrue(ran("Nav._previewIdx=Nav.previewChannelIndex"));

        bridge.goFullscreen();
        bridge.exitFullscreen();
        idle(0);
        assertFalse(activity.vlcPlayer.isPlaying());
        assertEquals(activity.physicalWidth, activity.vlcContainer.getLayoutParams().width);
    }

    @Test
    public void vodWithVlcResumesAndBackSavesThePosition() throws Exception {
        vodWithVlc(vod("movie.m3u8", 12), 65000L);
        assertEquals("Il film", activity.titleView.getText().toString());
        assertTrue(activity.fullscreen);
        assertTrue(activity.vlcPlayer.getTime() >= 65000L);
        // 65 000 ms shows as 1:05, and the pending resumePosition is reset once used.
        assertTrue(ran("Ripreso da 1:05"));
        assertEquals(0L, activity.resumePosition);

        key(KeyEvent.KEYCODE_BACK);
        // Only the prefix is checked, since time has moved past 65 000 ms.
        assertTrue(ran("ExternalPlayer.onVLCPositionUpdate(65"));
        assertFalse(activity.vlcPlayer.isPlaying());
        assertTrue(ran("App.showScreen('movieDetailScreen')"));
    }

    @Test
    public void onScreenControls() throws Exception {
        vodWithVlc(vod("movie.m3u8", 12), 0L);
        assertEquals(View.GONE, activity.controlsOverlay.getVisibility());
        activity.textureView.performClick();
        assertEquals(View.VISIBLE, activity.controlsOverlay.getVisibility());
        idle(2000);
        assertEquals(MainActivity.formatTime(activity.vlcPlayer.getTime()), activity.positionView.getText().toString());
        // The seek bar runs 0 to 1000 over the 120 s VOD: progress = time x 1000 / 120 000, e.g.
        // 30 000 ms gives 250. There are 10 steps of slack.
        assertEquals(activity.vlcPlayer.getTime() * 1000 / 120000, activity.seekBar.getProgress(), 10);
        idle(3000);
        assertEquals("controls hide after 5 s", View.GONE, activity.controlsOverlay.getVisibility());
        activity.textureView.performClick();

        long t = activity.vlcPlayer.getTime();
        activity.forwardButton.performClick();
        // Forward and rewind move 10 s each, with 100 ms of slack.
        assertEquals(t + 10000, activity.vlcPlayer.getTime(), 100);
        activity.rewindButton.performClick();
        assertEquals(t, activity.vlcPlayer.getTime(), 100);

        activity.playButton.performClick();
        idle(0);
        assertFalse(activity.vlcPlayer.isPlaying());
        assertEquals("Play", text(activity.playButton));
        activity.playButton.performClick();
        idle(0);
        assertTrue(activity.vlcPlayer.isPlaying());
        assertEquals("Pausa", text(activity.playButton));

        // 500 of 1000 is half of 120 s, so 60 000 ms. The seek happens on stop-tracking, not on
        // setProgress.
        activity.seekBar.setProgress(500);
        shadowOf(activity.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.seekBar);
        assertEquals(60000L, activity.vlcPlayer.getTime(), 100);

        activity.downButton.performClick();
        assertTrue(ran("Player.nextChannel()"));
        activity.upButton.performClick();
        assertTrue(ran("Player.previousChannel()"));

        // Five formats starting from index 0, so the fifth press is back at 16:9.
        for (String format : new String[]{"4:3", "21:9", "Adatta", "Riempi", "16:9"}) {
            activity.aspectButton.performClick();
            idle(0);
            assertEquals("Formato: " + format, ShadowToast.getTextOfLatestToast());
        }

        activity.stopButton.performClick();
        idle(0);
        assertFalse(activity.vlcPlayer.isPlaying());
        assertEquals(View.GONE, activity.vlcContainer.getVisibility());
        // Stop resets the position label and the seek bar.
        assertEquals("00:00:00", activity.positionView.getText().toString());
        assertEquals(0, activity.seekBar.getProgress());
        assertTrue(ran("App.showScreen('previewScreen')"));
    }

    @Test
    public void exoPlayerPlaysResumesAndReportsItsStates() throws Exception {
        int rate = 8000;
        // A 44-byte WAV header and 2 x 8000 bytes of zero samples make 1 s of 16-bit mono PCM at 8
        // kHz.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * rate).order(ByteOrder.LITTLE_ENDIAN);
        // Fields in order: RIFF size 36 + data, fmt size 16, format 1 (PCM), 1 channel, sample
        // rate, byte rate 2 x rate, block align 2, 16 bits, data size.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * rate).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * rate);
        File movie = new File(tmp.newFolder("movie"), "film.wav");
        Files.write(movie.toPath(), wav.array());

        bridge.setPlayerType("exoplayer");
        bridge.playWithExo(movie.toURI().toString(), "Film", 400L);
        assertFalse(activity.isLiveContent);
        awaitScript("VLCEvents.on('ended')");
        idle(600);
        assertTrue(ran("VLCEvents.on('buffering')"));
        assertTrue(ran("VLCEvents.on('playing')"));
        // A resume of 400 ms shows as 0:00.
        assertTrue(ran("Ripreso da 0:00"));
        assertTrue(activity.fullscreen);
        assertEquals("Film", activity.titleView.getText().toString());

        // A file that does not exist ends in the error event and leaves playing false. This call
        // sets isLiveContent, unlike the first.
        bridge.playWithExo(new File(tmp.getRoot(), "missing.wav").toURI().toString(), "Live", 0L);
        assertTrue(activity.isLiveContent);
        awaitScript("VLCEvents.on('error')");
        assertFalse(activity.playing);
    }

    /** ExoPlayer runs on its own thread: let both clocks move until the page is told. */
    private static void awaitScript(String text) throws InterruptedException {
        // At most 400 rounds: 8 s of fake time and about 2 s of real sleep.
        for (int i = 0; i < 400 && !ran(text); i++) {
            idle(20);
            Thread.sleep(5);
        }
        assertTrue(text, ran(text));
    }

    @Test
    public void remoteKeysInFullscreen() throws Exception {
        preview(file("live.m3u8", "#EXTM3U\n#EXTINF:6.0,\nlive0.ts\n"));
        bridge.goFullscreen();
        // 5 s of fake time lets the controls hide before the keys start.
        idle(5000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, activity.controlsOverlay.getVisibility());
        // OK shows the controls with focus on index 2, the play/pause button, as the ENTER check
        // below shows.
        assertEquals(2, activity.focusedIndex);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Focus goes 2 -> 3 -> 2 -> 1, and the next RIGHT brings it back to 2.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, activity.focusedIndex);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_ENTER);
        assertFalse("OK clicked the focused play/pause button", activity.vlcPlayer.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(activity.vlcPlayer.isPlaying());

        // In fullscreen, up goes to the next channel and down goes to the previous one.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(ran("Player.nextChannel()"));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(ran("Player.previousChannel()"));

        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(activity.vlcPlayer.isPlaying());
        assertEquals(View.GONE, activity.vlcContainer.getVisibility());
        assertTrue(ran("App.showScreen('previewScreen')"));
    }

    @Test
    public void vodSeeksWithLeftAndRight() throws Exception {
        vodWithVlc(vod("movie.m3u8", 12), 30000L);
        // Right adds 10 s, 5 s more play, then left takes 10 s off: t + 10 + 5 - 10 = t + 5 s.
        idle(5000);
        long t = activity.vlcPlayer.getTime();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(t + 10000, activity.vlcPlayer.getTime(), 100);
        idle(5000);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(t + 5000, activity.vlcPlayer.getTime(), 100);
    }

    @Test
    public void keysOnThePageScreens() {
        bridge.setScreen("modeScreen");
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertFalse("modeScreen leaves keys to the system", ran("Nav.handleKey"));

        bridge.setScreen("channelListScreen");
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        // Down is 40, and CHANNEL_UP reaches the page as 33.
        assertTrue(ran("Nav.handleKey(40);"));
        assertTrue(ran("Nav.handleKey(33);"));

        bridge.setNavArea("live_channels");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle(0);
        assertTrue("a short OK is enter", ran("Nav.handleKey(13);"));
        assertFalse(ran("Favorites.toggle"));

        RecordingWebView.scripts.clear();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Moves the press start back 3.1 s so the repeated down counts as held past 3 s. The
        // release then sends no enter.
        activity.pressTime -= 3100;
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), 0, 1));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle(0);
        assertTrue("a 3 s OK toggles the favourite", ran("Favorites.toggle('live'"));
        assertFalse(ran("Nav.handleKey(13);"));
    }

    @Test
    public void recentChannelsPanel() throws Exception {
        preview(file("live.m3u8", "#EXTM3U\n#EXTINF:6.0,\nlive0.ts\n"));
        bridge.goFullscreen();
        idle(5000);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(ran("App.getHistoryJSON()"));
        String other = file("rai2.m3u8", "#EXTM3U\n#EXTINF:6.0,\ns.ts\n");
        String name = "Rai 2 \\ Sport";
        // evaluateJavascript delivers a string result JSON-quoted, so the array text is quoted
        // once more. The backslash in the name checks escaping through both the panel and
        // onChannelSelected.
        answer(JSONObject.quote("[{\"name\":\"Rai 1\",\"url\":\"x\",\"category\":\"live\"},"
                + "{\"name\":" + JSONObject.quote(name) + ",\"url\":\"" + other + "\",\"category\":\"live\"}]"));
        idle(0);
        assertTrue(activity.channelListVisible);
        assertEquals(View.VISIBLE, activity.historyPanel.getVisibility());
        assertEquals(2, activity.historyList.getChildCount());
        assertEquals(name, ((TextView) ((LinearLayout) activity.historyList.getChildAt(1)).getChildAt(1)).getText().toString());

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, activity.channelIndex);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(activity.channelListVisible);
        assertEquals(View.GONE, activity.historyPanel.getVisibility());
        String call = RecordingWebView.scripts.stream().filter(js -> js.contains("App.onChannelSelected(")).findFirst().get();
        // "Selected(" is 9 characters. The arguments between it and the last ')' parse as a JSON
        // array.
        JSONArray args = new JSONArray("[" + call.substring(call.indexOf("Selected(") + 9, call.lastIndexOf(')')) + "]");
        assertEquals(other, args.getString(0));
        assertEquals(name, args.getString(1));
        assertEquals("live", args.getString(2));
        // The chosen channel plays after the same idle, display and caching steps as preview().
        idle(400);
        displayReady();
        idle(200 + activity.cachingMs);
        assertTrue(activity.vlcPlayer.isPlaying());
        assertEquals(name, activity.titleView.getText().toString());
    }

    @Test
    public void trackDialogs() throws Exception {
        preview(file("tracks.m3u8", TRACKS));
        activity.audioButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getCount());
        // The choice takes effect only when OK is pressed.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Audio: English", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.vlcPlayer.getAudioTrack());

        activity.subtitleButton.performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disable", dialog.getListView().getItemAtPosition(0));
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Sottotitoli: Italiano CC", ShadowToast.getTextOfLatestToast());
        activity.subtitleButton.performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is Disable, which sets the SPU track to -1.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Sottotitoli: OFF", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, activity.vlcPlayer.getSpuTrack());

        preview(file("plain.m3u8", "#EXTM3U\n#EXTINF:6.0,\nlive0.ts\n"));
        // A playlist without EXT-X-MEDIA entries gets a toast instead of a dialog.
        activity.audioButton.performClick();
        idle(0);
        assertEquals("Nessuna traccia audio disponibile", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bufferOverlayAndVlcBuffering() throws Exception {
        bridge.setPreviewPosition(0, 0, 320, 180);
        bridge.play(vod("v.m3u8", 3));
        idle(200);
        displayReady();
        idle(200 + activity.cachingMs / 2);
        // Halfway through cachingMs, the overlay reads 50%.
        assertEquals(View.VISIBLE, activity.messageView.getVisibility());
        assertTrue(activity.messageView.getText().toString().contains("Buffering...\n\n50%"));
        idle(activity.cachingMs);
        assertEquals(View.GONE, activity.messageView.getVisibility());

        // showBufferOverlay counts down by 1 s. After hide, the view is gone but keeps its last
        // text.
        bridge.showBufferOverlay(5);
        assertEquals(View.VISIBLE, activity.messageView.getVisibility());
        assertTrue(activity.messageView.getText().toString().contains("5s"));
        idle(1000);
        assertTrue(activity.messageView.getText().toString().contains("4s"));
        bridge.hideBufferOverlay();
        idle(1000);
        assertEquals(View.GONE, activity.messageView.getVisibility());
        assertTrue(activity.messageView.getText().toString().contains("4s"));
    }
}
