// Stand-in for ics-openvpn's ConnectionStatus levels.
package de.blinkt.openvpn.core;

/**
 * Lacks ics-openvpn's other levels.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_START
}
