package com.galdara.taxi.common.network;

import com.galdara.taxi.common.network.cache.Cache;
import com.galdara.taxi.common.network.cache.DiskBasedCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds an entry from a 200 response that carries only the given headers, with a fixed URL
     * and body.
     */
    static Cache.Entry entryFor(Header... headers) throws Exception {
        return NetworkClient.getCacheEntry(new Response("http://localhost/x", 200, "OK", Arrays.asList(headers),
                new TypedByteArray("text/plain", "body".getBytes())));
    }

    /**
     * ttl is an absolute time on the local clock, so it is compared with a 5-second margin and not
     * exactly.
     */
    static void assertAbout(long expected, long actual) {
        assertTrue(expected + " vs " + actual, Math.abs(expected - actual) < 5000);
    }

    @Test
    public void cacheControlMaxAgeWinsOverExpires() throws Exception {
        Cache.Entry entry = entryFor(new Header("Date", "Sat, 01 Aug 2026 10:00:00 GMT"),
                new Header("Cache-Control", "public, max-age=60"),
                new Header("Expires", "Sat, 01 Aug 2026 11:00:00 GMT"),
                new Header("ETag", "\"e1\""), new Header("Content-Type", "text/plain"));
        // max-age=60 gives now + 60000 ms, even though Expires lies one hour after Date.
        assertAbout(System.currentTimeMillis() + 60000, entry.ttl);
        // serverTime is read from the Date header, not from the local clock.
        assertEquals(1785578400000L, entry.serverTime);
        assertEquals("\"e1\"", entry.tag);
        assertEquals("text/plain", entry.contentType);
    }

    @Test
    public void expiresCountsFromTheServerDate() throws Exception {
        Cache.Entry entry = entryFor(new Header("Date", "Sat, 01 Aug 2026 10:00:00 GMT"),
                new Header("Expires", "Sat, 01 Aug 2026 10:05:00 GMT"));
        // Expires lies five minutes after Date, so ttl is now + 300000 ms: the gap is measured
        // against the server's Date and then applied to the local clock.
        assertAbout(System.currentTimeMillis() + 300000, entry.ttl);
        // With no Content-Type header, the entry falls back to application/octet-stream.
        assertEquals("application/octet-stream", entry.contentType);
    }

    @Test
    public void noCacheAndMustRevalidateExpireAtOnce() throws Exception {
        assertAbout(System.currentTimeMillis(), entryFor(new Header("Cache-Control", "no-cache")).ttl);
        // must-revalidate overrides max-age=600, so the entry expires at once, just as with
        // no-cache.
        assertAbout(System.currentTimeMillis(), entryFor(new Header("Cache-Control", "max-age=600, must-revalidate")).ttl);
    }

    @Test
    public void anErrorReplyIsNotKeptForTheNextRequest() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean first = calls.incrementAndGet() == 1;
            byte[] body = (first ? "busy" : "towns").getBytes();
            // The first call gets 503 and every later call gets 200.
            exchange.sendResponseHeaders(first ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            DiskBasedCache cache = new DiskBasedCache(folder.getRoot());
            cache.initialize();
            NetworkClient client = new NetworkClient(RuntimeEnvironment.getApplication(), cache);
            client.initialize();
            Request request = new Request("GET", "http://localhost:" + server.getAddress().getPort() + "/towns",
                    List.of(new Header(NetworkClient.HEADER_CACHE_KEY, "towns")), null);
            assertEquals(503, client.execute(request).getStatus());
            // The second call must reach the server and get 200, not the stored 503.
            Response again = client.execute(request);
            assertEquals(200, again.getStatus());
            assertEquals("towns", new String(((TypedByteArray) again.getBody()).getBytes()));
        } finally {
            server.stop(0);
        }
    }
}
