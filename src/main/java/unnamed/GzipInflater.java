/*
 * Decompresses a complete GZIP member held in a byte array. inflate checks and skips the header,
 * then sizes the output from the size stored in the trailer. It then loops over DEFLATE blocks:
 * stored blocks are copied inline, while Huffman blocks go through inflateFixed or inflateDynamic.
 * Those build tree tables with buildTable and decode symbols with inflateBlock. Every method
 * shares the static cursor fields, so inflate is synchronized and resets them all in its finally
 * block.
 */
package unnamed;

import java.io.IOException;

/**
 * Decompresses GZIP data using the DEFLATE algorithm with fixed and dynamic
 * Huffman tables.
 */
public final class GzipInflater {
    private static byte[] input;
    private static int inPos;
    /**
     * bitBuf holds the current input byte, and bitCount is how many of its low bits are used up; 0
     * means the next bit comes from input[inPos].
     */
    private static int bitBuf;
    private static int bitCount;
    /**
     * Sized exactly from the trailer, so a stream that writes more than it declares runs past the
     * end and throws.
     */
    private static byte[] output;
    private static int outPos;

    /**
     * Indexed by length symbol minus 257 and by distance symbol; codeOrder is the order in which
     * dynamic headers send code-length code lengths.
     */
    private static byte[] lengthExtra;
    private static short[] lengthBase;
    private static byte[] distExtra;
    private static short[] distBase;
    private static byte[] codeOrder;

    /**
     * Inflates a GZIP-compressed byte array and returns the uncompressed
     * bytes. Static state is cleared before returning.
     *
     * @param compressed the GZIP-compressed data
     * @return the decompressed data
     * @throws IOException if the data does not appear to be a valid GZIP stream
     */
    public static synchronized byte[] inflate(byte[] compressed)
            throws IOException {
        try {
            input = compressed;

            // Read LSB first, the bytes 0x1f 0x8b give 0x8b1f, and 8 is the deflate method byte.
            if (readBits(16) != 0x8b1f || readBits(8) != 8) {
                throw new IOException("Invalid GZIP format");
            }

            int flags = readBits(8);
            // Exactly 32 bits have been read so bitCount is 0, which lets inPos skip whole bytes
            // directly.
            inPos += 6; // skip mtime, xfl, os

            if ((flags & 0x04) != 0) {
                inPos += readBits(16);
            }
            if ((flags & 0x08) != 0) {
                while (input[inPos++] != 0) {
                }
            }
            if ((flags & 0x10) != 0) {
                while (input[inPos++] != 0) {
                }
            }
            if ((flags & 0x02) != 0) {
                inPos += 2;
            }

            // The last four bytes hold the uncompressed size little-endian, e.g. bytes 10 27 00 00
            // give 10000; a set top bit makes size negative.
            int pos = inPos;
            inPos = input.length - 4;
            int size = readBits(16) | (readBits(16) << 16);
            // DEFLATE cannot expand a byte of input into more than 1032
            // bytes of output
            if (size < 0 || size > input.length * 1032L) {
                throw new IOException("Invalid GZIP size");
            }
            output = new byte[size];
            // The trailer reads consumed 32 bits, leaving bitCount at 0, so the first block header
            // starts on a byte boundary at pos.
            inPos = pos;

            lengthExtra = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2,
                    2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99 };
            lengthBase = new short[]{ 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17,
                    19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163,
                    195, 227, 258, 0, 0 };
            distExtra = new byte[]{ 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6,
                    6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
            distBase = new short[]{ 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65,
                    97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073,
                    4097, 6145, 8193, 12289, 16385, 24577 };
            codeOrder = new byte[]{ 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12,
                    3, 13, 2, 14, 1, 15 };

            int finalBlock;
            do {
                finalBlock = readBits(1);
                int blockType = readBits(2);
                if (blockType == 0) {
                    // Drops the unused bits of the current byte so LEN is read from the next byte
                    // boundary.
                    bitCount = 0;
                    int len = readBits(16);
                    readBits(16); // skip complement
                    System.arraycopy(input, inPos, output, outPos, len);
                    inPos += len;
                    outPos += len;
                } else if (blockType == 1) {
                    inflateFixed();
                } else if (blockType == 2) {
                    inflateDynamic();
                } else {
                    throw new IOException("Invalid GZIP block");
                }
            } while (finalBlock == 0);

            return output;
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Invalid GZIP data");
        } finally {
            // Clearing lets the arrays be collected and makes the next call start at bit 0 of a
            // new stream.
            output = null;
            input = null;
            codeOrder = null;
            lengthExtra = null;
            lengthBase = null;
            distExtra = null;
            distBase = null;
            inPos = 0;
            outPos = 0;
            bitCount = 0;
            bitBuf = 0;
        }
    }

