/*
 * Round-trips packets through every field kind. sample writes one value or array of each kind, and
 * check reads them back in the same order and compares them. The second test builds compressed
 * wire bytes by hand from a finished sample, and the third checks that equals holds only for the
 * same object.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PacketTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    static Packet sample() throws Exception {
        Packet p = new Packet((byte) 12);
        p.writeBoolean(true);
        p.writeByte((byte) -5);
        p.writeInt(-70000);
        p.writeShort((short) -2);
        // The é and the two CJK characters make the string encode with multi-byte characters.
        p.writeString("h\u00e9llo \u4e16\u754c");
        p.writeBooleanArray(new boolean[] { true, false, true });
        p.writeByteArray(new byte[] { 1, -2, 3 });
        // Integer.MAX_VALUE and -1 check that all 32 bits survive the round trip.
        p.writeIntArray(new int[] { 1, -1, Integer.MAX_VALUE });
        p.writeShortArray(new short[] { 300, -300 });
        // The empty middle element checks that a zero-length string keeps its place in the array.
        p.writeStringArray(new String[] { "a", "", "bc" });
        return p;
    }

    static void check(Packet r) {
        assertEquals(12, r.type);
        assertTrue(r.readBoolean());
        assertEquals(-5, r.readByte());
        assertEquals(-70000, r.readInt());
        assertEquals(-2, r.readShort());
        assertEquals("h\u00e9llo \u4e16\u754c", r.readString());
        boolean[] flags = r.readBooleanArray();
        assertTrue(flags[0] && !flags[1] && flags[2] && flags.length == 3);
        assertArrayEquals(new byte[] { 1, -2, 3 }, r.readByteArray());
        assertArrayEquals(new int[] { 1, -1, Integer.MAX_VALUE }, r.readIntArray());
        assertArrayEquals(new short[] { 300, -300 }, r.readShortArray());
        assertArrayEquals(new String[] { "a", "", "bc" }, r.readStringArray());
    }

    /** Every field kind written by the client reads back the same from the wire bytes. */
    @Test
    public void fieldsReadBackInOrder() throws Exception {
        check(Emulator.received(sample()));
    }

    /** A length word with its top byte set marks an LZW-compressed body of field count and fields. */
    @Test
    public void compressedBodiesAreExpanded() throws Exception {
        Packet plain = sample();
        plain.finish();
        // The bytes after the first 5 of the finished packet are the field count and the fields,
        // which are then LZW-packed.
        byte[] fields = new byte[plain.data.length - 5];
        System.arraycopy(plain.data, 5, fields, 0, fields.length);
        byte[] packed = LzwDecoderTest.encode(fields);
        byte[] wire = new byte[5 + packed.length];
        wire[0] = 12;
        // Byte 0 holds the type, 12, and bytes 1 to 4 stay zero. The packed fields follow from
        // offset 5.
        System.arraycopy(packed, 0, wire, 5, packed.length);
        // The top byte of 1 flags the body as compressed. For example, a 50-byte wire gives the
        // length word 0x01000032.
        check(new Packet(wire, 0, 0x01000000 | wire.length));
    }

    /** A packet equals only itself (scripts compare objects with host call 16688). */
    @Test
    public void distinctPacketsAreNotEqual() throws Exception {
        Packet login = new Packet((byte) 8);
        assertTrue(login.equals(login));
        assertFalse(login.equals(new Packet((byte) 91)));
        // Same type and fields but a different object, so the result is still false.
        assertFalse(login.equals(Emulator.received(sample())));
    }
}
