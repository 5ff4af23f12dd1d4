/*
 * Backs the cache with RecordStorage: each group is a named store, records are appended and read
 * by id, and the index is kept in a store of its own. The base gets 16 slots of 204800 bytes, with
 * trackUsage and keepFlags off and evictHalf on.
 */
package unnamed;

public final class StoredRecordCache extends AbstractRecordCache {
    public StoredRecordCache(int capacity, int maxBytes, String prefix,
            boolean trackUsage, boolean keepFlags, boolean evictHalf) {
        super(16, 204800, prefix, false, false, true);
    }

    protected final byte[] loadBytes(String key) {
        return RecordStorage.readStore(key);
    }

    protected final void storeBytes(String key, byte[] data) {
        RecordStorage.writeStore(key, data);
    }

    protected final void removeObject(String key, int id) {
        RecordStorage.deleteRecord(key, id);
    }

    protected final void clearGroup(String key) {
        RecordStorage.deleteStore(key);
    }

    protected final Object getObject(String key, int id) {
        return RecordStorage.readRecord(key, id);
    }

    protected final int putObject(String key, Object value) {
        // Values are cast to byte[], so only byte arrays can be put into this cache.
        return RecordStorage.appendRecord(key, (byte[]) value);
    }
}
