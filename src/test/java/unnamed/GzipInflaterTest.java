package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class GzipInflaterTest {

    static byte[] gzip(byte[] data, final int level) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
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
        Random random = new Random(7);
        byte[] noisy = new byte[20000];
        for (int i = 0; i < noisy.length; i++) {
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

    @Test
    public void skipsOptionalHeaderFields() throws IOException {
        byte[] plain = text(300);
        byte[] packed = gzip(plain, Deflater.DEFAULT_COMPRESSION);
        // FEXTRA (2 bytes), FNAME "a", FCOMMENT "b" and FHCRC inserted after the 10-byte header.
        byte[] extra = { 2, 0, 9, 9, 'a', 0, 'b', 0, 0x12, 0x34 };
        byte[] withFields = new byte[packed.length + extra.length];
        System.arraycopy(packed, 0, withFields, 0, 10);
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
        hugeSize[packed.length - 1] = (byte) 0x80;
        byte[][] corrupt = { badMagic, shortSize, hugeSize };
        for (int i = 0; i < corrupt.length; i++) {
            try {
                GzipInflater.inflate(corrupt[i]);
                fail("corrupt stream " + i + " was accepted");
            } catch (IOException expected) {
            }
        }
        // A failed call leaves nothing behind for the next one.
        assertArrayEquals(text(5000), GzipInflater.inflate(packed));
    }
}
