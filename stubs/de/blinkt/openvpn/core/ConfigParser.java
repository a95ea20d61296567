// Stand-in for ics-openvpn's ConfigParser: reads the few .ovpn directives the fake launcher uses.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String msg) { super(msg); }
    }

    private String host, remoteProto, proto = "udp", ca;
    private int remotePort = -1, port = 1194, retry = 1, retryMax = 1;
    private boolean authUserPass;

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            // Only the <ca> block is kept, and any other inline block is read and dropped, while
            // ics-openvpn's parser also keeps inline certificates, keys and similar files.
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1).trim();
                String end = "</" + tag + ">";
                StringBuilder sb = new StringBuilder();
                String l;
                while ((l = in.readLine()) != null && !l.trim().equals(end)) sb.append(l).append('\n');
                if (l == null) throw new ConfigParseError("Unterminated inline block <" + tag + ">");
                if (tag.equals("ca")) ca = sb.toString();
                continue;
            }
            String[] a = line.split("\\s+");
            switch (a[0]) {
                // Later remote lines are skipped here, whereas ics-openvpn's parser turns each
                // remote into its own connection entry.
                case "remote":
                    if (a.length < 2) throw new ConfigParseError("remote without host");
                    if (host == null) { // first remote wins
                        host = a[1];
                        if (a.length > 2) remotePort = num(a[2], "remote port");
                        if (a.length > 3) remoteProto = a[3].toLowerCase();
                    }
                    break;
                case "proto": if (a.length > 1) proto = a[1].toLowerCase(); break;
                case "port": if (a.length > 1) port = num(a[1], "port"); break;
                case "auth-user-pass": authUserPass = true; break;
                case "connect-retry": if (a.length > 1) retry = num(a[1], "connect-retry"); break;
                case "connect-retry-max": if (a.length > 1) retryMax = num(a[1], "connect-retry-max"); break;
                default: break;
            }
        }
    }

    private static int num(String s, String what) throws ConfigParseError {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Bad number for " + what + ": " + s);
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (host == null) throw new ConfigParseError("No remote in config");
        VpnProfile p = new VpnProfile();
        p.remoteHost = host;
        p.remotePort = remotePort >= 0 ? remotePort : port;
        p.proto = remoteProto != null ? remoteProto : proto;
        p.authUserPass = authUserPass;
        p.caText = ca;
        p.connectRetrySeconds = Math.max(0, retry);
        p.connectRetryMax = Math.max(1, retryMax);
        return p;
    }
}
