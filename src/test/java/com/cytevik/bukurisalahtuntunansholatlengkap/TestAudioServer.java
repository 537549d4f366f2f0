package com.cytevik.bukurisalahtuntunansholatlengkap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * A real HTTP server at the address the playlist arrays name: /trackN.wav is audio, /page.html
 * is a web page, /slow.wav trickles for five seconds, anything else is 404.
 */
final class TestAudioServer implements AutoCloseable {
    static final String BASE = "http://127.0.0.1:8765/";
    private final HttpServer server;

    TestAudioServer() throws IOException {
        // The port is fixed, so a second instance cannot bind while one is open; backlog 0 asks
        // for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", this::answer);
        // A cached pool keeps a slow response from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean slow = path.equals("/slow.wav");
        // Any path starting with "/track" is served, not only the three names; 404 with -1 sends
        // no body.
        if (!path.startsWith("/track") && !slow && !path.equals("/page.html")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/x-wav");
        // Normal bodies are 5 × 4096 = 20480 zero bytes; slow sends 50 chunks at 100 ms each,
        // about five seconds.
        int chunks = slow ? 50 : 5;
        exchange.sendResponseHeaders(200, chunks * 4096L);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < chunks; i++) {
                out.write(new byte[4096]);
                out.flush();
                if (slow) Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for open exchanges.
        server.stop(0);
    }
}
