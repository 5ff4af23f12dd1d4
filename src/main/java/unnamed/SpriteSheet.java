/*
 * Parses a packed binary animation sheet and draws it through FrameSet objects. The data holds
 * command lists, where each packed int places one frame image at an offset with an effect. It also
 * holds parts, which are timed sequences of command lists, each with its own offset and duration.
 * Both are flattened into one int array plus a start and count per entry. drawPart picks the entry
 * active at a time position and hands it to drawCommands, which unpacks each command and draws it.
 * Frames can be filled in later through setFrame; bounds need frame sizes, so they are computed
 * only once every frame slot is set, and getBoundsOf depends on that.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteSheet {

    /**
     * Two-bit layout selector. A value of 0 picks the 3/8/3/9/9-bit command layout, and any other
     * value picks the 5/8/3/8/8-bit layout.
     */
    private byte format;
    private FrameSet[] frames;
    /**
     * All command lists laid end to end. List i starts at commandStarts[i] and has
     * commandCounts[i] words, with the count read unsigned.
     */
    private int[] commandData;
    private short[] commandStarts;
    private byte[] commandCounts;
    /**
     * Each part word holds a command-list index in bits 24-31, signed 10-bit x and y offsets in
     * bits 14-23 and 4-13, and a duration in ticks in bits 0-3.
     */
    private int[] partData;
    private short[] partStarts;
    private byte[] partCounts;
    /**
     * Total duration of each part, summed from the low nibbles. It is stored in a byte and read
     * unsigned, so a sum above 255 wraps.
     */
    private byte[] partCycles;
    private String[] names;

    private boolean complete;
    /**
     * Four ints per part, x, y, width and height, filled by computeBounds.
     */
    private int[] boundsData = null;

    private int dataSize;

    /**
     * Loads a sprite sheet.
     * @param frames The frame modules to use. If this is null, missing frames are supplied later through setFrame.
     * @param data The sprite sheet resource.
     */
    public SpriteSheet(FrameSet[] frames, byte[] data) {
        this.frames = frames;
        try {
            // The top two bits of the first byte carry the format. The same byte is also the high
            // byte of the command count, which readHeader masks with 0x3FFF to drop those bits.
            format = (byte) ((data[0] >> 6) & 0x3);
            this.dataSize = data.length;
            readHeader(new DataInputStream(new ByteArrayInputStream(data)));
            if (complete) {
                computeBounds();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public int getDataSize() { return dataSize; }

    public String[] getMissingNames() {
        Vector missing = new Vector();
        for (int i = 0; i < names.length; i++) {
            // names and frames are parallel, so the frame for names[i] lives in frames[i].
            if (frames[i] == null) {
                missing.addElement(names[i]);
            }
        }
        String[] missingNames = new String[missing.size()];
        missing.copyInto(missingNames);
        return missingNames;
    }

    public String[] getNames() {
        return names;
    }

    public void setFrame(String name, FrameSet frame) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                // Only the first empty slot with a matching name is filled, so a name that appears
                // twice needs two calls.
                if (frames[i] == null) {
                    frames[i] = frame;
                    break;
                }
            }
        }
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] == null) {
                return;
            }
        }
        // This is reached only when no slot is null.
        complete = true;
        computeBounds();
    }

    public boolean isComplete() {
        return complete;
    }

    private void computeBounds() {
        int c = getPartCount();
        boundsData = new int[c * 4];
        for (int i = 0; i < c; i++) {
            int[] bounds = computePartBounds(i);
            // Converts the max corner into a size. For example, min (-4,-10) and max (12,6) give
            // width 16 and height 16.
            bounds[2] -= bounds[0];
            bounds[3] -= bounds[1];

            System.arraycopy(bounds, 0, this.boundsData, i * 4, 4);
        }
    }

    private void readHeader(DataInputStream in) throws IOException {
        // The stream order is: command count (low 14 bits of a short), the command lists, the part
        // count (an unsigned byte), the part lists, and then byte-counted UTF names.
        commandStarts = new short[in.readShort() & 0x3FFF];
        commandCounts = new byte[commandStarts.length];
        commandData = readCommands(in, commandStarts, commandCounts);

        partStarts = new short[in.readByte() & 0xFF];
        partCounts = new byte[partStarts.length];
        partData = readCommands(in, partStarts, partCounts);

        names = readStrings(in, true);
        // A caller-supplied frames array marks the sheet complete at once. Otherwise an empty
        // array sized to the name list waits for setFrame.
        if (frames == null) {
            frames = new FrameSet[names.length];
        } else {
            complete = true;
        }
        computePartCycles();
    }

    private void computePartCycles() {
        partCycles = new byte[partStarts.length];
        for (int i = 0; i < partCycles.length; i++) {
            int start = partStarts[i];
            int count = partCounts[i] & 0xFF;
            int cycle = 0;
            for (int j = start; j < start + count; j++) {
                // For example, durations 3, 5 and 2 give a cycle of 10.
                cycle += partData[j] & 0xF;
            }
            partCycles[i] = (byte) cycle;
        }
    }

    /**
     * Reads a set of strings, counted by a byte if small, else by a short.
     */
    private static String[] readStrings(DataInputStream in, boolean small) throws IOException {
        int len;
        if (small) {
            len = in.readByte() & 0xFF;
        } else {
            len = in.readShort() & 0xFFFF;
        }
        String[] strs = new String[len];
        for (int i = 0; i < len; i++) {
            strs[i] = in.readUTF();
        }
        return strs;
    }

    private static int[] readCommands(DataInputStream in, short[] starts, byte[] counts) throws IOException {
        int len = starts.length;
        int total = 0;
        int[][] data = new int[len][];
        for (int i = 0; i < len; i++) {
            // Each list is an unsigned byte count followed by that many big-endian ints. Starts
            // record the running offset, so counts 2 and 3 give starts 0 and 2 and five words in
            // total.
            int count = in.readByte() & 0xFF;
            starts[i] = (short) total;
            counts[i] = (byte) count;
            data[i] = new int[count];
            for (int j = 0; j < count; j++) {
                data[i][j] = in.readInt();
            }
            total += count;
        }
        int[] flat = new int[total];
        int idx = 0;
        for (int i = 0; i < len; i++) {
            System.arraycopy(data[i], 0, flat, idx, data[i].length);
            idx += data[i].length;
        }
        return flat;
    }

    public void drawCommands(Graphics g, int cmdIndex, int x, int y) {
        int start = commandStarts[cmdIndex];
        int count = commandCounts[cmdIndex] & 0xFF;
        for (int i = start; i < start + count; i++) {
            int cmd = commandData[i];
            int frameIdx;
            int gfxIdx;
            int fx;
            int xOff2;
            int yOff2;
            if (format == 0) {
                // Format 0 uses frame index bits 29-31, image bits 21-28 and effect bits 18-20,
                // with signed 9-bit offsets, so a raw 300 becomes -212.
                frameIdx = (cmd >> 29) & 0x7;
                gfxIdx = (cmd >> 21) & 0xFF;
                fx = (cmd >> 18) & 0x7;
                xOff2 = (cmd >> 9) & 0x1FF;
                if (xOff2 > 255) {
                    xOff2 -= 512;
                }
                yOff2 = cmd & 0x1FF;
                if (yOff2 > 255) {
                    yOff2 -= 512;
                }
            } else {
                // The other format uses frame index bits 27-31, image bits 19-26 and effect bits
                // 16-18, with signed 8-bit offsets, so a raw 200 becomes -56.
                frameIdx = (cmd >> 27) & 0x1F;
                gfxIdx = (cmd >> 19) & 0xFF;
                fx = (cmd >> 16) & 0x7;
                xOff2 = (cmd >> 8) & 0xFF;
                if (xOff2 > 127) {
                    xOff2 -= 256;
                }
                yOff2 = cmd & 0xFF;
                if (yOff2 > 127) {
                    yOff2 -= 256;
                }
            }
            // 0x14 is Graphics.TOP|LEFT (16|4), so the offset gives the image's top-left corner.
            frames[frameIdx].draw(g, gfxIdx, x + xOff2, y + yOff2, fx, 0x14);
        }
    }

    public void drawPart(Graphics g, int partIndex, int pos, int x, int y) {
        int start = partStarts[partIndex];
        int count = partCounts[partIndex] & 0xFF;
        int frameOffset = 0;
        // The position wraps into the cycle. A part whose durations sum to zero makes this modulo
        // throw ArithmeticException.
        pos = pos % (partCycles[partIndex] & 0xFF);
        for (int i = start; i < start + count; i++) {
            int cmd = partData[i];
            int duration = cmd & 0xF;
            // Entries occupy consecutive tick ranges. With durations 3, 5 and 2, pos 4 falls in
            // the second entry (ticks 3-7). Only that one entry is drawn, and a zero-duration
            // entry is never drawn.
            if (pos >= frameOffset && pos < frameOffset + duration) {
                int cmdIndex = (cmd >> 24) & 0xFF;
                // Signed 10-bit offset, so a raw 1000 becomes -24.
                int xOff2 = (cmd >> 14) & 0x3FF;
                if (xOff2 > 511) {
                    xOff2 -= 1024;
                }
                int yOff2 = (cmd >> 4) & 0x3FF;
                if (yOff2 > 511) {
                    yOff2 -= 1024;
                }
                drawCommands(g, cmdIndex, x + xOff2, y + yOff2);
                break;
            }
            frameOffset += duration;
        }
    }

    public int getPartCycle(int partIndex) {
        return partCycles[partIndex] & 0xFF;
    }

    public int getPartCount() {
        return partStarts.length;
    }

    public int[] getBoundsOf(int partIndex) {
        int[] bounds = new int[4];
        // boundsData stays null until the sheet is complete. Shifting by 2 multiplies the index by
        // 4.
        System.arraycopy(this.boundsData, partIndex << 2, bounds, 0, 4);
        return bounds;
    }

    public int[] computePartBounds(int partIndex) {
        int start = partStarts[partIndex];
        int count = partCounts[partIndex] & 0xFF;
        // Returns min x, min y, max x and max y rather than a size. Every entry counts, whatever
        // its duration, and each is merged through TextUtil.unionRect.
        int[] bounds = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int i = start; i < start + count; i++) {
            int cmd = partData[i];
            int cmdIndex = (cmd >> 24) & 0xFF;
            int[] cmdBounds = computeCommandBounds(cmdIndex);
            int xOff = (cmd >> 14) & 0x3FF;
            if (xOff > 511) {
                xOff -= 1024;
            }
            int yOff = (cmd >> 4) & 0x3FF;
            if (yOff > 511) {
                yOff -= 1024;
            }
            cmdBounds[0] += xOff;
            cmdBounds[1] += yOff;
            cmdBounds[2] += xOff;
            cmdBounds[3] += yOff;
            TextUtil.unionRect(bounds, cmdBounds);
        }
        return bounds;
    }

    private int[] computeCommandBounds(int cmdIndex) {
        int start = commandStarts[cmdIndex];
        int count = commandCounts[cmdIndex] & 0xFF;
        int[] bounds = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int i = start; i < start + count; i++) {
            int cmd = commandData[i];
            int frameIdx;
            int gfxIdx;
            int fx;
            int xOff;
            int yOff;
            if (format == 0) {
                frameIdx = (cmd >> 29) & 0x7;
                gfxIdx = (cmd >> 21) & 0xFF;
                fx = (cmd >> 18) & 0x7;
                xOff = (cmd >> 9) & 0x1FF;
                if (xOff > 255) {
                    xOff -= 512;
                }
                yOff = cmd & 0x1FF;
                if (yOff > 255) {
                    yOff -= 512;
                }
            } else {
                frameIdx = (cmd >> 27) & 0x1F;
                gfxIdx = (cmd >> 19) & 0xFF;
                fx = (cmd >> 16) & 0x7;
                xOff = (cmd >> 8) & 0xFF;
                if (xOff > 127) {
                    xOff -= 256;
                }
                yOff = cmd & 0xFF;
                if (yOff > 127) {
                    yOff -= 256;
                }
            }
            // Reposition the pixel data relative to the origin.
            int anchor = 0x14;
            // Sizes come from the FrameSet, so every frame a command references must already be
            // set.
            int m_height = frames[frameIdx].getFrameHeight(gfxIdx);
            int m_width = frames[frameIdx].getFrameWidth(gfxIdx);
            // Effects 0-3 use width as horizontal size and height as vertical, and effects 4 and
            // above swap them. This must match how FrameSet.draw orients frames. With anchor 0x14
            // (TOP|LEFT) none of these shifts apply.
            if (fx < 4) {
                if ((anchor & Graphics.HCENTER) > 0) { //center horizontal on x-axis
                    xOff -= m_width / 2;
                } else if ((anchor & Graphics.RIGHT) > 0) { //right on x-axis
                    xOff -= m_width;
                }
                if ((anchor & Graphics.VCENTER) > 0) { //center vertical on y-axis
                    yOff -= m_height / 2;
                } else if ((anchor & Graphics.BOTTOM) > 0) { //bottom on y-axis
                    yOff -= m_height;
                }
            } else {
                if ((anchor & Graphics.HCENTER) > 0) { //center horizontal on x-axis
                    xOff -= m_height / 2;
                } else if ((anchor & Graphics.RIGHT) > 0) { //right on x-axis
                    xOff -= m_height;
                }
                if ((anchor & Graphics.VCENTER) > 0) { //center vertical on y-axis
                    yOff -= m_width / 2;
                } else if ((anchor & Graphics.BOTTOM) > 0) { //bottom on y-axis
                    yOff -= m_width;
                }
            }
            bounds[0] = Math.min(bounds[0], xOff);
            bounds[1] = Math.min(bounds[1], yOff);
            // For effects 4 and above, width and height swap. A 10-wide, 20-tall image with effect
            // 5 at (0,0) spans x 0-20 and y 0-10.
            bounds[2] = Math.max(bounds[2], xOff + (fx < 4 ? m_width : m_height));
            bounds[3] = Math.max(bounds[3], yOff + (fx < 4 ? m_height : m_width));
        }
        return bounds;
    }
}
