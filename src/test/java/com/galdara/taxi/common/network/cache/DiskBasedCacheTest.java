package com.galdara.taxi.common.network.cache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import retrofit.client.Header;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DiskBasedCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every field is set, including a header whose value is null, so one round trip through disk
     * checks each field.
     */
    static Cache.Entry entry(String body, String tag) {
        Cache.Entry entry = new Cache.Entry();
        entry.data = body.getBytes();
        entry.tag = tag;
        entry.contentType = "text/plain";
        entry.serverTime = 1000L;
        entry.ttl = 2000L;
        entry.headers = List.of(new Header("ETag", "v1"), new Header("X-Empty", null));
        return entry;
    }

    @Test
    public void entrySurvivesARestartOfTheCache() throws Exception {
        DiskBasedCache cache = new DiskBasedCache(folder.getRoot());
        cache.initialize();
        // "towns" has a null tag and "streets" has a set one, so both forms are read back.
        cache.put("towns", entry("Алматы", null));
        cache.put("streets", entry("Абая", "v1"));

        // A new instance on the same folder can only return what was written to disk.
        DiskBasedCache restarted = new DiskBasedCache(folder.getRoot());
        restarted.initialize();
        Cache.Entry read = restarted.get("towns");
        assertArrayEquals("Алматы".getBytes(), read.data);
        assertNull(read.tag);
        assertEquals("text/plain", read.contentType);
        assertEquals(1000L, read.serverTime);
        assertEquals(2000L, read.ttl);
        assertEquals("v1", read.headers.get(0).getValue());
        // A null header value comes back as null, not as an empty string.
        assertNull(read.headers.get(1).getValue());
        assertEquals("v1", restarted.get("streets").tag);
    }

    @Test
    public void invalidateSoftlyExpiresOrRemoves() throws Exception {
        DiskBasedCache cache = new DiskBasedCache(folder.getRoot());
        cache.initialize();
        cache.put("a", entry("one", null));
        cache.put("b", entry("two", null));

        // Soft invalidation keeps the entry but sets its ttl to 0, so it reads as expired.
        cache.invalidate("a", false);
        assertEquals(0L, cache.get("a").ttl);
        cache.invalidate("b", true);
        assertNull(cache.get("b"));
        // Hard invalidation removes the file: only the file for "a" is left in the folder.
        assertEquals(1, folder.getRoot().list().length);
    }
}
