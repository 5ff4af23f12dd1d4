/*
 * A named entry's kind, record id, priority, hit count, data size and removed flag, with an
 * ordering for ranking entries.
 */
package unnamed;

public class RankedEntry {
    public String name;
    public byte kind;
    public int recordId;
    public int priority;
    public int hits;
    public int dataSize;
    public boolean removed;

    /**
     * Sorts by hits descending, then dataSize ascending.
     */
    public int compareOrder(RankedEntry other) {
        // With 5 hits against 3 this returns -1, so this entry sorts first; with equal hits, sizes
        // 10 against 20 also return -1.
        if (this.hits < other.hits)
            return 1;
        if (this.hits > other.hits)
            return -1;
        if (this.dataSize > other.dataSize)
            return 1;
        if (this.dataSize < other.dataSize)
            return -1;
        return 0;
    }
}
