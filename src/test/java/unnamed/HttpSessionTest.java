/*
 * Exercises GameUtil's HTTP transport against two local servers. The first test runs a com.sun
 * HttpServer whose handler splits every POST body into frames and records each frame's session,
 * id, packet type and xor check in the shared static received vector. It answers a type-44 packet
 * with a reply frame holding a type-90 packet. The test then checks that the reply's value reaches
 * GameUtil.serverTick, that the client switches to the reply's session and that every frame's
 * checksum holds. The second test speaks raw HTTP over a ServerSocket and expects the client to
 * close the connection after a 404.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpSessionTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * Frames (session, packet id, packet type, xor of all the frame's bytes, 0 when its xor byte
     * is right) that the stand-in server received in POST bodies.
     */
    static final Vector received = new Vector();

    /**
     * Over HTTP the client polls with POSTs of frames, each ending in the xor of its bytes, also
     * when several packets go in one POST; the server's reply frames carry packets back, and the
     * session id of the first reply is used in the frames after it.
     */
    @Test
    public void httpSessionPostsFramesAndTakesTheServersSession() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                if ("POST".equals(exchange.getRequestMethod())) {
                    ByteArrayOutputStream posted = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    // read returns -1 at the end of the body, so the loop ends there and the whole
                    // body is collected before parsing.
                    for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) posted.write(buffer, 0, n);
                    byte[] frames = posted.toByteArray();
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(frames));
                    // Reading one byte both tests for the end of the body and consumes the first
                    // magic byte. After each frame, start is set to the current offset,
                    // frames.length minus available, which is where the next frame begins.
                    for (int start = 0; in.read() >= 0; start = frames.length - in.available()) {
                        in.readFully(new byte[4]); // the rest of "UWAP1"
                        int session = in.readInt();
                        int id = in.readInt();
                        // The body size is the frame's length word minus 19.
                        byte[] body = new byte[in.readInt() - 19];
                        in.readShort();
                        in.readFully(body);
                        in.readByte();
                        int xor = 0;
                        // XORing every byte of the frame, including its trailing check byte, gives
                        // 0 exactly when that byte equals the XOR of the bytes before it. For
                        // example, if the preceding bytes XOR to 0x3A and the last byte is 0x3A,
                        // the result is 0.
                        for (int i = start; i < frames.length - in.available(); i++) xor ^= frames[i];
                        Packet packet = new Packet(body, 0, body.length);
                        // The bytes are sign-extended before they are XORed, so the result is
                        // masked to 0..255 before it is stored.
                        received.addElement(new int[] { session, id, packet.type, xor & 0xff });
                        // Only type-44 packets are answered. The reply frame echoes the request's
                        // id under session 77, and the wait at the end of the test looks for that
                        // session.
                        if (packet.type == 44) {
                            Packet tick = new Packet((byte) 90);
                            tick.writeInt(5151);
                            reply.write(Emulator.frame(77, id, tick));
                        }
                    }
                }
                // With com.sun HttpServer, -1 means a response with no body, which is sent when no
                // frame was queued. A positive size gives a fixed Content-Length.
                exchange.sendResponseHeaders(200, reply.size() == 0 ? -1 : reply.size());
                exchange.getResponseBody().write(reply.toByteArray());
                exchange.close();
            }
        });
        server.start();
        GameVars.putInt("httpproxy", 1); // a direct connection, not through the operator's gateway
        try {
            GameUtil.connect("http://127.0.0.1:" + server.getAddress().getPort() + "/game");
            Packet request = new Packet((byte) 44);
            request.writeInt(9);
            // The two packets are sent one after the other, so they may share one POST. The
            // handler's loop parses every frame in a body.
            GameUtil.sendPacket(request);
            Packet second = new Packet((byte) 45);
            second.writeInt(10);
            GameUtil.sendPacket(second);
            assertTrue(Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return GameUtil.serverTick == 5151;
                }
            }, 10000));
            // The client's first frame carries session -1 because no reply has arrived yet.
            assertEquals(-1, ((int[]) received.elementAt(0))[0]);
            assertTrue("a poll follows with the server's session", Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    int[] last = (int[]) received.lastElement();
                    // This passes once the newest recorded frame holds a type-90 packet under
                    // session 77, the session taken from the server's reply.
                    return last[2] == 90 && last[0] == 77;
                }
            }, 10000));
            for (int i = 0; i < received.size(); i++) {
                int[] frame = (int[]) received.elementAt(i);
                assertEquals("xor of the frame of packet " + frame[1], 0, frame[3]);
            }
        } finally {
            // Disconnecting and stopping the server run even when an assertion fails.
            GameUtil.disconnect();
            server.stop(0);
        }
    }

    /** A server that answers the opening GET with 404 sees the client close that connection. */
    @Test
    public void theOpeningRequestIsClosed() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // A 10-second accept timeout makes the test fail instead of hanging if the client never
        // connects.
        server.setSoTimeout(10000);
        final int port = server.getLocalPort();
        GameVars.putInt("httpproxy", 1);
        // connect runs on its own thread so that this thread can act as the server. Any exception
        // it raises is ignored.
        new Thread() {
            public void run() {
                try {
                    GameUtil.connect("http://127.0.0.1:" + port + "/game");
                } catch (Exception e) {
                }
            }
        }.start();
        Socket socket = server.accept();
        try {
            socket.setSoTimeout(5000);
            // Reads the request line and the headers up to the blank line that ends them.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            while (in.readLine().length() > 0);
            socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 4\r\n\r\ngone".getBytes("ISO-8859-1"));
            // -1 means the client closed its end. If the client had not closed it, the 5-second
            // read timeout would throw and fail the test.
            assertEquals(-1, in.read());
        } finally {
            socket.close();
            server.close();
        }
    }
}
