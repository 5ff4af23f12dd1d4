package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceCacheTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * A delivered resource is flushed to the record stores, read back by a new cache from its
     * stored index; a delivery without data marks the stored copy stale.
     */
    @Test
    public void deliveredResourcesPersistAndGoStale() throws Exception {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        ResourceCache cache = new ResourceCache();
        cache.loadIndex();
        cache.store("test_blob.dat", 4, 1, data);
        cache.run();

        ResourceCache reopened = new ResourceCache();
        reopened.loadIndex();
        assertArrayEquals(data, reopened.getBytes("test_blob.dat"));

        reopened.store("test_blob.dat", 4, 2, null);
        assertNull(reopened.getBytes("test_blob.dat"));
    }
}
