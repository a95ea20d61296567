// Stand-in for ics-openvpn's LaunchVPN activity; only named in an Intent by the app.
package de.blinkt.openvpn;

import android.app.Activity;

/**
 * Empty here; ics-openvpn's LaunchVPN starts the chosen profile.
 */
public class LaunchVPN extends Activity {
}
