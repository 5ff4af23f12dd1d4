/*
 * In-memory slot store: each name in the superclass's slotNames gets its own Hashtable that maps
 * Integer ids to values. writeSlot takes its id from one counter shared by every slot, and
 * readSlot and removeFromSlot look values up by that id. The counter is an Integer held in the
 * counters table under key 0 and is advanced while that table is locked. readData and writeData
 * keep nothing: one returns null and the other does nothing.
 */
package unnamed;

import java.util.Hashtable;

public class MemoryCache extends AbstractSlotCache {
    private Hashtable counters;
    private Integer counterKey;
    private Hashtable buckets;

    public MemoryCache(int slotCount, int capacity, String name, boolean trackUsage, boolean keepFlags, boolean preferHalf) {
        super(slotCount, capacity, name, trackUsage, keepFlags, preferHalf);
        this.counters = new Hashtable();
        this.counterKey = new Integer(0);
        this.buckets = new Hashtable();

        for (int i = 0; i < slotCount; ++i) {
            // Only the first slotCount names get a bucket; readSlot, writeSlot and removeFromSlot
            // on any other name dereference null, while clearSlot checks for it.
            this.buckets.put(this.slotNames[i], new Hashtable());
        }

        // The counter starts at 0, so the first id handed out is 1.
        this.counters.put(this.counterKey, this.counterKey);
    }

    /**
     * Returns the next value of one shared counter, so ids are never reused.
     */
    private int nextId() {
        // Locking the table makes the read, increment and store one step, so two threads cannot
        // get the same id.
        synchronized (this.counters) {
            int next = ((Integer) this.counters.get(this.counterKey)).intValue() + 1;
            this.counters.put(this.counterKey, new Integer(next));
            return next;
        }
    }

    public void removeFromSlot(String slot, int id) {
        Integer key = new Integer(id);
        ((Hashtable) this.buckets.get(slot)).remove(key);
    }

    public void clearSlot(String slot) {
        Hashtable bucket = (Hashtable) this.buckets.get(slot);
        if (bucket != null) {
            bucket.clear();
        }

    }

    public Object readSlot(String slot, int id) {
        Integer key = new Integer(id);
        return ((Hashtable) this.buckets.get(slot)).get(key);
    }

    public int writeSlot(String slot, Object value) {
        // Ids increase across all slots, so after writes to slots A then B, B's entry has id 2
        // even if B was empty.
        int id = this.nextId();
        Integer key = new Integer(id);
        ((Hashtable) this.buckets.get(slot)).put(key, value);
        return id;
    }

    public byte[] readData(String slot) {
        return null;
    }

    public void writeData(String slot, byte[] data) {
    }
}
