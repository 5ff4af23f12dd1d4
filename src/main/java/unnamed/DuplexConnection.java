package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/* ── DuplexConnection ─────────────────────────────────────────────────
 * Stream connection that exchanges binary frames with the server.
 *
 * Each frame is:
 *
 *   [19-byte header][body bytes][1-byte checksum]
 *
 * Frame header layout (19 bytes):
 *   [0-4]   magic  — "UWAP1" (5 bytes: 85 87 65 80 49)
 *   [5-8]   zero   — written as 0
 *   [9-12]  seqNum — packet id, copied into every received Packet
 *   [13-16] size   — header plus body length (19 + body length)
 *   [17-18] count  — number of Packet structs in the frame body
 *                    (outgoing frames always write 1)
 *
 * Body (variable length): sequence of Packet structs; bytes 1-4 of each
 * struct hold its length, whose low 24 bits give the offset of the next one.
 *
 * Checksum: accumulated with mixChecksum() over every byte written for
 * the frame and appended as the last byte; ignored on receive.
 *
 * Threading model:
 *   The connection spawns two sub-threads:
 *     - reader thread (role=0): reads frames from InputStream
 *     - writer thread (role=1): drains outbox queue → OutputStream
 *   Received packets are handed back to the parent for processing.
 */
public final class DuplexConnection extends MessageChannel implements Runnable
{
    /* I/O streams for the socket */
    private DataInputStream inputStream;
    private DataOutputStream outputStream;

    /* Underlying network connection */
    private StreamConnection connection;

    /* Sub-threads for read and write sides */
    private DuplexConnection reader;
    private DuplexConnection writer;

    /* True while the connection is alive */
    private boolean open;

    /* Thread started by start() */
    private Thread thread = null;

    /* 5-byte magic sequence that opens every frame */
    private byte[] magic;

    /* Back-reference to the parent connection (for sub-threads) */
    private DuplexConnection parent;

    /* Thread role: 0=reader, 1=writer */
    private byte role;

    /* Timestamp of the last UserID handshake sent */
    private long lastSendTime;

    /* Cleared once the first frame has been sent */
    private boolean firstPacket;

    /* ── Constructor ── */

    /**
     * Opens a connection to the given address.
     * Strips an optional "#hexTag" suffix and writes it as a 6-byte handshake.
     *
     * Field context:
     *   address : connection URL, optionally followed by "#" and a hex token
     */
    public DuplexConnection(String address) throws IOException
    {
        // Both time reads discard their results; the clock is only polled here.
        GameUtil.getTimeMillis();
        GameUtil.getTimeMillis();
        magic = new byte[]{ 85, 87, 65, 80, 49 }; /* "UWAP1" */
        firstPacket = true;

        long token = 0L;

        int hashPos = address.indexOf("#");
        if (hashPos != -1)
        {
            String hexSuffix = address.substring(hashPos + 1);
            address = address.substring(0, hashPos);
            // A bad hex suffix throws NumberFormatException before any connection is opened.
            token = Long.parseLong(hexSuffix, 16);
        }

        // Mode 3 is Connector.READ_WRITE, and the final true asks for timeout exceptions.
        connection = (StreamConnection)Connector.open(address, 3, true);
        try
        {
            inputStream = connection.openDataInputStream();
            outputStream = connection.openDataOutputStream();
            open = true;
            outbox = new Vector();
            // The user id handshake has to reach the socket before any token or frame is written.
            pendingAcks.clear();

            /* Send the CMCC user id handshake */
            sendUserIdHandshake(true);

            if (token != 0L)
            {
                // The token is sent as 6 bytes: its high 32 bits, then its low 16. For example,
                // 0x123456789ABC is sent as int 0x12345678, then short 0x9ABC. Bits above 48 are
                // dropped.
                outputStream.writeInt((int)(token >> 16));
                outputStream.writeShort((short)token);
                outputStream.flush();
            }
        }
        catch (IOException e)
        {
            close();
            throw e;
        }
    }

