package com.aldelor.android;

/** Riceve lo stato della VPN da inoltrare alla WebView ("connecting", "connected", ...). */
public interface StateCallback {
    void reportState(String state);
}
