package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import org.junit.Test;

public class LzwDecoderTest {

    /** Encodes by the rules LzwDecoder's header gives: 12-bit MSB-first codes, 0-255 literals,
     *  entries from 256 up to 4094 never reset, 4095 ends the stream. */
    static byte[] encode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Hashtable dictionary = new Hashtable();
        int next = 256;
        int[] acc = new int[2]; // bit buffer, bits held
        int prefix = data[0] & 255;
        for (int i = 1; i < data.length; i++) {
            int c = data[i] & 255;
            Integer key = new Integer(prefix << 8 | c);
            Integer known = (Integer) dictionary.get(key);
            if (known != null) {
                prefix = known.intValue();
                continue;
            }
            put(out, acc, prefix);
            if (next <= 4094) {
                dictionary.put(key, new Integer(next++));
            }
            prefix = c;
        }
        put(out, acc, prefix);
        put(out, acc, 4095);
        if (acc[1] > 0) {
            out.write(acc[0] << (8 - acc[1]));
        }
        // The decoder buffers up to three bytes past the end code; an end of stream inside that
        // window would set every buffered bit.
        out.write(0);
        out.write(0);
        out.write(0);
        return out.toByteArray();
    }

    static void put(ByteArrayOutputStream out, int[] acc, int code) {
        acc[0] = acc[0] << 12 | code;
        acc[1] += 12;
        while (acc[1] >= 8) {
            acc[1] -= 8;
            out.write(acc[0] >> acc[1] & 255);
        }
        acc[0] &= (1 << acc[1]) - 1;
    }

    static byte[] decode(byte[] packed) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new LzwDecoder(new ByteArrayInputStream(packed), out).decode();
        return out.toByteArray();
    }

    @Test
    public void decodesLiteralsRepeatsAndTheKwKwKCase() throws IOException {
        byte[][] inputs = { "A".getBytes(), "ABABABA".getBytes(), "aaaaaaaaaaaaaaaaaaaaaaaaa".getBytes(), new byte[] { 0, -1, 0, -1, -128, 127 } };
        for (int i = 0; i < inputs.length; i++) {
            assertArrayEquals("input " + i, inputs[i], decode(encode(inputs[i])));
        }
    }

    @Test
    public void keepsDecodingOnceTheDictionaryIsFull() throws IOException {
        // Enough varied input to fill codes 256..4094; later codes must still use the full table.
        Random random = new Random(3);
        byte[] data = new byte[60000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i < 40000 ? random.nextInt(256) : "full dictionary ".charAt(i % 16));
        }
        assertArrayEquals(data, decode(encode(data)));
    }
}
