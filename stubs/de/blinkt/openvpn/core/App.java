// Stand-in for ics-openvpn's App: global connection flags the app reads and writes.
package de.blinkt.openvpn.core;

public final class App {
    public static int connection_status;
    public static boolean isStart;

    private App() {}
}
