/*
 * Shared base for packet channels. It numbers outgoing packets, queues them in an outbox that a
 * subclass creates and sends, and records which ones await a reply. acknowledge clears a record
 * when a packet with the same id arrives, and checkTimeouts turns records older than 60 seconds
 * into error messages. mixChecksum folds values into the checksum field, which a subclass resets
 * for each frame.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class MessageChannel {
	protected Vector outbox;
	/**
	 * Static, so every channel shares one numbering. It starts at 1, so the first packet gets 2.
	 */
	protected static int sequence = 1;
	/**
	 * Maps a packet id to {type & 255, send time in ms since Game.startTime}.
	 */
	protected Hashtable pendingAcks = new Hashtable();
	protected int checksum;

	public abstract void start();

	public abstract void close();

	public final int send(Packet packet) {
		return this.enqueue(packet, true);
	}

	public final int enqueue(Packet packet, boolean track) {
		synchronized (this) {
			++sequence;
			// Wraps to 0 on overflow: from Integer.MAX_VALUE the increment gives a negative value,
			// which is reset to 0.
			if (sequence < 0) {
				sequence = 0;
			}

			packet.packetId = sequence;
		}

		if (packet.needsAck) {
			Integer key = new Integer(packet.packetId);
			// remembers the packet type and the send time for the timeout check
			int[] entry = new int[]{packet.type & 255, (int) (GameUtil.getTimeMillis() - Game.startTime)};
			this.pendingAcks.put(key, entry);
		}

		this.outbox.addElement(packet);
		return sequence;
	}

	protected final void mixChecksum(short value) {
		this.checksum ^= (byte) (value >> 8);
		this.checksum ^= (byte) value;
	}

	protected final void mixChecksum(int value) {
		// This shift is not cast, so sign bits reach the upper bits of checksum; only the low 8
		// bits are written into a frame.
		this.checksum ^= value >> 24;
		this.checksum ^= (byte) (value >> 16);
		this.checksum ^= (byte) (value >> 8);
		this.checksum ^= (byte) value;
	}

	protected final void mixChecksum(byte[] bytes) {
		if (bytes != null) {
			for (int index = 0; index < bytes.length; ++index) {
				this.checksum ^= bytes[index];
			}
		}

	}

	public final void acknowledge(Packet packet) {
		Integer key = new Integer(packet.packetId);
		this.pendingAcks.remove(key);
		GameUtil.addMessage(packet);

	}

	/**
	 * Does nothing while GameUtil.busy. Otherwise a ready session is marked not ready and the
	 * relogin screen is opened if it is not already open. A session not yet ready is reset unless
	 * the game menu is open.
	 */
	public static void handleDisconnect() {
		if (!GameUtil.busy) {
			if (GameUtil.isReady) {
				GameUtil.isReady = false;
				if (!ScreenManager.isScreenOpen("ui_relogin")) {
					ScreenManager.open("ui_relogin", true);
				}
			} else if (!ScreenManager.isScreenOpen("ui_gamemenu")) {
				GameUtil.resetSession("\u4e0e\u670d\u52a1\u5668\u5931\u53bb\u8054\u7cfb", false);
			}

		}
	}

	public final void checkTimeouts() {
		if (this.pendingAcks.size() > 0) {
			// Expired keys are collected first and removed afterwards, so the table is not changed
			// while it is being enumerated.
			Vector expired = new Vector();
			Enumeration keys = this.pendingAcks.keys();
			int now = (int) (GameUtil.getTimeMillis() - Game.startTime);

			while (keys.hasMoreElements()) {
				Integer key = (Integer) keys.nextElement();
				int[] entry = (int[]) this.pendingAcks.get(key);
				if (now - entry[1] > 60000) {
					expired.addElement(key);
				}
			}

			for (int index = 0; index < expired.size(); ++index) {
				Integer key = (Integer) expired.elementAt(index);
				int[] entry = (int[]) this.pendingAcks.get(key);
				this.pendingAcks.remove(key);

				Integer packetId = key;
				int packetType = entry[0];

				try {
					Packet packet;
					(packet = new Packet((byte) -1)).writeByte((byte) 0);
					if (Game.debugMode) {
						packet.writeString("\u670d\u52a1\u5668\u8d85\u65f6: " + packetType + " , " + packetId);
					} else {
						packet.writeString("\u670d\u52a1\u5668\u8d85\u65f6");
					}

					packet.finish();
					packet.packetId = packetId.intValue();
					GameUtil.addMessage(packet);
				} catch (Exception e) {
				}
			}

		}
	}
}
