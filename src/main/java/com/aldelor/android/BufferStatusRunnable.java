/*
 * Runs one of two UI actions for the activity: kind 0 forwards value to the page's Nav.handleKey,
 * and any other kind shows value as a buffering percentage.
 */
package com.aldelor.android;

import android.view.View;

public final class BufferStatusRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int value;

    public BufferStatusRunnable(MainActivity activity, int value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                activity.webView.evaluateJavascript("Nav.handleKey(" + value + ");", null);
                return;
            default:
                // Any kind other than 0 lands here; for example, value 45 shows 45% between the
                // icons.
                activity.messageView.setText("📶 Buffering...\n\n" + value + "%\n\n⏳");
                activity.messageView.setVisibility(View.VISIBLE);
                activity.messageView.bringToFront();
        }
    }
}
