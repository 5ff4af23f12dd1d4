/*
 * Tagged binary message that is either built by write calls or parsed from bytes. Every message
 * starts with a 6-byte header: type at 0, big-endian total length at 1 to 4 and field count at 5.
 * Fields follow, each a tag byte and then a big-endian value. Writers append to an in-memory
 * stream, and finish snapshots it into data and patches the header. Readers walk data from offset
 * 6 with readPos, so fields must be read back in the order they were written. Bodies whose length
 * word has a nonzero top byte are LZW-decoded first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Packet {
    /**
     * Six zero bytes written first, so that finish can patch the header in place.
     */
    private byte[] header;
    private long checksumState;
    private ByteArrayOutputStream buffer;
    public DataOutputStream output;
    public byte[] data;
    public boolean consumed;
    public int packetId;
    public byte type;
    public byte fieldCount;
    /**
     * True by default, so enqueue records every packet for timeout tracking unless a caller clears
     * the flag.
     */
    public boolean needsAck;
    private boolean finished;
    /**
     * Index in data of the next field's tag byte; 6 is the first byte after the header.
     */
    public int readPos;

    public static boolean usesProxy() {
        int proxyMode;
        // Proxy routing applies when the httpproxy setting is 0 or 2; any other value connects
        // directly.
        if (((proxyMode = GameVars.getInt("httpproxy")) == 0 || proxyMode == 2)) {
            return true;
        } else {
            return false;
        }
    }

    public static HttpConnection openConnection(String url, boolean useProxy) throws IOException {
        String proxy;
        if (useProxy) {
            proxy = "10.0.0.172:80";
        } else {
            proxy = null;
        }

        String target = url;
        String host = null;
        int slash;
        // route through the gateway and pass the real host in X-Online-Host
        if (proxy != null && (slash = url.indexOf('/', 7)) >= 0) {
            target = url.substring(0, 7) + proxy + url.substring(slash);
            host = url.substring(7, slash);
        }

        HttpConnection connection = (HttpConnection) Connector.open(target);
        if (host != null) {
            connection.setRequestProperty("X-Online-Host", host);
        }

        return connection;
    }

    /**
     * Folds count bytes into an unsigned big-endian value; bytes {1, 44} give 1*256 + 44 = 300.
     */
    public static long readBigEndian(byte[] bytes, int offset, int count) {
        long value = 0L;

        for(int index = 0; index < count; ++index) {
            value <<= 8;
            value |= bytes[offset + index] & 255;
        }

        return value;
    }

    /**
     * Stores the low 32 bits of length big-endian at indexes 1 to 4, the header's length slot; a
     * length of 300 becomes 0, 0, 1, 44.
     */
    private static void writeLength(int length, byte[] bytes, int offset, int count) {
        for(int index = 3; index >= 0; --index) {
            bytes[index + 1] = (byte)length;
            length >>= 8;
        }

    }

    /**
     * Creates an empty outgoing packet with type -1. The buffer already holds the 6 header bytes,
     * so the first field lands at offset 6.
     */
    public Packet() {
        this.header = new byte[]{0, 0, 0, 0, 0, 0};
        this.buffer = null;
        this.output = null;
        this.checksumState = 0L;
        this.needsAck = true;
        this.finished = false;
        this.type = -1;
        this.fieldCount = 0;
        this.readPos = 6;

        try {
            this.buffer = new ByteArrayOutputStream(10);
            this.output = new DataOutputStream(this.buffer);
            this.output.write(this.header);
        } catch (IOException e) {
        }

    }

    public Packet(byte type) {
        this();
        this.type = type;
    }

    /**
     * Parses a message already in memory. The length is the low 24 bits of lengthWord and counts
     * the header too; the copied bytes begin with the type.
     */
    public Packet(byte[] source, int offset, int lengthWord) {
        this.header = new byte[]{0, 0, 0, 0, 0, 0};
        this.buffer = null;
        this.output = null;
        this.checksumState = 0L;
        this.needsAck = true;
        this.finished = false;
        this.type = -1;
        this.fieldCount = 0;
        this.readPos = 6;
        // the top byte of the length word flags a compressed body
        boolean compressed = lengthWord >>> 24 != 0;
        int length = lengthWord & 16777215;
        this.data = new byte[length];
        System.arraycopy(source, offset, this.data, 0, length);
        this.type = this.data[0];
        if (compressed) {
            GameUtil.getTimeMillis();
            ByteArrayInputStream compressedIn = new ByteArrayInputStream(this.data);
            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            DataOutputStream decodedOut = new DataOutputStream(decoded);

            try {
                // Skips the 5 type-and-length bytes, writes the type and a zero length, then
                // decodes the rest. The length is patched below once the decoded size is known.
                compressedIn.skip(5L);
                decodedOut.writeByte(this.type);
                decodedOut.writeInt(0);
                new LzwDecoder(compressedIn, decoded).decode();
                this.data = decoded.toByteArray();
            } catch (IOException e) {
            } finally {
                try {
                    decodedOut.close();
                } catch (IOException e) {
                }

                try {
                    compressedIn.close();
                } catch (IOException e) {
                }

            }

            this.data[0] = this.type;
            writeLength(this.data.length, this.data, 1, 4);
            GameUtil.getTimeMillis();
        }

        // The field count comes from byte 5, which in the compressed case is the first decoded
        // byte.
        this.fieldCount = this.data[5];
    }

    /**
     * Reads one message from a stream: a type byte, then a length word whose low 24 bits give the
     * total length including the 5 type-and-length bytes. A length above 100000 is rejected. Every
     * failure, including end of stream, is rethrown unchecked, and this is how HttpChannel's read
     * loop stops.
     */
    public Packet(DataInputStream input) {
        this.header = new byte[]{0, 0, 0, 0, 0, 0};
        this.buffer = null;
        this.output = null;
        this.checksumState = 0L;
        this.needsAck = true;
        this.finished = false;
        this.type = -1;
        this.fieldCount = 0;
        this.readPos = 6;

        try {
            this.type = input.readByte();
            int lengthWord = input.readInt();
            boolean compressed = lengthWord >>> 24 != 0;
            int length;
            if ((length = lengthWord & 16777215) < 0 || length > 100000) {
                throw new Exception("Invalid packet: too large segment");
            }

            if (compressed) {
                GameUtil.getTimeMillis();
                ByteArrayOutputStream decoded = new ByteArrayOutputStream();
                DataOutputStream decodedOut = new DataOutputStream(decoded);

                try {
                    decodedOut.writeByte(this.type);
                    decodedOut.writeInt(0);
                    // The decoder reads from the stream itself. The length stored in the header is
                    // the decoded size, written below.
                    new LzwDecoder(input, decoded).decode();
                    this.data = decoded.toByteArray();
                } finally {
                    try {
                        decodedOut.close();
                    } catch (IOException e) {
                    }

                }

                this.fieldCount = this.data[5];
                this.data[0] = this.type;
                writeLength(this.data.length, this.data, 1, 4);
                GameUtil.getTimeMillis();
                return;
            }

            this.data = new byte[length];

            try {
                // Only length - 5 bytes follow on the wire; slots 0 to 4 are filled below from the
                // type and length already read. A 12-byte message reads 7 more bytes.
                input.readFully(this.data, 5, length - 5);
            } catch (EOFException e) {
                throw new Exception("\u6570\u636e\u9a8c\u8bc1\u9519\u8bef!");
            }

            this.fieldCount = this.data[5];
            this.data[0] = this.type;
            writeLength(length, this.data, 1, 4);
            return;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Each writer emits its tag byte, here 1, then the value, and bumps fieldCount. fieldCount is
     * a byte and ends up in header byte 5.
     */
    public final void writeBoolean(boolean value) throws IOException {
        this.output.writeByte(1);
        this.output.writeByte(value ? 1 : 0);
        ++this.fieldCount;
    }

    public final void writeByte(byte value) throws IOException {
        this.output.writeByte(2);
        this.output.writeByte(value);
        ++this.fieldCount;
    }

    /**
     * Tag 4, then four bytes from high to low. writeByte keeps only the low 8 bits of each shifted
     * value, so 300 is sent as 0, 0, 1, 44.
     */
    public final void writeInt(int value) throws IOException {
        this.output.writeByte(4);
        this.output.writeByte(value >> 24);
        this.output.writeByte(value >> 16);
        this.output.writeByte(value >> 8);
        this.output.writeByte(value);
        ++this.fieldCount;
    }

    public final void writeShort(short value) throws IOException {
        this.output.writeByte(6);
        this.output.writeByte(value >> 8);
        this.output.writeByte(value);
        ++this.fieldCount;
    }

    /**
     * Tag 7, then DataOutputStream's modified UTF-8 with its 2-byte length prefix; null is sent as
     * an empty string.
     */
    public final void writeString(String value) throws IOException {
        this.output.writeByte(7);
        this.output.writeUTF(value == null ? "" : value);
        ++this.fieldCount;
    }

    /**
     * The array writers share one shape: tag, 2-byte element count, then the elements. Null is
     * written as count 0, and a count above 65535 keeps only its low 16 bits.
     */
    public final void writeBooleanArray(boolean[] values) throws IOException {
        this.output.writeByte(17);
        if (values == null) {
            this.output.writeByte(0);
            this.output.writeByte(0);
        } else {
            this.output.writeByte(values.length >> 8);
            this.output.writeByte(values.length);

            for(int index = 0; index < values.length; ++index) {
                this.output.writeByte(values[index] ? 1 : 0);
            }
        }

        ++this.fieldCount;
    }

    public final void writeByteArray(byte[] values) throws IOException {
        this.output.writeByte(18);
        if (values == null) {
            this.output.writeByte(0);
            this.output.writeByte(0);
        } else {
            this.output.writeByte(values.length >> 8);
            this.output.writeByte(values.length);

            for(int index = 0; index < values.length; ++index) {
                this.output.writeByte(values[index]);
            }
        }

        ++this.fieldCount;
    }

    public final void writeIntArray(int[] values) throws IOException {
        this.output.writeByte(20);
        if (values == null) {
            this.output.writeByte(0);
            this.output.writeByte(0);
        } else {
            this.output.writeByte(values.length >> 8);
            this.output.writeByte(values.length);

            for(int index = 0; index < values.length; ++index) {
                this.output.writeByte(values[index] >> 24);
                this.output.writeByte(values[index] >> 16);
                this.output.writeByte(values[index] >> 8);
                this.output.writeByte(values[index]);
            }
        }

        ++this.fieldCount;
    }

    public final void writeShortArray(short[] values) throws IOException {
        this.output.writeByte(22);
        if (values == null) {
            this.output.writeByte(0);
            this.output.writeByte(0);
        } else {
            this.output.writeByte(values.length >> 8);
            this.output.writeByte(values.length);

            for(int index = 0; index < values.length; ++index) {
                this.output.writeByte(values[index] >> 8);
                this.output.writeByte(values[index]);
            }
        }

        ++this.fieldCount;
    }

    public final void writeStringArray(String[] values) throws IOException {
        this.output.writeByte(23);
        if (values == null) {
            this.output.writeByte(0);
            this.output.writeByte(0);
        } else {
            this.output.writeByte(values.length >> 8);
            this.output.writeByte(values.length);

            for(int index = 0; index < values.length; ++index) {
                this.output.writeUTF(values[index] == null ? "" : values[index]);
            }
        }

        ++this.fieldCount;
    }

    /**
     * Runs once; later calls do nothing. It copies the buffer into data and writes the type, field
     * count and final length into the header. Afterwards output is null, so any further write
     * throws NullPointerException.
     */
    public final void finish() {
        if (!this.finished && this.output != null) {
            this.finished = true;

            try {
                this.output.flush();
            } catch (Exception e) {
            }

            this.data = this.buffer.toByteArray();

            try {
                this.output.close();
            } catch (IOException e) {
            }

            this.buffer = null;
            this.output = null;
            this.data[0] = this.type;
            this.data[5] = this.fieldCount;
            writeLength(this.data.length, this.data, 1, 4);
        }
    }

    /**
     * Lets a parsed packet be read again from its first field.
     */
    public final void resetReadPos() {
        this.readPos = 6;
    }

    /**
     * Skips the tag byte without checking it; the low bit of the value byte decides the result.
     */
    public final boolean readBoolean() {
        this.readPos += 2;
        if((this.data[this.readPos - 1] & 1) == 1) {
            return true;
        }

        return false;
    }

    public final byte readByte() {
        this.readPos += 2;
        return this.data[this.readPos - 1];
    }

    /**
     * readPos first moves past the tag and value, 5 bytes, and the 4 bytes just before the new
     * position are decoded. As with every reader, the caller must match the written field order.
     */
    public final int readInt() {
        this.readPos += 5;
        return (int)readBigEndian(this.data, this.readPos - 4, 4);
    }

    public final short readShort() {
        this.readPos += 3;
        return (short)readBigEndian(this.data, this.readPos - 2, 2);
    }

    /**
     * The tag chooses the encoding: 7 means modified UTF-8, and any other tag means the 2-byte
     * character form.
     */
    public final String readString() {
        byte tag = this.data[this.readPos];
        ++this.readPos;
        return this.decodeString(tag);
    }

    private String decodeString(byte tag) {
        try {
            // For a 2-byte prefix L, length is L + 2, the span readUTF consumes including the
            // prefix; the tag-7 case therefore advances readPos by L + 2.
            int length = (int)readBigEndian(this.data, this.readPos, 2) + 2;
            int start = this.readPos;
            this.readPos += length;
            if(tag == 7) {
                return new DataInputStream(new ByteArrayInputStream(this.data, start, length)).readUTF();
            }

            // otherwise the text is stored as little-endian UTF-16 code units
            this.readPos += 2;
            int charCount;
            if((charCount = (length - 4) / 2) == 0) {
                return "";
            }

            char[] chars = new char[charCount];
            int index = 0;
            int pos = start + 4;
            while(index < charCount) {
                chars[index] = (char)((this.data[pos] & 255) + ((this.data[pos + 1] & 255) << 8));
                ++index;
                pos += 2;
            }

            return new String(chars);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each array reader skips the tag, reads a 2-byte count and then that many elements, leaving
     * readPos on the next field's tag.
     */
    public final boolean[] readBooleanArray() {
        ++this.readPos;
        int count = (int)readBigEndian(this.data, this.readPos, 2);
        this.readPos += 2;
        boolean[] values = new boolean[count];

        for(int index = 0; index < count; ++index) {
            values[index] = (this.data[this.readPos++] & 1) == 1;
        }

        return values;
    }

    public final byte[] readByteArray() {
        ++this.readPos;
        int count = (int)readBigEndian(this.data, this.readPos, 2);
        this.readPos += 2;
        byte[] values = new byte[count];
        System.arraycopy(this.data, this.readPos, values, 0, count);
        this.readPos += count;
        return values;
    }

    public final int[] readIntArray() {
        ++this.readPos;
        int count = (int)readBigEndian(this.data, this.readPos, 2);
        this.readPos += 2;
        int[] values = new int[count];

        // readPos steps 4 per element in the loop update, and each int is assembled high byte
        // first.
        for(int index = 0; index < count; this.readPos += 4) {
            values[index] = (this.data[this.readPos] & 255) << 24 | (this.data[this.readPos + 1] & 255) << 16 | (this.data[this.readPos + 2] & 255) << 8 | this.data[this.readPos + 3] & 255;
            ++index;
        }

        return values;
    }

    public final short[] readShortArray() {
        ++this.readPos;
        int count = (int)readBigEndian(this.data, this.readPos, 2);
        this.readPos += 2;
        short[] values = new short[count];

        for(int index = 0; index < count; this.readPos += 2) {
            values[index] = (short)((this.data[this.readPos] & 255) << 8 | this.data[this.readPos + 1] & 255);
            ++index;
        }

        return values;
    }

    public final String[] readStringArray() {
        // The element encoding comes from the array tag minus 16: 23 gives 7 and so modified
        // UTF-8, and other tags give the 2-byte form.
        byte tag = (byte)((this.data[this.readPos]) - 16);
        ++this.readPos;
        int count = (int)readBigEndian(this.data, this.readPos, 2);
        this.readPos += 2;
        String[] values = new String[count];

        for(int index = 0; index < count; ++index) {
            values[index] = this.decodeString(tag);
        }

        return values;
    }

    /**
     * A packet equals only the very same instance.
     */
    public final boolean equals(Object other) {
        if(other != null && other instanceof Packet) {
            if(this == other) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
