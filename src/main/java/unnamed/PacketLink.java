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
    public DataInputStream inStream;
    public DataOutputStream outStream;
    public StreamConnection connection;
    public PacketLink receiver;
    public PacketLink sender;
    public boolean connected;
    private int sessionId;
    private Thread thread = null;
    public long lastSendTime = System.currentTimeMillis();
    public long lastReceiveTime = System.currentTimeMillis();
    public final byte[] magic = new byte[]{85, 87, 65, 80, 49};
    private PacketLink parent;
    private byte role;
    private boolean headerPending = true;
    private byte version = 1;

    public PacketLink(String string) throws IOException {
        long l = 0L;
        // An optional hex token after '#' is sent right after connecting
        int n = string.indexOf("#");
        if (n != -1) {
            String string2 = string.substring(n + 1);
            string = string.substring(0, n);
            l = Long.parseLong(string2, 16);
        }
        this.connection = (StreamConnection)Connector.open((String)string, 3, true);
        try {
            this.inStream = this.connection.openDataInputStream();
            this.outStream = this.connection.openDataOutputStream();
            this.connected = true;
            this.queue = new Vector();
            this.received.clear();
            if (l != 0L) {
                this.outStream.writeInt((int)(l >> 16));
                this.outStream.writeShort((short)l);
                this.outStream.flush();
            }
        } catch (IOException iOException) {
            this.close();
            throw iOException;
        }
    }

    public PacketLink(PacketLink packetLink, byte by) {
        this.parent = packetLink;
        this.role = by;
    }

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

    public void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void sendPacket(Packet packet) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        if (this.headerPending) {
        }
        byte by = 19;
        this.checksum = 0;
        dataOutputStream.write(this.magic);
        this.update(this.magic);
        dataOutputStream.writeInt(this.sessionId);
        this.update(this.sessionId);
        dataOutputStream.writeInt(packet.sessionId);
        this.update(packet.sessionId);
        int n = by + packet.body.length;
        dataOutputStream.writeInt(n);
        this.update(n);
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
    public static int readFully(InputStream inputStream, byte[] byArray) throws IOException {
        int n = 0;
        try {
            int n2;
            while (n < byArray.length) {
                n2 = inputStream.read(byArray, n, byArray.length - n);
                if (n2 > -1) {
                    n += n2;
                    continue;
                }
                throw new IOException("Wrong protocol");
            }
        }
        finally {
            int n4 = n;
            while (n4 < byArray.length) {
                byArray[n4] = 0;
                ++n4;
            }
        }
        return n;
    }

    private static byte[] readBlock(InputStream inputStream, int n) throws IOException {
        int n2 = Math.min(n, 4096);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(n2);
        byte[] byArray = new byte[n2];
        int n3 = n;
        while (n3 > 0) {
            int n4 = inputStream.read(byArray, 0, Math.min(n3, byArray.length));
            if (n4 < 0) {
                throw new IOException("Not enough input");
            }
            byteArrayOutputStream.write(byArray, 0, n4);
            n3 -= n4;
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static long readBigEndian(byte[] byArray, int n, int n2) {
        long l = 0L;
        for (int i = 0; i < n2; ++i) {
            l = (l << 8) + (long)(byArray[n + i] & 0xFF);
        }
        return l;
    }

    public Packet[] receivePackets() throws IOException {
        byte by = 0;
        // Header: magic (5), sender id (4), session id (4), total length (4), packet count (2)
        byte[] byArray = new byte[19];
        byte[] byArray2 = new byte[]{85, 87, 65, 80, 49};
        if (PacketLink.readFully(this.inStream, byArray) != byArray.length) {
            return null;
        }
        for (int i = 0; i < byArray2.length; ++i) {
            if (byArray2[i] != byArray[i]) {
                throw new IOException("Wrong protocol");
            }
        }
        int n = (int)PacketLink.readBigEndian(byArray, 13, 4);
        int n2 = (int)PacketLink.readBigEndian(byArray, 17, 2);
        int n5 = (int)PacketLink.readBigEndian(byArray, 9, 4);
        int n3 = n - byArray.length;
        byte[] byArray3 = null;
        if (n3 > 0) {
            byArray3 = PacketLink.readBlock(this.inStream, n3);
            for (int i = 0; i < byArray3.length; ++i) {
                by ^= byArray3[i];
            }
        }
        for (int i = 0; i < byArray.length; ++i) {
            by ^= byArray[i];
        }
        int n4 = by & 0xFF;
        // Trailing checksum byte is read but not verified
        this.inStream.readByte();
        Packet[] packetArray2 = new Packet[n2];
        int n6 = 0;
        for (int i = 0; i < n2; ++i) {
            if (byArray3 == null || n6 + 5 > byArray3.length) {
                throw new IOException("Wrong protocol");
            }
            int n7 = (int)PacketLink.readBigEndian(byArray3, n6 + 1, 4);
            if ((n7 & 0xFFFFFF) > byArray3.length - n6) {
                throw new IOException("Wrong protocol");
            }
            packetArray2[i] = new Packet(byArray3, n6, n7);
            packetArray2[i].sessionId = n5;
            n6 += n7 & 0xFFFFFF;
        }
        return packetArray2;
    }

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

    public void receiveLoop() {
        while (this.parent.connected) {
            try {
                Packet[] packetArray = this.parent.receivePackets();
                if (packetArray == null) continue;
                this.parent.lastReceiveTime = System.currentTimeMillis();
                int n = packetArray.length;
                for (int i = 0; i < n; ++i) {
                    System.out.println(new StringBuffer().append("recv: ").append(packetArray[i].opcode & 0xFF).append(" , ").append(packetArray[i].sessionId).toString());
                    this.parent.dispatch(packetArray[i]);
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
