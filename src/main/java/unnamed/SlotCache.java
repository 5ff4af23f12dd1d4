/*
 * Caches two sprite sheets per animation id and loads them on demand. After setSlots, getAnimation
 * just returns one of two fixed sheets by gender. Otherwise findSlot checks slotsByKey, tries a
 * synchronous load through Game.resourceStore, and on failure requests both files and marks the id
 * pending; setLoaded later completes the slot and caches it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class SlotCache {

	private AnimationSlot primarySlot;
	private AnimationSlot secondarySlot;
	private Hashtable slotsByKey; // Integer -> AnimationSlot
	private Hashtable pendingKeys; // Integer -> AnimationSlot
	private Hashtable slotsByName; // String -> AnimationSlot
	/**
	 * Cache limit; once reached, only the active pet's id may evict others.
	 */
	private int maxSlots;

	public SlotCache() {
		resetSlots();

		this.slotsByKey = new Hashtable();
		this.pendingKeys = new Hashtable();
		this.slotsByName = new Hashtable();
		this.maxSlots = 20;
	}

	public void clearAll() {
		resetSlots();
		slotsByKey.clear();
		pendingKeys.clear();
		slotsByName.clear();
	}

	public boolean isActive() {
		return primarySlot != null;
	}

	public void resetSlots() {
		primarySlot = null;
		secondarySlot = null;
	}

	/**
	 * Enters fixed mode; these slots hold their sheets in primary only and are registered with no
	 * second sheet.
	 */
	public void setSlots(SpriteSheet primary, SpriteSheet secondary) {
		primarySlot = new AnimationSlot();
		primarySlot.slot = 0;
		primarySlot.primary = primary;
		secondarySlot = new AnimationSlot();
		secondarySlot.slot = 1;
		secondarySlot.primary = secondary;
		register(0, primary, null);
		register(1, secondary, null);
	}

	public SpriteSheet getAnimation(int id, int gender) {
		if (isActive()) {
			if (gender == 0) {
				return primarySlot.primary;
			} else {
				return secondarySlot.primary;
			}
		}
		AnimationSlot slot = findSlot(id, gender);
		if (slot == null) {
			return null;
		}
		return slot.primary;
	}

	public SpriteSheet getSecondaryAnimation(int id, int gender) {
		AnimationSlot slot = findSlot(id, gender);
		if (slot == null) {
			return null;
		}
		return slot.secondary;
	}

	private AnimationSlot findSlot(int id, int gender) {
		// A negative id falls back to the gender's own slot, e.g. findSlot(-1, 1) becomes
		// findSlot(1, 1).
		if (id < 0) {
			return findSlot(gender, gender);
		}
		AnimationSlot slot = (AnimationSlot) slotsByKey.get(new Integer(id));
		if (slot != null) {
			return slot;
		}
		// While an id is pending no new load or request is made, so its files are requested once.
		if (!isPending(id)) {
			if (slotsByKey.size() >= maxSlots) {
				// With the cache full, any id but the active pet's borrows an existing slot
				// instead of loading.
				if (Game.activePet == null || Game.activePet.id != id) {
					return pickSlot(gender);
				}
				evictOldest();
			}
			AnimationSlot slot2 = loadSlot(id);
			if (slot2 != null) {
				return slot2;
			}
			markPending(id);
		}
		// The id == gender check stops the recursion once the gender's own slot also fails; e.g.
		// id 7, gender 1 falls back to findSlot(1, 1).
		return id == gender ? null : findSlot(gender, gender);
	}

	/**
	 * Sorts keys ascending and returns the lowest key with the preferred parity, else the lowest;
	 * keys {4, 7, 2} with gender 1 give 7. A full cache guarantees keys[0] exists.
	 */
	private AnimationSlot pickSlot(int preferredGender) {
		Integer[] keys = new Integer[slotsByKey.size()];
		int count = 0;
		Enumeration keyEnum = slotsByKey.keys();
		while (keyEnum.hasMoreElements()) {
			keys[count++] = (Integer) keyEnum.nextElement();
		}
		for (int i = 0; i < count - 1; i++) {
			for (int j = i + 1; j < count; j++) {
				if (keys[i].intValue() > keys[j].intValue()) {
					Integer temp = keys[i];
					keys[i] = keys[j];
					keys[j] = temp;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			if (keys[i].intValue() % 2 == preferredGender) {
				return (AnimationSlot) slotsByKey.get(keys[i]);
			}
		}
		return (AnimationSlot) slotsByKey.get(keys[0]);
	}

	/**
	 * Removes keys from the highest down until the cache is below maxSlots; with 20 entries and
	 * maxSlots 20, only the highest key goes.
	 */
	private void evictOldest() {
		Integer[] keys = new Integer[slotsByKey.size()];
		int count = 0;
		Enumeration keyEnum = slotsByKey.keys();
		while (keyEnum.hasMoreElements()) {
			keys[count++] = (Integer) keyEnum.nextElement();
		}
		for (int i = 0; i < count - 1; i++) {
			for (int j = i + 1; j < count; j++) {
				if (keys[i].intValue() > keys[j].intValue()) {
					Integer temp = keys[i];
					keys[i] = keys[j];
					keys[j] = temp;
				}
			}
		}
		for (int i = count - 1; i >= 0; i--) {
			slotsByKey.remove(keys[i]);
			if (slotsByKey.size() < maxSlots) {
				return;
			}
		}
	}

	/**
	 * Returns null and caches nothing unless both sheets load.
	 */
	private AnimationSlot loadSlot(int id) {
		String primaryName = primaryFileName(id);
		String secondaryName = secondaryFileName(id);
		SpriteSheet primary = Game.resourceStore.loadSheet(primaryName);
		if (primary == null) {
			return null;
		}
		SpriteSheet secondary = Game.resourceStore.loadSheet(secondaryName);
		if (secondary == null) {
			return null;
		}
		AnimationSlot slot = new AnimationSlot();
		slot.slot = id;
		slot.primary = primary;
		slot.secondary = secondary;
		slotsByKey.put(new Integer(id), slot);
		return slot;
	}

	/**
	 * Receives a finished file read; removing the name first makes repeat calls for it do nothing.
	 * Only when both sheets are set does the slot leave pending, enter the cache and get
	 * registered.
	 */
	public void setLoaded(String fileName, SpriteSheet sheet) {
		AnimationSlot slot = (AnimationSlot) slotsByName.get(fileName);
		if (slot != null) {
			slotsByName.remove(fileName);
			if (primaryFileName(slot.slot).equals(fileName)) {
				slot.primary = sheet;
			} else {
				slot.secondary = sheet;
			}
			if (slot.primary != null && slot.secondary != null) {
				pendingKeys.remove(new Integer(slot.slot));
				slotsByKey.put(new Integer(slot.slot), slot);
				register(slot.slot, slot.primary, slot.secondary);
			}
		}
	}

	private void register(int index, SpriteSheet primary, SpriteSheet secondary) {
		Game.registerSlot(index, primary, secondary);
	}

	private void markPending(int id) {
		AnimationSlot slot = new AnimationSlot();
		slot.slot = id;
		pendingKeys.put(new Integer(id), slot);
		slotsByName.put(primaryFileName(id), slot);
		slotsByName.put(secondaryFileName(id), slot);
		Game.resourceStore.readRecordStore(primaryFileName(id));
		Game.resourceStore.readRecordStore(secondaryFileName(id));
	}

	private boolean isPending(int id) {
		return pendingKeys.containsKey(new Integer(id));
	}

	/**
	 * Parity picks the prefix: id 4 gives walkA4.ctn, id 5 gives walkB5.ctn.
	 */
	private String primaryFileName(int id) {
		if ((id & 1) == 0) {
			return new StringBuffer().append("walkA").append(id).append(".ctn")
					.toString();
		}
		return new StringBuffer().append("walkB").append(id).append(".ctn")
				.toString();
	}

	/**
	 * Id 4 gives bmale4.ctn, id 5 gives bfmale5.ctn.
	 */
	private String secondaryFileName(int id) {
		if ((id & 1) == 0) {
			return new StringBuffer().append("bmale").append(id).append(".ctn")
					.toString();
		}
		return new StringBuffer().append("bfmale").append(id).append(".ctn")
				.toString();
	}
}
