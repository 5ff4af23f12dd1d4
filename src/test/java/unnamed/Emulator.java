package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless host (lcdui needs its device),
 * and builds the bytes the tests feed it: script modules in the layout ScriptInterpreter.load
 * reads, and packets as the server sends them.
 */
final class Emulator {
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--appclassloader", "system", "com.tordetix.fit.iTimesMIDlet" });
        waitFor(new Condition() {
            public boolean holds() {
                return Game.instance != null && Game.display != null;
            }
        }, 20000);
    }

    interface Condition {
        boolean holds();
    }

    static boolean waitFor(Condition condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** A root module: strings, function bodies (0..5 are the screen's lifecycle), exports. */
    static byte[] module(String[] strings, byte[][] bodies, String[] exports, int[] exportFunctions) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x45474C02);
        out.writeShort(0); // root module
        out.writeShort(0);
        out.writeInt(0);
        out.writeShort(0); // globals
        out.writeShort(64); // stack
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(0);
        if (strings.length > 0) {
            out.writeShort(0x5354);
            out.writeShort(strings.length);
            int budget = 0;
            for (int i = 0; i < strings.length; i++) budget += 1 + 2 * strings[i].length();
            out.writeShort(budget);
            for (int i = 0; i < strings.length; i++) writeString(out, strings[i]);
        }
        out.writeShort(0x4354);
        out.writeShort(bodies.length);
        int total = 0;
        for (int i = 0; i < bodies.length; i++) total += 7 + bodies[i].length;
        out.writeInt(total);
        for (int i = 0; i < bodies.length; i++) {
            out.writeByte(0); // no name
            out.writeShort(0); // no locals
            out.writeInt(bodies[i].length);
            out.write(bodies[i]);
        }
        out.writeShort(0x4342);
        out.writeShort(exports.length);
        int budget = 0;
        for (int i = 0; i < exports.length; i++) budget += 3 + 2 * exports[i].length();
        out.writeShort(budget);
        for (int i = 0; i < exports.length; i++) {
            writeString(out, exports[i]);
            out.writeShort(exportFunctions[i]);
        }
        out.writeShort(0x4C42);
        out.writeShort(0);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeByte(s.length());
        out.writeChars(s);
    }

    /** Code helpers for function bodies. */
    static byte[] pushInt(int v) {
        return new byte[] { 51, (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    static byte[] string(int index) {
        return pushInt(0x80000000 | index);
    }

    static byte[] host(int id, int argc, boolean result) {
        return new byte[] { 39, (byte) (id >> 8), (byte) id, (byte) argc, (byte) (result ? 1 : 0) };
    }

    static byte[] local(int i) {
        return new byte[] { 27, 0, 0, 0, (byte) i };
    }

    static final byte[] RET = { 37 };

    /** PUSH_I8 0; RETV: an export's end, so callExport has a value to read. */
    static final byte[] RETURN_0 = { 53, 0, 38 };

    static byte[] code(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) out.write(parts[i], 0, parts[i].length);
        return out.toByteArray();
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }

    /** Stores a module where the loader finds it, as a server delivery does. */
    static void deliver(String name, byte[] module) throws IOException {
        Game.resourceCache.store(name + "_NokiaE62.etf.gz", 1, 1, gzip(module));
    }

    /** Delivers a screen module and opens it. */
    static void openScreen(String name, byte[] module) throws IOException {
        deliver(name, module);
        ScreenManager.open(name, true);
    }

    /** A server frame holding one packet: "UWAP1", session, packet id, size, count, packet, xor. */
    static byte[] frame(int session, int id, Packet packet) throws IOException {
        packet.finish();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("UWAP1");
        out.writeInt(session);
        out.writeInt(id);
        out.writeInt(19 + packet.data.length);
        out.writeShort(1);
        out.write(packet.data);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    /** A finished packet read back through the constructor the transports use. */
    static Packet received(Packet written) throws IOException {
        written.finish();
        return new Packet(new java.io.DataInputStream(new java.io.ByteArrayInputStream(written.data)));
    }
}
