package unnamed;

/**
 * Per-sprite-id cache entry used by ImageCache.
 */
final class CacheEntry {
    /**
     * The entry is valid only while walkImage is non-null. hasMale tells whether bmaleImage holds
     * a loaded image.
     */
    int             key;         /** sprite id this entry belongs to */
    CompositeSprite walkImage;   /** walkA<n>.ctn / walkB<n>.ctn */
    CompositeSprite bmaleImage;  /** bmale<n>.ctn / bfmale<n>.ctn */
    boolean         hasMale;     /** whether bmaleImage is loaded */
}
