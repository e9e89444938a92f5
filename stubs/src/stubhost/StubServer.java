/*
 * Runs a local HTTP server that acts as the radio host. One handler either sends an endless silent
 * WAV stream, or a status line built from that stream's shared listener counters, or a file from a
 * folder. ensureStarted allows only one start per JVM.
 */
package stubhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * A stand-in for the internet radio and podcast host the app talks to; it is NOT the real service.
 * It serves, on 127.0.0.1:8765 (system property "stubhost.port"):
 * GET /        an endless live stream of silent WAV audio, counting its listeners;
 * GET /7.html  the SHOUTcast v1 status line, computed from this server's own counts;
 * GET /name    a file from the files folder (system property "stubhost.files", default "stubs/files").
 */
public final class StubServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    /**
     * A real host reports the song now playing, while this title never changes.
     */
    static final String SONG_TITLE = "Stub Radio, Live";
    // 8 kHz mono 16-bit PCM: 16000 bytes a second, sent in tenths of a second.
    private static final int SAMPLE_RATE = 8000;
    private static final int CHUNK = SAMPLE_RATE * 2 / 10;

    private static int currentListeners;
    private static int peakListeners;
    private static final Set<String> uniqueListeners = new HashSet<String>();

    /**
     * Starts the server once per JVM. The mark is a system property, so a second copy of this
     * class in another class loader (a test sandbox) does not try to bind the port again.
     */
    public static synchronized void ensureStarted() {
        if (System.getProperty("stubhost.running") != null) {
            return;
        }
        int port = Integer.getInteger("stubhost.port", 8765);
        final File files = new File(System.getProperty("stubhost.files", "stubs/files"));
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    try {
                        String path = exchange.getRequestURI().getPath();
                        if ("/".equals(path)) {
                            stream(exchange);
                        } else if ("/7.html".equals(path)) {
                            send(exchange, 200, "text/html", status().getBytes("UTF-8"));
                        } else {
                            File file = new File(files, path.substring(1));
                            if (file.isFile()) {
                                send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                            } else {
                                send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
                            }
                        }
                    } finally {
                        exchange.close();
                    }
                }
            });
            // The live stream holds its thread for as long as the listener stays.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.setProperty("stubhost.running", String.valueOf(port));
        } catch (IOException e) {
            throw new IllegalStateException("Stub host cannot listen on port " + port, e);
        }
    }

    /**
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     * The status is 1 because this server always has its stream to serve.
     */
    static synchronized String status() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
    }

    private static void stream(HttpExchange exchange) throws IOException {
        synchronized (StubServer.class) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            // A SHOUTcast v1 server answers with an ICY status line and icy- headers such as
            // icy-metaint. This stub sends a plain HTTP 200 with only a content type and never
            // interleaves song metadata, so the title is readable only from the status page.
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            byte[] silence = new byte[CHUNK];
            // Runs until the listener disconnects and the write fails.
            while (true) {
                out.write(silence);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener has gone.
        } finally {
            synchronized (StubServer.class) {
                currentListeners--;
            }
        }
    }

    /**
     * A 44-byte PCM WAV header whose lengths are as large as the format allows, since a live
     * stream has no end.
     */
    private static byte[] wavHeader() {
        byte[] h = new byte[44];
        putText(h, 0, "RIFF");
        putInt(h, 4, 0xFFFFFFFF);
        putText(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        putInt(h, 20, 1 | (1 << 16));              // PCM, mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE * 2);            // bytes a second
        putInt(h, 32, 2 | (16 << 16));             // block align 2, 16 bits a sample
        putText(h, 36, "data");
        putInt(h, 40, 0xFFFFFFFF - 36);
        return h;
    }

    private static void putText(byte[] b, int at, String text) {
        for (int i = 0; i < text.length(); i++) {
            b[at + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >>> (8 * i));
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        return name.endsWith(".wav") ? "audio/x-wav" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("Stub host listening on http://127.0.0.1:" + Integer.getInteger("stubhost.port", 8765) + "/");
        Thread.currentThread().join();
    }
}
