/*
 * Plugs RecordStorage into AbstractSlotCache: each method forwards its record name, and any index,
 * id or bytes, to the matching static RecordStorage call.
 */
package unnamed;

public class PreferenceStore extends AbstractSlotCache {

	public PreferenceStore(int capacity, int memoryLimit, String indexFileName, boolean trackUsage, boolean keepFlags, boolean preferHalf) {
		// All six settings pass unchanged to the superclass.
		super(capacity, memoryLimit, indexFileName, trackUsage, keepFlags, preferHalf);
	}

	public void removeFromSlot(String recordName, int recordId) {
		RecordStorage.deleteRecord(recordName, recordId);
	}

	public void clearSlot(String recordName) {
		RecordStorage.deleteStore(recordName);
	}

	public Object readSlot(String recordName, int index) {
		return RecordStorage.readRecord(recordName, index);
	}

	public int writeSlot(String recordName, Object data) {
		// Only byte arrays can be written; any other data object makes the cast throw
		// ClassCastException.
		return RecordStorage.appendRecord(recordName, (byte[])data);
	}

	public byte[] readData(String recordName) {
		return RecordStorage.readStore(recordName);
	}
	
	public void writeData(String recordName, byte[] data) {
		RecordStorage.writeStore(recordName, data);
	}

}
