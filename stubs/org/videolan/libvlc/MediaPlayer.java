// Stand-in for LibVLC's MediaPlayer class, written for this project's JVM (Robolectric) runs.
// It plays nothing on screen: it reads the media (file or HTTP), takes tracks and length from an
// HLS playlist, and runs buffering, play/pause/seek and end-of-media on the main looper's clock.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.util.ArrayList;
import java.util.List;

/** Plays one {@link Media}; events go to the listener on the main looper. Use from the main thread. */
public class MediaPlayer {
    private static final int IDLE = 0, BUFFERING = 1, PLAYING = 2, PAUSED = 3;
    private static final long TICK_MS = 500;

    /** A player event; {@link #type} is one of the constants below. */
    public static class Event {
        public static final int Buffering = 0x103, Playing = 0x104, Paused = 0x105, Stopped = 0x106,
                EndReached = 0x109, EncounteredError = 0x10a, TimeChanged = 0x10b;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        /** Percent 0..100, for {@link #Buffering}. */
        public float getBuffering() { return buffering; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** An audio, video or subtitle track of the current media. */
    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler timers = new Handler(Looper.getMainLooper());
    private final Handler events = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private String aspectRatio;
    private float scale;
    private int state = IDLE;
    private boolean released;
    private long base, startedAt, length;
    private final List<List<TrackDescription>> tracks = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    private final int[] selected = {-1, -1, -1}; // audio, video, spu

    public MediaPlayer(LibVLC libVLC) {
        if (libVLC == null) throw new IllegalArgumentException("libVLC");
    }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public IVLCVout getVLCVout() { return vout; }

    public void setMedia(Media media) {
        reset();
        this.media = media;
    }

    /**
     * Aspect ratio and scale are only stored and change nothing, since nothing is rendered, unlike
     * LibVLC, which applies them to the video output.
     */
    public void setAspectRatio(String aspect) { aspectRatio = aspect; }

    public void setScale(float scale) { this.scale = scale; }

    public void play() {
        if (released || media == null || state == BUFFERING || state == PLAYING) return;
        if (state == PAUSED) {
            startPlaying();
            return;
        }
        reset();
        String text;
        try {
            // The whole media is read here on the calling thread, blocking it, whereas LibVLC's
            // play() returns at once and opens the media on its own threads.
            text = media.read();
        } catch (Exception e) {
            post(Event.EncounteredError, 0);
            return;
        }
        parse(text);
        // Buffering is timed from the :network-caching option alone rather than from data
        // arriving, with events at 0, 50 and 100 percent.
        state = BUFFERING;
        long caching = media.networkCaching();
        post(Event.Buffering, 0f);
        timers.postDelayed(() -> post(Event.Buffering, 50f), caching / 2);
        timers.postDelayed(() -> {
            post(Event.Buffering, 100f);
            startPlaying();
        }, caching);
    }

    public void pause() {
        if (state != PLAYING) return;
        base = getTime();
        state = PAUSED;
        timers.removeCallbacksAndMessages(null);
        post(Event.Paused, 0);
    }

    public void stop() {
        boolean active = state == BUFFERING || state == PLAYING || state == PAUSED;
        timers.removeCallbacksAndMessages(null);
        state = IDLE;
        base = 0;
        if (active) post(Event.Stopped, 0);
    }

    public boolean isPlaying() { return state == PLAYING; }

    public long getTime() {
        if (state != PLAYING) return base;
        long t = base + SystemClock.uptimeMillis() - startedAt;
        return length > 0 ? Math.min(t, length) : t;
    }

    public long getLength() { return length; }

    /** Seeks while buffering, playing or paused; ignored for media without a length (live). */
    public void setTime(long time) {
        if (length <= 0 || !(state == BUFFERING || state == PLAYING || state == PAUSED)) return;
        base = Math.max(0, Math.min(time, length));
        if (state == BUFFERING) return;
        post(Event.TimeChanged, 0);
        if (state == PLAYING) {
            startedAt = SystemClock.uptimeMillis();
            timers.removeCallbacksAndMessages(null);
            scheduleTick();
        }
    }

    public void setPosition(float position) { setTime((long) (position * length)); }

    public void detachViews() { vout.detachViews(); }

    public void release() {
        if (released) return;
        released = true;
        timers.removeCallbacksAndMessages(null);
        events.removeCallbacksAndMessages(null);
        state = IDLE;
        media = null;
        listener = null;
    }

    /**
     * Track lists hold only the parsed tracks; LibVLC's track descriptions also begin with a
     * "Disable" entry of id -1.
     */
    public TrackDescription[] getAudioTracks() { return list(0); }

    public TrackDescription[] getVideoTracks() { return list(1); }

    public TrackDescription[] getSpuTracks() { return list(2); }

    public int getAudioTrack() { return selected[0]; }

    public int getVideoTrack() { return selected[1]; }

    public int getSpuTrack() { return selected[2]; }

    public boolean setAudioTrack(int id) { return select(0, id); }

    public boolean setVideoTrack(int id) { return select(1, id); }

    public boolean setSpuTrack(int id) { return select(2, id); }

    private void reset() {
        timers.removeCallbacksAndMessages(null);
        state = IDLE;
        base = length = 0;
        for (List<TrackDescription> l : tracks) l.clear();
        selected[0] = selected[1] = selected[2] = -1;
    }

    private void startPlaying() {
        state = PLAYING;
        startedAt = SystemClock.uptimeMillis();
        post(Event.Playing, 0);
        scheduleTick();
    }

    private void scheduleTick() {
        long delay = length > 0 ? Math.max(0, Math.min(TICK_MS, length - getTime())) : TICK_MS;
        timers.postDelayed(this::tick, delay);
    }

    private void tick() {
        if (state != PLAYING) return;
        long t = getTime();
        if (length > 0 && t >= length) {
            base = length;
            state = IDLE;
            post(Event.EndReached, 0);
            return;
        }
        post(Event.TimeChanged, 0);
        scheduleTick();
    }

    private void post(int type, float buffering) {
        Event e = new Event(type, buffering);
        events.post(() -> {
            EventListener l = listener;
            if (!released && l != null) l.onEvent(e);
        });
    }

    private TrackDescription[] list(int kind) {
        List<TrackDescription> l = tracks.get(kind);
        return l.isEmpty() ? null : l.toArray(new TrackDescription[0]);
    }

    private boolean select(int kind, int id) {
        if (id != -1 && tracks.get(kind).stream().noneMatch(t -> t.id == id)) return false;
        selected[kind] = id;
        return true;
    }

    /** Takes tracks and length from an HLS playlist; anything else has no tracks and no length. */
    private void parse(String text) {
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        if (!text.stripLeading().startsWith("#EXTM3U")) return;
        double seconds = 0;
        boolean ended = false;
        for (String raw : text.split("\r?\n|\r")) {
            String line = raw.trim();
            if (line.startsWith("#EXT-X-MEDIA:")) {
                String type = attr(line, "TYPE");
                int kind = "AUDIO".equalsIgnoreCase(type) ? 0 : "SUBTITLES".equalsIgnoreCase(type) ? 2 : -1;
                if (kind >= 0) add(kind, attr(line, "NAME"));
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                add(1, attr(line, "RESOLUTION"));
            } else if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                try {
                    seconds += Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma).trim());
                } catch (NumberFormatException ignored) {
                    // a malformed duration counts as zero
                }
            } else if (line.equals("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        if (ended) length = Math.round(seconds * 1000);
        if (!tracks.get(0).isEmpty()) selected[0] = tracks.get(0).get(0).id;
        if (!tracks.get(1).isEmpty()) selected[1] = tracks.get(1).get(0).id;
    }

    private void add(int kind, String name) {
        List<TrackDescription> l = tracks.get(kind);
        l.add(new TrackDescription(l.size(), name == null || name.isEmpty() ? "Track " + (l.size() + 1) : name));
    }

    /** Value of KEY in an "#TAG:KEY=value,KEY2="quoted, value"" attribute list, or null. */
    private static String attr(String line, String key) {
        int i = line.indexOf(':') + 1, n = line.length();
        while (i > 0 && i < n) {
            int eq = line.indexOf('=', i);
            if (eq < 0) return null;
            String k = line.substring(i, eq).trim(), v;
            int next;
            if (eq + 1 < n && line.charAt(eq + 1) == '"') {
                int q = line.indexOf('"', eq + 2);
                if (q < 0) q = n;
                v = line.substring(eq + 2, q);
                next = q < n ? line.indexOf(',', q) : -1;
            } else {
                next = line.indexOf(',', eq);
                v = line.substring(eq + 1, next < 0 ? n : next).trim();
            }
            if (k.equalsIgnoreCase(key)) return v;
            i = next + 1;
        }
        return null;
    }

    /** Records the video view; attach/detach tell every callback. */
    private static final class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private Object view;
        private int width, height;
        private boolean attached;

        /**
         * The view and window size are only stored and no video is drawn, unlike LibVLC, which
         * renders into the given view.
         */
        @Override public void setVideoView(SurfaceView v) { view = v; }

        @Override public void setVideoView(TextureView v) { view = v; }

        @Override public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override public void addCallback(Callback callback) {
            if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override public void attachViews() {
            if (view == null) throw new IllegalStateException("no video view set");
            if (attached) return;
            attached = true;
            for (Callback c : new ArrayList<>(callbacks)) c.onSurfacesCreated(this);
        }

        @Override public void detachViews() {
            if (!attached) return;
            attached = false;
            for (Callback c : new ArrayList<>(callbacks)) c.onSurfacesDestroyed(this);
        }

        @Override public boolean areViewsAttached() { return attached; }
    }
}
