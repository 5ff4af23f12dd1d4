/*
 * Keeps decoded game assets behind three sources: a memory cache of decoded objects, a disk record
 * cache of raw bytes, and packaged resources listed in the client.data manifest, with a queue of
 * unflushed writes in between. Callers ask through the getters, which go through fetch and decode,
 * and a key absent from every source is put in pending and its name sent via
 * TextRenderer.sendStringMessage. Bytes that arrive are handed to store, which queues them for
 * disk, decodes them and routes the result through onLoaded to Game, ImageCache or ScreenManager.
 * Bundles whose frames are not all present wait in pending until onLoaded attaches each arriving
 * frame. loadIndex reads the manifest and resets every queue, and startFlush writes the queue to
 * disk on its own thread.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Asset cache and lazy loader: disk/memory stores for raw resource bytes and decoded sprites, index file maintenance, 
 * pending-request queue, and delivery to game subsystems
 */
public final class ResourceCache implements Runnable {

	private StoredRecordCache diskCache = new StoredRecordCache(16, 200 * 1024, "itimes_db_", false, false, true);

	private MemoryRecordCache memoryCache= new MemoryRecordCache(1, 1000 * 1024, "itimes_memory", true, true, true);

	/**
	 * Keys currently awaited: the value is the Integer type code while a request is outstanding,
	 * or the decoded CompositeSprite while a bundle still lacks frames, which is what onLoaded
	 * scans for.
	 */
	private Hashtable pending = new Hashtable();

	/** Load flags (flip, level) for each pending key */
	private Hashtable pendingFlags = new Hashtable();

	/**
	 * Manifest from client.data, mapping a resource name to its Integer tag; a key here counts as
	 * available because fetch can read it with RecordStorage.readResource.
	 */
	private Hashtable entrySizes;

	/**
	 * Bytes received by store but not yet on disk, each an Object[] of raw bytes, Integer size tag
	 * and Integer write count; store and run change it only while holding its monitor.
	 */
	private Hashtable pendingWrites = new Hashtable();

	/**
	 * Set by setRevision and by store in bulk mode; only read back through getRevision.
	 */
	private int revision = 0;

	/**
	 * bulkMode makes store write raw bytes straight to disk; flushing is true from startFlush
	 * until run finishes.
	 */
	private boolean bulkMode;
	private boolean flushing ;

	public static byte dataKey;

	/**
	 * Keys held back by prefetch while Game.noCacheFlush is set; static, so shared by every
	 * instance, and emptied by loadIndex and flushDeferred.
	 */
	private static final Hashtable deferredKeys = new Hashtable();

	{
		this.entrySizes = new Hashtable();
		this.bulkMode = false;
		this.flushing = false;
	}

	// ---- Index & init ----

	public final void loadIndex()
	{
		// dataKey is derived from the whole manifest buffer before parsing, so it reflects the
		// bytes even if parsing stops part way.
		byte[] data = RecordStorage.readResource("client.data");
		dataKey = TextRenderer.xorChecksum(data);
		this.entrySizes.clear();
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try
		{
			// Layout is an int count, then count pairs of UTF key and int tag; a short or
			// malformed buffer ends the loop through the swallowed exception, keeping the entries
			// read so far.
			int count = dis.readInt();
			for (int i = 0; i < count; i++)
			{
				String key = dis.readUTF();
				Integer tag = new Integer(dis.readInt());
				this.entrySizes.put(key, tag);
			}
		}
		catch (Exception ex)
		{
		}
		// Cache loading and queue resets run whether or not the manifest parsed, so queues end up
		// empty and both flags false either way.
		this.diskCache.load();
		this.memoryCache.load();
		this.pending.clear();
		this.pendingFlags.clear();
		this.pendingWrites.clear();
		deferredKeys.clear();
		this.bulkMode = false;
		this.flushing = false;
	}

