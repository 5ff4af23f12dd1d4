package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class TaskManagerTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** A task file in the ETF layout EtfFile.parse reads: the version is the task id. */
    static byte[] task(int id, String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x45544600);
        out.writeShort(0);
        out.writeShort(id);
        out.writeInt(0);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(0);
        out.writeByte(name.length());
        out.writeChars(name);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(0x4354);
        out.writeShort(1);
        out.writeShort(6 + 3);
        out.writeInt(1);
        out.writeShort(3);
        out.write(new byte[] { 1, 2, 3 });
        return bytes.toByteArray();
    }

    /** A stream that hands over (or skips) at most one byte a call, as a network stream may. */
    static InputStream trickle(byte[] bytes) {
        return new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }

            public synchronized long skip(long n) {
                return super.skip(Math.min(n, 1));
            }
        };
    }

    static void deliver(int id, String name) throws Exception {
        Packet p = new Packet((byte) 11);
        p.writeShort((short) 5);
        p.writeShort((short) 2);
        p.writeByteArray(task(id, name));
        GameUtil.addMessage(Emulator.received(p));
    }

    /** Task packets add each task once, in arrival order; a pick by row takes the task there. */
    @Test
    public void taskPacketsAddEachTaskOnceAndRowsPickThem() throws Exception {
        final TaskManager tasks = new TaskManager(); // made by the map packet (11, subtype 1)
        Game.taskManager = tasks;
        deliver(301, "first");
        deliver(301, "first again");
        deliver(302, "second");
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return tasks.hasTask(302, true);
            }
        }, 5000));
        assertTrue(tasks.hasTask(301, true));
        assertFalse("held, not picked", tasks.hasTask(301, false));
        tasks.selectAt(-1, 1, true);
        assertTrue(tasks.hasTask(302, false));
        assertFalse(tasks.hasTask(301, false));
    }

    /** A task file parses the same from a stream that returns fewer bytes than asked. */
    @Test
    public void aTaskFileParsesFromPartialReads() throws Exception {
        EtfFile etf = EtfFile.parse(trickle(task(304, "partial")));
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) etf.binaryChunks[0]);
    }
}
