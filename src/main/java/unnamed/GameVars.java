/*
 * Provides one process-wide key-value store, a static Hashtable shared by every caller. Typed
 * getters return defaults for missing keys: 0 from getInt, an empty string from getString, and
 * null from getObject.
 */
package unnamed;

import java.util.Hashtable;

public final class GameVars {

    private static Hashtable store = new Hashtable();

    public static void clear() {
        store.clear();
    }

    public static void putInt(String key, int value) {
        store.put(key, new Integer(value));
    }
    
    public static void put(String key, Object o) {
        store.put(key, o);
    }

    public static void putObject(String key, Object value) {
        store.put(key, value);
    }

    public static void remove(String key) {
        store.remove(key);
    }

    /**
     * A key that holds a non-Integer value throws ClassCastException here.
     */
    public static int getInt(String key) {
        if (store.containsKey(key)) {
            return ((Integer) store.get(key)).intValue();
        }
        return 0;
    }

    public static String getString(String key) {
        if (store.containsKey(key)) {
            return (String) store.get(key);
        }
        return "";
    }

    public static Object getObject(String key) {
        return store.get(key);
    }
}