    /**
     * Uses the fixed DEFLATE code lengths and rebuilds both trees for each fixed block.
     */
    private static void inflateFixed() {
        byte[] lengths = new byte[0x120];
        for (int i = 0; i < 144; i++) {
            lengths[i] = 8;
        }
        for (int i = 144; i < 256; i++) {
            lengths[i] = 9;
        }
        for (int i = 256; i < 280; i++) {
            lengths[i] = 7;
        }
        for (int i = 280; i < 288; i++) {
            lengths[i] = 8;
        }

        int[] litTable = buildTable(lengths, 287);

        byte[] distLengths = new byte[32];
        for (int i = 0; i < distLengths.length; i++) {
            distLengths[i] = 5;
        }
        // Distance symbols 30 and 31 get codes but index past distBase, which ends as an
        // IOException.
        int[] distTable = buildTable(distLengths, 31);

        inflateBlock(litTable, distTable);
    }

    private static void inflateDynamic() {
        // These counts are the HLIT, HDIST and HCLEN header fields.
        int numLit = readBits(5) + 257;
        int numDist = readBits(5) + 1;
        int numCode = readBits(4) + 4;

        byte[] codeLengths = new byte[19];
        // Lengths arrive in codeOrder, and unsent entries stay 0 so those symbols get no code.
        for (int i = 0; i < numCode; i++) {
            codeLengths[codeOrder[i]] = (byte) readBits(3);
        }

        int[] codeTable = buildTable(codeLengths, 18);
        // Literal and distance lengths are decoded as one run, so a repeat code may span the two
        // tables; each table is then built from its own copy.
        byte[] allLengths = readCodeLengths(codeTable, numLit + numDist);
        byte[] lengths = new byte[numLit];
        System.arraycopy(allLengths, 0, lengths, 0, numLit);
        int[] litTable = buildTable(lengths, numLit - 1);
        lengths = new byte[numDist];
        System.arraycopy(allLengths, numLit, lengths, 0, numDist);
        int[] distTable = buildTable(lengths, numDist - 1);

        inflateBlock(litTable, distTable);
    }

    private static void inflateBlock(int[] litTable, int[] distTable) {
        int sym;
        // Values 0 to 255 are literals, 256 ends the block and anything above starts a
        // length/distance pair.
        while ((sym = decodeSymbol(litTable)) != 256) {
            if (sym > 256) {
                // length/distance copy
                sym -= 257;
                int length = lengthBase[sym];
                byte extra;
                if ((extra = lengthExtra[sym]) > 0) {
                    length += readBits(extra);
                }

                sym = decodeSymbol(distTable);
                int dist = distBase[sym];
                if ((extra = distExtra[sym]) > 0) {
                    dist += readBits(extra);
                }

                // Distance counts back from the current end of output, so one reaching before the
                // start gives a negative index and throws.
                int srcPos = outPos - dist;
                // A forward byte-by-byte copy lets overlapping matches repeat data, e.g. after "a"
                // a distance of 1 with length 4 writes "aaaa"; System.arraycopy copies as if
                // through a temporary buffer and would not.
                for (int i = 0; i < length; i++) {
                    output[outPos++] = output[srcPos + i];
                }
            } else {
                output[outPos++] = (byte) sym;
            }
        }
    }

    /** Reads count bits from the input, LSB first. */
    private static int readBits(int count) {
        // With bitCount 0 a fresh byte is loaded; otherwise the remaining 8 - bitCount bits of the
        // current byte become the low bits of result.
        int result =
                bitCount == 0 ? (bitBuf = input[inPos++] & 0xff)
                              : bitBuf >> bitCount;
        // Each further byte is shifted above the bits already gathered, e.g. bitCount 5 and count
        // 6 take 3 bits, then the next byte shifted by 3, leaving bitCount 11 & 7 = 3.
        for (int i = 8 - bitCount; i < count; i += 8) {
            bitBuf = input[inPos++] & 0xff;
            result |= bitBuf << i;
        }
        bitCount = (bitCount + count) & 7;
        return result & ((1 << count) - 1);
    }

