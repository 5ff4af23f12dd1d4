/*
 * Carries packets to and from a server over repeated HTTP POSTs on a thread of its own. The
 * constructor probes the URL with a GET, and start launches the polling loop. The inherited send
 * and enqueue fill the outbox that run drains. Each POST body holds one checksummed frame per
 * queued packet, and the response body is parsed frame by frame, with each packet handed to
 * acknowledge. close queues a type 91 packet; the loop then stops at the end of a round that wrote
 * it or opened no connection. It also normally stops on a server type 91 packet or an I/O failure
 * while opening, sending or checking the status.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class HttpChannel extends MessageChannel implements Runnable {
	/**
	 * Five fixed bytes written at the start of every outgoing frame and skipped at the start of
	 * each incoming one.
	 */
	private byte[] magic = new byte[]{85, 87, 65, 80, 49};
	/**
	 * Stays -1 until the first response frame supplies a session id, which is then kept for every
	 * later outgoing frame.
	 */
	private int sessionId = -1;
	private String url = null;
	private boolean closing = false;
	private boolean logoutSent = false;
	private long lastPollTime = 0L;

	public HttpChannel(String url) {
		try {
			this.lastPollTime = GameUtil.getTimeMillis();
			this.url = url;
			this.outbox = new Vector();
			this.pendingAcks.clear();
			HttpConnection connection = Packet.openConnection(url, Packet.usesProxy());
			try {
				connection.setRequestMethod("GET");
				// Any status other than 200 aborts construction, and sneakyThrow rethrows the
				// exception unchecked to the caller.
				if (connection.getResponseCode() != 200) {
					throw new IOException();
				}
			} finally {
				connection.close();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final void start() {
		(new Thread(this)).start();
	}

	public final void close() {
		this.closing = true;
		Packet packet = new Packet((byte) 91);
		this.enqueue(packet, true);
	}

	private Packet[] readPackets(DataInputStream input) throws IOException {
		// Incoming frame layout: 5 magic bytes, session id, packet id, a 4-byte frame length that
		// is skipped, and a packet count. After the packets comes one trailing byte, which is
		// skipped.
		input.skipBytes(5);
		int session = input.readInt();
		if (this.sessionId == -1) {
			this.sessionId = session;
		}

		int packetId = input.readInt();
		input.skip(4L);
		int count = input.readShort();
		if (count < 0) {
			throw new IOException("Invalid packet count: " + count);
		}
		Packet[] packets = new Packet[count];

		for (int index = 0; index < count; ++index) {
			packets[index] = new Packet(input);
			// Every packet in the frame takes the frame's packet id, which acknowledge uses to
			// drop the matching pending entry.
			packets[index].packetId = packetId;
		}

		input.skip(1L);
		return packets;
	}

	public final void run() {
		while (true) {
			HttpConnection connection = null;
			DataInputStream input = null;
			DataOutputStream output = null;
			boolean opened = false;

			try {
				try {
					Thread.sleep(500L);
					// Wakes every 500 ms but only opens a connection when packets are waiting or
					// 3000 ms have passed since the last exchange.
					if (this.outbox.size() == 0 && GameUtil.getTimeMillis() - this.lastPollTime < 3000L) {
						continue;
					}
					this.lastPollTime = GameUtil.getTimeMillis();
					opened = false;
					connection = Packet.openConnection(this.url, Packet.usesProxy());
					connection.setRequestMethod("POST");
					opened = true;
					output = new DataOutputStream(connection.openOutputStream());
					Packet[] packets;
					// The outbox is copied and emptied under its own lock, so packets queued
					// meanwhile wait for the next round. The poll packet goes through enqueue and
					// so is numbered and tracked like any other.
					synchronized (this.outbox) {
						if (this.outbox.size() == 0) {
							// nothing queued: send a poll packet
							Packet poll = new Packet((byte) 90);
							poll.writeInt(0);
							this.enqueue(poll, true);
						}
						packets = new Packet[this.outbox.size()];
						this.outbox.copyInto(packets);
						this.outbox.setSize(0);
					}

					// frame: magic, session id, packet id, frame length, packet count, payload, checksum byte
					for (int index = 0; index < packets.length; ++index) {
						Packet packet = packets[index];
						DataOutputStream frameOut = output;
						HttpChannel channel = this;
						packet.finish();
						// The 19 header bytes are 5 magic, 4 session, 4 packet id, 4 length and 2
						// count; the checksum byte is not counted. A 10-byte payload gives 29.
						int frameLength = 19 + packet.data.length;
						byte[] payload = packet.data;
						// The checksum is an XOR of every frame byte before it and restarts for
						// each frame; write sends only its low 8 bits.
						channel.checksum = 0;
						frameOut.write(channel.magic);
						channel.mixChecksum(channel.magic);
						frameOut.writeInt(channel.sessionId);
						channel.mixChecksum(channel.sessionId);
						frameOut.writeInt(packet.packetId);
						channel.mixChecksum(packet.packetId);
						frameOut.writeInt(frameLength);
						channel.mixChecksum(frameLength);
						frameOut.writeShort(1);
						channel.mixChecksum((short) 1);
						frameOut.write(payload);
						channel.mixChecksum(payload);
						frameOut.write(channel.checksum);
						// Records that the logout packet queued by close has gone out, which lets
						// the finally block end the thread.
						if (packet.type == 91) {
							channel.logoutSent = true;
						}
					}

					output.close();
					output = null;
					if (connection.getResponseCode() != 200) {
						throw new IOException();
					}

					input = new DataInputStream(connection.openInputStream());

					try {
						// Frames are read until the stream throws, normally at the end of the
						// body; that exception sends the loop on to the next round.
						while (true) {
							Packet[] received = this.readPackets(input);

							for (int index = 0; index < received.length; ++index) {
								try {
									// A type 91 packet from the server tears the session down and
									// ends the thread.
									if (received[index].type == 91) {
										GameUtil.disconnect();
										handleDisconnect();
										return;
									}

									this.acknowledge(received[index]);
								} catch (Exception e) {
								}
							}
						}
					} catch (Exception e) {
						continue;
					}
				} catch (Throwable e) {
					// Only an I/O failure from opening, sending or the status check ends the
					// channel here. Other throwables, and any failure once closing, retry on the
					// next round.
					if (!(e instanceof IOException)) {
						continue;
					}
					try {
						if (this.closing) {
							continue;
						}
						GameUtil.disconnect();
						handleDisconnect();
					} catch (Exception e2) {
						continue;
					}
				}

				return;
			} finally {
				try {
					if (output != null) {
						output.close();
					}

					if (input != null) {
						input.close();
					}

					if (connection != null) {
						connection.close();
					}

					// A return here overrides any continue above. Once closing, the thread stops
					// if this round opened no connection or the logout packet has been sent.
					if (this.closing && (!opened || this.logoutSent)) {
						return;
					}
				} catch (Throwable e) {
				}

			}
		}
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
