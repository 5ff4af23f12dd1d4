package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The player's task (quest) list. Game makes a new one for every map packet (type 11, subtype 1),
 * loads that packet's task data into it and adds the ETF task files of the map package; a task
 * packet (type 11, subtype 2) adds one more file, and clearWorld empties the list. A task is an
 * EtfFile keyed by its taskId. Scripts read the task data back (host call 12326) and
 * pick a task by id (16388) or by list row (18036).
 */
public final class TaskManager {
	/**
	 * Game.run clears this at the start of every frame and uploads the player data at the end of
	 * a frame that raised it. Picking a task raises it.
	 */
	public static boolean needsUpload = false;

	/**
	 * Tasks with a lower id show the mission message when a task packet adds them. The limit is
	 * the largest short, so every task id counts.
	 */
	public static int taskIdLimit = Short.MAX_VALUE;

	/** Task files by id (Integer to EtfFile). */
	private Hashtable tasks = new Hashtable();

	/** The same files in the order they arrived; row 0 is the first. */
	private Vector rows = new Vector();

	/** Task data of the map packet, handed to the scripts as it came. */
	private byte[] data;

	/** Id of the picked task, or -1 while none is picked. */
	private int current = -1;

	/** Set while the player follows a party leader; picks are ignored meanwhile. */
	private boolean busy;

	public final void load(byte[] data) {
		this.data = data;
	}

	public final byte[] getData() {
		return data;
	}

	public final int size() {
		return rows.size();
	}

	public final EtfFile taskAt(int row) {
		return (EtfFile) rows.elementAt(row);
	}

	public final void clear() {
		tasks.clear();
		rows.removeAllElements();
		data = null;
		current = -1;
	}

	/**
	 * A file with the id of a held task replaces it in its row.
	 */
	public final void addTask(EtfFile task) {
		EtfFile old = (EtfFile) tasks.put(new Integer(task.taskId), task);
		if (old != null) {
			rows.setElementAt(task, rows.indexOf(old));
		} else {
			rows.addElement(task);
		}
	}

	/**
	 * With held set, any held task counts; otherwise only the picked one.
	 */
	public final boolean hasTask(int taskId, boolean held) {
		if (!tasks.containsKey(new Integer(taskId))) {
			return false;
		}
		return held || current == taskId;
	}

	public final void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Makes a held task the picked one and raises needsUpload. Unless silent, the script also
	 * opens the task's confirm dialog. An unknown id, or a pick while busy, does nothing.
	 */
	public final void select(short taskId, boolean silent) {
		if (busy || !tasks.containsKey(new Integer(taskId))) {
			return;
		}
		current = taskId;
		needsUpload = true;
		if (!silent) {
			EtfFile.sendTaskConfirmEvent(taskId);
		}
	}

	/**
	 * An id of -1 picks the task in the given row instead; a row outside the list does nothing.
	 */
	public final void selectAt(int taskId, int row, boolean silent) {
		if (taskId < 0) {
			if (row < 0 || row >= rows.size()) {
				return;
			}
			taskId = ((EtfFile) rows.elementAt(row)).taskId;
		}
		select((short) taskId, silent);
	}
}