    /**
     * Sends the stored CMCC user id to the server.
     * Uses a 60-second TTL — when not forced it only fires after the TTL expires.
     * Nothing is sent when no user id is stored.
     *
     * Field context:
     *   lastSendTime : timestamp of the previous handshake attempt
     *   force        : true on first connection (bypasses TTL check)
     */
    private void sendUserIdHandshake(boolean force)
    {
        long now = GameUtil.getTimeMillis();
        // When not forced, this runs at most once per 60 s. The write loop calls it on every pass.
        if (!force && now - lastSendTime < 60000L) return;
        // The timestamp is updated even when nothing is sent, so an empty user id is rechecked
        // only every 60 s.
        lastSendTime = now;
        String uid = GameVars.getString("cmccUserID");
        if (uid.length() == 0) return;
        /* Mid-session: flush + wait 200ms before writing */
        if (!force)
        {
            try { outputStream.flush(); Thread.sleep(200); } catch (Exception e) {}
        }
        /* Pad/truncate to exactly 10 chars */
        if (uid.length() > 10) uid = uid.substring(0, 10);
        while (uid.length() < 10) uid = uid + " ";
        // The handshake is always 26 bytes: a 16-char prefix plus the id padded or cut to 10
        // chars.
        String hs = "CMCCGAME_userId=" + uid;
        // Write failures are swallowed, so a failed handshake does not stop the write loop.
        try { outputStream.write(hs.getBytes()); outputStream.flush(); } catch (Exception e) {}
    }

    /* Sub-thread constructor */
    private DuplexConnection(DuplexConnection parent, byte role)
    {
        // Sub-threads share the parent's streams and outbox. Their own stream fields stay null.
        GameUtil.getTimeMillis();
        GameUtil.getTimeMillis();
        magic = new byte[]{ 85, 87, 65, 80, 49 };
        firstPacket = true;
        this.parent = parent;
        this.role = role;
    }

    /* ── Thread entry point ──
     * If parent is null this is the main thread: spawn reader+writer children
     *   then return (they run the loops).
     * If parent is non-null: this is a sub-thread — run readLoop or writeLoop.
     */
    public final void run()
    {
        // A null parent means this is the object built by the public constructor. It only spawns
        // the children and its own thread ends at once.
        if (parent == null)
        {
            /* Main thread: spawn the two sub-threads */
            reader = new DuplexConnection(this, (byte)0);
            new Thread(reader).start();
            writer = new DuplexConnection(this, (byte)1);
            new Thread(writer).start();
            return;
        }
        if (role == 0)
        {
            readLoop();
        }
        else
        {
            writeLoop();
        }
    }

    /* Starts run() on a new thread */
    public final void start()
    {
        thread = new Thread(this);
        thread.start();
    }

    /* ── I/O helpers ── */

    /**
     * Reads exactly `out.length` bytes from `in` into `out`.
     * Throws IOException if the stream ends prematurely.
     * Zero-fills any unread portion of `out` in the finally block.
     *
     * Called from: readLoop()
     */
    private static int readFully(InputStream in, byte[] out) throws IOException
    {
        int pos = 0;
        try
        {
            while (pos < out.length)
            {
                // A read that returns 0 bytes simply loops again. Only -1, meaning end of stream,
                // is an error.
                int n = in.read(out, pos, out.length - pos);
                if (n < 0) throw new IOException("Wrong protocol");
                pos += n;
            }
        }
        finally
        {
            // This runs only when the loop exits by exception, leaving no stale bytes in the
            // buffer. On normal return pos equals out.length.
            while (pos < out.length) { out[pos++] = 0; }
        }
        return pos;
    }

    /**
     * Reads `len` bytes from `data` starting at `offset`, interpreting them as a
     * big-endian unsigned integer.  Maximum supported width is 8 bytes (long).
     *
     * Called from: readLoop()
     */
    private static long readUnsigned(byte[] data, int offset, int len)
    {
        long v = 0L;
        for (int i = 0; i < len; ++i)
            v = (v << 8) + (data[offset + i] & 0xFF);
        return v;
    }

