package unnamed;

/**
 * Linear congruential pseudorandom number generator compatible with
 * java.util.Random but without depending on it. Uses the standard
 * 48-bit LCG parameters: a=0x5DEECE66D, c=0xB, m=2^48.
 */
public final class LcgRandom {
    private long seed;

    /** Creates a new generator seeded with the current time. */
    public LcgRandom() {
        this(GameUtil.getTimeMillis());
    }

    /** Creates a new generator seeded with the given value. */
    public LcgRandom(long seed) {
        setSeed(seed);
    }

    private synchronized void setSeed(long seed) {
        // Scrambling with the multiplier matches java.util.Random, so equal seeds give the same
        // sequence.
        this.seed = (seed ^ 0x5deece66dL) & 0xffffffffffffL;
    }

    private synchronized int next(int bits) {
        seed = seed * 0x5deece66dL + 11L & 0xffffffffffffL;
        // Returns the top bits of the 48-bit state, since the low bits of an LCG have short
        // periods.
        return (int) (seed >>> 48 - bits);
    }

    /** Returns a random int in the full int range. */
    public final int nextInt() {
        return next(32);
    }

    /** Returns a random int in the range [0, bound). */
    public final int nextBounded(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("n must be positive");
        } else if ((bound & -bound) == bound) {
            return (int) ((bound * (long) next(31)) >> 31);
        } else {
            int bits, val;
            do {
                bits = next(31);
                val = bits % bound;
            } while (bits - val + (bound - 1) < 0);
            return val;
        }
    }
}
