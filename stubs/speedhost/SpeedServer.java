// Stand-in for speed.cloudflare.com: local HTTP server for /__down?bytes=N and POST /__up.
package speedhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeedServer {
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "speed-server");
        t.setDaemon(true);
        return t;
    });

    public SpeedServer(int port) throws IOException {
        // Binds only to the loopback address, so, unlike the public speed.cloudflare.com service,
        // it can be reached only from the same machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/__down", this::down);
        server.createContext("/__up", this::up);
        server.setExecutor(pool);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void down(HttpExchange ex) throws IOException {
        try (ex) {
            long n = 0;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                if (kv.startsWith("bytes=")) {
                    try { n = Math.max(0, Long.parseLong(kv.substring(6))); } catch (NumberFormatException ignored) {}
                }
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, n == 0 ? -1 : n);
            if (n == 0) return;
            byte[] chunk = new byte[64 * 1024];
            OutputStream out = ex.getResponseBody();
            while (n > 0) {
                int k = (int) Math.min(chunk.length, n);
                out.write(chunk, 0, k);
                n -= k;
            }
        }
    }

    private void up(HttpExchange ex) throws IOException {
        try (ex) {
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[64 * 1024];
            while (in.read(buf) != -1) { /* drain */ }
            ex.sendResponseHeaders(200, -1);
        }
    }
}