	/**
	 * Requests every key prefetch deferred, with no flip and the current Game.spriteScale, then
	 * empties the set.
	 */
	public final void flushDeferred()
	{
		if (deferredKeys.size() > 0)
		{
			Enumeration keys = deferredKeys.keys();
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				requestLoad(key, false, Game.spriteScale);
			}
			deferredKeys.clear();
		}
	}

	// ---- Flush thread ----

	public final boolean isFlushing()
	{
		return this.flushing;
	}

	public final void startFlush()
	{
		// Set before the thread starts so isFlushing reports true at once; run clears it in
		// finally even if a write throws.
		this.flushing = true;
		new Thread(this).start();
	}

	public final void persistDb()
	{
		this.diskCache.save();
	}

	/** Drains pendingWrites to disk on background thread, updating the stored write counts. */
	public final void run()
	{
		try
		{
			synchronized (this.pendingWrites)
			{
				Enumeration keys = this.pendingWrites.keys();
				while (keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();
					Object[] data = (Object[])this.pendingWrites.get(key);
					this.diskCache.put(key, data[0], ((Integer)data[1]).intValue());
					// Each queued write carries a count that began at the disk count and grew by
					// one per later store, and the disk count is only ever raised. Example: disk
					// count 2, two stores before a flush give 3, so the disk count becomes 3.
					int writeCount = ((Integer)data[2]).intValue();
					if (this.diskCache.getCount(key) < writeCount)
					{
						this.diskCache.setCount(key, writeCount);
					}
				}
				// Saving and clearing happen under the same monitor, so a store that arrives
				// meanwhile waits rather than being cleared unsaved.
				this.diskCache.save();
				this.pendingWrites.clear();
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			this.flushing = false;
		}
	}

	public final SpriteFrames getItem(String name, boolean withFlip, short level)
	{
		return (SpriteFrames)fetch(name, withFlip, level);
	}

	/**
	 * Returns the bundle only when every frame is attached; otherwise it queues a load and returns
	 * null, so callers retry until they get a non-null result.
	 */
	public final CompositeSprite getBundleIfLoaded(String name, boolean withFlip, short level)
	{
		CompositeSprite bundle = (CompositeSprite)fetch(name, withFlip, level);
		if (bundle != null && bundle.allFramesLoaded)
		{
			return bundle;
		}
		requestLoad(name, withFlip, level);
		return null;
	}

	/** Returns cached bundle only if all frames attached; triggers load request otherwise */
	public final CompositeSprite getBundle(String name, boolean withFlip)
	{
		CompositeSprite bundle = (CompositeSprite)fetch(name, withFlip, Game.spriteScale);
		if (bundle != null && bundle.allFramesLoaded)
		{
			return bundle;
		}
		requestLoad(name, withFlip, Game.spriteScale);
		return null;
	}

	/**
	 * The key must lack the .ps, .pip, .png and .ctn extensions, since only such keys decode to a
	 * byte array.
	 */
	public final byte[] getBytes(String name)
	{
		return (byte[])fetch(name, false, (short)0);
	}

	/**
	 * stageKey gives names like "stage7", which have no recognised extension and so come back as
	 * raw bytes.
	 */
	public final byte[] getStageBytes(short id)
	{
		return (byte[])fetch(stageKey(id), false, (short)0);
	}

	public final byte[] loadBytes(String name)
	{
		return (byte[])fetch(name, false, (short)0);
	}

	public final SpriteFrames getItemById(short type, short id)
	{
		return (SpriteFrames)fetch(buildKey(type, id), false, Game.spriteScale);
	}

	/**
	 * Never returns the asset; it only makes sure a load happens, or defers it to flushDeferred
	 * while Game.noCacheFlush is set.
	 */
	public final void prefetch(short type, short id)
	{
		String key = buildKey(type, id);
		if (Game.noCacheFlush)
		{
			deferredKeys.put(key, key);
		}
		else
		{
			requestLoad(key, false, Game.spriteScale);
		}
	}

	public final void ensureLoaded(String name, boolean withFlip, short level)
	{
		requestLoad(name, withFlip, level);
	}

	public final void preload(String name)
	{
		requestLoad(name, false, (short)0);
	}

	public final boolean isStageCached(short id)
	{
		return isCached(stageKey(id));
	}

	public final void evictItem(short type, short id)
	{
		String key = buildKey(type, id);
		this.memoryCache.remove(key);
	}

	public final void evict(String name)
	{
		this.memoryCache.remove(name);
	}

	/**
	 * Frames are evicted only if the bundle itself is still in memory, because the frame names
	 * come from that cached bundle.
	 */
	public final void evictWithDependencies(String name, boolean isBundle)
	{
		if (isBundle)
		{
			CompositeSprite bundle = (CompositeSprite)this.memoryCache.get(name);
			if (bundle != null)
			{
				String[] frames = bundle.frameNames;
				for (int i = 0; i < frames.length; i++)
				{
					evict(frames[i]);
				}
			}
		}
		this.memoryCache.remove(name);
	}

	public final void evictFile(String name)
	{
		// add missing .etf.gz extension if needed based on device
		String fileKey = name;
		if (!fileKey.endsWith(".etf.gz"))
		{
			// Example: "intro" becomes "intro_" + ScreenManager.deviceModel + ".etf.gz".
			fileKey = new StringBuffer().append(fileKey).append("_").append(ScreenManager.deviceModel).append(".etf.gz").toString();
		}
		this.memoryCache.remove(fileKey);
	}

	public final void trimDb()
	{
		this.diskCache.reset();
	}

	public final void trimMemory()
	{
		this.memoryCache.reset();
	}

	/**
	 * Dropping pending lets those keys be requested again and discards any bundle still waiting
	 * for frames.
	 */
	public final void clearPending()
	{
		this.pending.clear();
		this.pendingFlags.clear();
	}

	public final void setBulkMode(boolean mode)
	{
		this.bulkMode = mode;
	}

	/** Receives resource bytes, stores to disk/memory cache */
	public final void store(String key, int sizeTag, int revision, byte[] raw)
	{
		// A null payload drops the key from memory and from pending, so a later requestLoad is not
		// blocked by an old pending entry.
		if (raw == null)
		{
			this.diskCache.markStale(key);
			this.memoryCache.remove(key);
			this.pending.remove(key);
			this.pendingFlags.remove(key);
			return;
		}
		// Bulk mode writes straight to disk without decoding or notifying anyone, and records the
		// given revision as the current one.
		if (this.bulkMode)
		{
			this.diskCache.put(key, raw, sizeTag);
			this.pending.remove(key);
			this.pendingFlags.remove(key);
			this.revision = revision;
			return;
		}
		// Flags come from the original request; bytes that arrive unrequested decode with no flip
		// and level 0.
		FlagShortPair flags = (FlagShortPair)this.pendingFlags.get(key);
		if (flags == null)
		{
			flags = new FlagShortPair(false, (short)0);
		}
		synchronized (this.pendingWrites)
		{
			// A repeat arrival before a flush replaces the bytes and tag and adds one to the
			// count; a first arrival starts the count at the disk's current value.
			Object[] entry = (Object[])this.pendingWrites.get(key);
			if (entry != null)
			{
				entry[0] = raw;
				entry[1] = new Integer(sizeTag);
				entry[2] = new Integer(((Integer)entry[2]).intValue() + 1);
			}
			else
			{
				this.pendingWrites.put(key, new Object[]{raw, new Integer(sizeTag), new Integer(this.diskCache.getCount(key))});
			}
		}
		// The bytes are queued before decoding, so even a payload that fails to decode reaches
		// disk on the next flush.
		Object decoded = decode(key, raw, flags.enabled, flags.level);
		if (decoded instanceof CompositeSprite)
		{
			CompositeSprite bundle = (CompositeSprite)decoded;
			if (bundle.allFramesLoaded)
			{
				this.pending.remove(key);
				this.pendingFlags.remove(key);
				this.memoryCache.put(key, decoded, sizeTag);
				onLoaded(key, decoded, sizeTag);
			}
			else if (this.pending.containsKey(key))
			{
				this.pending.put(key, decoded);
				this.pendingFlags.put(key, flags);
			}
		}
		else
		{
			this.pending.remove(key);
			this.pendingFlags.remove(key);
			this.memoryCache.put(key, decoded, sizeTag);
			onLoaded(key, decoded, sizeTag);
		}
		this.memoryCache.touch(key);
	}

	/**
	 * Writes the total count, then manifest keys missing from disk with their manifest tags, then
	 * every disk key with its disk tag; any exception yields null instead of a partial packet.
	 */
	public final Packet buildUpdateMessage()
	{
		try
		{
			Packet msg = new Packet((byte)-87);
			msg.writeString(GameUtil.appVersion);
			msg.writeString(GameUtil.getDeviceModel());
			msg.writeString(ScreenManager.deviceModel);
			Vector missing = new Vector();
			Enumeration keys = this.entrySizes.keys();
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				if (!this.diskCache.isCached(key))
				{
					missing.addElement(key);
				}
			}
			Vector diskKeys = this.diskCache.keys();
			msg.writeInt(missing.size() + diskKeys.size());
			for (int i = 0; i < missing.size(); i++)
			{
				String key = (String)missing.elementAt(i);
				int tag = ((Integer)this.entrySizes.get(key)).intValue();
				msg.writeString(key);
				msg.writeInt(tag);
			}
			for (int i = 0; i < diskKeys.size(); i++)
			{
				String key = (String)diskKeys.elementAt(i);
				int tag = this.diskCache.getTag(key);
				msg.writeString(key);
				msg.writeInt(tag);
			}
			msg.finish();
			return msg;
		}
		catch (Exception ex)
		{
		}
		return null;
	}

	public final void setRevision(int rev)
	{
		this.revision = rev;
	}

	public final int getRevision()
	{
		return this.revision;
	}

	final boolean containsEntry(String key)
	{
		return this.entrySizes.containsKey(key);
	}

	/** Checks all cache tiers; if missing, registers in pending and sends a request. */
	private void requestLoad(String key, boolean withFlip, short level)
	{
		// Only a key unknown to every source is requested, and only once: its pending entry blocks
		// repeat messages until store or clearPending removes it.
		if (!isCached(key))
		{
			if (!this.pending.containsKey(key))
			{
				this.pending.put(key, new Integer(typeOf(key)));
				this.pendingFlags.put(key, new FlagShortPair(withFlip, level));
				TextRenderer.sendStringMessage(key);
			}
		}
		else
		{
			// A cached key is delivered at once through onLoaded, as an arrival would be, unless
			// it is a bundle still missing frames, which onLoaded completes later.
			Object cached = fetch(key, withFlip, level);
			if (cached != null)
			{
				if (cached instanceof CompositeSprite)
				{
					CompositeSprite bundle = (CompositeSprite)cached;
					if (!bundle.allFramesLoaded)
					{
						return;
					}
				}
				onLoaded(key, cached, this.memoryCache.getTag(key));
				this.diskCache.touch(key);
				this.memoryCache.touch(key);
			}
		}
	}

	/**
	 * Callback after decode: routes by resource type
	 * (ps→npc/map/item frames, pip→pending bundles, ctn→image cache, other→screen manager)
	 */
	private void onLoaded(String key, Object value, int sizeTag)
	{
		byte type = typeOf(key);
		switch (type)
		{
			case 1:
				int typeId;
				if (key.startsWith("mi/"))
				{
					typeId = 3;
				}
				else if (key.startsWith("m"))
				{
					typeId = 2;
				}
				else
				{
					typeId = 4;
				}
				// endIdx drops the three-character ".ps". Example: "mi/12.ps" gives typeId 3 and
				// numPart "12"; entityKey is 3 << 16 | 12, prefixType 3, and (short)entityKey 12
				// goes to Game.setMonsterImage. "m7.ps" goes to updateBattleImage, any other .ps
				// name to setNpcImage.
				int endIdx = key.length() - 3;
				String numPart;
				switch (typeId)
				{
					case 3:
						numPart = key.substring(3, endIdx);
						break;
					case 2:
						numPart = key.substring(1, endIdx);
						break;
					case 1:
					case 4:
					default:
						numPart = key.substring(1, endIdx);
						break;
				}
				// The prefix must be followed by a decimal number, or parseInt throws; the short
				// cast keeps only the low 16 bits, so ids must fit in a short.
				int entityKey = typeId << 16 | Integer.parseInt(numPart);
				int prefixType = entityKey >> 16;
				switch (prefixType)
				{
					case 3:
						Game.setMonsterImage((short)entityKey, (SpriteFrames)value);
						break;
					case 2:
						Game.updateBattleImage((short)entityKey, (SpriteFrames)value);
						break;
					case 4:
					case 1:
						Game.setNpcImage((short)entityKey, (SpriteFrames)value);
						break;
				}
				break;
			// A .pip frame is offered to every bundle waiting in pending; each bundle it completes
			// is cached, delivered through onLoaded under its own key, and removed from pending.
			case 2:
				SpriteFrames frame = (SpriteFrames)value;
				Enumeration pendingKeys = this.pending.keys();
				while (pendingKeys.hasMoreElements())
				{
					String bundleKey = (String)pendingKeys.nextElement();
					Object bundleObj = this.pending.get(bundleKey);
					if (bundleObj instanceof CompositeSprite)
					{
						CompositeSprite bundle = (CompositeSprite)bundleObj;
						bundle.attachFrame(key, frame);
						if (bundle.allFramesLoaded)
						{
							this.memoryCache.put(bundleKey, bundle, sizeTag);
							onLoaded(bundleKey, bundle, sizeTag);
							this.pending.remove(bundleKey);
							this.pendingFlags.remove(bundleKey);
						}
					}
				}
				break;
			// A .ctn image is matched to its ImageCache entry by name, and the entry moves into
			// ic.entries only once both its walk and bmale images have arrived.
			case 4:
				ImageCache ic = Game.imageCache;
				CompositeSprite image = (CompositeSprite)value;
				CacheEntry meta = (CacheEntry)ic.namesIndex.get(key);
				if (meta != null)
				{
					ic.namesIndex.remove(key);
					boolean isWalk = ImageCache.walkName(meta.key).equals(key);
					if (isWalk)
					{
						meta.walkImage = image;
					}
					else
					{
						meta.bmaleImage = image;
					}
					if (meta.walkImage != null && meta.bmaleImage != null)
					{
						ic.requestedKeys.remove(new Integer(meta.key));
						Integer entryKey = new Integer(meta.key);
						ic.entries.put(entryKey, meta);
						// In battle (battleMode >= 0) the bmale face is shown; outside battle only
						// the player's own slot keeps it, and every other entry drops its bmale
						// image and gets a null face.
						if (Game.battleMode >= 0)
						{
							meta.hasMale = true;
							Game.refreshPlayerFace(meta.key, meta.bmaleImage);
						}
						else if (Game.player != null && Game.player.slot == meta.key)
						{
							meta.hasMale = true;
							if (!isWalk)
							{
								meta.bmaleImage = image;
							}
							Game.refreshPlayerFace(meta.key, meta.bmaleImage);
						}
						else
						{
							meta.hasMale = false;
							meta.bmaleImage = null;
							Game.refreshPlayerFace(meta.key, null);
						}
					}
				}
				break;
			case 5:
				ScreenManager.markLoaded(key);
				break;
			// .png payloads are decoded and cached but need no further delivery.
			case 3:
				break;
		}
	}

	/** Check layers: memory -> pending writes -> persistent cache -> manifest */
	private boolean isCached(String key)
	{
		// Same order as fetch; because of the manifest check, a packaged resource is never
		// requested through TextRenderer.sendStringMessage.
		if (this.memoryCache.isCached(key))
		{
			return true;
		}
		if (this.pendingWrites.containsKey(key))
		{
			return true;
		}
		if (this.diskCache.isCached(key))
		{
			return true;
		}
		if (containsEntry(key))
		{
			return true;
		}
		return false;
	}

	/**
	 * Load from memory, pending writes, disk or manifest, then decode. If a bundle is incomplete, adds it to pending.
	 */
	private Object fetch(String key, boolean withFlip, short level)
	{
		Object result = this.memoryCache.get(key);
		int sizeTag = 0;
		byte[] data = null;
		if (result == null)
		{
			// Unflushed writes are checked before disk, so the newest received bytes win over an
			// older disk copy.
			Object[] entry = (Object[])this.pendingWrites.get(key);
			if (entry != null)
			{
				data = (byte[])entry[0];
				sizeTag = ((Integer)entry[1]).intValue();
			}
			else if ((data = (byte[])this.diskCache.get(key)) != null)
			{
				sizeTag = this.diskCache.getTag(key);
			}
			else if (containsEntry(key))
			{
				sizeTag = ((Integer)this.entrySizes.get(key)).intValue();
				data = RecordStorage.readResource(key);
			}
			if (data != null)
			{
				Object decoded = decode(key, data, withFlip, level);
				boolean cacheIt = true;
				if (decoded instanceof CompositeSprite)
				{
					CompositeSprite bundle = (CompositeSprite)decoded;
					if (!bundle.allFramesLoaded && !this.pending.containsKey(key))
					{
						this.pending.put(key, decoded);
						this.pendingFlags.put(key, new FlagShortPair(withFlip, level));
					}
					// An incomplete bundle is returned but not cached in memory; instead it sits
					// in pending with its flags so arriving frames can complete it.
					cacheIt = bundle.allFramesLoaded;
				}
				result = decoded;
				if (cacheIt)
				{
					this.memoryCache.put(key, decoded, sizeTag);
				}
			}
		}
		if (result != null)
		{
			this.diskCache.touch(key);
			this.memoryCache.touch(key);
		}
		return result;
	}

	/** Deserializes resource bytes based on file extension (.ps, .pip, .png, .ctn) */
	private Object decode(String key, byte[] data, boolean withFlip, short level)
	{
		// Decoding failures are swallowed, so a corrupt payload comes back as null rather than
		// throwing.
		byte type = typeOf(key);
		switch (type)
		{
			case 1:
				try
				{
					// The payload is split in two, passed as image and data to
					// SpriteFrames.fromImageAndData.
					byte[][] pair = TextRenderer.splitPayload(data);
					return SpriteFrames.fromImageAndData(pair[0], pair[1], withFlip, level);
				}
				catch (Exception ex)
				{
				}
				break;
			// Missing frame names are gathered, then each is taken from the caches via getItem or
			// requested; frames still absent arrive later through onLoaded.
			case 4:
				try
				{
					CompositeSprite bundle = new CompositeSprite(null, data, withFlip, level);
					Vector missing = new Vector();
					for (int i = 0; i < bundle.frameNames.length; i++)
					{
						if (bundle.frames[i] == null)
						{
							missing.addElement(bundle.frameNames[i]);
						}
					}
					String[] missingKeys = new String[missing.size()];
					missing.copyInto(missingKeys);
					for (int j = 0; j < missingKeys.length; j++)
					{
						SpriteFrames frame = getItem(missingKeys[j], withFlip, level);
						if (frame != null)
						{
							bundle.attachFrame(missingKeys[j], frame);
						}
						else
						{
							requestLoad(missingKeys[j], withFlip, level);
						}
					}
					return bundle;
				}
				catch (Exception ex)
				{
				}
				break;
			case 2:
			case 3:
				try
				{
					return SpriteFrames.fromBytes(data, withFlip, level);
				}
				catch (Exception ex)
				{
				}
				break;
			case 5:
				return data;
		}
		return null;
	}

	/** Returns type code from file extension */
	private static byte typeOf(String name)
	{
		// Examples: "n5.ps" gives 1, "a.pip" 2, "stage7" 5.
		if (name.endsWith(".ps"))
		{
			return 1;
		}
		if (name.endsWith(".pip"))
		{
			return 2;
		}
		if (name.endsWith(".png"))
		{
			return 3;
		}
		if (name.endsWith(".ctn"))
		{
			return 4;
		}
		return 5;
	}

	/** Resolves resource kind + id to resource name */
	private static String buildKey(short kind, short id)
	{
		// Example: buildKey(3, 12) gives "mi/12.ps", buildKey(2, 7) gives "m7.ps", kinds 1 and 4
		// both give "n" + id + ".ps", and any other kind gives just id + ".ps".
		String prefix = String.valueOf(id);
		switch (kind)
		{
			case 3:
				prefix = new StringBuffer("mi/").append(prefix).toString();
				break;
			case 2:
				prefix = new StringBuffer("m").append(prefix).toString();
				break;
			case 4:
			case 1:
				prefix = new StringBuffer("n").append(prefix).toString();
				break;
		}
		return new StringBuffer().append(prefix).append(".ps").toString();
	}

	private static String stageKey(short id)
	{
		return new StringBuffer("stage").append(id).toString();
	}

}
