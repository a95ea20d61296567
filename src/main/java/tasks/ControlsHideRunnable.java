package tasks;

import com.aldelor.android.MainActivity;

/** Mode 5: finché i controlli restano visibili aggiorna la riga di avanzamento ogni secondo. */
public final class ControlsHideRunnable implements Runnable {

    public final int mode;
    public final MainActivity activity;

    public ControlsHideRunnable(int mode, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        if (!a.controlsVisible) return;
        a.updateProgress();
        a.handler.postDelayed(this, 1000L);
    }
}
