package com.galdara.taxi.common.network.cache;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.models.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertNull;

public class ImageCacheTest extends AppTestBase {

    @Test
    public void photoThatIsNoImageIsNotKept() throws Exception {
        registerFromSim();
        waitFor("towns saved", () -> UserInfo.getInstance(app).isTownsSaved());
        UserInfo.getInstance(app).newOrder();
        // Left permissive, Robolectric decodes any bytes into a bitmap, so this is needed for the
        // non-JPEG photo to fail.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A server whose photo is Base64 of text, not of a JPEG.
        final AtomicInteger asked = new AtomicInteger();
        try (AutoCloseable noPhoto = serverReplying(body -> {
            asked.incrementAndGet();
            return reply("{\"Result\":\"Success\",\"PhotoJpegBase64\":\"bm8gcGhvdG8=\"}");
        })) {
            final ImageCache cache = ImageCache.getInstance();
            cache.requestImage(activity, 1001);
            // A second request goes out only once the first reply has been handled.
            waitFor("the reply", () -> {
                // Asking again on each round of the wait lets asked reach 2 only once the first
                // reply has been handled and nothing was kept for 1001.
                cache.requestImage(activity, 1001);
                return asked.get() == 2;
            });
            assertNull(cache.get(1001));
        }
    }
}
