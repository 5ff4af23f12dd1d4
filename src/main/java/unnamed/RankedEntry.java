package unnamed;

public class RankedEntry {
    public String name;
    public byte kind;
    public int weight;
    public int row;
    public int primary;
    public int secondary;
    public boolean enabled;

    /**
     * Sorts by primary descending, then secondary ascending.
     */
    public int compareOrder(RankedEntry other) {
        if (this.primary < other.primary)
            return 1;
        if (this.primary > other.primary)
            return -1;
        if (this.secondary > other.secondary)
            return 1;
        if (this.secondary < other.secondary)
            return -1;
        return 0;
    }
}
