package com.aldelor.android;

import android.view.View;

public final class HistoryItemClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;

    public HistoryItemClickListener(MainActivity mainActivity, int i) {
        this.activity = mainActivity;
        this.index = i;
    }

    @Override
    public final void onClick(View v) {
        int i = MainActivity.ZERO;
        this.activity.selectChannel(this.index);
    }
}
