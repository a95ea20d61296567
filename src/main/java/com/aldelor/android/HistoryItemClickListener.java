package com.aldelor.android;

import android.view.View;

/**
 * Each row gets its own listener holding the fixed index passed to selectChannel.
 */
public final class HistoryItemClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;

    public HistoryItemClickListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        this.activity.selectChannel(this.index);
    }
}
