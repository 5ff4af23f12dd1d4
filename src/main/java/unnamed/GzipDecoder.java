/*
 * Inflates an in-memory GZIP stream in one call. inflate checks the header and skips its optional
 * fields, then sizes the output from the stream's trailing length field. It then decodes DEFLATE
 * blocks until the final-block bit, using stored, fixed or dynamic block decoders. All decoder
 * state lives in static fields shared by the private helpers, so inflate is synchronized and
 * clears that state in its finally block. Huffman codes are decoded from int arrays built by
 * buildTree and walked bit by bit by decodeSymbol.
 */
package unnamed;

import java.io.IOException;

/**
 * Decodes a complete GZIP (DEFLATE) stream held in memory.
 */
public class GzipDecoder {
        /**
         * Input buffer and the index of the next unread byte.
         */
        private static byte[] input;
        private static int inPos;
        /**
         * bitBuffer holds the current input byte; bitCount is how many of its low bits were
         * already used, so 0 means the next read loads a fresh byte.
         */
        private static int bitBuffer;
        private static int bitCount;
        /**
         * Output buffer sized from the trailer and the next write index in it.
         */
        private static byte[] output;
        private static int outPos;
        /**
         * Length and distance tables indexed by symbol minus 257 and by distance symbol; they
         * exist only during one inflate call.
         */
        private static byte[] lengthExtraBits;
        private static short[] lengthBase;
        private static byte[] distExtraBits;
        private static short[] distBase;
        private static byte[] codeLengthOrder;

    synchronized public static byte[] inflate(byte[] data)
            throws IOException {

        try{
            input = data;
            int savedPos;
            int gzipFlags;
            // The little-endian magic bytes 0x1f 0x8b read as one 16-bit value, followed by
            // compression method 8 (DEFLATE).
            if ((readBits(16) != 35615) || (readBits(8) != 8))
                throw new IOException("Invalid GZIP format");
            gzipFlags = readBits(8);
            // Skips the four-byte modification time and the two bytes for extra flags and OS.
            inPos += 6;
            // FEXTRA: the two-byte length is read, then that many bytes are skipped.
            if ((gzipFlags & 4) != 0)
				inPos += readBits(16);
			// FNAME and, below, FCOMMENT are zero-terminated strings; an empty one ends at its
			// first byte.
			if (((gzipFlags & 8) != 0)
                    && (input[inPos++] != 0))
				while (input[inPos++] != 0);
			if (((gzipFlags & 16) != 0)
                    && (input[inPos++] != 0))
				while (input[inPos++] != 0);
			// FHCRC: skips the two-byte header checksum.
			if ((gzipFlags & 2) != 0)
				inPos += 2;
			savedPos = inPos;
            // The uncompressed size is stored in the last four bytes of the stream
            inPos = input.length - 4;
            // ISIZE is read as two little-endian halves; a value with the top bit set becomes
            // negative and is rejected.
            int size = readBits(16);
			size |= readBits(16) << 16;
            // DEFLATE cannot expand data by more than 1032:1
            if ((size < 0) || (size > (long) input.length * 1032))
                throw new IOException("Invalid GZIP format");
            output = new byte[size];
            inPos = savedPos;


                lengthExtraBits = new byte[]{
                        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
                        4, 4, 4, 4, 5, 5, 5, 5, 0, (byte) 'c', (byte) 'c'};

                lengthBase = new short[]{
                        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35,
                        43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};

                distExtraBits = new byte[]{
                        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8,
                        9, 9, 10, 10, 11, 11, 12, 12, 13, 13};

                distBase = new short[]{
                        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
                        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145,
                        8193, 12289, 16385, 24577};

                codeLengthOrder = new byte[]{
                        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14,
                        1, 15};
			// Each block header is one final-block bit then a two-bit type; blocks are decoded
			// until a block carries the final bit.
			boolean lastBlock=false;
             do {
                lastBlock = readBits(1) != 0;
                switch (readBits(2)) {
                case 0: // Stored block
                    storedBlock();
                    break;

                case 1: // Compressed block with fixed Huffman codes
                    fixedBlock();
                    break;

                case 2: // Compressed block with dynamic Huffman codes
                    dynamicBlock();
                    break;

                default:
                    throw new IOException("Invalid GZIP block");
                }
			} while (!lastBlock);
			return output;
        } finally{
            input = null;
            inPos = 0;
            bitBuffer = 0;
            bitCount = 0;
            output = null;
            outPos = 0;
            lengthExtraBits = null;
            lengthBase = null;
            distExtraBits = null;
            distBase = null;
            codeLengthOrder = null;
        }
    }
    private static void storedBlock(){
		// Stored blocks begin on a byte boundary, so the unread bits of the current byte are
		// discarded.
		bitCount = 0;
		int len = readBits(16);
		// skip the ones' complement of the length
		readBits(16);
		// Copies len raw bytes straight from input to output.
		System.arraycopy(input, inPos, output, outPos, len);
		inPos += len;
		outPos += len;
	}

