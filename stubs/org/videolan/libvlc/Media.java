// Stand-in for LibVLC's Media class, written for this project's JVM (Robolectric) runs.
// It plays nothing on screen; the player only reads the media (file or HTTP) to learn its tracks and length.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A media location plus its per-media options (":name=value"). */
public class Media {
    static final long DEFAULT_CACHING_MS = 1000;
    private static final int MAX_BYTES = 4 << 20, TIMEOUT_MS = 10_000;

    final Uri uri;
    final List<String> options = new ArrayList<>();

    public Media(LibVLC libVLC, Uri uri) {
        Objects.requireNonNull(libVLC, "libVLC");
        this.uri = Objects.requireNonNull(uri, "uri");
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        // no decoder here: the media is only read
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** Drops the caller's reference; a player given this media keeps using it. */
    public void release() {
    }

    /** Value of the last ":network-caching=N" option, or the default. */
    long networkCaching() {
        long ms = DEFAULT_CACHING_MS;
        for (String o : options) {
            if (o != null && o.startsWith(":network-caching=")) {
                try {
                    ms = Math.max(0, Long.parseLong(o.substring(17).trim()));
                } catch (NumberFormatException ignored) {
                    // keep the previous value, as an invalid option is ignored
                }
            }
        }
        return ms;
    }

    /** Reads the media's content as text: a file (file:// or plain path) or an HTTP(S) GET. */
    String read() throws IOException {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        switch (scheme) {
            case "":
            case "file": {
                String path = scheme.isEmpty() ? uri.toString() : uri.getPath();
                if (path == null) throw new IOException("no path in " + uri);
                try (InputStream in = new FileInputStream(path)) {
                    return readAll(in);
                }
            }
            case "http":
            case "https": {
                HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
                try {
                    c.setConnectTimeout(TIMEOUT_MS);
                    c.setReadTimeout(TIMEOUT_MS);
                    int code = c.getResponseCode();
                    if (code >= 400) throw new IOException("HTTP " + code + " for " + uri);
                    try (InputStream in = c.getInputStream()) {
                        return readAll(in);
                    }
                } finally {
                    c.disconnect();
                }
            }
            default:
                throw new IOException("unsupported access: " + uri);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; out.size() < MAX_BYTES && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }
}
