/*
 * Opens a stream connection, wraps outgoing packets in frames with a 19-byte header and a trailing
 * checksum byte, and parses incoming frames back into Packet arrays. After the connecting
 * constructor, start runs this link on a thread that creates two child PacketLinks with this link
 * as parent. The child with role 0 loops on receivePackets and passes each packet to dispatch. The
 * child with role 1 takes packets from the front of the parent's queue and sends them with
 * sendPacket. Both children use the parent's streams and run while its connected flag is true.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class PacketLink extends Connection implements Runnable {
    /**
     * Only the top-level link opens these streams; children reach them through parent.
     */
    public DataInputStream inStream;
    public DataOutputStream outStream;
    public StreamConnection connection;
    /**
     * Set only in run on the top-level link, which starts each child on its own thread.
     */
    public PacketLink receiver;
    public PacketLink sender;
    /**
     * Both child loops check the parent's flag on each pass, so clearing it in close ends them at
     * their next check.
     */
    public boolean connected;
    private int sessionId;
    private Thread thread = null;
    /**
     * The child loops refresh these after each successful send or receive.
     */
    public long lastSendTime = System.currentTimeMillis();
    public long lastReceiveTime = System.currentTimeMillis();
    /**
     * Written first in every outgoing frame; receivePackets checks incoming headers against its
     * own copy of the same five bytes.
     */
    public final byte[] magic = new byte[]{85, 87, 65, 80, 49};
    /**
     * Null on the top-level link. On a child, role 0 selects receiveLoop and any other value
     * selects sendLoop.
     */
    private PacketLink parent;
    private byte role;
    /**
     * Cleared after the first sendPacket call.
     */
    private boolean headerPending = true;
    private byte version = 1;

    public PacketLink(String address) throws IOException {
        long token = 0L;
        // An optional hex token after '#' is sent right after connecting
        int hashPos = address.indexOf("#");
        if (hashPos != -1) {
            String hexSuffix = address.substring(hashPos + 1);
            address = address.substring(0, hashPos);
            // A suffix that isn't valid hex makes parseLong throw NumberFormatException before any
            // connection is opened.
            token = Long.parseLong(hexSuffix, 16);
        }
        // Mode 3 is Connector.READ_WRITE; the third argument asks for timeout exceptions.
        this.connection = (StreamConnection)Connector.open(address, 3, true);
        try {
            this.inStream = this.connection.openDataInputStream();
            this.outStream = this.connection.openDataOutputStream();
            this.connected = true;
            this.queue = new Vector();
            this.received.clear();
            // Only 48 bits of the token are sent: bits 16 to 47 as an int, then the low 16 bits as
            // a short. For example, suffix 123456789ABC sends 12 34 56 78 and then 9A BC. A zero
            // token, or no '#', sends nothing.
            if (token != 0L) {
                this.outStream.writeInt((int)(token >> 16));
                this.outStream.writeShort((short)token);
                this.outStream.flush();
            }
        } catch (IOException iOException) {
            // Releases whatever was already opened before rethrowing, so a failed constructor
            // leaves no open connection.
            this.close();
            throw iOException;
        }
    }

    /**
     * A child opens nothing itself; its loop works only through the parent's streams, queue and
     * flags.
     */
    public PacketLink(PacketLink parent, byte role) {
        this.parent = parent;
        this.role = role;
    }

    /**
     * On the top-level link this starts both children and returns. On a child it runs the loop for
     * its role until the parent disconnects or an error ends it.
     */
    public void run() {
        if (this.parent == null) {
            this.receiver = new PacketLink(this, (byte)0);
            new Thread(this.receiver).start();
            this.sender = new PacketLink(this, (byte)1);
            new Thread(this.sender).start();
        } else if (this.role == 0) {
            this.receiveLoop();
        } else {
            this.sendLoop();
        }
    }

    /**
     * Call only after the connecting constructor has succeeded, because both child loops stop at
     * once while connected is false.
     */
    public void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Builds one frame in memory and writes it in a single call. The frame holds magic, this
     * link's sessionId, the packet's sessionId, the frame length, a packet count of 1, the body,
     * then the low byte of checksum. The length counts header and body but not the checksum byte,
     * as receivePackets expects. A 10-byte body gives a length of 29 and 30 bytes on the wire.
     */
    public void sendPacket(Packet packet) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        if (this.headerPending) {
        }
        byte headerLength = 19;
        // Resetting before the first update makes the checksum cover only this frame's bytes.
        this.checksum = 0;
        dataOutputStream.write(this.magic);
        this.update(this.magic);
        dataOutputStream.writeInt(this.sessionId);
        this.update(this.sessionId);
        dataOutputStream.writeInt(packet.sessionId);
        this.update(packet.sessionId);
        int frameLength = headerLength + packet.body.length;
        dataOutputStream.writeInt(frameLength);
        this.update(frameLength);
        dataOutputStream.writeShort(1);
        this.update((short)1);
        dataOutputStream.write(packet.body);
        this.update(packet.body);
        dataOutputStream.write(this.checksum);
        if (this.headerPending) {
        }
        this.headerPending = false;
        dataOutputStream.flush();
        this.outStream.write(byteArrayOutputStream.toByteArray());
        this.outStream.flush();
        dataOutputStream.close();
    }

    // Bytes left unfilled are zeroed; returns the number of bytes read
    public static int readFully(InputStream inputStream, byte[] buffer) throws IOException {
        // The loop ends only when the buffer is full or the stream ends, so a normal return always
        // gives buffer.length. At end of stream it throws, after the finally block has zeroed the
        // unfilled tail.
        int pos = 0;
        try {
            int count;
            while (pos < buffer.length) {
                count = inputStream.read(buffer, pos, buffer.length - pos);
                if (count > -1) {
                    pos += count;
                    continue;
                }
                throw new IOException("Wrong protocol");
            }
        }
        finally {
            int i = pos;
            while (i < buffer.length) {
                buffer[i] = 0;
                ++i;
            }
        }
        return pos;
    }

    /**
     * Reads exactly length bytes through a chunk of at most 4096 bytes. A read may return fewer
     * bytes, so 10000 bytes takes at least three reads. If the stream ends first, the method
     * throws.
     */
    private static byte[] readBlock(InputStream inputStream, int length) throws IOException {
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int count = inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
            if (count < 0) {
                throw new IOException("Not enough input");
            }
            byteArrayOutputStream.write(chunk, 0, count);
            remaining -= count;
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Combines count bytes, most significant first, each masked to unsigned. Bytes 01 02 with
     * count 2 give 258. With a count above 8, the earliest bytes are shifted out of the long.
     */
    public static long readBigEndian(byte[] bytes, int offset, int count) {
        long value = 0L;
        for (int i = 0; i < count; ++i) {
            value = (value << 8) + (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Reads one frame in the layout sendPacket writes and splits its body into packets. Returns
     * null only when the header can't be filled. Header bytes 5 to 8 are never read; the id in
     * bytes 9 to 12 is stamped on every packet.
     */
    public Packet[] receivePackets() throws IOException {
        byte xorSum = 0;
        // Header: magic (5), sender id (4), session id (4), total length (4), packet count (2)
        byte[] header = new byte[19];
        byte[] magic = new byte[]{85, 87, 65, 80, 49};
        if (PacketLink.readFully(this.inStream, header) != header.length) {
            return null;
        }
        for (int i = 0; i < magic.length; ++i) {
            if (magic[i] != header[i]) {
                throw new IOException("Wrong protocol");
            }
        }
        int frameSize = (int)PacketLink.readBigEndian(header, 13, 4);
        int packetCount = (int)PacketLink.readBigEndian(header, 17, 2);
        int headerSessionId = (int)PacketLink.readBigEndian(header, 9, 4);
        int bodyLength = frameSize - header.length;
        byte[] body = null;
        // A frame length of 19 or less leaves body null, so any nonzero packet count then fails
        // the first record check.
        if (bodyLength > 0) {
            body = PacketLink.readBlock(this.inStream, bodyLength);
            for (int i = 0; i < body.length; ++i) {
                xorSum ^= body[i];
            }
        }
        // XOR does not depend on order, so folding the body in before the header gives the same
        // byte.
        for (int i = 0; i < header.length; ++i) {
            xorSum ^= header[i];
        }
        int computedChecksum = xorSum & 0xFF;
        // Trailing checksum byte is read but not verified
        this.inStream.readByte();
        Packet[] packets = new Packet[packetCount];
        int offset = 0;
        // Each record starts with one byte and a 4-byte word; the word's low 24 bits give where
        // the next record starts. For example, records of 8 and 12 bytes sit at offsets 0 and 8
        // and need a body of at least 20. The whole word, top byte included, goes to the Packet
        // constructor.
        for (int i = 0; i < packetCount; ++i) {
            if (body == null || offset + 5 > body.length) {
                throw new IOException("Wrong protocol");
            }
            int lengthWord = (int)PacketLink.readBigEndian(body, offset + 1, 4);
            if ((lengthWord & 0xFFFFFF) > body.length - offset) {
                throw new IOException("Wrong protocol");
            }
            packets[i] = new Packet(body, offset, lengthWord);
            packets[i].sessionId = headerSessionId;
            offset += lengthWord & 0xFFFFFF;
        }
        return packets;
    }

    /**
     * Close errors are ignored so every stream still gets closed. The fields are then nulled, so a
     * later call skips the closes.
     */
    public void close() {
        this.connected = false;
        this.received.clear();
        if (this.inStream != null) {
            try {
                this.inStream.close();
            } catch (IOException iOException) {}
        }
        if (this.outStream != null) {
            try {
                this.outStream.close();
            } catch (IOException iOException) {}
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException iOException) {}
        }
        this.inStream = null;
        this.outStream = null;
        this.connection = null;
    }

    /**
     * Runs on the receiving child, where a null result just loops again. On any exception it calls
     * ChatManager.disconnect and reconnect once if the link still counts as connected. The thread
     * then ends either way.
     */
    public void receiveLoop() {
        while (this.parent.connected) {
            try {
                Packet[] packets = this.parent.receivePackets();
                if (packets == null) continue;
                this.parent.lastReceiveTime = System.currentTimeMillis();
                int count = packets.length;
                for (int i = 0; i < count; ++i) {
                    System.out.println(new StringBuffer().append("recv: ").append(packets[i].opcode & 0xFF).append(" , ").append(packets[i].sessionId).toString());
                    this.parent.dispatch(packets[i]);
                }
            } catch (Exception exception) {
                try {
                    if (this.parent.connected) {
                        ChatManager.disconnect();
                        this.parent.reconnect();
                    }
                } catch (Exception exception2) {}
                return;
            }
        }
    }

    /**
     * Runs on the sending child and takes packets from the front of the parent's queue in order.
     * Each packet is removed before sendPacket runs, so one that fails to send is not retried. The
     * finally sleep also runs after an empty queue's continue, so the queue is polled every 50 ms.
     */
    public void sendLoop() {
        while (this.parent.connected) {
            try {
                if (this.parent.queue.size() == 0) {
                    continue;
                }
                Packet packet = (Packet)this.parent.queue.elementAt(0);
                this.parent.queue.removeElementAt(0);
                this.parent.sendPacket(packet);
                System.out.println(new StringBuffer().append("send: ").append(packet.opcode & 0xFF).append(" , ").append(packet.sessionId).toString());
                this.parent.lastSendTime = System.currentTimeMillis();
            } catch (Exception exception) {
                try {
                    if (this.parent.connected) {
                        ChatManager.disconnect();
                        this.parent.reconnect();
                    }
                } catch (Exception exception2) {
                }
                return;
            }
            finally {
                try {
                    Thread.sleep(50L);
                } catch (Exception exception) {}
            }
        }
    }
}
