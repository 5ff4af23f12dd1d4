/*
 * Reads a sprite sheet in one of two layouts, chosen by the third byte of its signature. The
 * packed layout reads gzip-inflated frame rectangles and a list of encoded images, each assembled
 * around a shared block; these are returned by getImages and getFrameSizes. The other layout reads
 * palettes and palette-indexed frames using one or two bytes per pixel. Its constructor renders
 * every palette-and-slot pair to an RGB Image up front, then releases the index data and palette
 * contents. drawFrame treats frame indices as palette-major and anchors each frame by its slot's
 * width and height.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet2 {
    /**
     * readHeader compares single bytes only: the third byte against PIM_SIGNATURE[2] for the
     * packed layout or PIE_SIGNATURE[2] for hasAlpha, and the second byte against PJP_SIGNATURE[1]
     * for two-byte indices.
     */
    private static final byte[] PIP_SIGNATURE = new byte[]{80, 73, 80};
    private static final byte[] PIE_SIGNATURE = new byte[]{80, 73, 69};
    private static final byte[] PIM_SIGNATURE = new byte[]{80, 73, 77};
    private static final byte[] PJP_SIGNATURE = new byte[]{80, 74, 80};
    private static final byte[] PJE_SIGNATURE = new byte[]{80, 74, 69};
    private static final byte[] PLTE_CHUNK = new byte[]{80, 76, 84, 69};
    private static final byte[] DATA_CHUNK = new byte[]{68, 65, 84, 65};
    private static final byte[] DUNZ_CHUNK = new byte[]{68, 85, 78, 90};
    private boolean hasAlpha;
    private int[][] palettes;
    /**
     * Holds two encodings. The packed layout stores a pair per entry, x<<16|y then
     * width<<16|height. The other layout stores one word per slot, with width in bits 10 to 19 and
     * height in bits 0 to 9.
     */
    private int[] frameSizes;
    private byte[][] frameData;
    private boolean isPacked;
    /**
     * Bytes per palette index in frameData, either 1 or 2.
     */
    private int bitDepth = 1;
    private Image[] images;
    /**
     * The optional int read after each frame's flag byte, kept per slot.
     */
    private int[] frameParams;
    /**
     * Rendered images for the non-packed layout, stored at paletteIndex times slot count plus
     * slot.
     */
    private Object[] frames;
    /**
     * buildFrame applies the mode through transform: 1 brightens, 2 darkens, 3 ORs in
     * transformArg, 4 swaps transformArg for transformColor and 5 makes gray.
     */
    private byte transformMode;
    private int transformArg;
    private int transformColor;

    /**
     * With 2 palettes and 3 slots the array has 6 entries, and palette 1 with slot 2 lands at
     * index 5. A packed sheet returns early and builds none.
     */
    public SpriteSheet2(InputStream inputStream) throws IOException {
        this.readHeader(new DataInputStream(inputStream));
        if (this.isPacked) {
            return;
        }
        this.frames = new Object[this.palettes.length * this.frameData.length];
        int paletteIndex = 0;
        while (paletteIndex < this.palettes.length) {
            int slot = 0;
            while (slot < this.frameData.length) {
                this.frames[paletteIndex * this.frameData.length + slot] = this.buildFrame(paletteIndex, slot);
                ++slot;
            }
            ++paletteIndex;
        }
        // The slot data is released, and the palettes array is replaced by one of the same length
        // holding nulls. getFrameCount still reads palettes.length and so keeps its value.
        this.frameData = null;
        this.palettes = new int[this.palettes.length][];
    }

    public boolean isPacked() {
        return this.isPacked;
    }

    public Image[] getImages() {
        return this.images;
    }

    public int[] getFrameSizes() {
        return this.frameSizes;
    }

    /**
     * Anchor bits 1, 2, 8 and 0x20 are Graphics HCENTER, VCENTER, RIGHT and BOTTOM. After the
     * offset, 20 (TOP|LEFT) places the corner. Sprite transforms 4 to 7 turn the frame a quarter
     * turn, so the size is swapped. Example: a 30x10 frame with anchor 1|2 and transform 5 at
     * (100, 50) is drawn at (95, 35).
     */
    public void drawFrame(Graphics graphics, int frameIndex, int x, int y, int transform, int anchor) {
        Object frame = this.getFrame(frameIndex);
        int slot = frameIndex % this.frameSizes.length;
        int width = this.frameSizes[slot] >> 10 & 0x3FF;
        int height = this.frameSizes[slot] & 0x3FF;
        // Transforms 4 and above swap width and height when anchoring
        if (transform < 4) {
            if ((anchor & 1) > 0) {
                x -= width / 2;
            } else if ((anchor & 8) > 0) {
                x -= width;
            }
            if ((anchor & 2) > 0) {
                y -= height / 2;
            } else if ((anchor & 0x20) > 0) {
                y -= height;
            }
        } else {
            if ((anchor & 1) > 0) {
                x -= height / 2;
            } else if ((anchor & 8) > 0) {
                x -= height;
            }
            if ((anchor & 2) > 0) {
                y -= width / 2;
            } else if ((anchor & 0x20) > 0) {
                y -= width;
            }
        }
        if (transform == 0) {
            graphics.drawImage((Image)frame, x, y, 20);
        } else {
            graphics.drawRegion((Image)frame, 0, 0, width, height, transform, x, y, 20);
        }
    }

    private Object getFrame(int frameIndex) {
        return this.frames[frameIndex];
    }

    /**
     * Maps each index through the palette, row by row, into one ARGB array. With two-byte depth
     * the index is big-endian, so bytes 01 02 select palette[258]. createRGBImage is told to
     * process alpha, so each palette entry's top byte is kept.
     */
    private Object buildFrame(int paletteIndex, int slot) {
        ++Game.framesBuilt;
        int width = this.frameSizes[slot] >> 10 & 0x3FF;
        int height = this.frameSizes[slot] & 0x3FF;
        int[] pixels = new int[width * height];
        int[] palette = this.palettes[paletteIndex];
        byte[] indices = this.frameData[slot];
        if (this.transformMode != 0) {
            palette = this.transform(palette);
        }
        int pixelIndex = 0;
        int row = 0;
        while (row < height) {
            int column = 0;
            while (column < width) {
                if (this.bitDepth == 1) {
                    pixels[pixelIndex] = palette[indices[pixelIndex] & 0xFF];
                    ++pixelIndex;
                } else {
                    pixels[pixelIndex] = palette[(indices[pixelIndex * 2] & 0xFF) << 8 | indices[pixelIndex * 2 + 1] & 0xFF];
                    ++pixelIndex;
                }
                ++column;
            }
            ++row;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Packed example: imageLength 100 with a 400-byte shared block gives a 500-byte array. Bytes 0
     * to 32 come from the stream, 33 to 432 from the shared block, and 433 to 499 from the next 67
     * stream bytes. The other layout reads a palette count, that many palettes, a slot count, then
     * one chunk per slot.
     */
    private void readHeader(DataInputStream dataInputStream) throws IOException {
        byte[] magic = new byte[3];
        dataInputStream.read(magic);
        if (magic[2] == PIM_SIGNATURE[2]) {
            this.isPacked = true;
            byte[] compressed = new byte[dataInputStream.readUnsignedShort()];
            dataInputStream.read(compressed);
            DataInputStream metadata = new DataInputStream(new ByteArrayInputStream(GzipDecoder.inflate(compressed)));
            int infoCount = metadata.readUnsignedByte();
            this.frameSizes = new int[infoCount * 2];
            int entry = 0;
            while (entry < infoCount) {
                int x = metadata.readUnsignedShort();
                int y = metadata.readUnsignedShort();
                int width = metadata.readUnsignedByte();
                int height = metadata.readUnsignedByte();
                this.frameSizes[entry << 1] = x << 16 | y;
                this.frameSizes[(entry << 1) + 1] = width << 16 | height;
                ++entry;
            }
            metadata.close();
            int imageCount = dataInputStream.readByte() & 0xFF;
            byte[] sharedBlock = new byte[dataInputStream.readShort() & 0xFFFF];
            dataInputStream.readFully(sharedBlock);
            this.images = new Image[imageCount];
            int imageIndex = 0;
            while (imageIndex < imageCount) {
                // Each image is rebuilt from its first 33 bytes, the shared block and its remaining bytes
                int imageLength = dataInputStream.readShort() & 0xFFFF;
                byte[] imageData = new byte[sharedBlock.length + imageLength];
                dataInputStream.read(imageData, 0, 33);
                System.arraycopy(sharedBlock, 0, imageData, 33, sharedBlock.length);
                dataInputStream.read(imageData, 33 + sharedBlock.length, imageLength - 33);
                this.images[imageIndex] = Image.createImage(imageData, 0, imageData.length);
                ++imageIndex;
            }
        } else {
            int paletteIndex;
            int slot;
            this.isPacked = false;
            this.hasAlpha = magic[2] == PIE_SIGNATURE[2];
            this.bitDepth = magic[1] == PJP_SIGNATURE[1] ? 2 : 1;
            int paletteCount = dataInputStream.readByte() & 0xFF;
            this.palettes = new int[paletteCount][];
            paletteIndex = 0;
            while (paletteIndex < paletteCount) {
                this.palettes[paletteIndex] = this.readPalette(dataInputStream);
                ++paletteIndex;
            }
            int slotCount = dataInputStream.readByte() & 0xFF;
            this.frameSizes = new int[slotCount];
            this.frameData = new byte[slotCount][];
            this.frameParams = new int[slotCount];
            slot = 0;
            while (slot < slotCount) {
                this.readFrame(dataInputStream, slot);
                ++slot;
            }
        }
    }

    /**
     * Decodes the non-packed slot word: width 48 and height 32 pack to 48<<10|32, and shifting
     * right by 10 and masking with 0x3FF returns 48.
     */
    public int getFrameWidth(int frameIndex) {
        int slot = frameIndex % this.frameSizes.length;
        return this.frameSizes[slot] >> 10 & 0x3FF;
    }

    public int getFrameHeight(int frameIndex) {
        int slot = frameIndex % this.frameSizes.length;
        return this.frameSizes[slot] & 0x3FF;
    }

    /**
     * Slots times palettes, the same as the length of frames.
     */
    public int getFrameCount() {
        return this.frameSizes.length * this.palettes.length;
    }

    /**
     * Estimates two bytes per pixel for every rendered frame. Two palettes and one 16x16 slot give
     * 2 x 16 x 16 x 2 = 1024.
     */
    public int getMemorySize() {
        int frameCount = this.getFrameCount();
        int size = 0;
        int bytesPerPixel = 2;
        int frameIndex = 0;
        while (frameIndex < frameCount) {
            int slot = frameIndex % this.frameSizes.length;
            size += (this.frameSizes[slot] >> 10 & 0x3FF) * (this.frameSizes[slot] & 0x3FF) * bytesPerPixel;
            ++frameIndex;
        }
        return size;
    }

    /**
     * An int entry count comes first, then 4 skipped bytes, then that many ARGB ints.
     */
    private int[] readPalette(DataInputStream dataInputStream) throws IOException {
        int[] palette = new int[dataInputStream.readInt()];
        dataInputStream.skip(4L);
        int i = 0;
        while (i < palette.length) {
            palette[i] = dataInputStream.readInt();
            ++i;
        }
        return palette;
    }

    private void readFrame(DataInputStream dataInputStream, int slot) throws IOException {
        byte[] pixels;
        // The pixel data length is the chunk length minus 6; the flag byte and the optional int
        // are read before that data.
        int dataLength = dataInputStream.readInt() - 6;
        byte[] chunkType = new byte[4];
        dataInputStream.readFully(chunkType);
        byte tableIndex = dataInputStream.readByte();
        byte variant = dataInputStream.readByte();
        short width = dataInputStream.readShort();
        short height = dataInputStream.readShort();
        int extra = 0;
        if (dataInputStream.readByte() == 1) {
            extra = dataInputStream.readInt();
        }
        pixels = new byte[dataLength];
        dataInputStream.readFully(pixels);
        // The test matches the second byte of DATA_CHUNK but not of DUNZ_CHUNK, so only those
        // chunks are inflated.
        if (chunkType[1] == 65) {
            pixels = GzipDecoder.inflate(pixels);
        }
        this.frameData[slot] = pixels;
        // Packed as: 3 bits, 8 bits, width (10 bits), height (10 bits)
        this.frameSizes[slot] = (tableIndex & 7) << 28 | (variant & 0xFF) << 20 | (width & 0x3FF) << 10 | height & 0x3FF;
        this.frameParams[slot] = extra;
    }

    /**
     * Clamps each channel to 0..255 before packing in alpha, red, green, blue order. For example,
     * (255, 300, -5, 100) gives 0xFFFF0064.
     */
    private static final int packArgb(int n, int n2, int n3, int n4) {
        if (n > 255) {
            n = 255;
        }
        if (n < 0) {
            n = 0;
        }
        if (n2 > 255) {
            n2 = 255;
        }
        if (n3 > 255) {
            n3 = 255;
        }
        if (n4 > 255) {
            n4 = 255;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        if (n3 < 0) {
            n3 = 0;
        }
        if (n4 < 0) {
            n4 = 0;
        }
        return n << 24 | n2 << 16 | n3 << 8 | n4;
    }

    private static final int[] unpackArgb(int argb) {
        // Returns alpha, red, green and blue in that order, each from 0 to 255.
        return new int[]{argb >> 24 & 0xFF, argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF};
    }

    /**
     * Adds three times amount to red, green and blue and leaves alpha alone. With amount 10 a
     * channel of 240 becomes 270, which clamps to 255.
     */
    public static final int brighten(int argb, int amount) {
        int[] channels = SpriteSheet2.unpackArgb(argb);
        channels[1] = channels[1] + amount * 3;
        channels[2] = channels[2] + amount * 3;
        channels[3] = channels[3] + amount * 3;
        return SpriteSheet2.packArgb(channels[0], channels[1], channels[2], channels[3]);
    }

    /**
     * Subtracts three times amount from each color channel, clamping at 0, and leaves alpha
     * unchanged.
     */
    public static final int darken(int argb, int amount) {
        int[] channels = SpriteSheet2.unpackArgb(argb);
        channels[1] = channels[1] - amount * 3;
        channels[2] = channels[2] - amount * 3;
        channels[3] = channels[3] - amount * 3;
        return SpriteSheet2.packArgb(channels[0], channels[1], channels[2], channels[3]);
    }

    private static final int grayscale(int argb) {
        int[] channels = SpriteSheet2.unpackArgb(argb);
        // Weighs red, green and blue 299, 587 and 114 per mille, truncating each term. For
        // example, 200, 100 and 50 give 59 + 58 + 5 = 122.
        int gray = channels[1] * 299 / 1000 + channels[2] * 587 / 1000 + channels[3] * 114 / 1000;
        channels[1] = gray;
        channels[2] = gray;
        channels[3] = gray;
        return SpriteSheet2.packArgb(channels[0], channels[1], channels[2], channels[3]);
    }

    /**
     * Fills a new array and leaves the input palette unchanged. Because transformMode is cleared
     * before returning, later buildFrame calls use palettes without the transform.
     */
    private int[] transform(int[] palette) {
        int[] result = new int[palette.length];
        int i = 0;
        while (i < result.length) {
            switch (this.transformMode) {
                case 1: {
                    result[i] = SpriteSheet2.brighten(palette[i], this.transformArg);
                    break;
                }
                case 2: {
                    result[i] = SpriteSheet2.darken(palette[i], this.transformArg);
                    break;
                }
                case 3: {
                    result[i] = palette[i] | this.transformArg;
                    break;
                }
                case 4: {
                    if (palette[i] == this.transformArg) {
                        result[i] = this.transformColor;
                        break;
                    }
                    result[i] = palette[i];
                    break;
                }
                case 5: {
                    result[i] = SpriteSheet2.grayscale(palette[i]);
                }
            }
            ++i;
        }
        this.transformMode = 0;
        return result;
    }
}
