/*
 * Tests GzipInflater, and in one case GzipDecoder, by comparing their output with the plain bytes.
 * The streams come from java.util.zip or are packed by hand. Round trips cover four inputs at four
 * levels, and a hand-built dynamic block has a repeat code that runs from the literal/length
 * lengths into the distance lengths. Other cases insert optional header fields or corrupt a
 * stream. Bits packs raw DEFLATE fields for the hand-built block.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class GzipInflaterTest {

    static byte[] gzip(byte[] data, final int level) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // GZIPOutputStream has no level parameter, so an instance initializer sets the level on
        // the inherited protected Deflater def.
        GZIPOutputStream out = new GZIPOutputStream(bos) {
            {
                def.setLevel(level);
            }
        };
        out.write(data);
        out.close();
        return bos.toByteArray();
    }

    static byte[] text(int length) {
        byte[] data = new byte[length];
        byte[] phrase = "the quick brown fox jumps over the lazy dog, ".getBytes();
        for (int i = 0; i < length; i++) {
            data[i] = phrase[i % phrase.length];
        }
        return data;
    }

    @Test
    public void inflatesStoredFixedAndDynamicBlocks() throws IOException {
        // A fixed seed makes the noisy input the same on every run.
        Random random = new Random(7);
        byte[] noisy = new byte[20000];
        for (int i = 0; i < noisy.length; i++) {
            // Each byte draws from the first 1 to 26 letters, so early letters are more frequent:
            // 'a' is in every range, but 'z' only when the size drawn is 26.
            noisy[i] = (byte) ('a' + random.nextInt(random.nextInt(26) + 1));
        }
        byte[][] inputs = { "hello".getBytes(), text(70000), noisy, new byte[0] };
        int[] levels = { Deflater.NO_COMPRESSION, Deflater.BEST_SPEED, Deflater.DEFAULT_COMPRESSION, Deflater.BEST_COMPRESSION };
        for (int i = 0; i < inputs.length; i++) {
            for (int j = 0; j < levels.length; j++) {
                assertArrayEquals("input " + i + " level " + levels[j], inputs[i], GzipInflater.inflate(gzip(inputs[i], levels[j])));
            }
        }
    }

    /** Writes fields LSB first, as DEFLATE packs them; a Huffman code goes in from its top bit. */
    static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, held;

        Bits put(int value, int count) {
            for (int i = 0; i < count; i++) {
                // Bit i of value lands at position held, so put(2, 2) writes 0 then 1.
                acc |= (value >> i & 1) << held;
                // Each full byte is flushed, and a partial last byte stays in acc until the test
                // writes it out.
                if (++held == 8) {
                    out.write(acc);
                    acc = held = 0;
                }
            }
            return this;
        }

        Bits code(int code, int length) {
            // Huffman codes go out from their top bit, so code(1, 2) writes 0 then 1.
            for (int i = length - 1; i >= 0; i--) put(code >> i, 1);
            return this;
        }
    }

    @Test
    public void aRepeatCodeMayRunFromTheLiteralIntoTheDistanceLengths() throws IOException {
        // BFINAL 1, then BTYPE 2 for a dynamic block.
        Bits b = new Bits().put(1, 1).put(2, 2); // last block, dynamic
        // An HCLEN of 14 means 18 code-length lengths follow, in DEFLATE's order 16, 17, 18, 0, 8,
        // 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1.
        b.put(259 - 257, 5).put(2 - 1, 5).put(18 - 4, 4); // 259 literal/length and 2 distance lengths
        int[] clLengths = { 0, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 }; // 16,17,18,0,...,1
        for (int i = 0; i < clLengths.length; i++) b.put(clLengths[i], 3);
        // Code-length codes: 0 = 00, 1 = 01, 17 = 10, 18 = 11. 'a' and 256 get one bit each.
        b.code(3, 2).put(97 - 11, 7).code(1, 2);              // 0..96 zero, 'a' 1
        // Code 18 repeats zero 11 plus 7 extra bits times: 138 zeros cover 98..235, then 20 more
        // cover 236..255.
        b.code(3, 2).put(138 - 11, 7).code(3, 2).put(20 - 11, 7); // 98..255 zero
        b.code(1, 2);                                          // 256: 1
        // Code 17 repeats zero 3 plus 3 extra bits times; three zeros for 257, 258 and distance 0
        // cross the boundary.
        b.code(2, 2).put(0, 3);                                // 257, 258 and distance 0: zero
        b.code(0, 2);                                          // distance 1: zero
        // 'a' and 256 both have length 1, so the lower symbol 'a' gets code 0 and end of block
        // gets code 1.
        b.code(0, 1).code(0, 1).code(0, 1).code(1, 1);         // "aaa", end of block
        if (b.held > 0) b.out.write(b.acc);
        byte[] plain = "aaa".getBytes();
        CRC32 crc = new CRC32();
        crc.update(plain);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Magic, CM 8, no flags, zero time and XFL, OS 255.
        gz.write(new byte[] { 0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, -1 });
        b.out.writeTo(gz);
        long[] trailer = { crc.getValue(), plain.length };
        // CRC32 then ISIZE, each little-endian: i / 4 picks the value and i % 4 * 8 the byte.
        for (int i = 0; i < 8; i++) gz.write((int) (trailer[i / 4] >> (i % 4 * 8)));
        byte[] packed = gz.toByteArray();
        byte[] check = new byte[3];
        // The JDK reading it first shows the hand-built stream is valid, so a failure below lies
        // in the inflaters.
        new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(packed))).readFully(check);
        assertArrayEquals("java.util.zip reads it", plain, check);
        assertArrayEquals(plain, GzipInflater.inflate(packed));
        assertArrayEquals(plain, GzipDecoder.inflate(packed));
    }

    @Test
    public void skipsOptionalHeaderFields() throws IOException {
        byte[] plain = text(300);
        byte[] packed = gzip(plain, Deflater.DEFAULT_COMPRESSION);
        // FEXTRA (2 bytes), FNAME "a", FCOMMENT "b" and FHCRC inserted after the 10-byte header.
        byte[] extra = { 2, 0, 9, 9, 'a', 0, 'b', 0, 0x12, 0x34 };
        byte[] withFields = new byte[packed.length + extra.length];
        System.arraycopy(packed, 0, withFields, 0, 10);
        // FHCRC 0x02, FEXTRA 0x04, FNAME 0x08, FCOMMENT 0x10.
        withFields[3] = 0x04 | 0x08 | 0x10 | 0x02;
        System.arraycopy(extra, 0, withFields, 10, extra.length);
        System.arraycopy(packed, 10, withFields, 10 + extra.length, packed.length - 10);
        assertArrayEquals(plain, GzipInflater.inflate(withFields));
    }

    @Test
    public void rejectsCorruptStreams() throws IOException {
        byte[] packed = gzip(text(5000), Deflater.DEFAULT_COMPRESSION);
        byte[] badMagic = (byte[]) packed.clone();
        badMagic[0] = 0x1e;
        byte[] shortSize = (byte[]) packed.clone();
        // ISIZE says 100 bytes; the body writes 5000, past the end of the output array.
        shortSize[packed.length - 4] = 100;
        shortSize[packed.length - 3] = 0;
        byte[] hugeSize = (byte[]) packed.clone();
        // The top byte of ISIZE set to 0x80 makes the size over 2 GB as an unsigned value.
        hugeSize[packed.length - 1] = (byte) 0x80;
        byte[][] corrupt = { badMagic, shortSize, hugeSize };
        for (int i = 0; i < corrupt.length; i++) {
            try {
                GzipInflater.inflate(corrupt[i]);
                // fail throws an AssertionError, which the IOException catch does not swallow.
                fail("corrupt stream " + i + " was accepted");
            } catch (IOException expected) {
            }
        }
        // A failed call leaves nothing behind for the next one.
        assertArrayEquals(text(5000), GzipInflater.inflate(packed));
    }
}
