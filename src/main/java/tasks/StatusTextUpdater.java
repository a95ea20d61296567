/*
 * Turns VLC player events into activity flags, queued UI runnables and state strings sent through
 * notifyState. Any kind other than 6 takes the toast branch, which shows value as text through the
 * VpnStateListener's owner context.
 */
package tasks;

import android.widget.Toast;

import com.aldelor.android.ActivityRunnable;
import com.aldelor.android.BufferStatusRunnable;
import com.aldelor.android.MainActivity;
import com.aldelor.android.PlaybackPositionRunnable;
import com.aldelor.android.VpnStateListener;

import org.videolan.libvlc.MediaPlayer;

/** Kind 6: evento VLC su MainActivity; kind 9: testo di stato VPN come toast. */
public final class StatusTextUpdater implements Runnable {

    public final Object target;
    public final Object value;
    public final int kind;

    public StatusTextUpdater(Object target, Object value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6: {
                MainActivity a = (MainActivity) target;
                MediaPlayer.Event event = (MediaPlayer.Event) value;
                switch (event.type) {
                    case MediaPlayer.Event.Buffering:
                        // The buffering percentage is cut to an int, e.g. 57.8 becomes 57.
                        a.runOnUiThread(new BufferStatusRunnable(a, (int) event.getBuffering(), 1));
                        return;
                    case MediaPlayer.Event.Playing:
                        // playing is set before action 27 is queued. A saved resumePosition is
                        // handed to a seek runnable and then set to zero, so later Playing events
                        // do not seek again.
                        a.playing = true;
                        a.runOnUiThread(new ActivityRunnable(a, 27));
                        if (a.resumePosition > 0) {
                            a.handler.post(new PlaybackPositionRunnable(a, a.resumePosition, 1));
                            a.resumePosition = 0L;
                        }
                        a.notifyState("playing");
                        return;
                    case MediaPlayer.Event.Paused:
                        a.notifyState("paused");
                        return;
                    case MediaPlayer.Event.Stopped:
                        a.notifyState("stopped");
                        return;
                    case MediaPlayer.Event.EndReached:
                        a.playing = false;
                        a.notifyState("ended");
                        return;
                    case MediaPlayer.Event.EncounteredError:
                        a.playing = false;
                        a.notifyState("error");
                        return;
                    case MediaPlayer.Event.TimeChanged:
                        // Progress is refreshed only while the controls are visible.
                        if (a.controlsVisible) a.updateProgress();
                        return;
                    default:
                        return;
                }
            }
            default:
                // Any kind other than 6 reaches here, and the casts fail with ClassCastException
                // if target or value have other types.
                VpnStateListener listener = (VpnStateListener) target;
                Toast.makeText(listener.owner.context, (String) value, Toast.LENGTH_SHORT).show();
        }
    }
}
