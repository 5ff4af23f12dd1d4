package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/* ── ImageCache ───────────────────────────────────────────────────────────────
 * Cache of walk (walkA/walkB) and bmale/bfmale CompositeSprites per sprite id.
 *
 * Two fixed slots (keys 0 and 1) are installed by setSlots(); while they are
 * set, getImage() serves only from them.  Otherwise entries are loaded on
 * demand into a Hashtable bounded by maxEntries.
 */
public final class ImageCache
{
    /* Fixed slots installed by setSlots(); null until then. */
    private CacheEntry slotZero;   /* key 0 */
    private CacheEntry slotOne;    /* key 1 */

    /* Map<Integer, CacheEntry> — loaded entries, keyed by sprite id. */
    public Hashtable entries;

    /* Map<Integer, CacheEntry> — ids whose files were requested by
     * registerEntry(); lookups for these ids return null. */
    public Hashtable requestedKeys;

    /* Map<String, CacheEntry> — registered walkName/maleName file names. */
    public Hashtable namesIndex;

    /* Maximum number of cache entries before eviction kicks in. */
    private int maxEntries;

    /* ── Constructor ──
     * Allocates empty Hashtable maps and resets the fixed slots.
     */
    public ImageCache()
    {
        // Both slots start null, so getImage uses the hashtable until setSlots is called.
        reset();
        entries = new Hashtable();
        requestedKeys = new Hashtable();
        namesIndex = new Hashtable();

        maxEntries = 15;
    }

    /* ── reset ──
     * Clears both fixed slots.
     */
    public final void reset()
    {
        slotZero = null;
        slotOne = null;
    }

    /* ── setSlots ──
     * Installs the given walk images into the two fixed slots and clears
     * slot images 0 and 1 in Game.
     *
     * Parameters:
     *   maleWalk     — walk image for slot 0
     *   femaleWalk   — walk image for slot 1
     */
    public final void setSlots(CompositeSprite maleWalk, CompositeSprite femaleWalk)
    {
        /* Build slot 0 */
        slotZero = new CacheEntry();
        slotZero.key = 0;
        slotZero.walkImage = maleWalk;

        /* Build slot 1 */
        slotOne = new CacheEntry();
        slotOne.key = 1;
        slotOne.walkImage = femaleWalk;

        Game.refreshPlayerFace(0, null);
        Game.refreshPlayerFace(1, null);
    }

    /* ── getImage(key, fallbackKey) ──
     * Returns the walk-cycle CompositeSprite for the given key.
     * Prefers the fixed slots; otherwise loads on demand.
     */
    public final CompositeSprite getImage(int key, int fallbackKey)
    {
        /* Fast path: fixed slots are set */
        if (slotZero != null) return fallbackKey == 0 ? slotZero.walkImage : slotOne.walkImage;

        /* Medium path: cached or freshly loaded entry */
        CacheEntry e = lookupEntry(key, fallbackKey);
        if (e != null) return e.walkImage;

        /* Slow path: request loading and fall back to the fallback entry */
        registerEntry(key, true);
        // The fallback entry is keyed by fallbackKey; while it is loading too there is no image.
        e = lookupEntry(fallbackKey, fallbackKey);
        return e == null ? null : e.walkImage;
    }

    /* ── getMaleImage ──
     * Returns the bmale/bfmale CompositeSprite for a given key. */
    public final CompositeSprite getMaleImage(int key, int fallbackKey)
    {
        CacheEntry e = lookupEntry(key, fallbackKey);
        if (e == null) { registerEntry(key, true); }
        else
        {
            if (e.hasMale) return e.bmaleImage;

            String maleStr = maleName(key);
            CompositeSprite img = Game.resourceCache.getBundleIfLoaded(maleStr, false, Game.spriteScale);
            if (img != null)
            {
                e.bmaleImage = img;
                e.hasMale = true;
                return e.bmaleImage;
            }
            registerEntry(key, false);
        }
        // If the key's male sprite is not loaded yet, the fallback entry's male sprite is returned
        // instead, or null while that entry is loading too.
        e = lookupEntry(fallbackKey, fallbackKey);
        return e == null ? null : e.bmaleImage;
    }

    /* ── lookupEntry ──
     * Internal cache lookup by sprite key, with on-demand loading
     * and eviction when the map is full.
     */
    private CacheEntry lookupEntry(int key, int fallbackKey)
    {
        /* Negative keys fall back to fallbackKey */
        while (key < 0) key = fallbackKey;

        /* Check already-loaded keys cache */
        CacheEntry e = (CacheEntry) entries.get(new Integer(key));
        if (e != null) return e;

        /* Loading for this key was already requested */
        if (requestedKeys.containsKey(new Integer(key))) return null;

        /* Cache is full: substitute an existing entry, unless this is the current set's id */
        if (entries.size() >= maxEntries)
        {
            // A full cache hands back a substitute entry. Only the current set's id forces
            // eviction and a real load.
            if (Game.player == null || Game.player.slot != key)
            {
                return pickEntry(fallbackKey);
            }
            evictEntries();
        }

        /* Load the needed sprite */
        CacheEntry newEntry = loadEntry(key);
        if (newEntry != null) return newEntry;

        /* Not available yet — request loading */
        registerEntry(key, true);
        return null;
    }

