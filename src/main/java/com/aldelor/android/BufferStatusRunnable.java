package com.aldelor.android;

import android.view.View;

public final class BufferStatusRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int value;

    public BufferStatusRunnable(MainActivity mainActivity, int i, int i2) {
        this.kind = i2;
        this.activity = mainActivity;
        this.value = i;
    }

    @Override
    public final void run() {
        int i = this.kind;
        int i2 = this.value;
        MainActivity activity = this.activity;
        switch (i) {
            case 0:
                activity.webView.evaluateJavascript("Nav.handleKey(" + i2 + ");", null);
                return;
            default:
                activity.messageView.setText("📶 Buffering...\n\n" + i2 + "%\n\n⏳");
                activity.messageView.setVisibility(View.VISIBLE);
                activity.messageView.bringToFront();
        }
    }
}