    private static void fixedBlock(){
		// Fixed code lengths defined by DEFLATE: symbols 0-143 use 8 bits, 144-255 use 9, 256-279
		// use 7 and 280-287 use 8.
		byte[] literLen = new byte[288];
		int[] litTree = null, distTree = null;

		for (int x = 0; x < 144; x++)
			literLen[x] = 8;
		for (int x = 144; x < 256; x++)
			literLen[x] = 9;
		for (int x = 256; x < 280; x++)
			literLen[x] = 7;
		for (int x = 280; x < 288; x++)
			literLen[x] = 8;

		litTree = buildTree(literLen, 287);


		// All 32 fixed distance codes are 5 bits long.
		byte[] distLen = new byte[32];
		for (int x = 0; x < distLen.length; x++)
			distLen[x] = 5;
		distTree = buildTree(distLen, 31);

		decodeBlock(litTree, distTree);
	}
    private static void dynamicBlock(){
		int[] codeTree =null, distTree =null;
		// Header counts: 257-288 literal/length codes, 1-32 distance codes and 4-19 code-length
		// codes.
		int ll_num = 257 + readBits(5);
		int dist_num = 1 + readBits(5);
		int cl_num = 4 + readBits(4);

		// Code-length code lengths arrive in the permuted order of codeLengthOrder; codes not sent
		// stay 0 and get no tree entry.
		byte[] codeLenLengths = new byte[19];
		for (int x = 0; x < cl_num; x++)
			codeLenLengths[codeLengthOrder[x]] = (byte) readBits(3);


		codeTree =  buildTree(codeLenLengths, 18);

		// both code length sets are read as one sequence with the same code length tree
		byte[] allLen = readCodeLengths(codeTree, ll_num + dist_num);
		byte[] literLen = new byte[ll_num];
		System.arraycopy(allLen, 0, literLen, 0, ll_num);
		int[] litTree =  buildTree(literLen, ll_num - 1);

		byte[] distLen = new byte[dist_num];
		System.arraycopy(allLen, ll_num, distLen, 0, dist_num);
		distTree =  buildTree(distLen, dist_num - 1);

		decodeBlock(litTree, distTree);
	}

    /**
     * Decodes symbols until end-of-block (256). Symbols below 256 are literal bytes; above 256
     * they start a back-reference.
     */
    private static void decodeBlock(int[] litLenTree, int[] distTree){
        int symbol;
		int srcPos = 0;
		while(true) {
            symbol = decodeSymbol(litLenTree);
            if(symbol == 256) break;
			if (symbol > 256) {
				// rep is symbol minus 257: symbol 265 gives rep 8, base length 11 plus one extra
				// bit, so 11 or 12.
				int rep = symbol - (127 * 2 + 3);
				int repLen = lengthBase[rep];
				byte extraNum;
                if ((extraNum = lengthExtraBits[rep]) > 0)
                    repLen += readBits(extraNum);
				int distSymbol = decodeSymbol(distTree);
				int repDist = distBase[distSymbol];
                if ((extraNum = distExtraBits[distSymbol]) > 0)
                    repDist += readBits(extraNum);
				// Distance symbol 4 gives base 5 plus one extra bit, so the copy starts 5 or 6
				// bytes back.
				srcPos = outPos - repDist;
				// Copying one byte at a time lets the copy overlap its own output, so distance 1
				// with length 5 repeats the last byte five times.
				for (rep = 0; rep < repLen; rep++)
					output[outPos++] = output[srcPos + rep];
			}
			else
				{output[outPos++] = (byte) symbol;}

		}
    }
    /**
     * Returns the next bitNumber bits LSB-first. For example, with bitCount 5 a 6-bit read takes
     * the top 3 bits of bitBuffer, loads one more byte shifted left by 3, leaves bitCount at 3 and
     * masks the result to 63.
     */
    private static int readBits(int bitNumber){
        int retInt;
        if (bitCount == 0) {
			retInt = input[inPos++] & 255;
			bitBuffer = retInt;
		} else
			retInt = bitBuffer >> bitCount;
		for (int x = 8-bitCount; x < bitNumber; x += 8)
			retInt |= (bitBuffer = (input[inPos++] & 255)) << x;
		bitCount = (bitCount + bitNumber) & 7;
		return retInt & ((1 << bitNumber) - 1);
	}

