/*
 * Keeps a persistent, size-capped store of named assets across numbered slots, with a table of
 * RankedEntry records mapping each key to its slot, record index, priority, hit count and size.
 * put picks the first slot with room, or compacts and trims the slot holding the most dead bytes,
 * while get, remove and the hit methods work on the same table. load and save move the table and
 * per-slot counters to and from a length-prefixed index record. Subclasses supply the storage
 * through the six abstract methods, and save writes only after put, remove, recordHit or setHits
 * has set dirty.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class AbstractSlotCache
{
    
    private int             slotCount;
    /**
     * Per-slot byte cap: put refuses any asset larger than this, and a slot counts as full when
     * its slotUsage plus the new size would exceed it.
     */
    private int             maxBytes;
    /**
     * Maps each key to its RankedEntry; rebalanceSlot swaps in a new table, so the instance held
     * here can change during put.
     */
    private Hashtable       entries;
    public String[]         slotNames;
    private String          indexName;
    /**
     * Bytes counted as written into each slot; put raises it, but a removal lowers it only when
     * useSlotUsage is set, so otherwise the records of removed entries keep counting.
     */
    private int[]           slotUsage;
    /**
     * Bytes of entries still in the table, lowered on every removal; slotUsage minus this is the
     * dead space findEmptiestSlot looks for.
     */
    private int[]           liveBytes;
    /**
     * When true, removals also delete the slot record and lower slotUsage.
     */
    private boolean         useSlotUsage;
    /**
     * When true, rebalanceSlot clears the 0x1000000 hits bit before sorting and restores it
     * afterwards.
     */
    private boolean         keepFlags;
    /**
     * When true, rebalanceSlot keeps only the first half of the sorted entries instead of all of
     * them.
     */
    private boolean         preferHalfEvict;
    /**
     * Set by changes to the table and cleared by load and save, so save skips the write when
     * nothing changed.
     */
    private boolean         dirty;

    /**
     * Slot names are the prefix plus a 1-based number zero-padded to the digit count of count;
     * with count 12 and prefix "img" they run "img01" to "img12", and the index record is
     * "imginfo".
     */
    public AbstractSlotCache(int count, int maxBytes, String prefix, boolean trackUsage, boolean keepFlags, boolean preferHalf)
    {
        this.slotCount = count;
        this.maxBytes = maxBytes;
        this.useSlotUsage = trackUsage;
        this.keepFlags = keepFlags;
        this.preferHalfEvict = preferHalf;
        this.dirty = false;
        this.entries = new Hashtable();
        this.slotNames = new String[count];
        this.indexName = new StringBuffer().append(prefix).append("info").toString();
        this.slotUsage = new int[count];
        this.liveBytes = new int[count];
        int digits = String.valueOf(count).length();

        for (int i = 0; i < count; i++)
        {
            slotNames[i] = prefix;
            slotUsage[i] = 0;
            liveBytes[i] = 0;
            // Taking the last digits characters of "0000" plus the number pads it; for i 2 and two
            // digits, "00003" gives "03".
            String pad = new StringBuffer().append("0000").append(i + 1).toString();
            slotNames[i] = new StringBuffer().append(slotNames[i]).append(pad.substring(pad.length() - digits)).toString();
        }
    }

    /**
     * Rebuilds the table and counters from the index record, returning true only when the whole
     * record parsed; with no record it returns false on an empty cache.
     */
    public synchronized boolean load()
    {
        boolean result = false;
        entries.clear();

        for (int i = 0; i < slotCount; i++)
        {
            slotUsage[i] = 0;
            liveBytes[i] = 0;
        }

        // A null result means no index has been stored, which leaves the cache empty.
        byte[] raw = readData(indexName);

        if (raw != null)
        {
            // The first four bytes hold the total length of the record
            int storedLen = ByteUtil.readInt(raw, 0);

            if (storedLen != raw.length)
            {
                // A length mismatch means a damaged index, so reload wipes the index and every
                // slot before loading again.
                reload();
            }
            else
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(raw, 4, raw.length - 4);
                DataInputStream dis = new DataInputStream(bais);

                try
                {
                    // Skips the marker byte that save writes as 1.
                    dis.readByte();
                    int version = dis.readByte();
                    boolean versionChanged = version != ResourceCache.formatVersion;

                    for (int i = 0; i < slotCount; i++)
                    {
                        slotUsage[i] = dis.readInt();
                        liveBytes[i] = dis.readInt();
                    }

                    int total = dis.readInt();

                    for (int i = 0; i < total; i++)
                    {
                        RankedEntry e = new RankedEntry();
                        e.name = dis.readUTF();
                        e.kind = dis.readByte();
                        e.recordId = dis.readInt();
                        e.priority = dis.readInt();
                        e.hits = dis.readInt();
                        e.dataSize = dis.readInt();

                        // After a format version change, entries whose names GameState.cache
                        // contains are dropped and their bytes taken off the counters read just
                        // above.
                        if (versionChanged && GameState.cache.contains(e.name))
                        {
                            liveBytes[e.kind] -= e.dataSize;

                            if (useSlotUsage)
                            {
                                slotUsage[e.kind] -= e.dataSize;
                                removeFromSlot(slotNames[e.kind], e.recordId);
                            }
                        }
                        else
                        {
                            entries.put(e.name, e);
                        }
                    }

                    result = true;
                }
                catch (Exception e)
                {}
                finally
                {
                    try
                    {
                        if (dis != null)
                        {
                            dis.close();
                            dis = null;
                        }
                    }
                    catch (Exception e) {}
                }
            }
        }

        // What was just read matches storage, so nothing needs saving yet.
        dirty = false;
        return result;
    }

    /**
     * Writes the marker, format version, two counters per slot, the entry count and each entry in
     * the order load reads them; the removed flag is not stored.
     */
    public synchronized void save()
    {
        if (!dirty)
        {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            dos.writeByte(1);
            dos.writeByte(ResourceCache.formatVersion);

            for (int i = 0; i < slotCount; i++)
            {
                dos.writeInt(slotUsage[i]);
                dos.writeInt(liveBytes[i]);
            }

            dos.writeInt(entries.size());
            Enumeration keys = entries.elements();

            while (keys.hasMoreElements())
            {
                RankedEntry e = (RankedEntry)keys.nextElement();
                dos.writeUTF(e.name);
                dos.writeByte(e.kind);
                dos.writeInt(e.recordId);
                dos.writeInt(e.priority);
                dos.writeInt(e.hits);
                dos.writeInt(e.dataSize);
            }

            byte[] data = baos.toByteArray();
            byte[] out = new byte[data.length + 4];
            System.arraycopy(data, 0, out, 4, data.length);
            data = null;
            // The length counts the four header bytes too, so 30 bytes of data give a header of
            // 34, which is what load compares with the record length.
            ByteUtil.writeInt(out, 0, out.length);
            writeData(indexName, out);
        }
        catch (Exception e) {}
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
            }
            catch (Exception e) {}
        }

        dirty = false;
    }

    /**
     * Stores asset under key, replacing any earlier entry; any asset that is neither a byte array
     * nor a Sprite is cast to SpriteSheet to get its size.
     */
    public synchronized void put(String key, Object asset, int priority)
    {
        int size;

        if (asset instanceof byte[])
        {
            size = ((byte[])asset).length;
        }
        else if (asset instanceof Sprite)
        {
            size = ((Sprite)asset).getTotalArea();
        }
        else
        {
            size = ((SpriteSheet)asset).getDataSize();
        }

        // An oversized asset is ignored and any earlier entry for key stays untouched.
        if (size > maxBytes)
        {
            return;
        }

        // An existing entry is taken out of the table and its bytes off the counters before it is
        // placed again, so it is not counted twice.
        RankedEntry e = (RankedEntry)entries.get(key);

        if (e != null)
        {
            entries.remove(key);
            liveBytes[e.kind] -= e.dataSize;

            if (useSlotUsage)
            {
                slotUsage[e.kind] -= e.dataSize;
                removeFromSlot(slotNames[e.kind], e.recordId);
            }
        }
        else
        {
            e = new RankedEntry();
            e.name = key;
        }

        // With maxBytes 1000, slotUsage {900, 400} and size 200, slot 0 fails at 1100 and slot 1
        // fits at 600, so kind is 1.
        e.kind = findSlot(size);
        e.priority = priority;
        e.dataSize = size;

        // A negative priority value, which has its top bit set, marks the entry by setting the
        // 0x1000000 bit in hits, the same bit rebalanceSlot restores.
        if ((e.priority & 0x80000000) != 0)
        {
            e.hits |= 0x1000000;
        }

        e.removed = false;

        // No slot has room, so the slot with the most dead bytes is compacted and possibly trimmed
        // before the write.
        if (e.kind < 0)
        {
            e.kind = findEmptiestSlot();
            rebalanceSlot(e.kind);
        }

        e.recordId = writeSlot(slotNames[e.kind], asset);

        // A negative recordId from writeSlot means the write did not succeed, so the key is dropped
        // from the table and the counters are not raised by size.
        if (e.recordId >= 0)
        {
            slotUsage[e.kind] += size;
            liveBytes[e.kind] += size;
            entries.put(key, e);
        }
        else
        {
            entries.remove(key);
        }

        dirty = true;
    }

    public synchronized Object get(String key)
    {
        Object result = null;
        RankedEntry e = (RankedEntry)entries.get(key);

        // Entries flagged by markRemoved stay in the table, but get and isAvailable treat them as
        // absent.
        if (e != null && !e.removed)
        {
            result = readSlot(slotNames[e.kind], e.recordId);
        }

        return result;
    }

    /**
     * Marks the cache dirty even when key is absent.
     */
    public synchronized void remove(String key)
    {
        RankedEntry e = (RankedEntry)entries.get(key);

        if (e != null)
        {
            entries.remove(key);
            liveBytes[e.kind] -= e.dataSize;

            if (useSlotUsage)
            {
                slotUsage[e.kind] -= e.dataSize;
                removeFromSlot(slotNames[e.kind], e.recordId);
            }
        }

        dirty = true;
    }

    /**
     * Counts a use of key; the count is part of the stored state.
     */
    public synchronized void recordHit(String key)
    {
        RankedEntry e = (RankedEntry)entries.get(key);

        if (e != null)
        {
            e.hits++;
            dirty = true;
        }
    }

    public int getHits(String key)
    {
        RankedEntry e = (RankedEntry)entries.get(key);
        return e != null ? e.hits : 0;
    }

    public void setHits(String key, int hits)
    {
        RankedEntry e = (RankedEntry)entries.get(key);

        if (e != null)
        {
            e.hits = hits;
            dirty = true;
        }
    }

    /**
     * Returns a snapshot of every key, including entries flagged by markRemoved.
     */
    public Vector getKeys()
    {
        Vector result = new Vector();
        Enumeration keys = entries.keys();

        while (keys.hasMoreElements())
        {
            result.addElement((String)keys.nextElement());
        }

        return result;
    }

    public int getPriority(String key)
    {
        RankedEntry e = (RankedEntry)entries.get(key);
        return e != null ? e.priority : 0;
    }

    /**
     * Sets only the in-memory flag and leaves dirty unchanged; the flag is not saved.
     */
    public void markRemoved(String key)
    {
        RankedEntry e = (RankedEntry)entries.get(key);

        if (e != null)
        {
            e.removed = true;
        }
    }

    public boolean isAvailable(String key)
    {
        RankedEntry e = (RankedEntry)entries.get(key);
        return e != null && !e.removed;
    }

    /**
     * Returns the first slot, scanning from 0, whose counted usage leaves room for size, or -1
     * when none does.
     */
    private byte findSlot(int size)
    {
        byte result = -1;

        for (int i = 0; i < slotCount; i++)
        {
            if (slotUsage[i] + size <= maxBytes)
            {
                result = (byte)i;
                break;
            }
        }

        return result;
    }

    /**
     * Picks the slot with the largest usage minus live bytes. Starting with free at 0 means slot 0
     * is returned when no slot has a positive difference.
     */
    private byte findEmptiestSlot()
    {
        byte result = 0;
        int free = 0;

        for (int i = 0; i < slotCount; i++)
        {
            if (slotUsage[i] - liveBytes[i] > free)
            {
                free = slotUsage[i] - liveBytes[i];
                result = (byte)i;
            }
        }

        return result;
    }

    /**
     * Sorts the entries of slot, keeps a leading share of them, rewrites their payloads into the
     * cleared slot and drops the rest from the table; afterwards both counters equal the kept
     * bytes, so dead space in the slot is reclaimed.
     */
    private void rebalanceSlot(int slot)
    {
        Vector slotEntries = new Vector();
        Hashtable remaining = new Hashtable();
        Enumeration keys = entries.elements();

        while (keys.hasMoreElements())
        {
            RankedEntry e = (RankedEntry)keys.nextElement();

            if (e.kind == slot)
            {
                slotEntries.addElement(e);
            }
            else
            {
                remaining.put(e.name, e);
            }
        }

        int count = slotEntries.size();

        // With keepFlags, the 0x1000000 bit of hits is cleared before sorting so it does not
        // take part in the ordering, then set again for entries whose priority has its top bit set.
        if (keepFlags)
        {
            for (int i = 0; i < count; i++)
            {
                ((RankedEntry)slotEntries.elementAt(i)).hits &= 0xFEFFFFFF;
            }
        }

        sortEntries(slotEntries);

        if (keepFlags)
        {
            for (int i = 0; i < count; i++)
            {
                RankedEntry e = (RankedEntry)slotEntries.elementAt(i);

                if ((e.priority & 0x80000000) != 0)
                {
                    e.hits |= 0x1000000;
                }
            }
        }

        // With preferHalfEvict and five entries, keepCount is 5 * 50 / 100 = 2; without it every
        // entry is kept and only dead space is freed.
        int evictOffset = preferHalfEvict ? 50 : 0;
        int keepCount = count * (100 - evictOffset) / 100;
        Object[] data = new Object[keepCount];
        int totalSize = 0;

        // Every kept payload is read before clearSlot wipes the slot; reading after the clear
        // would lose them. Each entry's recordId is its index inside the slot, so it is reassigned
        // on rewrite.
        for (int i = 0; i < keepCount; i++)
        {
            RankedEntry e = (RankedEntry)slotEntries.elementAt(i);
            data[i] = readSlot(slotNames[slot], e.recordId);
            totalSize += e.dataSize;
        }

        clearSlot(slotNames[slot]);

        for (int i = 0; i < keepCount; i++)
        {
            RankedEntry e = (RankedEntry)slotEntries.elementAt(i);
            e.recordId = writeSlot(slotNames[slot], data[i]);
            remaining.put(e.name, e);
        }

        // Entries beyond keepCount were not copied into remaining, so they leave the table here.
        entries = remaining;
        slotUsage[slot] = totalSize;
        liveBytes[slot] = totalSize;
    }

    /**
     * Clears the index record and every slot, then loads, so the cache starts over from whatever
     * storage holds after the clears.
     */
    public void reload()
    {
        clearSlot(indexName);

        for (int i = 0; i < slotCount; i++)
        {
            clearSlot(slotNames[i]);
        }

        load();
    }

    // Shell sort driven by the shared gap table
    private void sortEntries(Vector entries)
    {
        int start = 7;
        int count = entries.size();

        // The start index moves up from 7, to at most 17, while the gap there is at most count /
        // 9; the passes then use every gap from that index down to index 0.
        while (start < 17 && GameState.gapSizes[start] <= count / 9)
        {
            start++;
        }

        for (; start >= 0; start--)
        {
            int gap = GameState.gapSizes[start];

            for (int i = gap; i < count; i++)
            {
                RankedEntry item = (RankedEntry)entries.elementAt(i);

                int j;

                // Elements that compareOrder places after item move up by gap, so lower positions
                // end up holding the entries rebalanceSlot keeps.
                for (j = i - gap; j >= 0 && ((RankedEntry)entries.elementAt(j)).compareOrder(item) > 0; j -= gap)
                {
                    Object swap = entries.elementAt(j + gap);
                    entries.setElementAt(entries.elementAt(j), j + gap);
                    entries.setElementAt(swap, j);
                }

                entries.setElementAt(item, j + gap);
            }
        }
    }

    /**
     * load treats a null return as no stored index.
     */
    public abstract byte[] readData(String name);

    public abstract void writeData(String name, byte[] data);

    /**
     * index is a recordId previously returned by writeSlot for the same slot.
     */
    public abstract Object readSlot(String slot, int index);

    /**
     * Returns the record index of the written asset; put treats a negative value as a failed
     * write.
     */
    public abstract int writeSlot(String slot, Object asset);

    public abstract void removeFromSlot(String slot, int index);

    public abstract void clearSlot(String name);
}
