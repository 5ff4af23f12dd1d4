package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet2 {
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
    private int[] frameSizes;
    private byte[][] frameData;
    private boolean isPacked;
    private int bitDepth = 1;
    private Image[] images;
    private int[] frameParams;
    private Object[] frames;
    private byte transformMode;
    private int transformArg;
    private int transformColor;

    public SpriteSheet2(InputStream inputStream) throws IOException {
        this.readHeader(new DataInputStream(inputStream));
        if (this.isPacked) {
            return;
        }
        this.frames = new Object[this.palettes.length * this.frameData.length];
        int n = 0;
        while (n < this.palettes.length) {
            int n2 = 0;
            while (n2 < this.frameData.length) {
                this.frames[n * this.frameData.length + n2] = this.buildFrame(n, n2);
                ++n2;
            }
            ++n;
        }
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

    public void drawFrame(Graphics graphics, int n, int n2, int n3, int n4, int n5) {
        Object object = this.getFrame(n);
        int n6 = n % this.frameSizes.length;
        int n7 = this.frameSizes[n6] >> 10 & 0x3FF;
        int n8 = this.frameSizes[n6] & 0x3FF;
        // Transforms 4 and above swap width and height when anchoring
        if (n4 < 4) {
            if ((n5 & 1) > 0) {
                n2 -= n7 / 2;
            } else if ((n5 & 8) > 0) {
                n2 -= n7;
            }
            if ((n5 & 2) > 0) {
                n3 -= n8 / 2;
            } else if ((n5 & 0x20) > 0) {
                n3 -= n8;
            }
        } else {
            if ((n5 & 1) > 0) {
                n2 -= n8 / 2;
            } else if ((n5 & 8) > 0) {
                n2 -= n8;
            }
            if ((n5 & 2) > 0) {
                n3 -= n7 / 2;
            } else if ((n5 & 0x20) > 0) {
                n3 -= n7;
            }
        }
        if (n4 == 0) {
            graphics.drawImage((Image)object, n2, n3, 20);
        } else {
            graphics.drawRegion((Image)object, 0, 0, n7, n8, n4, n2, n3, 20);
        }
    }

    private Object getFrame(int n) {
        return this.frames[n];
    }

    private Object buildFrame(int n, int n2) {
        ++Game.kills;
        int n3 = this.frameSizes[n2] >> 10 & 0x3FF;
        int n4 = this.frameSizes[n2] & 0x3FF;
        int[] nArray = new int[n3 * n4];
        int[] nArray2 = this.palettes[n];
        byte[] byArray = this.frameData[n2];
        if (this.transformMode != 0) {
            nArray2 = this.transform(nArray2);
        }
        int n5 = 0;
        int n6 = 0;
        while (n6 < n4) {
            int n7 = 0;
            while (n7 < n3) {
                if (this.bitDepth == 1) {
                    nArray[n5] = nArray2[byArray[n5] & 0xFF];
                    ++n5;
                } else {
                    nArray[n5] = nArray2[(byArray[n5 * 2] & 0xFF) << 8 | byArray[n5 * 2 + 1] & 0xFF];
                    ++n5;
                }
                ++n7;
            }
            ++n6;
        }
        return Image.createRGBImage((int[])nArray, (int)n3, (int)n4, (boolean)true);
    }

    private void readHeader(DataInputStream dataInputStream) throws IOException {
        byte[] byArray = new byte[3];
        dataInputStream.read(byArray);
        if (byArray[2] == PIM_SIGNATURE[2]) {
            this.isPacked = true;
            byte[] byArray2 = new byte[dataInputStream.readUnsignedShort()];
            dataInputStream.read(byArray2);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(GzipDecoder.inflate((byte[])byArray2));
            DataInputStream dataInputStream2 = new DataInputStream((InputStream)byteArrayInputStream);
            int n = dataInputStream2.readUnsignedByte();
            this.frameSizes = new int[n * 2];
            int n2 = 0;
            while (n2 < n) {
                int n3 = dataInputStream2.readUnsignedShort();
                int n4 = dataInputStream2.readUnsignedShort();
                int n5 = dataInputStream2.readUnsignedByte();
                int n6 = dataInputStream2.readUnsignedByte();
                this.frameSizes[n2 << 1] = n3 << 16 | n4;
                this.frameSizes[(n2 << 1) + 1] = n5 << 16 | n6;
                ++n2;
            }
            dataInputStream2.close();
            int n7 = dataInputStream.readByte() & 0xFF;
            byte[] byArray3 = new byte[dataInputStream.readShort() & 0xFFFF];
            dataInputStream.readFully(byArray3);
            this.images = new Image[n7];
            int n8 = 0;
            while (n8 < n7) {
                // Each image is rebuilt from its first 33 bytes, the shared block and its remaining bytes
                int n9 = dataInputStream.readShort() & 0xFFFF;
                byte[] byArray4 = new byte[byArray3.length + n9];
                dataInputStream.read(byArray4, 0, 33);
                System.arraycopy(byArray3, 0, byArray4, 33, byArray3.length);
                dataInputStream.read(byArray4, 33 + byArray3.length, n9 - 33);
                this.images[n8] = Image.createImage((byte[])byArray4, (int)0, (int)byArray4.length);
                ++n8;
            }
        } else {
            int n;
            int n10;
            this.isPacked = false;
            this.hasAlpha = byArray[2] == PIE_SIGNATURE[2];
            this.bitDepth = byArray[1] == PJP_SIGNATURE[1] ? 2 : 1;
            int n11 = dataInputStream.readByte() & 0xFF;
            this.palettes = new int[n11][];
            n = 0;
            while (n < n11) {
                this.palettes[n] = this.readPalette(dataInputStream);
                ++n;
            }
            int n12 = dataInputStream.readByte() & 0xFF;
            this.frameSizes = new int[n12];
            this.frameData = new byte[n12][];
            this.frameParams = new int[n12];
            n10 = 0;
            while (n10 < n12) {
                this.readFrame(dataInputStream, n10);
                ++n10;
            }
        }
    }

    public int getFrameWidth(int n) {
        int n2 = n % this.frameSizes.length;
        return this.frameSizes[n2] >> 10 & 0x3FF;
    }

    public int getFrameHeight(int n) {
        int n2 = n % this.frameSizes.length;
        return this.frameSizes[n2] & 0x3FF;
    }

    public int getFrameCount() {
        return this.frameSizes.length * this.palettes.length;
    }

    public int getMemorySize() {
        int n = this.getFrameCount();
        int n2 = 0;
        int n3 = 2;
        int n4 = 0;
        while (n4 < n) {
            int n5 = n4 % this.frameSizes.length;
            n2 += (this.frameSizes[n5] >> 10 & 0x3FF) * (this.frameSizes[n5] & 0x3FF) * n3;
            ++n4;
        }
        return n2;
    }

    private int[] readPalette(DataInputStream dataInputStream) throws IOException {
        int[] nArray = new int[dataInputStream.readInt()];
        dataInputStream.skip(4L);
        int n = 0;
        while (n < nArray.length) {
            nArray[n] = dataInputStream.readInt();
            ++n;
        }
        return nArray;
    }

    private void readFrame(DataInputStream dataInputStream, int n) throws IOException {
        byte[] byArray;
        int n2 = dataInputStream.readInt() - 6;
        byte[] byArray2 = new byte[4];
        dataInputStream.readFully(byArray2);
        byte by = dataInputStream.readByte();
        byte by2 = dataInputStream.readByte();
        short s = dataInputStream.readShort();
        short s2 = dataInputStream.readShort();
        int n3 = 0;
        if (dataInputStream.readByte() == 1) {
            n3 = dataInputStream.readInt();
        }
        byArray = new byte[n2];
        dataInputStream.readFully(byArray);
        if (byArray2[1] == 65) {
            byArray = GzipDecoder.inflate((byte[])byArray);
        }
        this.frameData[n] = byArray;
        // Packed as: 3 bits, 8 bits, width (10 bits), height (10 bits)
        this.frameSizes[n] = (by & 7) << 28 | (by2 & 0xFF) << 20 | (s & 0x3FF) << 10 | s2 & 0x3FF;
        this.frameParams[n] = n3;
    }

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

    private static final int[] unpackArgb(int n) {
        return new int[]{n >> 24 & 0xFF, n >> 16 & 0xFF, n >> 8 & 0xFF, n & 0xFF};
    }

    public static final int brighten(int n, int n2) {
        int[] nArray = SpriteSheet2.unpackArgb(n);
        nArray[1] = nArray[1] + n2 * 3;
        nArray[2] = nArray[2] + n2 * 3;
        nArray[3] = nArray[3] + n2 * 3;
        return SpriteSheet2.packArgb(nArray[0], nArray[1], nArray[2], nArray[3]);
    }

    public static final int darken(int n, int n2) {
        int[] nArray = SpriteSheet2.unpackArgb(n);
        nArray[1] = nArray[1] - n2 * 3;
        nArray[2] = nArray[2] - n2 * 3;
        nArray[3] = nArray[3] - n2 * 3;
        return SpriteSheet2.packArgb(nArray[0], nArray[1], nArray[2], nArray[3]);
    }

    private static final int grayscale(int n) {
        int[] nArray = SpriteSheet2.unpackArgb(n);
        int n2 = nArray[1] * 299 / 1000 + nArray[2] * 587 / 1000 + nArray[3] * 114 / 1000;
        nArray[1] = n2;
        nArray[2] = n2;
        nArray[3] = n2;
        return SpriteSheet2.packArgb(nArray[0], nArray[1], nArray[2], nArray[3]);
    }

    private int[] transform(int[] nArray) {
        int[] nArray2 = new int[nArray.length];
        int n = 0;
        while (n < nArray2.length) {
            switch (this.transformMode) {
                case 1: {
                    nArray2[n] = SpriteSheet2.brighten(nArray[n], this.transformArg);
                    break;
                }
                case 2: {
                    nArray2[n] = SpriteSheet2.darken(nArray[n], this.transformArg);
                    break;
                }
                case 3: {
                    nArray2[n] = nArray[n] | this.transformArg;
                    break;
                }
                case 4: {
                    if (nArray[n] == this.transformArg) {
                        nArray2[n] = this.transformColor;
                        break;
                    }
                    nArray2[n] = nArray[n];
                    break;
                }
                case 5: {
                    nArray2[n] = SpriteSheet2.grayscale(nArray[n]);
                }
            }
            ++n;
        }
        this.transformMode = 0;
        return nArray2;
    }
}
