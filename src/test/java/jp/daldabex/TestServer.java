package jp.daldabex;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * The game's server is not rebuilt: this HTTP server on 127.0.0.1 answers what each case needs
 * and keeps the last request it was sent.
 */
public final class TestServer implements AutoCloseable {
    private final HttpServer server;
    public volatile String method;
    public volatile String body;
    public volatile com.sun.net.httpserver.Headers headers;
    /** The slow answer sends its second half once this is released. */
    public final CountDownLatch slowRest = new CountDownLatch(1);

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            byte[] answer = ("hello " + method).getBytes(StandardCharsets.UTF_8);
            if (path.equals("/empty")) {
                exchange.sendResponseHeaders(204, -1);
            } else if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/gzip")) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                    gzip.write("unpacked text".getBytes(StandardCharsets.UTF_8));
                }
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, packed.size());
                exchange.getResponseBody().write(packed.toByteArray());
            } else if (path.equals("/slow")) {
                exchange.sendResponseHeaders(200, 8192);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[4096]);
                out.flush();
                try {
                    slowRest.await(10, TimeUnit.SECONDS);
                    out.write(new byte[4096]);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            } else {
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
