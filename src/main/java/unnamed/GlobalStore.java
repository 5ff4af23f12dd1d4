/*
 * Keeps process-wide key-value pairs in one static Hashtable, with typed getters that give 0 or an
 * empty string for missing keys.
 */
package unnamed;

import java.util.Hashtable;

public class GlobalStore {

	private static Hashtable store = new Hashtable();

	public static void putInt(String key, int value) {
		store.put(key, new Integer(value));
	}

	public static void putObject(String key, Object value) {
		store.put(key, value);
	}

	public static void remove(String key) {
		store.remove(key);
	}

	public static int getInt(String key) {
		int result = 0;
		if (store.containsKey(key)) {
			// A key stored through putObject with a non-Integer value makes this cast throw
			// ClassCastException.
			result = ((Integer) store.get(key)).intValue();
		}
		return result;
	}

	public static String getString(String key) {
		String result = "";
		if (store.containsKey(key)) {
			result = (String) store.get(key);
		}
		return result;
	}

	public static Object getObject(String key) {
		return store.get(key);
	}
}
