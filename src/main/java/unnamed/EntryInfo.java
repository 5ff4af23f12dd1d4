package unnamed;

/**
 * Plain metadata record for one entry.
 */
final class EntryInfo {
    /**
     * These are plain fields with no behaviour; their meaning is set by the code that uses them.
     */
    String name;
    byte kind;
    int offset;
    int size;
    int index;
    int flags;
    boolean loaded;
}