    /**
     * Decodes a single Huffman symbol from the bit stream using the
     * given table.
     */
    private static int decodeSymbol(int[] table) {
        // node holds a table entry, not an index: when non-negative it packs the left child index
        // in the high 16 bits and the right child in the low 16. One bit per step is taken from
        // the low end of each byte, so codes are matched most significant bit first.
        int node = table[0];
        while (node >= 0) {
            if (bitCount == 0) {
                bitBuf = input[inPos++] & 0xff;
            }
            node = (bitBuf & (1 << bitCount)) == 0 ? table[node >> 16]
                                                   : table[node & 0xffff];
            bitCount = (bitCount + 1) & 7;
        }
        // A leaf entry has its sign bit set, so its low 16 bits hold the symbol.
        return node & 0xffff;
    }

    /** Builds a canonical Huffman decode table from code lengths. */
    private static int[] buildTable(byte[] codeLengths, int maxSymbol) {
        // Canonical codes: count the codes of each length, find the first code of each length,
        // then give consecutive codes in symbol order.
        int[] blCount = new int[17];
        for (int i = 0; i < codeLengths.length; i++) {
            blCount[codeLengths[i]]++;
        }
        int code = 0;
        blCount[0] = 0;
        int[] nextCode = new int[17];
        for (int bits = 1; bits <= 16; bits++) {
            // Addition binds tighter than the shift. For lengths {2,1,3,3}, nextCode[1..3] is 0, 2
            // and 6, so symbol 1 gets 0, symbol 0 gets 10, and symbols 2 and 3 get 110 and 111.
            nextCode[bits] = code = code + blCount[bits - 1] << 1;
        }

        // Index 0 is the root, and because the root is never a child, 0 in a child field means no
        // child yet.
        int[] result = new int[(maxSymbol << 1) + 16];
        int nextNode = 1;

        for (int i = 0; i <= maxSymbol; i++) {
            byte len;
            if ((len = codeLengths[i]) != 0) {
                int codeBits = nextCode[len]++;
                int node = 0;
                // The walk goes from the code's top bit down, creating internal nodes as needed.
                for (int b = len - 1; b >= 0; b--) {
                    int bit = codeBits & (1 << b), child;
                    if (bit == 0) {
                        // left (0) child
                        if ((child = result[node] >> 16) == 0) {
                            result[node] |= nextNode << 16;
                            child = nextNode;
                            nextNode++;
                        }
                        node = child;
                    } else {
                        // right (1) child
                        if ((child = result[node] & 0xffff) == 0) {
                            result[node] |= nextNode;
                            child = nextNode;
                            nextNode++;
                        }
                        node = child;
                    }
                }
                result[node] = i | 0x80000000;
            }
        }
        return result;
    }

    /**
     * Reads RLE-encoded code lengths from the bit stream using the
     * given code-length table.
     */
    private static byte[] readCodeLengths(int[] codeTable, int count) {
        byte[] result = new byte[count];
        int total = 0, prev = 0, prevLen = 0;

        while (total < count) {
            int sym = decodeSymbol(codeTable);
            // Code 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros and 18
            // writes 11 to 138 zeros.
            if (sym >= 16) {
                int repeat;
                // repeat previous length
                if (sym == 16) {
                    repeat = 3 + readBits(2);
                    sym = prevLen;
                }
                // zero lengths (short)
                else if (sym == 17) {
                    repeat = 3 + readBits(3);
                    sym = 0;
                }
                // zero lengths (long)
                else {
                    repeat = 11 + readBits(7);
                    sym = 0;
                }

                // A repeat that runs past count writes outside result and throws
                // IndexOutOfBoundsException, which inflate turns into an IOException.
                while (repeat-- > 0) {
                    result[total++] = (byte) sym;
                }
            } else if (sym != 0) {
                result[total++] = (byte) sym;
            } else {
                // The array starts zeroed, so a zero length only advances the position.
                total++;
            }
            // After 17 or 18 this becomes 0, so a following 16 repeats zeros.
            prevLen = sym;
        }

        return result;
    }
}
