package com.aldelor.android;

import android.util.Log;
import android.webkit.ValueCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/** Riceve App.getHistoryJSON() dalla WebView e mostra il pannello degli ultimi canali. */
public final class HistoryCallback implements ValueCallback<String> {

    public final MainActivity activity;

    public HistoryCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String value) {
        MainActivity a = activity;
        try {
            // evaluateJavascript restituisce la stringa JSON tra virgolette
            JSONArray items = new JSONArray(new JSONArray("[" + value + "]").getString(0));
            a.channels.clear();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                a.channels.add(new String[]{item.optString("name"), item.optString("url"), item.optString("category")});
            }
            a.channelIndex = 0;
            a.runOnUiThread(new ActivityRunnable(a, 19));
        } catch (Exception e) {
            Log.e("AldeLor", "History error: " + e.getMessage());
        }
    }
}