    /* ── Close ──
     * Sets open=false and closes all stream I/O objects.
     */
    public final void close()
    {
        open = false;
        pendingAcks.clear();
        if (inputStream != null) { try { inputStream.close(); } catch (IOException ignored) {} }
        if (outputStream != null) { try { outputStream.close(); } catch (IOException ignored) {} }
        if (connection != null) { try { connection.close(); } catch (IOException ignored) {} }
        inputStream = null;
        outputStream = null;
        connection = null;
    }

    /* ── Read loop ──
     * Continuously reads incoming frames from the parent's InputStream.
     * For each frame: validates magic bytes, reads body, builds the packets,
     * then dispatches the resulting Packet[] to the parent for processing.
     * Loops while parent.open is true.
     */
    private void readLoop()
    {
        byte[] magic = new byte[]{85, 87, 65, 80, 49};
        while (parent.open)
        {
            try
            {
                Packet[] packets = null;

                /* Header buffer */
                byte[] header = new byte[19];

                /* Read and validate the 19-byte frame header.
                 * Format: [5-byte magic "UWAP1"][4-byte zero][4-byte seq][4-byte size][2-byte count]
                 * size  = header plus body length = 19 + body length
                 * count = number of Packet structs in the body
                 */
                if (readFully(parent.inputStream, header) == header.length)
                {
                    /* Verify the 5-byte magic prefix */
                    for (int mi = 0; mi < magic.length; mi++)
                    {
                        if (magic[mi] != header[mi])
                        {
                            throw new IOException("Wrong protocol");
                        }
                    }
                    /*                                    hex   dec  field */
                    int    frameSize = (int)readUnsigned(header, 13, 4); /* 0x0D  13  total frame size */
                    // The count is unsigned 16-bit, 0 to 65535. A count of 0 yields an empty array
                    // and nothing is dispatched.
                    int    packetCount = (int)readUnsigned(header, 17, 2); /* 0x11  17  number of Packet structs */
                    int    seq = (int)readUnsigned(header, 9, 4);  /* 0x09   9  sequence number */

                    /* Read the variable-length body (bytes 19+) */
                    if (frameSize < header.length)
                    {
                        // This also catches sizes whose high bit made the int negative.
                        throw new IOException("Wrong protocol");
                    }
                    int bodyLen = frameSize - header.length;
                    byte[] body = null;
                    if (bodyLen > 0)
                    {
                        try
                        {
                            // A huge declared size can fail to allocate. That is reported as a
                            // protocol error, not as an Error that would bypass the catch below.
                            body = new byte[bodyLen];
                        }
                        catch (OutOfMemoryError oom)
                        {
                            throw new IOException("Wrong protocol");
                        }
                        if (readFully(parent.inputStream, body) != bodyLen)
                        {
                            throw new IOException("Not enough input");
                        }
                    }

                    /* Read the 1-byte frame checksum (discarded) */
                    parent.inputStream.readByte();

                    /* Parse body into a Packet array.
                     * Bytes 1-4 of each Packet struct hold its big-endian size.
                     * Body offset advances by (size & 0xFFFFFF) bytes per packet.
                     */
                    int bodyOffset = 0;
                    int bodyLength = (body == null) ? 0 : body.length;
                    packets = new Packet[packetCount];
                    for (int k = 0; k < packetCount; k++)
                    {
                        // Each struct needs at least 5 bytes because its length field sits at
                        // bytes 1-4.
                        if (bodyLength - bodyOffset < 5)
                        {
                            throw new IOException("Wrong protocol");
                        }
                        int pSize = (int)readUnsigned(body, bodyOffset + 1, 4);
                        int pLen = pSize & 0xFFFFFF;
                        // Only the low 24 bits are bounds-checked. The full pSize, including its
                        // top byte, is passed to Packet.
                        if (pLen < 5 || pLen > bodyLength - bodyOffset)
                        {
                            throw new IOException("Wrong protocol");
                        }
                        packets[k] = new Packet(body, bodyOffset, pSize);
                        packets[k].packetId = seq;
                        // Any body bytes left after count structs are ignored.
                        bodyOffset += pSize & 0xFFFFFF;
                    }
                }   /* end of if readFully success */

                /* If the header read failed (packets == null), skip dispatch */
                if (packets == null)
                {
                    // readFully either fills the whole header or throws, so normally the dispatch
                    // below runs.
                    continue;
                }

                /* Dispatch all received Packet structs to the parent */
                long now = GameUtil.getTimeMillis();

                int len = packets.length;
                for (int i = 0; i < len; i++)
                {
                    System.out.println("recv: " + (packets[i].type & 0xFF) + " , " + packets[i].packetId);
                    // Packets are handed over in the order they appeared in the frame.
                    parent.acknowledge(packets[i]);
                }
            }
            catch (Exception e)
            {
                try
                {
                    // After close() has set open to false, a read failure ends the thread quietly
                    // without reporting a disconnect.
                    if (parent.open)
                    {
                        GameUtil.disconnect();
                        handleDisconnect();
                    }
                    return;
                }
                catch (Exception ex)
                {
                    return;
                }
            }
        }
    }

