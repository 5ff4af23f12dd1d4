package unnamed;

/**
 * Slot cache backed by record stores; each method hands straight through to RecordStorage.
 */
public class PreferenceStore extends AbstractSlotCache {

	public PreferenceStore(int capacity, int memoryLimit, String indexFileName, boolean hasSlotData, boolean lowMemory, boolean largeEntries) {
		super(capacity, memoryLimit, indexFileName, hasSlotData, lowMemory, largeEntries);
	}

	public void adjustSlotUsage(String recordName, int usage) {
		RecordStorage.deleteRecord(recordName, usage);
	}

	public void clearSlot(String recordName) {
		RecordStorage.deleteStore(recordName);
	}

	public Object readSlot(String recordName, int index) {
		return RecordStorage.readRecord(recordName, index);
	}

	public int writeSlot(String recordName, Object data) {
		// Data must be a byte array or the cast throws.
		return RecordStorage.appendRecord(recordName, (byte[])data);
	}

	public byte[] readData(String recordName) {
		return RecordStorage.readStore(recordName);
	}
	
	public void writeData(String recordName, byte[] data) {
		RecordStorage.writeStore(recordName, data);
	}

}
