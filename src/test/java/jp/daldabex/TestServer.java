package jp.daldabex;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The game's server is not rebuilt: this HTTP server on 127.0.0.1 answers what each case needs
 * and keeps the last request it was sent.
 */
public final class TestServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Volatile because the handler writes these on the server's threads while the test thread
     * reads them.
     */
    public volatile String method;
    public volatile String body;
    public volatile com.sun.net.httpserver.Headers headers;
    /** The slow answer sends its second half once this is released. */
    public final CountDownLatch slowRest = new CountDownLatch(1);

    public TestServer() throws Exception {
        this(false);
    }

    /** With tls, answers HTTPS with src/test/keys/test_tls.p12, whose certificate for 127.0.0.1 is the asset test_ca.crt. */
    public TestServer(boolean tls) throws Exception {
        // The TLS branch loads a PKCS12 key store and gives only key managers; no trust managers
        // are needed because the server checks no client certificate.
        if (tls) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(new FileInputStream("src/test/keys/test_tls.p12"), "testpass".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "testpass".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            server = https;
        } else {
            // Port 0 lets the system pick a free port, read back in url(); backlog 0 takes the
            // system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            // The body is read before answering so POST and PUT bodies are stored for the test.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            // The default answer is "hello " plus the method; for example "hello GET" is 9 bytes.
            byte[] answer = ("hello " + method).getBytes(StandardCharsets.UTF_8);
            if (path.equals("/empty")) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(204, -1);
            } else if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/gzip")) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                    gzip.write("unpacked text".getBytes(StandardCharsets.UTF_8));
                }
                // The body is really gzipped, so a client must unpack it to "unpacked text", 13
                // bytes.
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, packed.size());
                exchange.getResponseBody().write(packed.toByteArray());
            } else if (path.equals("/moved")) {
                exchange.getResponseHeaders().set("Location", "/get");
                // A 302 with a Location header and a plain body.
                exchange.sendResponseHeaders(302, answer.length);
                exchange.getResponseBody().write(answer);
            } else if (path.equals("/broken")) {
                // Claims gzip but sends plain bytes, so unpacking fails.
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } else if (path.equals("/late")) {
                try {
                    // Waits one second before any header, longer than a short client timeout.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // answer now
                }
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } else if (path.equals("/chunked")) {
                // Length 0 means chunked transfer with no declared size; five 2000-byte writes
                // give 10000 bytes.
                exchange.sendResponseHeaders(200, 0);
                for (int i = 0; i < 5; i++) {
                    exchange.getResponseBody().write(new byte[2000]);
                    exchange.getResponseBody().flush();
                }
            } else if (path.equals("/slow")) {
                // Declares 8192 bytes but sends 4096 and then waits up to 10 seconds for slowRest
                // before sending the rest.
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
            // Closing the exchange ends the reply on every path.
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        // The scheme follows the server type, and the port is the one actually bound.
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }
}
