/*
 * Static helpers that load bundled resources from the application JAR and wrap MIDP RecordStore
 * operations. Each RMS helper opens the named store, performs one operation and closes it in a
 * finally block, so no store handle stays open between calls. Failures are swallowed and reported
 * through the return value: null, false or -1. writeRecordStore deletes and recreates a store so
 * it holds one record, which readRecordStore then reads back as the first enumerated record.
 */
package unnamed;

import com.tordetix.fit.iTimesMIDlet;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ResourceStore {

    private static Hashtable cache = new Hashtable();

    /**
     * Gets data from the JAR.
     */
    public static byte[] readResource(String filename) {
        Object obj = null;
        // Strip a leading slash so the cache key never carries one; "/img.png" becomes the key
        // "img.png" and is loaded as "/img.png".
        if (filename.startsWith("/")) {
            filename = filename.substring(1);
        }
        
        byte[] data = null;
        
        // Names ending in "pip" or "ctn" skip the cache lookup and are always read from the JAR.
        if (!filename.endsWith("pip") && !filename.endsWith("ctn")) {
            data = (byte[])cache.get(filename);
            if (data != null) {
                return data;
            }
        }
        
        InputStream is = null;
        try {
            is = ((Object)iTimesMIDlet.instance).getClass().getResourceAsStream("/" + filename);
            // A missing resource leaves data null. An exception thrown while reading is caught,
            // and whatever data holds at that point is returned.
            if (is != null) {
                data = ByteUtil.readAll(is);
                is.close();
            }
        } catch (Throwable th) {
        }
        return data;
    }

    /**
     * Writes data to a RMS store, overwriting it.
     */
    public static boolean writeRecordStore(String name, byte[] data) {
        RecordStore rs = null;
        try {
            // Deleting first drops any earlier records, so the store ends up with just the record
            // added below. A store that does not exist throws here, and that is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception err) {
        }
        try {
            rs = RecordStore.openRecordStore(name, true);
            // A null data array throws here and is reported as false.
            rs.addRecord(data, 0, data.length);
            return true;
        } catch (Exception err) {
            return false;
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception err) { }
            }
        }
    }

    /**
     * Reads the first record of a RMS store.
     */
    public static byte[] readRecordStore(String name) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // With no filter or comparator the order is implementation-defined, so "first" is only
            // well defined for a store holding one record, as writeRecordStore leaves it.
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            if (en.hasNextElement()) {
                data = en.nextRecord();
            }
            en.destroy();
            return data;
        } catch (Exception err) {
            // A missing store throws because it is opened with create set to false, and that case
            // returns null like any other failure.
            return null;
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception err) { }
            }
        }
    }

    public static void deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception err) {
        }
    }

    /**
     * Appends a record, creating the store if needed, and returns the new record ID, or -1 on any
     * failure.
     */
    public static int addRecord(String name, byte[] data) {
        RecordStore rs = null;
        int record = -1;
        try {
            rs = RecordStore.openRecordStore(name, true);
            record = rs.addRecord(data, 0, data.length);
        } catch (Exception err) {
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception err) { }
            }
        }
        return record;
    }

    public static byte[] getRecord(String name, int record) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // The store is opened with create set to true, so asking for a record in an absent
            // store creates an empty store, the lookup fails, and null is returned.
            rs = RecordStore.openRecordStore(name, true);
            data = rs.getRecord(record);
        } catch (Exception err) {
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception err) { }
            }
        }
        return data;
    }

    public static boolean deleteRecord(String name, int record) {
        RecordStore rs = null;
        boolean success = false;
        try {
            rs = RecordStore.openRecordStore(name, true);
            rs.deleteRecord(record);
            success = true;
        } catch (Exception err) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception err) {
                }
            }
        }
        return success;
    }
}
