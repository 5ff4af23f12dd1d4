/*
 * Caches two ImageResource objects per model index, walkResource and bmaleResource, found through
 * Engine.s_main under file names built from the index and its parity. findEntry returns a cached
 * entry, loads the files it can find, or, once the cache is full, evicts old entries or lends one
 * of matching parity. Files that are not found are requested through requestEntry, which records
 * the entry in pending and under each file name in namedEntries. onResourceLoaded fills those
 * entries as files arrive and reports them to Engine.onResourcesReady. While setEndpoints is in
 * force, getResource returns its two fixed resources instead.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class SpriteCache {

	/**
	 * Model index to an entry still waiting for requested files.
	 */
	private Hashtable pending;
	private int capacity;
	/**
	 * Model index to entries whose files are in hand, held near capacity by findEntry.
	 */
	private Hashtable entries;
	private CacheEntry secondEntry;
	/**
	 * Requested file name to the entry that file will fill.
	 */
	private Hashtable namedEntries;
	private CacheEntry firstEntry;

	public SpriteCache() {
		this.clearEndpoints();
		this.entries = new Hashtable();
		this.pending = new Hashtable();
		this.namedEntries = new Hashtable();
		// Once two entries are cached, findEntry starts to evict or substitute.
		this.capacity = 2;
	}

	public final void clear() {
		this.clearEndpoints();
		this.entries.clear();
		this.pending.clear();
		this.namedEntries.clear();
	}

	public final boolean isPaired() {
		return this.firstEntry != null;
	}

	public final void clearEndpoints() {
		this.firstEntry = null;
		this.secondEntry = null;
	}

	/**
	 * Both endpoints are reported at once, each with no bmale resource.
	 */
	public final void setEndpoints(ImageResource e1, ImageResource e2) {
		this.firstEntry = new CacheEntry();
		this.firstEntry.index = 0;
		this.firstEntry.walkResource = e1;
		this.secondEntry = new CacheEntry();
		this.secondEntry.index = 1;
		this.secondEntry.walkResource = e2;
		this.notifyListener(0, e1, null);
		this.notifyListener(1, e2, null);
	}

	public final ImageResource getResource(int index, int fallback) {
		if (this.isPaired()) {
			// Any fallback other than 0 selects the second endpoint, whatever the index.
			return fallback == 0 ? this.firstEntry.walkResource : this.secondEntry.walkResource;
		}
		CacheEntry entry = this.findEntry(index, fallback);
		if (entry == null) {
			// The model is requested, and the fallback model answers for now, which may be null.
			this.requestEntry(index, true);
			entry = this.findEntry(fallback, fallback);
			return entry == null ? null : entry.walkResource;
		}
		return entry.walkResource;
	}

	/**
	 * Returns the cached bmaleResource, else tries to find its file now, else requests only that
	 * file (needWalk false) and answers with the fallback's bmaleResource.
	 */
	public final ImageResource getAlternate(int index, int fallback) {
		CacheEntry entry = this.findEntry(index, fallback);
		if (entry == null) {
			this.requestEntry(index, true);
		} else {
			if (entry.bmaleLoaded) {
				return entry.bmaleResource;
			} else {
				String bmaleFilename = this.buildBmaleName(index);
				ImageResource bmaleResource;
				if ((bmaleResource = Engine.s_main.findResource(bmaleFilename)) != null) {
					entry.bmaleResource = bmaleResource;
					entry.bmaleLoaded = true;
					return entry.bmaleResource;
				} else {
					this.requestEntry(index, false);
				}
			}
		}
		entry = this.findEntry(fallback, fallback);
		return entry == null ? null : entry.bmaleResource;
	}

	private CacheEntry findEntry(int index, int fallback) {
		// A negative index is looked up as the fallback.
		if (index < 0) {
			return this.findEntry(fallback, fallback);
		}
		CacheEntry entry = (CacheEntry) this.entries.get(new Integer(index));
		if (entry != null) {
			return entry;
		}
		// A pending index returns null without asking again, so repeated calls do not repeat the
		// request.
		if (!this.isPending(index)) {
			if (this.entries.size() >= this.capacity) {
				// When full, only the current character's model may evict; any other model borrows
				// a cached entry of the fallback's parity.
				if (Engine.currentCharacter == null
						|| Engine.currentCharacter.modelIndex != index) {
					return this.pickEntryByParity(fallback);
				}
				this.evictOldEntries();
			}
			entry = this.loadEntry(index);
			if (entry != null) {
				return entry;
			}
			this.requestEntry(index, true);
		}
		return null;
	}

	/**
	 * Sorts the keys ascending and returns the lowest key whose remainder mod 2 equals parity. For
	 * example, keys {3,0,5} with parity 1 give entry 3.
	 */
	private CacheEntry pickEntryByParity(int parity) {
		Integer[] keys = new Integer[this.entries.size()];
		int count = 0;
		Enumeration keyEnum = this.entries.keys();
		while (keyEnum.hasMoreElements()) {
			keys[count++] = (Integer) keyEnum.nextElement();
		}
		for (int i = 0; i < count - 1; i++) {
			for (int j = i + 1; j < count; j++) {
				if (keys[i].intValue() > keys[j].intValue()) {
					Integer tmp = keys[i];
					keys[i] = keys[j];
					keys[j] = tmp;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			if (keys[i].intValue() % 2 == parity) {
				return (CacheEntry) this.entries.get(keys[i]);
			}
		}
		int firstKey = keys[0].intValue();
		// No key matched, so this loads model 0 or 1 itself, the one equal to parity.
		if (firstKey % 2 != parity) {
			return this.loadEntry(parity);
		}
		return (CacheEntry) this.entries.get(keys[0]);
	}

	/**
	 * Removes keys from the highest down, stopping as soon as the size falls below capacity.
	 */
	private void evictOldEntries() {
		Integer[] keys = new Integer[this.entries.size()];
		int count = 0;
		Enumeration keyEnum = this.entries.keys();
		while (keyEnum.hasMoreElements()) {
			keys[count++] = (Integer) keyEnum.nextElement();
		}
		for (int i = 0; i < count - 1; i++) {
			for (int j = i + 1; j < count; j++) {
				if (keys[i].intValue() > keys[j].intValue()) {
					Integer tmp = keys[i];
					keys[i] = keys[j];
					keys[j] = tmp;
				}
			}
		}
		// drop the highest keys first, entries 0 and 1 are always kept
		for (int i = count - 1; i >= 0; i--) {
			int key = keys[i].intValue();
			if (key != 0 && key != 1) {
				this.entries.remove(keys[i]);
				if (this.entries.size() < this.capacity) {
					return;
				}
			}
		}
	}

	/**
	 * The walk file is required and the bmale file is optional; bmaleLoaded records whether it was
	 * found. The entry goes straight into entries, not into pending.
	 */
	private CacheEntry loadEntry(int index) {
		String nameA = this.buildWalkName(index);
		String nameB = this.buildBmaleName(index);
		ImageResource resourceA;
		if ((resourceA = Engine.s_main.findResource(nameA)) == null) {
			return null;
		}
		boolean hasAlternate = false;
		ImageResource resourceB;
		if ((resourceB = Engine.s_main.findResource(nameB)) != null) {
			hasAlternate = true;
		}
		CacheEntry entry = new CacheEntry();
		entry.index = index;
		entry.walkResource = resourceA;
		entry.bmaleResource = resourceB;
		entry.bmaleLoaded = hasAlternate;
		this.entries.put(new Integer(index), entry);
		return entry;
	}

	/**
	 * Drops the bmale resources of every cached model except 0, 1 and the current character's.
	 * Walk resources are kept.
	 */
	public final void releaseAlternates() {
		if (Engine.currentCharacter == null) {
			return;
		}
		short currentIndex = Engine.currentCharacter.modelIndex;
		int count = 0;
		Enumeration keyEnum = this.entries.keys();
		while (keyEnum.hasMoreElements()) {
			Integer key = (Integer) keyEnum.nextElement();
			if (key.intValue() != 0 && key.intValue() != 1 && key.intValue() != currentIndex) {
				CacheEntry entry = (CacheEntry) this.entries.get(key);
				if (entry.bmaleLoaded) {
					entry.bmaleResource = null;
					entry.bmaleLoaded = false;
				}
			}
		}
	}

	public final void onResourceLoaded(String filename, ImageResource resource) {
		CacheEntry entry;
		if ((entry = (CacheEntry) this.namedEntries.get(filename)) != null) {
			this.namedEntries.remove(filename);
			// The file name decides which slot gets the resource, and the entry only moves into
			// entries once both slots are filled.
			if (this.buildWalkName(entry.index).equals(filename)) {
				entry.walkResource = resource;
			} else {
				entry.bmaleResource = resource;
			}
			if (entry.walkResource != null && entry.bmaleResource != null) {
				this.pending.remove(new Integer(entry.index));
				this.entries.put(new Integer(entry.index), entry);
				// During a selection, or for the current character, both resources are kept and
				// reported. Any other model drops its bmale resource and reports only the walk
				// one.
				if (Engine.selectionIndex >= 0) {
					entry.bmaleLoaded = true;
					this.notifyListener(entry.index, entry.walkResource, entry.bmaleResource);
				} else if (Engine.currentCharacter != null
						&& Engine.currentCharacter.modelIndex == entry.index) {
					entry.bmaleLoaded = true;
					if (!this.buildWalkName(entry.index).equals(filename)) {
						entry.bmaleResource = resource;
					}
					this.notifyListener(entry.index, entry.walkResource, entry.bmaleResource);
				} else {
					entry.bmaleLoaded = false;
					entry.bmaleResource = null;
					this.notifyListener(entry.index, entry.walkResource, null);
				}
			}
		}
	}

	private void notifyListener(int index, ImageResource walkResource,
			ImageResource bmaleResource) {
		Engine.onResourcesReady(index, walkResource, bmaleResource);
	}

	/**
	 * A needWalk of false registers and requests only the bmale file, and the entry keeps whatever
	 * walk resource it already had.
	 */
	private void requestEntry(int index, boolean needWalk) {
		// A model already cached or pending keeps its entry and the files it holds.
		CacheEntry entry = (CacheEntry) this.entries.get(new Integer(index));
		if (entry == null) {
			entry = (CacheEntry) this.pending.get(new Integer(index));
		}
		if (entry == null) {
			entry = new CacheEntry();
		}
		entry.index = index;
		this.pending.put(new Integer(index), entry);
		if (needWalk) {
			this.namedEntries.put(this.buildWalkName(index), entry);
		}
		this.namedEntries.put(this.buildBmaleName(index), entry);
		if (needWalk) {
			Engine.s_main.requestResource(this.buildWalkName(index));
		}
		Engine.s_main.requestResource(this.buildBmaleName(index));
	}

	private boolean isPending(int index) {
		return this.pending.containsKey(new Integer(index));
	}

	private String buildWalkName(int index) {
		// Even indices use walkA and odd ones walkB, so 4 gives "walkA4.ctn" and 7 gives
		// "walkB7.ctn".
		if ((index & 1) == 0) {
			return new StringBuffer().append("walkA").append(index).append(
					".ctn").toString();
		}
		return new StringBuffer().append("walkB").append(index).append(".ctn")
				.toString();
	}

	private String buildBmaleName(int index) {
		// Even indices use bmale and odd ones bfmale, so 4 gives "bmale4.ctn" and 7 gives
		// "bfmale7.ctn".
		if ((index & 1) == 0) {
			return new StringBuffer().append("bmale").append(index).append(
					".ctn").toString();
		}
		return new StringBuffer().append("bfmale").append(index).append(".ctn")
				.toString();
	}

}
