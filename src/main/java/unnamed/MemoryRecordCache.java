/*
 * Keeps the cache's records in memory: each group is a Hashtable from record id to value, and one
 * shared counter hands out ids. loadBytes returns null and storeBytes keeps nothing, so load
 * always finds no index and save stores nothing that outlives the object.
 */
package unnamed;

import java.util.Hashtable;

public final class MemoryRecordCache extends AbstractRecordCache {
    private Hashtable counters;
    private Hashtable groups;
    private Integer counterKey;

    public MemoryRecordCache(int capacity, int maxBytes, String prefix,
            boolean trackUsage, boolean keepFlags, boolean evictHalf) {
        // The base gets one slot of 1024000 bytes with trackUsage, keepFlags and evictHalf all on.
        super(1, 1024000, prefix, true, true, true);
        this.counters = new Hashtable();
        this.counterKey = new Integer(0);
        this.groups = new Hashtable();

        // Only keys[0] gets a table, matching the single slot; the info group has none, and
        // clearGroup skips groups without a table.
        for (int i = 0; i <= 0; i++) {
            this.groups.put(this.keys[i], new Hashtable());
        }
        this.counters.put(this.counterKey, this.counterKey);
    }

    /**
     * The counter is stored in counters under Integer 0 and starts at 0, so ids begin at 1 and
     * rise by one per call.
     */
    private int nextId() {
        int id;
        synchronized (this.counters) {
            id = ((Integer) this.counters.get(this.counterKey)).intValue() + 1;
            this.counters.put(this.counterKey, new Integer(id));
        }
        return id;
    }

    protected final byte[] loadBytes(String key) {
        return null;
    }

    protected final void storeBytes(String key, byte[] data) {
    }

    protected final void removeObject(String key, int id) {
        Hashtable group = (Hashtable) this.groups.get(key);
        group.remove(new Integer(id));
    }

    protected final void clearGroup(String key) {
        Hashtable group = (Hashtable) this.groups.get(key);
        if (group != null) {
            group.clear();
        }
    }

    protected final Object getObject(String key, int id) {
        Hashtable group = (Hashtable) this.groups.get(key);
        return group.get(new Integer(id));
    }

    protected final int putObject(String key, Object value) {
        int id = this.nextId();
        Hashtable group = (Hashtable) this.groups.get(key);
        group.put(new Integer(id), value);
        return id;
    }
}