    // Walks the tree one bit at a time until a leaf (negative entry) is reached
    private static int decodeSymbol(int[] array){
        // Starts at the root entry; each inner node is left by the current bit until a negative
        // leaf is found, and its low 16 bits give the symbol.
        int  symbol = array[0];
         while (symbol >= 0){
			if (bitCount == 0)
				bitBuffer = input[inPos++] & 255;
			symbol = ((bitBuffer & (1 << bitCount)) == 0) ? array[symbol >> 16] : array[symbol & 65535];
			bitCount = (bitCount + 1) & 7;
		}
        return symbol & 65535;
    }
    // Inner nodes keep the 0-branch child in the high 16 bits and the 1-branch child
    // in the low 16 bits; leaves have the sign bit set and hold the symbol.
    private static int[] buildTree(byte[] codeLengths, int maxSymbol){

          // Canonical Huffman assignment: count codes per length, derive the first code of each
          // length, then give codes in symbol order. Lengths {2,1,3,3} give codes 10, 0, 110 and
          // 111.
          int[] bl_count = new int[17];
          for(int i=0; i<codeLengths.length; i++)
             bl_count[codeLengths[i]]++;
          int code = 0;
          // Unused symbols (length 0) must not shift the first codes of real lengths.
          bl_count[0] = 0;
          int[] next_code = new int[17];
          for(int i=1; i<=16; i++)
             next_code[i] = code = (code+bl_count[i-1]) << 1;
          // Slot 0 is the root and new nodes are taken from pos starting at 1, so a child index of
          // 0 can mean "not yet created".
          int[] array = new int[maxSymbol*2+16];
          int pos = 1;

          for(int i=0; i <= maxSymbol; i++) {

             int len = codeLengths[i];
             if (len != 0) {

                code = next_code[len];
                next_code[len]++;

                int node = 0;
				// Inserts the code most significant bit first, creating inner nodes on the way, so
				// decodeSymbol's reading order matches.
				for(int j=len-1; j>=0; j--){
					int bit = code & (1 << j);
					int nodeValue = array[node];
					if (bit == 0) {
						int child = nodeValue >> 16;
						if (child == 0) {
							nodeValue |= (pos << 16);
							array[node] = nodeValue;
							node = pos++;
						} else
							node = child;
					} else {
						int child = nodeValue & 65535;
						if (child == 0) {
							nodeValue |= pos;
							array[node] = nodeValue;
							node = pos++;
						} else
							node = child;
					}
				}
			   // Leaf value is Integer.MIN_VALUE plus the symbol, which keeps the sign bit set.
			   array[node] = -2147483648+i;
             }
          }
          return array;
       }
    /**
     * Reads numCodes lengths. Symbols 0-15 are literal lengths, 16 repeats the previous length 3-6
     * times, 17 writes 3-10 zeros and 18 writes 11-138 zeros.
     */
    private static byte[] readCodeLengths(int[] clTree, int numCodes){
        int lastVal;
             byte[] codeLengths = new byte[numCodes];
            int bytePos = 0, prevCode = 0;
            while (bytePos < numCodes){
			     lastVal= decodeSymbol(clTree);
				int repeat = 0,arrVal;
				if (lastVal < 16) {
					arrVal = lastVal;
                    codeLengths[bytePos++] = (byte) lastVal;
				} else if (lastVal == 16) {
                    repeat = 3 + readBits(2);
					arrVal = prevCode;
				} else if (lastVal == 17) {
                    repeat = 3 + readBits(3);
					arrVal = 0;
                } else {
                    repeat = 11 + readBits(7);
					arrVal = 0;
                }
				// Remembers the value just written so that a following symbol 16 can repeat it.
				prevCode = arrVal;
				while (repeat-- > 0)
					codeLengths[bytePos++] = (byte) arrVal;
            }
            return codeLengths;
       }
}
