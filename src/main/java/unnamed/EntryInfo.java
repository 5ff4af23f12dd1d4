package unnamed;

/**
 * Plain metadata record for one entry.
 */
final class EntryInfo {
    /**
     * These are plain fields with no behaviour; their meaning is set by the code that uses them.
     */
    String name;
    byte slot;
    int recordId;
    int tag;
    int useCount;
    int dataSize;
    boolean stale;
}
