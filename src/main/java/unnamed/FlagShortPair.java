/*
 * Pairs an enabled flag with a short level value.
 */
package unnamed;

public final class FlagShortPair {
    boolean enabled;
    short level;

    public FlagShortPair(boolean enabled, short level) {
        this.enabled = enabled;
        this.level = level;
    }
}
