// Stand-in for the podcast's episode host and live-stream server (stubs/, see README).
// Serves the episode files in stubs/media over HTTP and, for the live stream at /live, the
// Shoutcast-style status page /7.html: "current,status,peak,max,unique,bitrate,song title".
// Run: java stubs/StubServer.java [port]   (default 8765, loopback only)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StubServer {
    static final int MAX_LISTENERS = 32;
    static final File MEDIA = new File(new File(System.getProperty("user.dir"), "stubs"), "media");
    static final File LIVE = new File(MEDIA, "episode_03.wav");
    static final Set<String> uniqueListeners = new HashSet<>();
    static int currentListeners;
    static int peakListeners;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::serveFile);
        server.createContext("/live", StubServer::serveLive);
        server.createContext("/7.html", StubServer::serveStatus);
        server.start();
        System.out.println("StubServer on http://localhost:" + port + "/ serving " + MEDIA);
    }

    static void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(MEDIA, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "audio/x-wav", Files.readAllBytes(file.toPath()));
    }

    static void serveLive(HttpExchange exchange) throws IOException {
        synchronized (StubServer.class) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            // Sends the whole file and then ends the response, so a listener is counted only while
            // it is sent; a Shoutcast stream stays open.
            send(exchange, 200, "audio/x-wav", Files.readAllBytes(LIVE.toPath()));
        } finally {
            synchronized (StubServer.class) {
                currentListeners--;
            }
        }
    }

    static void serveStatus(HttpExchange exchange) throws IOException {
        String page;
        synchronized (StubServer.class) {
            // Status is always 1, the maximum is fixed and the title is the file name; Shoutcast
            // reports 0 when no source is connected, its configured maximum and the playing title.
            page = "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + bitrate(LIVE) + "," + LIVE.getName() + "</body></html>";
        }
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Kilobits per second from the WAV header's byte rate (bytes 28-31, little-endian). */
    static int bitrate(File wav) throws IOException {
        byte[] b = Files.readAllBytes(wav.toPath());
        long byteRate = (b[28] & 0xff) | (b[29] & 0xff) << 8 | (b[30] & 0xff) << 16 | (long) (b[31] & 0xff) << 24;
        return (int) (byteRate * 8 / 1000);
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
