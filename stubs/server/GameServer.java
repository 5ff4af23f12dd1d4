/*
 * A stand-in game server for running the client on one machine. It is not the game's server and
 * has no game logic: it only speaks the client's wire format so that the client's network code
 * (socket and HTTP sessions, resource download, ping, clock) can run against something.
 *
 * It listens on 127.0.0.1 at the given port and serves both of the client's transports there:
 * a connection that starts with an HTTP request line ("GET ", "POST ") is the HTTP transport,
 * anything else is the socket transport. Frames are "UWAP1", int session, int seq,
 * int size (19 + body length), u16 count, packets, u8 xor; nothing is ever compressed.
 * A packet is type, u32 length (with its 6-byte header), u8 field count, tagged fields.
 *
 * It answers, in a frame carrying the id of the client's packet (the client's ack):
 *   -86 resource request (version, model, uiModel, name) with -86 (name, int tag, int revision,
 *       byte hasData, byte[] data) from the file <folder>/<name>, hasData 0 if there is none;
 *   -79 ping with the same packet; 90 poll with 90 (int clock in seconds); 91 logout ends the
 *   session.
 * Of its own accord (frames with id 0) it sends the packet files of the folder, each one packet
 * as it travels: <folder>/open-*.packet when a session opens, and <folder>/T-*.packet after the
 * client sends a packet of type T (signed decimal), in name order. Over HTTP these wait for the
 * session's next POST and go back in its answer.
 *
 * Usage: java -cp target/classes server.GameServer <port> <folder>
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GameServer {
    private static final byte[] MAGIC = { 'U', 'W', 'A', 'P', '1' };
    private static File folder;
    private static int lastSession;
    /** Open HTTP sessions and the packets each one has waiting for its next POST. */
    private static final Map<Integer, List<byte[]>> httpSessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -cp target/classes server.GameServer <port> <folder>");
            System.exit(2);
        }
        folder = new File(args[1]);
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("listening on 127.0.0.1:" + listener.getLocalPort() + ", folder " + folder.getAbsolutePath());
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static synchronized int newSession() {
        return ++lastSession;
    }

    /** Tells the transports apart by the first bytes: an HTTP client speaks at once, a socket client may not. */
    private static void serve(Socket socket) {
        try {
            InputStream raw = socket.getInputStream();
            byte[] head = new byte[5];
            int n = 0;
            socket.setSoTimeout(500);
            try {
                while (n < head.length) {
                    int r = raw.read(head, n, head.length - n);
                    if (r < 0) break;
                    n += r;
                }
            } catch (SocketTimeoutException silent) {
                // a socket client that has not spoken yet
            }
            socket.setSoTimeout(0);
            DataInputStream in = new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(head, 0, n), raw));
            String start = new String(head, 0, n, "ISO-8859-1");
            if (start.startsWith("GET ") || start.startsWith("POST ")) {
                serveHttp(in, socket.getOutputStream());
            } else {
                serveSocket(in, socket.getOutputStream());
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Socket transport: frames both ways on one connection until either side ends it. */
    private static void serveSocket(DataInputStream in, OutputStream out) throws IOException {
        int session = newSession();
        System.out.println("session " + session + " opened (socket)");
        for (byte[] push : packetFiles("open-")) send(out, session, 0, push);
        while (true) {
            Frame frame = readFrame(in);
            if (frame == null) break;
            for (byte[] packet : frame.packets) {
                log(session, "recv", packet, frame.seq);
                byte[] answer = answer(packet);
                if (answer != null) send(out, session, frame.seq, answer);
                if (packet[0] == 91) {
                    System.out.println("session " + session + " ended by logout");
                    return;
                }
                for (byte[] push : packetFiles(packet[0] + "-")) send(out, session, 0, push);
            }
        }
        System.out.println("session " + session + " closed by the client");
    }

    private static void send(OutputStream out, int session, int seq, byte[] packet) throws IOException {
        out.write(frame(session, seq, packet));
        out.flush();
        log(session, "send", packet, seq);
    }

    /** HTTP transport: one request per connection; GET gets an empty 200, POST the answer frames. */
    private static void serveHttp(DataInputStream in, OutputStream out) throws IOException {
        String request = readLine(in);
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        byte[] body = new byte[length];
        in.readFully(body);
        System.out.println(request);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (request.startsWith("POST ")) answerPost(body, answer);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + answer.size()
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        answer.writeTo(out);
        out.flush();
    }

    private static void answerPost(byte[] body, ByteArrayOutputStream answer) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int session = 0;
        boolean opened = false;
        List<byte[]> waiting = null;
        for (Frame frame = readFrame(in); frame != null; frame = readFrame(in)) {
            if (waiting == null) {
                if (frame.session == -1) {
                    session = newSession();
                    opened = true;
                    waiting = new ArrayList<>(packetFiles("open-"));
                    httpSessions.put(session, waiting);
                    System.out.println("session " + session + " opened (HTTP)");
                } else if ((waiting = httpSessions.get(frame.session)) == null) {
                    // No such session (it ended, or the server restarted): tell the client so.
                    byte[] end = packet(91);
                    answer.write(frame(frame.session, 0, end));
                    log(frame.session, "send", end, 0);
                    return;
                } else {
                    session = frame.session;
                }
            }
            for (byte[] packet : frame.packets) {
                log(session, "recv", packet, frame.seq);
                byte[] reply = answer(packet);
                if (reply != null) {
                    answer.write(frame(session, frame.seq, reply));
                    log(session, "send", reply, frame.seq);
                }
                if (packet[0] == 91) {
                    httpSessions.remove(session);
                    System.out.println("session " + session + " ended by logout");
                }
                synchronized (waiting) {
                    waiting.addAll(packetFiles(packet[0] + "-"));
                }
            }
        }
        if (waiting == null) return;
        synchronized (waiting) {
            for (byte[] push : waiting) {
                answer.write(frame(session, 0, push));
                log(session, "send", push, 0);
            }
            waiting.clear();
        }
        // The client takes its session id from the first answer frame, so a new session gets
        // one even when there is nothing else to say (a frame with no packets).
        if (opened && answer.size() == 0) answer.write(frame(session, 0));
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new EOFException("end of HTTP header");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    /** The server's answer to one client packet, or null. */
    private static byte[] answer(byte[] packet) throws IOException {
        switch (packet[0]) {
            case -86: {
                DataInputStream fields = new DataInputStream(new ByteArrayInputStream(packet, 6, packet.length - 6));
                String name = "";
                for (int i = 0; i < 4; i++) {
                    fields.readByte();
                    name = fields.readUTF();
                }
                File file = new File(folder, name);
                byte[] data = name.contains("/") || name.contains("\\") || !file.isFile() ? null : Files.readAllBytes(file.toPath());
                if (data != null && data.length > 0xFFFF) {
                    System.out.println(name + ": " + data.length + " bytes, more than a byte[] field carries (65535)");
                    data = null;
                }
                System.out.println("resource " + name + (data == null ? ": none" : ": " + data.length + " bytes"));
                if (data == null) return packet(-86, name, 0, 0, (byte) 0);
                return packet(-86, name, data.length, 0, (byte) 1, data);
            }
            case -79:
                return packet;
            case 90:
                return packet(90, (int) (System.currentTimeMillis() / 1000));
            default:
                return null;
        }
    }

    /** Builds a packet of String (tag 7), Integer (4), Byte (2) and byte[] (18) fields. */
    private static byte[] packet(int type, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeInt(0);
        out.writeByte(fields.length);
        for (Object field : fields) {
            if (field instanceof String) {
                out.writeByte(7);
                out.writeUTF((String) field);
            } else if (field instanceof Integer) {
                out.writeByte(4);
                out.writeInt((Integer) field);
            } else if (field instanceof Byte) {
                out.writeByte(2);
                out.writeByte((Byte) field);
            } else {
                byte[] data = (byte[]) field;
                out.writeByte(18);
                out.writeShort(data.length);
                out.write(data);
            }
        }
        byte[] packet = bytes.toByteArray();
        putInt(packet, 1, packet.length);
        return packet;
    }

    private static byte[] frame(int session, int seq, byte[]... packets) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int body = 0;
        for (byte[] packet : packets) body += packet.length;
        out.write(MAGIC);
        out.writeInt(session);
        out.writeInt(seq);
        out.writeInt(19 + body);
        out.writeShort(packets.length);
        for (byte[] packet : packets) out.write(packet);
        int xor = 0;
        for (byte b : bytes.toByteArray()) xor ^= b;
        out.writeByte(xor);
        return bytes.toByteArray();
    }

    private static final class Frame {
        int session;
        int seq;
        List<byte[]> packets = new ArrayList<>();
    }

    /** Reads the next frame, skipping whatever stands before its magic; null at the end of input. */
    private static Frame readFrame(DataInputStream in) throws IOException {
        for (int matched = 0; matched < MAGIC.length; ) {
            int b = in.read();
            if (b < 0) return null;
            matched = b == MAGIC[matched] ? matched + 1 : b == MAGIC[0] ? 1 : 0;
        }
        Frame frame = new Frame();
        frame.session = in.readInt();
        frame.seq = in.readInt();
        int size = in.readInt();
        int count = in.readUnsignedShort();
        if (size < 19 || size > 19 + 1000000) throw new IOException("bad frame size " + size);
        byte[] body = new byte[size - 19];
        in.readFully(body);
        in.readByte(); // xor, not checked
        for (int i = 0, at = 0; i < count; i++) {
            int length = at + 5 <= body.length ? getInt(body, at + 1) : 0;
            if (length >>> 24 != 0) throw new IOException("compressed packets are not read");
            if (length < 6 || at + length > body.length) throw new IOException("bad packet length " + length);
            frame.packets.add(Arrays.copyOfRange(body, at, at + length));
            at += length;
        }
        return frame;
    }

    /** The folder's files <prefix>*.packet in name order, each holding one packet. */
    private static List<byte[]> packetFiles(String prefix) throws IOException {
        List<byte[]> packets = new ArrayList<>();
        String[] names = folder.list();
        if (names == null) return packets;
        Arrays.sort(names);
        for (String name : names) {
            if (!name.startsWith(prefix) || !name.endsWith(".packet")) continue;
            byte[] packet = Files.readAllBytes(new File(folder, name).toPath());
            if (packet.length < 6 || getInt(packet, 1) != packet.length) {
                System.out.println(name + ": not one packet (its length field must equal the file size), skipped");
                continue;
            }
            packets.add(packet);
        }
        return packets;
    }

    private static void log(int session, String direction, byte[] packet, int seq) {
        System.out.println("session " + session + " " + direction + ": type " + packet[0] + ", id " + seq);
    }

    private static int getInt(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (value >> (24 - 8 * i));
    }
}
