/*
 * Robolectric tests of the HTTP fragment against a local TestServer. They cover blocking and
 * asynchronous requests, HTTPS with a loaded certificate, file downloads run through
 * DownloadService, hashing, AES and RSA helpers, Base64, the key-based Encode and Decode, opening
 * a browser and the network check. Results are read as engine calls such as GetRequestEnd or
 * FileReciveProgress from AppLaunch.engine(), which the log clear in setup empties. Asynchronous
 * results are awaited with AppLaunch.awaitEngine. A fresh server is started for each test and
 * closed afterwards.
 */
package jp.daldabex.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import jp.daldabex.ActivityGroupActivity;
import jp.daldabex.AppLaunch;
import jp.daldabex.MainFragment;
import jp.daldabex.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private ActivityGroupActivity activity;
    private HTTPConnectFragment http;
    private TestServer server;

    @Before
    public void launch() throws Exception {
        activity = AppLaunch.launch();
        http = AppLaunch.fragment(activity, "HTTPConnectFragment");
        server = new TestServer();
        ShadowLog.clear();
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void blockingRequestsSendHeadersAndBodies() {
        // Headers are given as "Name#value" pairs joined by "&". The engine gets status 0, an
        // empty message, the id, HTTP 200, the body with its length in brackets, and the length.
        http.GetRequest(server.url("/get"), 1, "Accept#text/plain&X-Id#5");
        assertEquals("GET", server.method);
        assertEquals("5", server.headers.getFirst("X-Id"));
        assertEquals("GetRequestEnd(0, , 1, 200, [9]hello GET, 9)", AppLaunch.engine().get(0));

        // Null headers are accepted, and the body is sent as given.
        http.PostRequest(server.url("/post"), "a=1&b=2".getBytes(), 2, null);
        assertEquals("a=1&b=2", server.body);
        http.PostRequest(server.url("/post"), "{\"raw\":true}".getBytes(), 3, "Content-Type#application/json");
        assertEquals("{\"raw\":true}", server.body);
        // Index 2 is the third call, the JSON post with id 3.
        assertEquals("GetRequestEnd(0, , 3, 200, [10]hello POST, 10)", AppLaunch.engine().get(2));

        // Port 1 refuses the connection: status 1 and code 400 with the same body text and a
        // length of 0.
        http.GetRequest("http://127.0.0.1:1/refused", 4, null);
        assertEquals("GetRequestEnd(1, , 4, 400, [4]...., 0)", AppLaunch.engine().get(3));
    }

    @Test
    public void blockingAnswersOtherThanSuccessAreFailures() {
        // Blocking requests report the redirect, the 404 and the broken gzip all as the same
        // failure.
        http.GetRequest(server.url("/moved"), 5, null);
        http.GetRequest(server.url("/missing"), 6, null);
        http.PostRequest(server.url("/broken"), "a=1".getBytes(), 7, null);
        assertEquals(java.util.List.of("GetRequestEnd(1, , 5, 400, [4]...., 0)", "GetRequestEnd(1, , 6, 400, [4]...., 0)",
                "GetRequestEnd(1, , 7, 400, [4]...., 0)"), AppLaunch.engine());
    }

    @Test
    public void loadedCertificateIsTrustedByTheFirstHttpsRequest() throws Exception {
        // The TLS server is closed by the try block, and the finally block clears the static SSL
        // context so later tests do not inherit it.
        try (TestServer tls = new TestServer(true)) {
            // LoadSSL takes the certificate from an asset, and both the blocking request and the
            // service download use it.
            http.LoadSSL("test_ca.crt");
            http.GetRequest(tls.url("/get"), 8, null);
            assertEquals("GetRequestEnd(0, , 8, 200, [9]hello GET, 9)", AppLaunch.engine().get(0));
            http.FileDownload_Async(tls.url("/get"), new File(activity.getFilesDir(), "tls.bin").getPath(), 9, null);
            runStartedService();
            assertEquals("FileReciveProgress(100, 9, 9, 9, 9)", AppLaunch.awaitEngine("FileRecive"));
        } finally {
            HTTPConnectFragment.m_MySSLContext = null;
        }
    }

    @Test
    public void asyncRequestsReachTheEngineThroughTheHandler() throws Exception {
        // Authoriz is static: it is sent with the next request as Authorization and then cleared
        // to null, so the following post carries none.
        HTTPConnectFragment.Authoriz = "Bearer t0k3n";
        http.GetRequest_Async(server.url("/get"), 11, "X-Id#11");
        assertEquals("GetRequestEnd(0, , 11, 200, [9]hello GET, 9)", AppLaunch.awaitEngine("GetRequestEnd(0, , 11"));
        assertEquals("Bearer t0k3n", server.headers.getFirst("Authorization"));
        assertEquals("11", server.headers.getFirst("X-Id"));
        assertNull(HTTPConnectFragment.Authoriz);

        http.PostRequest_Async(server.url("/post"), "a=1".getBytes(), 12, null);
        AppLaunch.awaitEngine("GetRequestEnd(0, , 12, 200, [10]hello POST, 10)");
        assertNull(server.headers.getFirst("Authorization"));
        assertEquals("a=1", server.body);
        // A null body is accepted for a POST.
        http.PostRequest_Async(server.url("/post"), null, 16, null);
        AppLaunch.awaitEngine("GetRequestEnd(0, , 16, 200, [10]hello POST, 10)");
        http.PutRequest_Async(server.url("/put"), "{}".getBytes(), 13, null);
        AppLaunch.awaitEngine("GetRequestEnd(0, , 13, 200, [9]hello PUT, 9)");
        assertEquals("{}", server.body);
        http.DeleteRequest_Async(server.url("/delete"), 14, null);
        AppLaunch.awaitEngine("GetRequestEnd(0, , 14, 200, [12]hello DELETE, 12)");
        http.GetRequest_Async(server.url("/gzip"), 15, null);
        AppLaunch.awaitEngine("GetRequestEnd(0, , 15, 200, [13]unpacked text, 13)");
    }

    @Test
    public void asyncErrorsReachTheEngineWithTheirType() throws Exception {
        for (int id = 51; id <= 55; id++) {
            http.GetRequest_Async(server.url("/get"), id, null);
        }
        // The four handles are in use until their results come back, so the fifth fails at once.
        assertEquals(java.util.List.of("GetRequestEnd(2, , 55, 0, [4]...., 0)"), AppLaunch.engine());
        // Waiting for id 54 frees the handles before the next request.
        AppLaunch.awaitEngine("GetRequestEnd(0, , 54, 200");
        http.GetRequest_Async(server.url("/broken"), 25, null);
        // A failed gzip read gives status 3 with an IO error message, keeping HTTP 200.
        AppLaunch.awaitEngine("GetRequestEnd(3, IOエラー, 25, 200, [4]...., 0)");
        http.GetRequest_Async(server.url("/empty"), 21, null);
        // A 204 reply is a success with an empty body and length 0.
        AppLaunch.awaitEngine("GetRequestEnd(0, , 21, 204, [4]...., 0)");
        http.GetRequest_Async(server.url("/missing"), 22, null);
        // A 404 gives status 4 with the status line as its message.
        AppLaunch.awaitEngine("GetRequestEnd(4, 404 Not Found, 22, 404, [4]...., 0)");
        http.PostRequest_Async("http://127.0.0.1:1/refused", new byte[0], 23, null);
        // A refused connection gives status 3 with code 0.
        AppLaunch.awaitEngine("GetRequestEnd(3, IOエラー, 23, 0, [4]...., 0)");
        // The JVM's HttpURLConnection refuses PATCH, which Android's sends.
        http.PatchRequest_Async(server.url("/patch"), "{}".getBytes(), 24, null);
        AppLaunch.awaitEngine("GetRequestEnd(3, IOエラー, 24, 0, [4]...., 0)");
    }

    @Test
    public void asyncBodiesDoNotHoldOffTheTimeout() throws Exception {
        // The 300 ms timeout is shorter than the server's one-second wait, so sending the body
        // must not delay the timeout; both requests fail with status 3.
        http.m_TimeOutMSec = 300;
        http.PostRequest_Async(server.url("/late"), "a=1".getBytes(), 61, null);
        AppLaunch.awaitEngine("GetRequestEnd(3, IOエラー, 61, 0");
        http.PutRequest_Async(server.url("/late"), "{}".getBytes(), 62, null);
        AppLaunch.awaitEngine("GetRequestEnd(3, IOエラー, 62, 0");
    }

    @Test
    public void blockingDownloadWritesTheFileOrTellsTheError() throws Exception {
        File saved = new File(activity.getFilesDir(), "get.bin");
        // A blocking download writes the bytes and reports 100 percent, 9 of 9 bytes, then
        // completion.
        http.FileDownload(server.url("/get"), saved.getPath(), 31, null);
        assertEquals("hello GET", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals(java.util.List.of("FileReciveProgress(100, 9, 9, 31, 9)", "FileReciveComplete(31, 9)"), AppLaunch.engine());

        ShadowLog.clear();
        http.FileDownload(server.url("/missing"), saved.getPath(), 32, null);
        // A 404 reports progress with 0 bytes and then FileReciveError with code 400.
        assertEquals(java.util.List.of("FileReciveProgress(100, 0, 0, 32, 0)", "FileReciveError(32, 400)"), AppLaunch.engine());
    }

    /**
     * Robolectric does not run started services, so the intent the activity sent is used to build
     * DownloadService and call create and startCommand.
     */
    private void runStartedService() {
        Intent started = shadowOf(activity).getNextStartedService();
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, started);
        service.create().startCommand(0, 1);
    }

    @Test
    public void backgroundDownloadReportsProgressToTheEngine() throws Exception {
        http.SetDownloadDir(MainFragment.LocalData_Path + "/_Data");
        // With no save path the file goes to the download folder and is named after the last path
        // segment without the query: get.bin.
        http.FileDownload_Async(server.url("/files/get.bin?v=2"), null, 41, null);
        runStartedService();
        assertEquals("FileReciveComplete(41, 9)", AppLaunch.awaitEngine("FileReciveComplete(41"));
        assertTrue(AppLaunch.engine().contains("FileReciveProgress(100, 9, 9, 41, 9)"));
        File saved = new File(MainFragment.LocalData_Path + "/_Data/get.bin");
        assertEquals("hello GET", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // With no length given, the download is complete only at its end.
        http.FileDownload_Async(server.url("/chunked"), null, 43, null);
        runStartedService();
        // The chunked answer completes at its full 10000 bytes.
        assertEquals("FileReciveComplete(43, 10000)", AppLaunch.awaitEngine("FileReciveComplete(43"));
    }

    @Test
    public void downloadErrorAbortsADownloadUnderWay() throws Exception {
        File saved = new File(activity.getFilesDir(), "slow.bin");
        http.FileDownload_Async(server.url("/slow"), saved.getPath(), 42, null);
        runStartedService();
        // Waits for 50 percent (4096 of 8192 bytes), aborts with OnDownloadError, and only then
        // releases the rest of the reply; the engine gets error code 2 and no completion.
        AppLaunch.awaitEngine("FileReciveProgress(50, 4096, 8192, 42, ");
        http.OnDownloadError();
        server.slowRest.countDown();
        assertEquals("FileReciveError(42, 2)", AppLaunch.awaitEngine("FileReciveError(42"));
        assertFalse(AppLaunch.engine().toString().contains("FileReciveComplete(42"));
    }

    @Test
    public void hashesMatchKnownDigests() {
        byte[] abc = "abc".getBytes();
        // The well-known SHA-256, MD5 and SHA-512 digests of "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", http.CreateHash_SHA256("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", http.CreateHash_Md5(abc));
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", http.CreateHash_SHA512(abc));
    }

    @Test
    public void ciphersRoundTrip() throws Exception {
        byte[] secret = "secret data for the game".getBytes(StandardCharsets.UTF_8);
        String aes = http.encrypt_AES128ECB(secret, "0123456789abcdef");
        assertArrayEquals(secret, http.decrypt_AES128ECB(aes, "0123456789abcdef"));
        // Decrypting with the wrong key returns null.
        assertNull(http.decrypt_AES128ECB(aes, "fedcba9876543210"));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A fresh 1024-bit RSA pair is passed to the helpers as Base64 of its encoded keys.
        KeyPair keys = generator.generateKeyPair();
        String rsa = http.encrypt_RSA("player-1", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        assertEquals("player-1", http.decrypt_RSA(rsa, Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT)));

        assertArrayEquals("hello".getBytes(), http.Base64Decode("aGVsbG8="));
        assertNull(http.Base64Decode("YQ=="));

        // Encode returns an empty string until SetEncodeKey has set a key.
        assertEquals("", http.Encode("before a key"));
        http.SetEncodeKey("0123456789abcdef");
        String encoded = http.Encode("日本語 text");
        // Encode is the AES-128-ECB helper applied to the UTF-8 bytes with that key, and Decode
        // reverses it.
        assertEquals(http.encrypt_AES128ECB("日本語 text".getBytes(StandardCharsets.UTF_8), "0123456789abcdef"), encoded);
        assertEquals("日本語 text", http.Decode(encoded));
    }

    @Test
    public void openUrlStartsTheBrowserAndNetworkStateIsAsked() {
        // OpenUrl starts a VIEW intent carrying the URL.
        http.OpenUrl("https://example.com/news");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/news"), browser.getData());

        assertTrue(http.isConnectNetwork());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, isConnectNetwork returns false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(http.isConnectNetwork());
    }
}
