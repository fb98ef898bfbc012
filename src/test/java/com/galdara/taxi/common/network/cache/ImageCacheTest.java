package com.galdara.taxi.common.network.cache;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.common.api.RestApiService;
import com.galdara.taxi.common.network.NetworkCommandDispatcher;
import com.galdara.taxi.models.UserInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertNull;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest extends AppTestBase {

    @Test
    public void photoThatIsNoImageIsNotKept() throws Exception {
        registerFromSim();
        waitFor("towns saved", () -> UserInfo.getInstance(app).isTownsSaved());
        UserInfo.getInstance(app).newOrder();
        // A server whose photo is Base64 of text, not of a JPEG.
        final AtomicInteger asked = new AtomicInteger();
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = "{\"Result\":\"Success\",\"Response\":\"{\\\"Result\\\":\\\"Success\\\",\\\"PhotoJpegBase64\\\":\\\"bm8gcGhvdG8=\\\"}\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            NetworkCommandDispatcher.getInstance(app).registerService(RestApiService.class, "http://localhost:" + other.getAddress().getPort());
            final ImageCache cache = ImageCache.getInstance();
            cache.requestImage(activity, 1001);
            // A second request goes out only once the first reply has been handled.
            waitFor("the reply", () -> {
                cache.requestImage(activity, 1001);
                return asked.get() == 2;
            });
            assertNull(cache.get(1001));
        } finally {
            other.stop(0);
        }
    }
}
