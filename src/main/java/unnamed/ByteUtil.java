/*
 * Big-endian helpers that read and write 16- and 32-bit integers at an offset in a byte array,
 * plus two stream helpers: one reads a length-prefixed string of two-byte chars, the other
 * collects a stream into a byte array. The methods share no state, and none checks bounds.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteUtil {

    public static short readShort(byte[] buf, int offset) {
        // Masking with 255 stops sign extension, so bytes 0xFF,0x01 give 0xFF01, which the short
        // cast turns into -255.
        int value = (buf[offset] & 255) << 8 | buf[offset + 1] & 255;
        return (short) value;
    }

    public static void writeShort(byte[] buf, int offset, short val) {
        // High byte goes first; offset and offset + 1 must both be inside the array.
        buf[offset] = (byte) (val >> 8 & 255);
        buf[offset + 1] = (byte) (val & 255);
    }

    public static int readInt(byte[] buf, int offset) {
        return (buf[offset] & 255) << 24 | (buf[offset + 1] & 255) << 16 | (buf[offset + 2] & 255) << 8
                | buf[offset + 3] & 255;
    }

    public static void writeInt(byte[] buf, int offset, int val) {
        buf[offset] = (byte) (val >> 24 & 255);
        buf[offset + 1] = (byte) (val >> 16 & 255);
        buf[offset + 2] = (byte) (val >> 8 & 255);
        buf[offset + 3] = (byte) (val & 255);
    }

    // length is one byte, or two when the high bit of the first is set
    public static String readString(DataInputStream input) throws IOException {
        // readByte is signed, so a first byte of 0x81 arrives as a negative int, but its 0x80 bit
        // still tests set.
        int length = input.readByte();
        if ((length & 0x80) != 0) {
            // Bytes 0x81,0x02 give (1 << 8) + 2 = 258 chars, so the longest string is 32767 chars.
            length = ((length & 0x7F) << 8) + (input.readByte() & 0xFF);
        }

        char[] chars = new char[length];
        // Each char takes two bytes, high byte first, so the string uses 2 * length bytes after
        // the prefix.
        for (int i = 0; i < length; ++i)
            chars[i] = input.readChar();
        return new String(chars);
    }

    public static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int read = 0;
        int total = 0;
        byte[] buffer = new byte[256];
        // Reads in 256-byte pieces until read returns -1 at end of stream.
        while ((read = input.read(buffer)) != -1) {
            total += read;
            output.write(buffer, 0, read);
        }
        byte[] result = output.toByteArray();
        output.close();
        return result;
    }

}
