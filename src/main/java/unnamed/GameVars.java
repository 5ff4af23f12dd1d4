package unnamed;

import java.util.Hashtable;

/**
 * Process-wide store of named values shared by game code.
 */
public final class GameVars {

    private static Hashtable h = new Hashtable();

    public static void clear() {
        h.clear();
    }

    public static void putInt(String key, int value) {
        h.put(key, new Integer(value));
    }
    
    public static void put(String key, Object o) {
        h.put(key, o);
    }

    public static void putObject(String key, Object value) {
        h.put(key, value);
    }

    public static void remove(String key) {
        h.remove(key);
    }

    /**
     * Missing keys read as 0; a key holding a non-Integer throws ClassCastException.
     */
    public static int getInt(String key) {
        if (h.containsKey(key)) {
            return ((Integer) h.get(key)).intValue();
        }
        return 0;
    }

    /**
     * Missing keys read as an empty string.
     */
    public static String getString(String key) {
        if (h.containsKey(key)) {
            return (String) h.get(key);
        }
        return "";
    }

    public static Object getObject(String key) {
        return h.get(key);
    }
}