    /* ── pickEntry ──
     * When the cache is full, returns a substitute entry:
     *   1. sort all cached keys ascending
     *   2. return the first entry whose (key % 2) == otherKey
     *   3. if none found, return loadEntry(otherKey) when the lowest key
     *      has the wrong parity, else the lowest key's entry
     */
    private CacheEntry pickEntry(int otherKey)
    {
        Integer[] ks = new Integer[entries.size()];
        int count = 0;
        for (Enumeration en = entries.keys(); en.hasMoreElements();)
            ks[count++] = (Integer) en.nextElement();
        /* Sort keys ascending */
        for (int a = 0; a < count - 1; a++)
            for (int b = a + 1; b < count; b++)
                if (ks[a].intValue() > ks[b].intValue()) { Integer t = ks[a]; ks[a] = ks[b]; ks[b] = t; }
        /* Scan for any key whose parity matches otherKey */
        for (int i = 0; i < count; i++)
            if (ks[i].intValue() % 2 == otherKey)
                return (CacheEntry) entries.get(ks[i]);
        /* Fallback: lowest key */
        int oldest = ks[0].intValue();
        // No cached key matched otherKey's parity, so the lowest key has the wrong parity and
        // otherKey is loaded directly.
        if (oldest % 2 != otherKey)
            return loadEntry(otherKey);
        return (CacheEntry) entries.get(ks[0]);
    }

    /* ── evictEntries ──
     * Removes the highest-numbered keys other than 0 and 1 until the cache
     * is below maxEntries.
     */
    private void evictEntries()
    {
        Integer[] ks = new Integer[entries.size()];
        int count = 0;
        for (Enumeration en = entries.keys(); en.hasMoreElements();)
            ks[count++] = (Integer) en.nextElement();
        for (int a = 0; a < count - 1; a++)
            for (int b = a + 1; b < count; b++)
                if (ks[a].intValue() > ks[b].intValue()) { Integer t = ks[a]; ks[a] = ks[b]; ks[b] = t; }
        /* Remove highest-numbered entries, preserving keys 0 and 1 */
        for (int i = count - 1; i >= 0; i--)
        {
            int k = ks[i].intValue();
            // Keys 0 and 1 are never evicted. If every other key is gone the cache can remain at
            // maxEntries.
            if (k == 0 || k == 1) continue;
            entries.remove(ks[i]);
            if (entries.size() < maxEntries) break;
        }
    }

    /* ── loadEntry(int key) ──
     * Packs already-loaded walk and bmale sprites for the key into a new
     * CacheEntry; returns null if the walk sprite is not loaded.
     */
    private CacheEntry loadEntry(int key)
    {
        String walkStr = walkName(key);
        String maleStr = maleName(key);

        /* Walk sprite is required */
        CompositeSprite walkImg = Game.resourceCache.getBundleIfLoaded(walkStr, false, Game.spriteScale);

        if (walkImg == null) return null;

        boolean hasMale = false;
        /* Bmale sprite is optional */
        CompositeSprite bmaleImg = Game.resourceCache.getBundleIfLoaded(maleStr, false, Game.spriteScale);
        if (bmaleImg != null) { hasMale = true; }

        CacheEntry e = new CacheEntry();
        e.key        = key;
        e.walkImage  = walkImg;
        e.bmaleImage = bmaleImg;
        e.hasMale    = hasMale;
        entries.put(new Integer(key), e);
        return e;
    }

    /* ── clearLoadedImages ──
     * Drops the bmale sprites of all entries except keys 0, 1 and the
     * current set's id.
     */
    public final void clearLoadedImages()
    {
        // Without a current set nothing is dropped at all.
        if (Game.player == null) return;
        short localId = Game.player.slot;
        for (Enumeration en = entries.keys(); en.hasMoreElements();)
        {
            Integer k = (Integer) en.nextElement();
            if (k.intValue() == 0 || k.intValue() == 1 || k.intValue() == (int)localId) continue;
            CacheEntry e = (CacheEntry) entries.get(k);
            // Walk images are kept and only the male sprite is released, so getMaleImage will
            // fetch it again later.
            if (e.hasMale) { e.bmaleImage = null; e.hasMale = false; }
        }
    }

    /* ── registerEntry ──
     * Creates an empty CacheEntry (a cached key keeps its entry and walk
     * image), registers it under the key and under the walk and male file
     * names, and requests loading of those files.
     */
    private void registerEntry(int key, boolean ensureWalkImages)
    {
        /* Take the cached entry, else create a new empty entry object */
        CacheEntry e = (CacheEntry) entries.get(new Integer(key));
        if (e == null) e = new CacheEntry();
        e.key = key;

        /* Mark the key as requested */
        requestedKeys.put(new Integer(key), e);

        // The file-name index points back at the same entry, so the entry can be found by file
        // name once the file arrives.
        if (ensureWalkImages) namesIndex.put(walkName(key), e);

        namesIndex.put(maleName(key),  e);

        /* Request the files */
        if (ensureWalkImages) Game.resourceCache.ensureLoaded(walkName(key), false, Game.spriteScale);
        Game.resourceCache.ensureLoaded(maleName(key), false, Game.spriteScale);
    }

    /**
     * Returns the walk sprite name for a sprite ID.
     * Even IDs → walkA&lt;id&gt;.ctn, odd IDs → walkB&lt;id&gt;.ctn
     * e.g. 1 → "walkB1.ctn"
     */
    static String walkName(int id)
    {
        // For example, 1 maps to "walkB1.ctn" and 2 maps to "walkA2.ctn".
        return ((id & 1) == 0) ? ("walkA" + id + ".ctn") : ("walkB" + id + ".ctn");
    }

    /**
     * Returns the bmale/bfmale sprite name for a sprite ID.
     * Even IDs → bmale&lt;id&gt;.ctn, odd IDs → bfmale&lt;id&gt;.ctn
     */
    private static String maleName(int id)
    {
        return ((id & 1) == 0) ? ("bmale" + id + ".ctn") : ("bfmale" + id + ".ctn");
    }

}
