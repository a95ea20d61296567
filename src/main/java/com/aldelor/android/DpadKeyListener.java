package com.aldelor.android;

import android.view.KeyEvent;
import android.view.View;

public final class DpadKeyListener implements View.OnKeyListener {
    public final MainActivity activity;

    public DpadKeyListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        MainActivity main = this.activity;
        // Returning false passes key-up and other actions on to normal handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int kc = event.getKeyCode();
        boolean isDpad = kc == KeyEvent.KEYCODE_DPAD_UP
            || kc == KeyEvent.KEYCODE_DPAD_DOWN
            || kc == KeyEvent.KEYCODE_DPAD_LEFT
            || kc == KeyEvent.KEYCODE_DPAD_RIGHT
            || kc == KeyEvent.KEYCODE_DPAD_CENTER
            || kc == KeyEvent.KEYCODE_ENTER;
        if (!isDpad) return false;
        // consume navigation keys except on the input screens
        String screen = main.currentScreen;
        // A null screen matches none of the names, so the key is consumed.
        return !"modeScreen".equals(screen) && !"codeScreen".equals(screen) && !"loginScreen".equals(screen) && !"m3uScreen".equals(screen);
    }
}