    /* ── Write loop ──
     * Continuously drains parent.outbox (Vector of pending Packet objects) and
     * serialises each Packet into its own frame.
     *
     * Frame wire format:
     *   [0-4]   magic   (5 bytes)
     *   [5-8]   zero    (4 bytes)
     *   [9-12]  seqNum  (4 bytes)
     *   [13-16] size    (4 bytes) = 19 + body.length
     *   [17-18] count   (2 bytes) = 1
     *   [19...] body
     *   [last]  checksum (1 byte)
     */
    private void writeLoop()
    {
        while (parent.open)
        {
            try
            {
                /* Send the UserID handshake if TTL (60 s) has expired */
                parent.sendUserIdHandshake(false);

                /* Pop and send one Packet at a time from the outbox FIFO */
                if (parent.outbox.size() != 0)
                {
                    Packet pkt = (Packet)parent.outbox.elementAt(0);
                    parent.outbox.removeElementAt(0);
                    DuplexConnection conn = parent;
                    Packet p = pkt;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);

                    // Neither isFirstPacket nor lastCanSend is read afterwards. Only the reset of
                    // firstPacket has an effect.
                    boolean isFirstPacket = conn.firstPacket;

                    /* Reset checksum at start of each frame */
                    conn.checksum = 0;

                    /* Build frame: [magic 5B][zero 4B][seqNum 4B][frameSize 4B] */
                    dos.write(conn.magic);
                    conn.mixChecksum(conn.magic);

                    dos.writeInt(0);
                    conn.mixChecksum(0);

                    dos.writeInt(p.packetId);
                    conn.mixChecksum(p.packetId);

                    // For example, a 7-byte body gives a size of 26, matching what readLoop
                    // subtracts the header from.
                    int totalSize = 19 + p.data.length;   /* header(19) + body */
                    dos.writeInt(totalSize);
                    conn.mixChecksum(totalSize);

                    short packetCount = 1; /* packet count */
                    dos.writeShort(packetCount);
                    conn.mixChecksum(packetCount);

                    dos.write(p.data);
                    conn.mixChecksum(p.data);

                    // write(int) emits only the low 8 bits of the checksum.
                    dos.write(conn.checksum);

                    boolean lastCanSend = conn.firstPacket;
                    conn.firstPacket = false;

                    /* Flush and write to the socket */
                    dos.flush();
                    // The frame is assembled in memory first, so it reaches the socket as a single
                    // write.
                    conn.outputStream.write(baos.toByteArray());
                    conn.outputStream.flush();
                    dos.close();

                    System.out.println("send: " + (pkt.type & 0xFF) + " , " + pkt.packetId);
                    GameUtil.getTimeMillis();
                }
            }
            catch (Exception e)
            {
                try
                {
                    if (parent.open)
                    {
                        GameUtil.disconnect();
                        handleDisconnect();
                    }
                    return;
                }
                catch (Exception ex)
                {
                    return;
                }
            }
            finally
            {
                // This runs on every pass, including after an exception, so an idle writer polls
                // the outbox every 50 ms.
                try { Thread.sleep(50L); } catch (Exception ignored) {}
            }
        }
    }
}
