/*
 * Tests the socket transport and the worker pool. The first test accepts the client's connection,
 * decodes its first UWAP1 frame field by field, and then writes a server frame back and waits for
 * its value to show in GameUtil.serverTick. The second test runs a PooledWorker to status 2, ends
 * its thread, recycles it, and checks that a newly obtained worker still runs its task.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class NetworkTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * Over a socket session each packet goes out in its own "UWAP1" frame, and a server frame's
     * packets reach the game's packet handling.
     */
    @Test
    public void socketSessionCarriesFramesBothWays() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        // The server socket is already listening, so the connection completes and accept below can
        // take it.
        GameUtil.connect("socket://127.0.0.1:" + server.getLocalPort());
        Socket socket = server.accept();
        socket.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(socket.getInputStream());

        Packet request = new Packet((byte) 44);
        request.writeInt(7);
        request.writeString("party");
        request.finish();
        int id = GameUtil.sendPacket(request);

        byte[] magic = new byte[5];
        in.readFully(magic);
        assertArrayEquals("UWAP1".getBytes(), magic);
        // The socket session's first frame carries session 0, followed by the id that sendPacket
        // returned.
        assertEquals(0, in.readInt());
        assertEquals(id, in.readInt());
        // This uses the same layout as the HTTP frames: the body is the length word minus 19, and
        // the frame ends with one check byte, which is skipped.
        byte[] body = new byte[in.readInt() - 19];
        assertEquals(1, in.readShort());
        in.readFully(body);
        in.readByte();
        Packet sent = new Packet(body, 0, body.length);
        assertEquals(44, sent.type);
        assertEquals(7, sent.readInt());
        assertEquals("party", sent.readString());

        Packet tick = new Packet((byte) 90);
        tick.writeInt(4242);
        // The reply reuses the request's id under session 0.
        socket.getOutputStream().write(Emulator.frame(0, id, tick));
        socket.getOutputStream().flush();

        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameUtil.serverTick == 4242;
            }
        }, 10000));
        GameUtil.disconnect();
        socket.close();
        server.close();
    }

    /**
     * A worker recycled after its thread has ended (its ten-second wait, cut short here) is not
     * handed out again: the next task runs on a new worker.
     */
    @Test
    public void aWorkerRecycledAfterItsThreadEndedIsNotReused() throws Exception {
        Game.resources.put("worker.bin", new byte[] { 1 });
        final PooledWorker first = PooledWorker.obtain((byte) 3, "worker.bin", null);
        first.trigger();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return first.getStatus() == 2;
            }
        }, 5000));
        // interrupt ends the worker's wait, and join waits up to 5 seconds so that recycle runs
        // only after the thread has ended.
        first.interrupt();
        first.join(5000);
        first.recycle();
        final PooledWorker next = PooledWorker.obtain((byte) 3, "worker.bin", null);
        next.trigger();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return next.getStatus() == 2;
            }
        }, 5000));
    }
}
