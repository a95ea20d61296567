/*
 * Stores the index chosen in a dialog in slot 0 of an array supplied by the caller, so the code
 * that opened the dialog can read the choice afterwards; every mode stores it the same way.
 */
package com.aldelor.android;

import android.content.DialogInterface;

/** Listener che memorizza l'indice di selezione del dialog. */
public final class TrackChoiceListener implements DialogInterface.OnClickListener {

    /**
     * Shared with the creator, so it must hold at least one element.
     */
    public final int[] selection;
    public final int mode;

    public TrackChoiceListener(int[] selection, int mode) {
        this.mode = mode;
        this.selection = selection;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int[] sel = selection;
        switch (mode) {
            case 0: {
                sel[0] = which;
                return;
            }
            case 1: {
                sel[0] = which;
                return;
            }
            default: {
                sel[0] = which;
                return;
            }
        }
    }
}
