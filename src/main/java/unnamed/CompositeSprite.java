/*
 * Parses a packed byte blob into parts and cells and draws or measures them through a set of
 * SpriteFrames. A part is a list of packed attributes, each naming a frame set, a frame, a
 * transform and an x/y offset. A cell is a timed list of entries, each giving a part index, a
 * 10-bit signed x/y offset and a 4-bit duration. Frame sets are passed in or attached one by one
 * by name. Cell bounds are computed only once every slot in frames is filled, while paint picks
 * the one entry active at a tick and draws each attribute of its part.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CompositeSprite {
    // Selects how part attributes are bit-packed (taken from the top two bits of the data)
    private byte packingMode;
    /**
     * Indexed by the frame-set number unpacked from each part attribute; a slot stays null until a
     * frame set is passed in or attached for it.
     */
    public SpriteFrames[] frames;
    /**
     * Flattened attributes of all parts; part p uses partCounts[p] ints starting at
     * partOffsets[p].
     */
    private int[] partAttributes;
    private short[] partOffsets;
    private byte[] partCounts;
    /**
     * Flattened entries of all cells; bits 24-31 hold the part index, 14-23 the x offset, 4-13 the
     * y offset and 0-3 the duration in ticks.
     */
    private int[] cellEntries;
    public short[] cellOffsets;
    private byte[] cellCounts;
    /**
     * Sum of entry durations per cell, used as the modulus that loops the animation in paint.
     */
    private byte[] cellCycles;
    public String[] frameNames;
    public boolean allFramesLoaded;
    /**
     * Stays null until computeBounds runs, so getBounds needs every frame set present first.
     */
    private int[] bounds = null;
    public int dataLength;
    private boolean scaled;
    /**
     * Percentage applied to every offset when scaled is set; 100 leaves offsets unchanged.
     */
    private short scale;

    public CompositeSprite(SpriteFrames[] frames, byte[] data, boolean scaled, short scale) {
        this.scaled = scaled;
        if (scaled) {
            this.scale = scale;
        }

        this.frames = frames;

        try {
            // data[0] is sign-extended, but masking with 3 keeps just its top two bits; code only
            // tests this mode against zero.
            this.packingMode = (byte)(data[0] >> 6 & 3);
            this.dataLength = data.length;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // The part count is the low 14 bits of the first short, below the mode; the cell
            // count below is one unsigned byte, so at most 255 cells.
            this.partOffsets = new short[stream.readShort() & 16383];
            this.partCounts = new byte[this.partOffsets.length];
            this.partAttributes = readEntries(stream, this.partOffsets, this.partCounts);
            this.cellOffsets = new short[stream.readByte() & 255];
            this.cellCounts = new byte[this.cellOffsets.length];
            this.cellEntries = readEntries(stream, this.cellOffsets, this.cellCounts);
            // One name per frame set, in the same order as the frames array.
            this.frameNames = readStrings(stream, true);
            // Without frame sets, the array is sized by the names and left empty for attachFrame,
            // which computes bounds once it has filled every slot.
            if (this.frames == null) {
                this.frames = new SpriteFrames[this.frameNames.length];
            } else {
                this.allFramesLoaded = true;
            }

            this.computeCycles();
            if (this.allFramesLoaded) {
                this.computeBounds();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills only the first empty slot whose name matches, so repeated calls with one name fill
     * successive duplicate slots; a name that matches nothing changes no slot.
     */
    public final void attachFrame(String name, SpriteFrames frameSet) {
        int i;
        for (i = 0; i < this.frameNames.length; ++i) {
            if (this.frameNames[i].equals(name) && this.frames[i] == null) {
                this.frames[i] = frameSet;
                break;
            }
        }

        // Any slot still null means bounds cannot yet be measured.
        for (i = 0; i < this.frames.length; ++i) {
            if (this.frames[i] == null) {
                return;
            }
        }

        this.allFramesLoaded = true;
        this.computeBounds();
    }

    // Stores x, y, width and height of every cell, four ints per cell
    private void computeBounds() {
        int cellCount = this.cellOffsets.length;
        this.bounds = new int[cellCount << 2];

        for (int cell = 0; cell < cellCount; ++cell) {
            short firstEntry = this.cellOffsets[cell];
            int entryCount = this.cellCounts[cell] & 255;
            int[] cellRect = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};

            for (int entryIndex = firstEntry; entryIndex < firstEntry + entryCount; ++entryIndex) {
                int entry = this.cellEntries[entryIndex];
                // Unsigned shift, so part indexes run 0 to 255 with no sign.
                int part = entry >>> 24;
                short firstAttribute = this.partOffsets[part];
                int attributeCount = this.partCounts[part] & 255;
                int[] partRect = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};

                for (int attributeIndex = firstAttribute; attributeIndex < firstAttribute + attributeCount; ++attributeIndex) {
                    int attribute = this.partAttributes[attributeIndex];
                    int frameSet;
                    int frame;
                    int x;
                    int y;
                    // Mode 0: 3-bit frame set (bits 29-31), 8-bit frame (21-28), 9-bit signed x
                    // (9-17) and y (0-8), each in -256 to 255.
                    if (this.packingMode == 0) {
                        frameSet = attribute >> 29 & 7;
                        frame = attribute >> 21 & 255;
                        x = attribute >> 9 & 511;
                        if (x > 255) {
                            x -= 512;
                        }

                        y = attribute & 511;
                        if (y > 255) {
                            y -= 512;
                        }
                    } else {
                        // Any other mode: 5-bit frame set (bits 27-31), 8-bit frame (19-26), 8-bit
                        // signed x (8-15) and y (0-7), each in -128 to 127.
                        frameSet = attribute >> 27 & 31;
                        frame = attribute >> 19 & 255;
                        x = attribute >> 8 & 255;
                        if (x > 127) {
                            x -= 256;
                        }

                        y = attribute & 255;
                        if (y > 127) {
                            y -= 256;
                        }
                    }

                    int frameHeight = this.frames[frameSet].getFrameHeight(frame);
                    int frameWidth = this.frames[frameSet].getFrameWidth(frame);
                    if (this.scaled) {
                        // Integer division truncates toward zero, for example x = -25 at scale 150
                        // gives -3750 / 100 = -37.
                        x = x * this.scale / 100;
                        y = y * this.scale / 100;
                    }

                    partRect[0] = Math.min(partRect[0], x);
                    partRect[1] = Math.min(partRect[1], y);
                    // SpriteFrames.getFrameHeight gives the frame's width and getFrameWidth its
                    // height, as its other callers read them, so "height" is added to x.
                    partRect[2] = Math.max(partRect[2], x + frameHeight);
                    partRect[3] = Math.max(partRect[3], y + frameWidth);
                }

                // Signed 10-bit offsets of the part within the cell
                int offsetX = entry >> 14 & 1023;
                // For example a raw 1000 becomes 1000 - 1024 = -24.
                if (offsetX > 511) {
                    offsetX -= 1024;
                }

                int offsetY = entry >> 4 & 1023;
                if (offsetY > 511) {
                    offsetY -= 1024;
                }

                if (this.scaled) {
                    offsetX = offsetX * this.scale / 100;
                    offsetY = offsetY * this.scale / 100;
                }

                // Moves the part's rectangle from part space into cell space before merging it
                // with the rest of the cell.
                partRect[0] += offsetX;
                partRect[1] += offsetY;
                partRect[2] += offsetX;
                partRect[3] += offsetY;
                TextRenderer.unionRect(cellRect, partRect);
            }

            // Turns the right and bottom edges into width and height, for example [-5, -10, 20,
            // 30] becomes [-5, -10, 25, 40].
            cellRect[2] -= cellRect[0];
            cellRect[3] -= cellRect[1];
            System.arraycopy(cellRect, 0, this.bounds, cell << 2, 4);
        }

    }

    // Sums the durations (low four bits) of each cell's entries
    private void computeCycles() {
        this.cellCycles = new byte[this.cellOffsets.length];

        for (int cell = 0; cell < this.cellCycles.length; ++cell) {
            short firstEntry = this.cellOffsets[cell];
            int entryCount = this.cellCounts[cell] & 255;
            int cycle = 0;

            for (int entryIndex = firstEntry; entryIndex < firstEntry + entryCount; ++entryIndex) {
                int entry = this.cellEntries[entryIndex];
                cycle += entry & 15;
            }

            // Stored in a byte and read back with & 255, so a sum of 256 or more is kept modulo
            // 256.
            this.cellCycles[cell] = (byte)cycle;
        }

    }

    /**
     * Reads an unsigned count byte, then that many strings in DataInputStream's UTF format.
     */
    private static String[] readStrings(DataInputStream stream, boolean flag) throws IOException {
        String[] strings = new String[stream.readByte() & 255];

        for (int i = 0; i < strings.length; ++i) {
            strings[i] = stream.readUTF();
        }

        return strings;
    }

    // Reads groups of ints, filling in each group's offset and count, and returns them flattened
    private static int[] readEntries(DataInputStream stream, short[] offsets, byte[] counts) throws IOException {
        // Each group is read as an unsigned count byte followed by that many big-endian ints.
        int[][] groups = new int[offsets.length][];
        int total = 0;

        for (int group = 0; group < offsets.length; ++group) {
            int count = stream.readByte() & 255;
            // Offsets are kept as shorts, so the running total must stay within 32767 to read back
            // as the same index.
            offsets[group] = (short)total;
            counts[group] = (byte)count;
            groups[group] = new int[count];

            for (int i = 0; i < count; ++i) {
                groups[group][i] = stream.readInt();
            }

            total += count;
        }

        int[] entries = new int[total];
        int position = 0;

        // Concatenates the groups in order, so each stored offset points at its group's first int.
        for (int group = 0; group < groups.length; ++group) {
            System.arraycopy(groups[group], 0, entries, position, groups[group].length);
            position += groups[group].length;
        }

        return entries;
    }

    /**
     * The cell's cycle must be non-zero, or the modulo below throws ArithmeticException, and tick
     * should be non-negative, since a negative remainder matches no entry and nothing is drawn.
     * For example, with durations 2, 3 and 1 the cycle is 6, tick 10 gives time 4, and the second
     * entry (times 2 to 4) is drawn.
     */
    public final void paint(Graphics graphics, int cell, int tick, int x, int y) {
        short firstEntry = this.cellOffsets[cell];
        int entryCount = this.cellCounts[cell] & 255;
        int elapsed = 0;
        int time = tick % (this.cellCycles[cell] & 255);

        for (int entryIndex = firstEntry; entryIndex < firstEntry + entryCount; ++entryIndex) {
            int entry = this.cellEntries[entryIndex];
            int duration = entry & 15;
            // Each entry owns the half-open window from elapsed to elapsed + duration; a
            // zero-duration entry is never chosen.
            if (time >= elapsed && time < elapsed + duration) {
                int part = entry >>> 24;
                int offsetX = entry >> 14 & 1023;
                if (offsetX > 511) {
                    offsetX -= 1024;
                }

                int offsetY = entry >> 4 & 1023;
                if (offsetY > 511) {
                    offsetY -= 1024;
                }

                if (this.scaled) {
                    offsetX = offsetX * this.scale / 100;
                    offsetY = offsetY * this.scale / 100;
                }

                int partY = y + offsetY;
                int partX = x + offsetX;
                short firstAttribute = this.partOffsets[part];
                int attributeCount = this.partCounts[part] & 255;

                for (int attributeIndex = firstAttribute; attributeIndex < firstAttribute + attributeCount; ++attributeIndex) {
                    int attribute = this.partAttributes[attributeIndex];
                    int frameSet;
                    int frame;
                    int transform;
                    int attributeX;
                    int attributeY;
                    if (this.packingMode == 0) {
                        frameSet = attribute >> 29 & 7;
                        frame = attribute >> 21 & 255;
                        transform = attribute >> 18 & 7;
                        attributeX = attribute >> 9 & 511;
                        if (attributeX > 255) {
                            attributeX -= 512;
                        }

                        attributeY = attribute & 511;
                        if (attributeY > 255) {
                            attributeY -= 512;
                        }
                    } else {
                        frameSet = attribute >> 27 & 31;
                        frame = attribute >> 19 & 255;
                        transform = attribute >> 16 & 7;
                        attributeX = attribute >> 8 & 255;
                        if (attributeX > 127) {
                            attributeX -= 256;
                        }

                        attributeY = attribute & 255;
                        if (attributeY > 127) {
                            attributeY -= 256;
                        }
                    }

                    if (this.scaled) {
                        attributeX = attributeX * this.scale / 100;
                        attributeY = attributeY * this.scale / 100;
                    }

                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each attribute offset places
                    // the frame's top-left corner.
                    this.frames[frameSet].drawFrameAnchored(graphics, frame, partX + attributeX, partY + attributeY, transform, 20);
                }

                // Only one entry is drawn per call.
                return;
            }

            elapsed += duration;
        }

    }

    public final int getCycle(int cell) {
        return this.cellCycles[cell] & 255;
    }

    public final int getCellCount() {
        return this.cellOffsets.length;
    }

    /**
     * Returns a fresh copy of x, y, width and height for the cell.
     */
    public final int[] getBounds(int cell) {
        int[] rect = new int[4];
        System.arraycopy(this.bounds, cell << 2, rect, 0, 4);
        return rect;
    }

    public final short getScale() {
        return this.scale;
    }
}
