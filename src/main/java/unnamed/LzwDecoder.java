package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/* ── LzwDecoder ──────────────────────────────────────────────────────────────
 * LZW decompressor with fixed 12-bit codes.
 *
 * How it works:
 *   - Flat arrays of (prefix, suffix) short pairs form the dictionary.
 *   - Codes 0-255 = literal bytes.  Code 4095 = end of stream.
 *   - Codes >= 256 = multi-byte sequences reconstructed from the dictionary.
 *   - New entries are added until code 4094 is used; the dictionary is never reset.
 */
public final class LzwDecoder
{
    /* Compressed source stream */
    private InputStream in   = null;

    /* Decompressed output destination */
    private OutputStream out = null;

    /* Bit reader state.
     * bits holds buffered input bits left-aligned; each code is its top 12 bits.
     * bitCount is the number of buffered bits.
     */
    private int    bitCount  = 0;
    private int    bits      = 0;

    /* Expansion stack — holds bytes of a decoded sequence in reverse order. */
    private short[] expandStack  = new short[5021];

    /* Couple (prefix, suffix) for each multi-byte dictionary code (256+).
     * prefixTable[code] = the code that precedes this sequence.
     * suffixTable[code] = the last byte appended to the sequence.
     */
    private short[] prefixTable = new short[5021];
    private short[] suffixTable = new short[5021];

    /* Construct with a compressed InputStream and decompressed OutputStream */
    public LzwDecoder(InputStream fileIn, OutputStream fileOut)
    {
        in = fileIn;
        out = fileOut;
    }

    /* Public entry point — decompresses the entire stream from in → out */
    public final void decode() throws IOException
    {
        /*
         * prevCode  : previous code read from the stream
         * firstByte : first byte of the last expanded sequence
         * curSym    : code being processed this iteration
         * depth     : read position in expandStack
         * freeCode  : next free dictionary slot; grows 256 → 4095
         */
        short prevCode;
        // The first code is always a literal and is written straight out without adding a
        // dictionary entry.
        short firstByte = prevCode = readCode();
        short curSym = prevCode;
        writeByte(curSym);

        short freeCode = 256;


        /*
         * ── LZW decompression ──
         * If curSym >= freeCode : KwKwK case — symbol not yet in dict.
         *                         Expand prevCode and append its first byte.
         * Else                  : symbol already in dict, expand normally.
         * After each symbol: if freeCode <= 4094 add new dictionary entry:
         *   new[freeCode] = { prefix: prevCode, suffix: firstByte }
         */
        while ((curSym = readCode()) != 4095)
        {
            int depth = 0;
            if (curSym >= freeCode)
            {
                // In the KwKwK case the sequence is the previous code's expansion plus its own
                // first byte, which is pushed first so that it ends up last.
                expandStack[depth++] = firstByte;
                depth = expandCode(depth, prevCode);
            }
            else
            {
                depth = expandCode(depth, curSym);
            }

            // The deepest stack slot holds the first byte of the sequence. That byte becomes the
            // suffix of the next dictionary entry.
            firstByte = expandStack[depth];
            while (true)
            {
                writeByte(expandStack[depth]);
                depth--;
                if (depth < 0) break;
            }

            // The dictionary stops at 4094 because 4095 marks end of stream. It is never reset.
            if (freeCode <= 4094)
            {
                prefixTable[freeCode] = prevCode;
                suffixTable[freeCode] = firstByte;
                freeCode++;
            }
            prevCode = curSym;
        }
    }

    /* ── expandCode ──
     * Unpack a dictionary code to push bytes onto the depth stack.
     * Iterates: while code > 0xFF push suffixTable[code], then code = prefixTable[code].
     * When done, code holds the base literal byte (0-255): push it, return depth.
     */
    private int expandCode(int depth, short code)
    {
        int iterations = 0;
        while (code > 255)
        {
            expandStack[depth++] = suffixTable[code];
            code = prefixTable[code];
            // Deeper chains can only come from a cycle in a malformed stream. This stops the whole
            // VM.
            if (iterations++ >= 4094)
            {
                /* Guard against malformed streams */
                System.exit(1);
            }
        }
        expandStack[depth] = code;
        return depth;
    }

    /* Read a 12-bit code from the compressed stream.
     * Accumulates bytes into bits until more than 24 bits are buffered, then
     * extracts the top 12 bits, shifts them off, and returns the value.
     */
    private short readCode() throws IOException
    {
        int n_byte = -1;
        // Bytes are buffered until more than 24 bits are held. At end of stream read() returns -1,
        // which sets every bit, so the next code is 4095 and decoding ends.
        while (bitCount <= 24)
        {
            n_byte = in.read();
            int shift = 24 - bitCount;
            bits |= n_byte << shift;
            bitCount += 8;
        }
        // For example, if bits is 0xABC12300, the code is 0xABC. The shift leaves 0x12300000.
        short code = (short)(bits >>> 20);   /* top 12 bits of the 32-bit accumulator */
        bits <<= 12;                               /* consume those 12 bits */
        bitCount -= 12;
        return code;
    }

    /* Write a single byte to the output stream */
    private void writeByte(int n_byte) throws IOException
    {
        out.write(n_byte);
    }
}
