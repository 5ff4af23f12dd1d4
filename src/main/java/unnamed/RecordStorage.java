package unnamed;

import com.tordetix.fit.iTimesMIDlet;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Thin wrapper around JavaME {@link RecordStore} for persisting game data, plus reading
 * bundled classpath resources.
 */
public final class RecordStorage {

    // ── Resource cache ────────────────────────────────────────────────────────
    // Looked up before reading a bundled resource; nothing in this class fills it.
    private static Hashtable cache = new Hashtable();

    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Reads a bundled classpath resource and returns its bytes.
     *
     * <p>Resources not ending in {@code pip} or {@code ctn} are first looked up in
     * {@link #cache}.
     *
     * @param path  resource path relative to the classpath root (leading slash optional)
     * @return byte array, or null if not found
     */
    public static byte[] readResource(String path) {
        InputStream stream = null;
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        byte[] data = null;
        // Names ending in pip or ctn skip the cache and are always read again from the jar.
        if (!path.endsWith("pip") && !path.endsWith("ctn")) {
            data = (byte[]) cache.get(path);
            if (data != null) return data;
        }

        try {
            // The resource is looked up by absolute path, so the leading slash stripped above is
            // put back.
            stream = iTimesMIDlet.instance.getClass().getResourceAsStream(new StringBuffer("/").append(path).toString());
            if (stream != null) {
                // Any error here gives null, the same as a missing resource; the stream is not
                // closed if the read throws.
                data = EtfFile.readAllBytes(stream);
                stream.close();
            }
        } catch (Throwable ignored) {
        }

        return data;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // RMS operations
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Replaces the named RMS store with one holding {@code data} as its only record.
     *
     * @param name  RMS store name
     * @param data  bytes to store
     * @return true on success
     */
    public static boolean writeStore(String name, byte[] data) {
        RecordStore store = null;
        try {
            // Deleting first leaves the new record as the only one; the delete fails when the
            // store does not exist, which is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception ignored) {
        }
        try {
            store = RecordStore.openRecordStore(name, true);
            // A null data throws here and returns false; a store created before the failure stays,
            // possibly empty.
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }

    /**
     * Reads the first record from the named RMS store.
     *
     * @param name  RMS store name
     * @return raw bytes of the first record, or null if the store is empty/not found
     */
    public static byte[] readStore(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // Enumeration order is unspecified, so with more than one record "first" is not a
            // fixed record; writeStore keeps just one.
            RecordEnumeration recordEnumeration = store.enumerateRecords(null, null, false);
            if (recordEnumeration.hasNextElement()) {
                data = recordEnumeration.nextRecord();
            }
            recordEnumeration.destroy();
        } catch (Exception e) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
        return data;
    }

    /**
     * Deletes the named RMS store.
     *
     * @param name  RMS store name
     */
    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ignored) {
        }
    }

    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Appends a new record to the named RMS store. Creates the store if it does not exist.
     *
     * @param name  RMS store name
     * @param data  record data
     * @return the new record ID, or -1 on failure
     */
    public static int appendRecord(String name, byte[] data) {
        RecordStore store = null;
        int recordId = -1;
        try {
            store = RecordStore.openRecordStore(name, true);
            recordId = store.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
        return recordId;
    }

    /**
     * Reads a specific record by ID from the named RMS store.
     *
     * @param name      RMS store name
     * @param recordId  record ID
     * @return the record's bytes, or null on error
     */
    public static byte[] readRecord(String name, int recordId) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // Opening with create true makes an empty store if none exists, so a missing store
            // gives a failed read, not a missing one.
            store = RecordStore.openRecordStore(name, true);
            data = store.getRecord(recordId);
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
        return data;
    }

    /**
     * Deletes a specific record by ID from the named RMS store.
     *
     * @param name      RMS store name
     * @param recordId  record ID
     * @return true on success
     */
    public static boolean deleteRecord(String name, int recordId) {
        RecordStore store = null;
        boolean ok = false;
        try {
            // Creates the store if needed; deleting an unknown ID throws and returns false.
            store = RecordStore.openRecordStore(name, true);
            store.deleteRecord(recordId);
            ok = true;
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
        return ok;
    }
}
