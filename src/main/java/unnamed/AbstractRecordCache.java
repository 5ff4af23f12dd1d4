/*
 * Caches values in numbered slots, each a separate storage group with its own byte budget, and
 * keeps an index from key to EntryInfo recording slot, record id, tag, use count and size.
 * Subclasses supply storage through six hooks: loadBytes and storeBytes for the serialized index,
 * and getObject, putObject, removeObject and clearGroup for records. put picks the first slot with
 * room, or compacts one slot when none has room, then writes the value. save serializes the index
 * and per-slot counters under infoKey, and load rebuilds them from that record. The dirty flag
 * ties the two together: put, remove and touch set it, and save writes only when it is set.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class AbstractRecordCache {
    /**
     * Number of slots; sets the length of keys, usedBytes and liveBytes.
     */
    private int capacity;
    /**
     * Byte budget of one slot; put drops any larger value and places a value only where usedBytes
     * stays within it.
     */
    private int maxBytes;
    /**
     * Group name of each slot, built from the prefix and a zero-padded slot number.
     */
    protected String[] keys;
    /**
     * Bytes still held in each slot's group, including removed records when trackUsage is false;
     * this is what the slot search compares to maxBytes.
     */
    private int[] usedBytes;
    /**
     * Bytes of the entries the index still lists per slot; usedBytes minus liveBytes is the
     * reclaimable gap that compaction looks for.
     */
    private int[] liveBytes;
    /**
     * Group holding the serialized index and counters.
     */
    private String infoKey;
    /**
     * When true, remove and replace also delete the stored record and lower usedBytes; when false
     * only liveBytes drops.
     */
    private boolean trackUsage;
    /**
     * When true, bit 24 of useCount is cleared for the compaction sort and restored after it, so
     * the tag flag does not decide which entries survive.
     */
    private boolean keepFlags;
    /**
     * When true, compaction keeps the top half of a slot's entries; otherwise it keeps all of them
     * and only rewrites the group.
     */
    private boolean evictHalf;
    /**
     * Maps key to EntryInfo; compaction replaces the whole table with a new one.
     */
    Hashtable entries;
    /**
     * Set by put, remove and touch; cleared by load and save.
     */
    private boolean dirty;

    protected abstract byte[] loadBytes(String key);

    protected abstract void storeBytes(String key, byte[] data);

    protected abstract Object getObject(String key, int id);

    protected abstract int putObject(String key, Object value);

    protected abstract void removeObject(String key, int id);

    protected abstract void clearGroup(String key);

    /**
     * Each key is the slot number plus one, left-padded with zeros and cut to the digit count of
     * capacity. With prefix "img" and capacity 16, slot 0 gets "img01" and slot 15 "img16"; with
     * capacity 1 the only key is "img1".
     */
    public AbstractRecordCache(int capacity, int maxBytes, String prefix,
            boolean trackUsage, boolean keepFlags, boolean evictHalf) {
        this.capacity = capacity;
        this.maxBytes = maxBytes;
        this.trackUsage = trackUsage;
        this.keepFlags = keepFlags;
        this.evictHalf = evictHalf;
        this.dirty = false;

        this.entries = new Hashtable();
        this.keys = new String[capacity];
        this.infoKey = new StringBuffer().append(prefix).append("info").toString();
        this.usedBytes = new int[capacity];
        this.liveBytes = new int[capacity];

        String zeros = "0000";
        String suffix = String.valueOf(capacity);
        int suffixLen = suffix.length();

        for (int i = 0; i < capacity; i++) {
            this.keys[i] = prefix;
            this.usedBytes[i] = 0;
            this.liveBytes[i] = 0;

            String num = new StringBuffer(zeros).append(i + 1).toString();
            num = num.substring(num.length() - suffixLen);
            this.keys[i] = new StringBuffer(String.valueOf(this.keys[i])).append(num).toString();
        }
    }

    public synchronized final boolean load() {
        boolean success = false;
        // Index and counters are cleared before reading, so a missing or mismatched record leaves
        // the cache empty.
        this.entries.clear();

        for (int i = 0; i < this.capacity; i++) {
            this.usedBytes[i] = 0;
            this.liveBytes[i] = 0;
        }

        byte[] raw = this.loadBytes(this.infoKey);
        if (raw == null) {
            this.dirty = false;
            return false;
        }

        // The first four bytes hold the total length save wrote; any other value means a cut or
        // damaged record, and reset deletes every group and calls load again.
        int storedSize = EtfFile.readInt(raw, 0);
        if (storedSize != raw.length) {
            this.reset();
            this.dirty = false;
            return false;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(raw, 4, raw.length - 4);
        DataInputStream dis = new DataInputStream(bais);

        try {
            // Skips the format byte, which save writes as 1.
            dis.readByte();
            byte storedKey = dis.readByte();

            // A stored key other than the current one drops the entries listed in the resource index
            boolean crossMode = (storedKey != ResourceCache.dataKey);

            for (int i = 0; i < this.capacity; i++) {
                this.usedBytes[i] = dis.readInt();
                this.liveBytes[i] = dis.readInt();
            }

            int count = dis.readInt();
            // Fields are read in the order save writes them.
            for (int i = 0; i < count; i++) {
                EntryInfo info = new EntryInfo();
                info.name = dis.readUTF();
                info.slot = dis.readByte();
                info.recordId = dis.readInt();
                info.tag = dis.readInt();
                info.useCount = dis.readInt();
                info.dataSize = dis.readInt();

                // A dropped entry's bytes come off liveBytes, and with trackUsage its record is
                // deleted and usedBytes lowered as well, the same as remove does.
                if (crossMode && Game.resourceCache.containsEntry(info.name)) {
                    this.liveBytes[info.slot] -= info.dataSize;
                    if (this.trackUsage) {
                        this.usedBytes[info.slot] -= info.dataSize;
                        this.removeObject(this.keys[info.slot], info.recordId);
                    }
                } else {
                    this.entries.put(info.name, info);
                }
            }

            success = true;
        } catch (Exception e) {
            // parse failed, leave empty
        } finally {
            try { dis.close(); } catch (Exception e) { }
        }

        // Cleared even when parsing failed, so save writes nothing until a later change.
        this.dirty = false;
        return success;
    }

    /**
     * Writes nothing unless a put, remove or touch has happened since the last load or save.
     */
    public synchronized final void save() {
        if (!this.dirty) return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // Layout after the length prefix: format byte 1, the current data key, usedBytes and
            // liveBytes per slot, the entry count, then name, slot, record id, tag, useCount and
            // size for each entry.
            dos.writeByte(1);
            dos.writeByte(ResourceCache.dataKey);

            for (int i = 0; i < this.capacity; i++) {
                dos.writeInt(this.usedBytes[i]);
                dos.writeInt(this.liveBytes[i]);
            }

            dos.writeInt(this.entries.size());
            Enumeration enumeration = this.entries.elements();
            while (enumeration.hasMoreElements()) {
                EntryInfo info = (EntryInfo) enumeration.nextElement();
                dos.writeUTF(info.name);
                dos.writeByte(info.slot);
                dos.writeInt(info.recordId);
                dos.writeInt(info.tag);
                dos.writeInt(info.useCount);
                dos.writeInt(info.dataSize);
            }

            // The payload sits four bytes in so the length prefix fits in front; the prefix counts
            // itself, so capacity 1 with no entries gives a 14-byte payload and a stored length of
            // 18.
            byte[] payload = baos.toByteArray();
            byte[] data = new byte[payload.length + 4];
            System.arraycopy(payload, 0, data, 4, payload.length);
            EtfFile.writeInt(data, 0, data.length);
            this.storeBytes(this.infoKey, data);
        } catch (Exception e) {
            // serialization failed
        } finally {
            try { dos.close(); } catch (Exception e) { }
        }

        this.dirty = false;
    }

    public synchronized final void put(String key, Object value, int tag) {
        int dataSize;
        // Size comes from the byte[] length, SpriteFrames.getMemorySize or
        // CompositeSprite.dataLength; any other type fails the last cast.
        if (value instanceof byte[]) {
            dataSize = ((byte[]) value).length;
        } else if (value instanceof SpriteFrames) {
            dataSize = ((SpriteFrames) value).getMemorySize();
        } else {
            dataSize = ((CompositeSprite) value).dataLength;
        }

        // A value larger than one slot's budget is skipped and the index is left unchanged.
        if (dataSize > this.maxBytes) return;

        EntryInfo info = (EntryInfo) this.entries.get(key);
        // An existing entry is taken out first so its bytes are freed; its EntryInfo, with its
        // useCount, is reused for the new value.
        if (info != null) {
            this.entries.remove(key);
            this.liveBytes[info.slot] -= info.dataSize;
            if (this.trackUsage) {
                this.usedBytes[info.slot] -= info.dataSize;
                this.removeObject(this.keys[info.slot], info.recordId);
            }
        } else {
            info = new EntryInfo();
            info.name = key;
        }

        // First fit picks the lowest slot whose usedBytes plus the new size stays within maxBytes:
        // with maxBytes 204800, slot 0 at 200000 and slot 1 at 1000, a 10000-byte value goes to
        // slot 1.
        byte slot = -1;
        for (int i = 0; i < this.capacity; i++) {
            if (this.usedBytes[i] + dataSize <= this.maxBytes) {
                slot = (byte) i;
                break;
            }
        }
        info.slot = slot;
        info.tag = tag;
        info.dataSize = dataSize;

        // Copies the sign bit of tag into bit 24 of useCount; the sort below orders by useCount
        // first, so this bit outranks any touch count under 2^24.
        if ((info.tag & Integer.MIN_VALUE) != 0) {
            info.useCount |= 16777216;
        }
        info.stale = false;

        // No slot has room, so the slot with the largest gap between used and live bytes is
        // compacted.
        if (info.slot < 0) {
            // If every gap is zero, maxSlot stays 0 and slot 0 is compacted.
            byte maxSlot = 0;
            int maxUsage = 0;
            for (int i = 0; i < this.capacity; i++) {
                if (this.usedBytes[i] - this.liveBytes[i] > maxUsage) {
                    maxUsage = this.usedBytes[i] - this.liveBytes[i];
                    maxSlot = (byte) i;
                }
            }

            info.slot = maxSlot;
            byte targetSlot = info.slot;

            // Entries of the chosen slot become sort targets; all other entries go straight into
            // the new index.
            Vector targets = new Vector();
            Hashtable keep = new Hashtable();
            Enumeration enumeration = this.entries.elements();
            while (enumeration.hasMoreElements()) {
                EntryInfo entry = (EntryInfo) enumeration.nextElement();
                if (entry.slot == targetSlot) {
                    targets.addElement(entry);
                } else {
                    keep.put(entry.name, entry);
                }
            }

            int count = targets.size();

            if (this.keepFlags) {
                for (int i = 0; i < count; i++) {
                    EntryInfo entry = (EntryInfo) targets.elementAt(i);
                    // ANDing with -16777217 clears bit 24 and leaves every other bit.
                    entry.useCount &= -16777217;
                }
            }

            // Orders the slot's entries by useCount, highest first, with ties broken by smaller byte
            // size, so the most used entries survive.
            sortEntries(targets);

            if (this.keepFlags) {
                for (int i = 0; i < count; i++) {
                    EntryInfo entry = (EntryInfo) targets.elementAt(i);
                    if ((entry.tag & Integer.MIN_VALUE) != 0) {
                        entry.useCount |= 16777216;
                    }
                }
            }

            int percent = 0;
            if (this.evictHalf) {
                percent = 50;
            }
            // With evictHalf and 7 entries, keepCount is 7 * 50 / 100 = 3; without evictHalf every
            // entry is kept.
            int keepCount = count * (100 - percent) / 100;

            Object[] kept = new Object[keepCount];
            int newSize = 0;

            // Kept values are read before clearGroup, which erases every record in the group.
            for (int i = 0; i < keepCount; i++) {
                EntryInfo entry = (EntryInfo) targets.elementAt(i);
                kept[i] = this.getObject(this.keys[targetSlot], entry.recordId);
                newSize += entry.dataSize;
            }

            this.clearGroup(this.keys[targetSlot]);

            // Rewriting gives each kept entry a new record id; entries past keepCount are left out
            // of the new index, and that evicts them.
            for (int i = 0; i < keepCount; i++) {
                EntryInfo entry = (EntryInfo) targets.elementAt(i);
                entry.recordId = this.putObject(this.keys[targetSlot], kept[i]);
                keep.put(entry.name, entry);
            }

            this.entries = keep;
            // The group now holds only kept entries, so used and live bytes are equal and the
            // slot's gap is zero.
            this.usedBytes[targetSlot] = newSize;
            this.liveBytes[targetSlot] = newSize;
        }

        info.recordId = this.putObject(this.keys[info.slot], value);

        // A negative offset means the store rejected the write, and the key is then left out of
        // the index and its bytes out of the counters.
        if (info.recordId >= 0) {
            this.usedBytes[info.slot] += dataSize;
            this.liveBytes[info.slot] += dataSize;
            this.entries.put(key, info);
        } else {
            this.entries.remove(key);
        }
        // Set even when the write was rejected, since an earlier entry for the key may already
        // have been removed.
        this.dirty = true;
    }

    public synchronized final Object get(String key) {
        Object result = null;
        EntryInfo info = (EntryInfo) this.entries.get(key);

        // Entries flagged stale report no value even though they remain indexed.
        if (info != null && !info.stale) {
            result = this.getObject(this.keys[info.slot], info.recordId);
        }

        return result;
    }

    /**
     * Setting dirty happens even when the key is absent. Without trackUsage the record stays in
     * its group and only liveBytes falls, which opens the gap that compaction later reclaims.
     */
    public synchronized final void remove(String key) {
        EntryInfo info = (EntryInfo) this.entries.get(key);
        if (info != null) {
            this.entries.remove(key);
            this.liveBytes[info.slot] -= info.dataSize;
            if (this.trackUsage) {
                this.usedBytes[info.slot] -= info.dataSize;
                this.removeObject(this.keys[info.slot], info.recordId);
            }
        }
        this.dirty = true;
    }

    /**
     * Bumps the usage count used by the eviction sort; it is marked dirty, so the next save keeps
     * it.
     */
    public synchronized final void touch(String key) {
        EntryInfo info = (EntryInfo) this.entries.get(key);
        if (info != null) {
            info.useCount++;
            this.dirty = true;
        }
    }

    /**
     * Reads without taking the lock; returns 0 for an unknown key.
     */
    public final int getCount(String key) {
        EntryInfo info = (EntryInfo) this.entries.get(key);
        return info != null ? info.useCount : 0;
    }

    /**
     * Sets the usage count that getCount reads and the eviction sort orders by.
     */
    public synchronized final void setCount(String key, int count) {
        EntryInfo info = (EntryInfo) this.entries.get(key);
        if (info != null) {
            // dirty is not set, so the new count is saved only if another change makes save write.
            info.useCount = count;
        }
    }

    /**
     * Copies the current keys, stale entries included, into a new Vector; later changes to the
     * index do not alter it.
     */
    public final Vector keys() {
        Vector result = new Vector();
        Enumeration enumeration = this.entries.keys();
        while (enumeration.hasMoreElements()) {
            result.addElement(enumeration.nextElement());
        }
        return result;
    }

    /**
     * Returns 0 for an unknown key.
     */
    public final int getTag(String key) {
        EntryInfo info = (EntryInfo) this.entries.get(key);
        return info != null ? info.tag : 0;
    }

    /**
     * Flags the entry stale, so get and isCached treat it as absent while it stays indexed.
     */
    public synchronized final void markStale(String key) {
        EntryInfo info = (EntryInfo) this.entries.get(key);
        if (info != null) {
            info.stale = true;
        }
    }

    public final boolean isCached(String key) {
        EntryInfo info = (EntryInfo) this.entries.get(key);
        return info != null && !info.stale;
    }

    /**
     * Deletes the index group and every slot group, then load rebuilds from whatever loadBytes
     * returns for the cleared index.
     */
    public final void reset() {
        this.clearGroup(this.infoKey);
        for (int i = 0; i < this.capacity; i++) {
            this.clearGroup(this.keys[i]);
        }
        this.load();
    }

    /**
     * Shell sort over Game.shellGaps that puts the highest useCount first and, for equal counts,
     * the smaller dataSize first. The starting gap index begins at 7 and rises while that gap is
     * at most n / 9, up to 17, and the passes run down to gap index 0.
     */
    private static void sortEntries(Vector list) {
        Object temp = null;
        int n = list.size();

        int k = 7;
        while (k < 17 && Game.shellGaps[k] <= n / 9) {
            k++;
        }

        for (int g = k; g >= 0; g--) {
            int gap = Game.shellGaps[g];
            for (int i = gap; i < n; i++) {
                EntryInfo current = (EntryInfo) list.elementAt(i);
                int j;
                for (j = i - gap; j >= 0; j -= gap) {
                    EntryInfo prev = (EntryInfo) list.elementAt(j);

                    // Equal useCount and dataSize leave swap false, so the scan stops at that
                    // element.
                    boolean swap = false;
                    if (prev.useCount < current.useCount) {
                        swap = true;
                    } else if (prev.useCount > current.useCount) {
                        swap = false;
                    } else if (prev.dataSize > current.dataSize) {
                        swap = true;
                    } else if (prev.dataSize < current.dataSize) {
                        swap = false;
                    }

                    if (!swap) break;

                    // Each step swaps current one gap back; when the scan stops, current already
                    // sits at j + gap, and the final set writes it there again.
                    temp = list.elementAt(j + gap);
                    list.setElementAt(list.elementAt(j), j + gap);
                    list.setElementAt(temp, j);
                }
                list.setElementAt(current, j + gap);
            }
        }
    }
}
