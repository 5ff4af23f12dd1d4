package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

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

    /**
     * A resource stored again while the memory cache is full takes the place of its old copy
     * when the cache is compacted; a touch alone is kept by the next save of the stored index.
     */
    @Test
    public void storedAgainWhileFullReplacesTheCopyAndTouchesAreSaved() throws Exception {
        ResourceCache cache = new ResourceCache();
        cache.loadIndex();
        cache.store("test_a.dat", 1, 1, new byte[400000]);
        cache.store("test_b.dat", 1, 1, new byte[400000]);
        cache.getBytes("test_a.dat");
        byte[] bigger = new byte[700000];
        bigger[0] = 1;
        cache.store("test_a.dat", 1, 2, bigger);
        assertArrayEquals(bigger, cache.getBytes("test_a.dat"));

        StoredRecordCache disk = new StoredRecordCache(16, 204800, "test_hits_", false, false, true);
        disk.load();
        disk.put("key", new byte[10], 1);
        disk.save();
        disk.touch("key");
        disk.save();
        StoredRecordCache reopened = new StoredRecordCache(16, 204800, "test_hits_", false, false, true);
        reopened.load();
        assertEquals(1, reopened.getCount("key"));
    }

    /** A bundle asked for before its frame arrives is built once the frame is there. */
    @Test
    public void aBundleAskedForBeforeItsFrameIsBuiltOnceTheFrameArrives() throws Exception {
        ResourceCache cache = new ResourceCache();
        cache.loadIndex();
        cache.store("test_late.ctn", 1, 1, composite());
        assertNull(cache.getBundleIfLoaded("test_late.ctn", false, (short) 0));
        cache.store("world.png", 1, 1, World.png(16, 16));
        assertNotNull(cache.getBundleIfLoaded("test_late.ctn", false, (short) 0));
    }

    /**
     * A full image cache hands back its substitute entry (the one keyed by the parity) for every
     * further id, also after it has loaded that entry beside the full set.
     */
    @Test
    public void aFullImageCacheHandsBackItsSubstitute() throws Exception {
        Game.resourceCache.store("world.png", 1, 1, World.png(16, 16));
        for (int key = 1; key <= 33; key++) Game.resourceCache.store(ImageCache.walkName(key), 1, 1, composite());
        ImageCache cache = new ImageCache();
        for (int key = 2; key <= 30; key += 2) cache.getImage(key, 0);
        assertSame(cache.getImage(31, 1), cache.getImage(33, 1));
    }

    /** The player's walk image arriving after its other image leaves each in its own place. */
    @Test
    public void walkImageArrivingSecondKeepsTheOtherImage() throws Exception {
        World.login();
        int key = Game.player.slot;
        String walk = ImageCache.walkName(key), other = ((key & 1) == 0 ? "bmale" : "bfmale") + key + ".ctn";
        CacheEntry entry = new CacheEntry();
        entry.key = key;
        Game.imageCache.namesIndex.put(walk, entry);
        Game.imageCache.namesIndex.put(other, entry);
        Game.resourceCache.store(other, 1, 1, composite());
        Game.resourceCache.store(walk, 1, 1, composite());
        assertNotNull(entry.walkImage);
        assertNotSame(entry.walkImage, entry.bmaleImage);
    }

    /** Before the default sheets arrive (a fresh resource cache), images are null, where they threw. */
    @Test
    public void imagesAskedForBeforeTheDefaultSheetsArriveAreNull() throws Exception {
        ResourceCache shared = Game.resourceCache;
        Game.resourceCache = new ResourceCache();
        try {
            ImageCache cache = new ImageCache();
            assertNull(cache.getImage(40, 0));
            assertNull(cache.getMaleImage(41, 1));
        } finally {
            Game.resourceCache = shared;
        }
    }

    /** The player's other image, asked for while the walk image is cached, joins that entry. */
    @Test
    public void otherImageOfACachedWalkImageJoinsItsEntry() throws Exception {
        World.login();
        Game.resourceCache.store("walkB1.ctn", 1, 1, composite());
        Game.resourceCache.store("walkB41.ctn", 1, 1, composite());
        Game.player.setSlot((short) 41);
        Game.resourceCache.store("bfmale41.ctn", 1, 1, composite());
        assertNotNull(((CacheEntry) Game.imageCache.entries.get(new Integer(41))).bmaleImage);
    }

    private static byte[] composite() throws Exception {
        Method composite = World.class.getDeclaredMethod("composite");
        composite.setAccessible(true);
        return (byte[]) composite.invoke(null);
    }

    /**
     * A screen that is not in the JAR is asked of the server and opened when the resource
     * arrives: its init runs, and packets reach its handler.
     */
    @Test
    public void screenMissingLocallyArrivesFromTheServerAndRuns() throws Exception {
        ScreenManager.open("test_remote", true);
        assertTrue("the screen is waiting to load", ScreenManager.hasPendingScreens());

        byte[][] bodies = {
            Emulator.code(new byte[][] { Emulator.string(0), { 53, 1 }, Emulator.host(4097, 2, false), Emulator.RET }),
            {},
            Emulator.code(new byte[][] { Emulator.string(1), Emulator.host(137, 0, true), Emulator.host(114, 1, true), Emulator.host(4097, 2, false), Emulator.RET }),
            {}, {}, {},
        };
        byte[] module = Emulator.module(new String[] { "test_init", "test_packet" }, bodies, new String[0], new int[0]);
        Packet delivery = new Packet((byte) -86);
        delivery.writeString("test_remote_NokiaE62.etf.gz");
        delivery.writeInt(1);
        delivery.writeInt(1);
        delivery.writeByte((byte) 1);
        delivery.writeByteArray(Emulator.gzip(module));
        GameUtil.addMessage(Emulator.received(delivery));

        assertTrue("the screen opens and runs its init", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameVars.getInt("test_init") == 1;
            }
        }, 20000));
        assertNotNull(ScreenManager.findScreen("test_remote"));

        Packet tick = new Packet((byte) 90);
        tick.writeInt(12345);
        GameUtil.addMessage(Emulator.received(tick));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameVars.getInt("test_packet") == 90;
            }
        }, 5000));
        assertEquals(12345, GameUtil.serverTick);
    }
}
