/*
 * Loads a set of frames from a stream in one of two layouts, picked by its 3-byte magic. In
 * image-file mode it reads an inflated table of frame rectangles and a list of encoded images that
 * share a common block spliced in after their first 33 bytes. Otherwise it reads palettes and
 * per-slot indexed pixel data, builds an RGB image for every palette and slot pair, caches them,
 * and then drops the source pixels and palettes. draw, getWidth and getHeight map a cached frame
 * index back to its slot to find the size used for anchoring.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSet {
    private static final byte[] PIE_SIGNATURE;
    private static final byte[] PIM_SIGNATURE;
    private static final byte[] PJP_SIGNATURE;
    private int[][] palettes;
    /**
     * In indexed mode one int per slot: bits 28-30 table index, 20-27 variant, 10-19 width, 0-9
     * height. In image-file mode two ints per rectangle: x << 16 | y, then width << 16 | height.
     */
    private int[] frameInfo;
    private byte[][] pixelIndices;
    private boolean imageFileMode;
    /**
     * 1 or 2 bytes per pixel index; with 2, the indexes are big-endian.
     */
    private int bytesPerIndex = 1;
    private Image[] images;
    private int[] extraData;
    /**
     * Images for every palette and slot pair, at index palette * slotCount + slot.
     */
    private Object[] cachedFrames;
    private boolean scaled = false;
    private short scale;

    static {
        byte[] pipSignature = {80, 73, 80};
        PIE_SIGNATURE = new byte[]{80, 73, 69};
        PIM_SIGNATURE = new byte[]{80, 73, 77};
        PJP_SIGNATURE = new byte[]{80, 74, 80};
        byte[] pjeSignature = {80, 74, 69};
        byte[] plteChunk = {80, 76, 84, 69};
        byte[] dataChunk = {68, 65, 84, 65};
        byte[] dunzChunk = {68, 85, 78, 90};
        int[] transforms = {0, 16384, 8192, 24576, 8462, 90, 270, 8282};
    }

    public static void warmUp() {
    }

    public ImageSet(InputStream input, boolean scaled, short scale) {
        this.scaled = scaled;
        this.scale = scale;

        DataInputStream stream = new DataInputStream(input);
        this.readHeader(stream);

        if (this.imageFileMode)
            return;

        // Every pair is built here, so drawing never decodes pixels.
        this.cachedFrames = new Object[this.palettes.length * this.pixelIndices.length];
        for (int p = 0; p < this.palettes.length; ++p)
            for (int i = 0; i < this.pixelIndices.length; ++i) {
                this.cachedFrames[p * this.pixelIndices.length + i] = this.createFrame(p, i);
            }

        this.pixelIndices = null;
        // Keeps the palette count, which getFrameCount multiplies by, while releasing each
        // palette's contents.
        this.palettes = new int[this.palettes.length][];
    }

    public final boolean isImageFile() {
        return this.imageFileMode;
    }

    public final Image[] getImages() {
        return this.images;
    }

    public final int[] getFrameInfo() {
        return this.frameInfo;
    }

    /**
     * frameSlot indexes cachedFrames, and the remainder by the slot count recovers its slot, for
     * example slot 2 of 3 under palette 1 is cached at 5, and 5 % 3 = 2.
     */
    public final void draw(Graphics graphics, int frameSlot, int x, int y, int transform, int anchor) {
        Object frame = this.cachedFrames[frameSlot];
        int cacheSlot = frameSlot % this.frameInfo.length;
        int width = this.frameInfo[cacheSlot] >> 10 & 0x3FF;
        int height = this.frameInfo[cacheSlot] & 0x3FF;

        if (this.scaled) {
            width = width * this.scale / 100;
            height = height * this.scale / 100;
        }

        // MIDP transforms 4 to 7 rotate the image by 90 or 270 degrees, so width and height swap
        // roles for anchoring. For example, with a 30 by 20 frame and HCENTER | BOTTOM at (100,
        // 50), transform 0 gives (85, 30) and transform 5 gives (90, 20).
        if (transform < 4) {
            if ((anchor & Graphics.HCENTER) > 0)
                x -= width / 2;
            else if ((anchor & Graphics.RIGHT) > 0)
                x -= width;

            if ((anchor & Graphics.VCENTER) > 0)
                y -= height / 2;
            else if ((anchor & Graphics.BOTTOM) > 0) {
                y -= height;
            }
        } else {
            if ((anchor & Graphics.HCENTER) > 0)
                x -= height / 2;
            else if ((anchor & Graphics.RIGHT) > 0)
                x -= height;

            if ((anchor & Graphics.VCENTER) > 0)
                y -= width / 2;
            else if ((anchor & Graphics.BOTTOM) > 0) {
                y -= width;
            }
        }
        if (transform == 0)
            graphics.drawImage((Image) frame, x, y, Graphics.TOP | Graphics.LEFT);
        else
            graphics.drawRegion((Image) frame, 0, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private Object createFrame(int paletteIndex, int cacheSlot) {
        // Counts each frame built, in a shared static counter.
        Game.framesBuilt++;

        int width = this.frameInfo[cacheSlot] >> 10 & 0x3FF;
        int height = this.frameInfo[cacheSlot] & 0x3FF;
        int[] pixels = new int[width * height];
        int[] palette = this.palettes[paletteIndex];
        byte[] indices = this.pixelIndices[cacheSlot];
        int pixelIndex = 0;

        for (int row = 0; row < height; ++row)
            for (int column = 0; column < width; ++column)
                if (this.bytesPerIndex == 1) {
                    pixels[pixelIndex] = palette[indices[pixelIndex] & 0xFF];
                    pixelIndex++;
                } else {
                    // Two-byte indexes read the high byte first, so bytes 1 and 2 select palette
                    // entry 258.
                    pixels[pixelIndex] = palette[(indices[pixelIndex << 1] & 0xFF) << 8 | indices[(pixelIndex << 1) + 1] & 0xFF];
                    pixelIndex++;
                }
        if (this.scaled) {
            // createRGBImage is called with processAlpha set, so each palette entry's top byte is
            // kept as alpha.
            return TextRenderer.scaleImage(Image.createRGBImage(pixels, width, height, true), this.scale);
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    // Reads either encoded images that share a common block after their first 33 bytes,
    // or palettes with indexed pixel data
    private void readHeader(DataInputStream input) {
        byte[] magic = new byte[3];
        try {
            input.readFully(magic);
            // Compares only the third magic byte with PIM_SIGNATURE to choose image-file mode.
            if (magic[2] == PIM_SIGNATURE[2]) {
                this.imageFileMode = true;
                // The metadata block is stored compressed behind an unsigned 16-bit length and
                // inflated by GzipInflater.inflate.
                byte[] compressed = new byte[input.readUnsignedShort()];
                input.readFully(compressed);
                byte[] data = GzipInflater.inflate(compressed);

                DataInputStream metadata = new DataInputStream(new ByteArrayInputStream(data));

                int infoCount = metadata.readUnsignedByte();
                // Two ints per rectangle, from six bytes each: unsigned 16-bit x and y, then 8-bit
                // width and height.
                this.frameInfo = new int[infoCount << 1];

                for (int i = 0; i < infoCount; ++i) {
                    int x = metadata.readUnsignedShort();
                    int y = metadata.readUnsignedShort();
                    int width = metadata.readUnsignedByte();
                    int height = metadata.readUnsignedByte();
                    this.frameInfo[i << 1] = x << 16 | y;
                    this.frameInfo[(i << 1) + 1] = width << 16 | height;
                }

                metadata.close();

                int numImages = input.readByte() & 0xFF;
                int presetLength = input.readShort() & 0xFFFF;
                byte[] presetData = new byte[presetLength];
                input.readFully(presetData);

                this.images = new Image[numImages];
                for (int i = 0; i < numImages; ++i) {
                    // The stored length leaves out the shared block and must be at least 33. For
                    // example a length of 100 with a 50-byte block gives 150 bytes: 33 read, 50
                    // copied to offsets 33-82, then the last 67 read.
                    int imageLength = input.readShort() & 0xFFFF;
                    byte[] imageData = new byte[imageLength + presetData.length];

                    input.readFully(imageData, 0, 33);

                    System.arraycopy(presetData, 0, imageData, 33, presetData.length);
                    input.readFully(imageData, 33 + presetData.length, imageLength - 33);

                    if (this.scaled) {
                        this.images[i] = TextRenderer.scaleImage(Image.createImage(imageData, 0, imageData.length), this.scale);
                    } else {
                        this.images[i] = Image.createImage(imageData, 0, imageData.length);
                    }
                }
            } else {
                this.imageFileMode = false;
                // The second magic byte selects two-byte pixel indexes when it matches
                // PJP_SIGNATURE.
                if (magic[1] == PJP_SIGNATURE[1]) {
                    this.bytesPerIndex = 2;
                } else {
                    this.bytesPerIndex = 1;
                }

                int paletteCount = input.readUnsignedByte();
                this.palettes = new int[paletteCount][];

                for (int i = 0; i < paletteCount; ++i) {
                    this.palettes[i] = readIntArray(input);
                }

                int slotCount = input.readUnsignedByte();
                this.frameInfo = new int[slotCount];
                this.pixelIndices = new byte[slotCount][];
                this.extraData = new int[slotCount];

                for (int i = 0; i < slotCount; ++i) {
                    // The stored length is six more than the byte count of the pixel data read
                    // below.
                    int dataLength = input.readInt() - 6;

                    byte[] chunkType = new byte[4];
                    input.readFully(chunkType);
                    byte tableIndex = input.readByte();
                    int variant = input.readByte() & 0xFF;
                    short width = input.readShort();
                    short height = input.readShort();
                    int flags = input.readByte();

                    int extra = 0;
                    // The 4-byte extra value is present only when the flag byte is exactly 1.
                    if (flags == 1) {
                        extra = input.readInt();
                    }

                    byte[] pixels = new byte[dataLength];
                    input.readFully(pixels);
                    // Pixel data is inflated only when the chunk type's second byte is 65.
                    if (chunkType[1] == 65) {
                        pixels = GzipInflater.inflate(pixels);
                    }

                    this.pixelIndices[i] = pixels;
                    // Width and height keep 10 bits each, for example 48 by 32 packs to (48 << 10)
                    // | 32 = 49184.
                    this.frameInfo[i] = (tableIndex & 7) << 28 | (variant & 255) << 20 | (width & 1023) << 10 | height & 1023;
                    this.extraData[i] = extra;
                }
            }
        } catch (Throwable t) {
            // Passes on every error unchanged, so a checked IOException leaves the constructor
            // without being declared.
            throw sneakyThrow(t);
        }
    }

    public final int getWidth(int cacheSlot) {
        cacheSlot %= this.frameInfo.length;
        if (this.scaled) {
            return (this.frameInfo[cacheSlot] >> 10 & 0x3FF) * this.scale / 100;
        }
        return this.frameInfo[cacheSlot] >> 10 & 0x3FF;
    }

    public final int getHeight(int cacheSlot) {
        cacheSlot %= this.frameInfo.length;
        if (this.scaled) {
            return (this.frameInfo[cacheSlot] & 0x3FF) * this.scale / 100;
        }
        return this.frameInfo[cacheSlot] & 0x3FF;
    }

    /**
     * One frame per palette and slot pair; this depends on palettes, which only indexed mode
     * creates.
     */
    public final int getFrameCount() {
        return this.frameInfo.length * this.palettes.length;
    }

    public final int getTotalArea() {
        int totalArea = 0;
        int frameCount = this.getFrameCount();

        // Counts twice the pixel area of every frame; when scaled, it applies the percentage
        // twice, for example 10 by 10 at scale 50 gives 200 * 50 / 100 * 50 / 100 = 50.
        for (int i = 0; i < frameCount; ++i) {
            int infoSlot = i % this.frameInfo.length;
            int width = this.frameInfo[infoSlot] >> 10 & 0x3FF;
            int height = this.frameInfo[infoSlot] & 0x3FF;
            if (this.scaled) {
                totalArea += (width * height << 1) * this.scale / 100 * this.scale / 100;
            } else {
                totalArea += width * height << 1;
            }
        }

        return totalArea;
    }

    /**
     * Reads a count int, skips four bytes, then reads that many big-endian ints.
     */
    private static int[] readIntArray(DataInputStream stream) throws IOException {
        int[] values = new int[stream.readInt()];
        stream.skipBytes(4);

        for (int i = 0; i < values.length; ++i) {
            values[i] = stream.readInt();
        }

        return values;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
