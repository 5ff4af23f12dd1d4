/*
 * Stores a sprite sheet and draws single frames of it in one of four layouts, chosen by type. Type
 * 1 is a grid of equal cells, or a whole image when it has no data. Type 2 gives each frame its
 * own source rectangle. Type 3 is a grid whose frames also name a parent frame. Type 4 comes from
 * a packed sprite file: it either draws through a SpriteReader or is unpacked into packedFrames
 * and frames. The factory methods set type and the fields that type needs, and every size, count
 * and draw method branches on type over those same fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	public SpriteReader reader;
	/**
	 * For types 1 and 3, data holds one cell index per frame; for type 2 it holds four bytes per
	 * frame: source x, source y, width, height. The low three bits of each modes byte become the
	 * draw transform, and bits 3 to 6 pick a PALETTE entry for types 1 and 3.
	 */
	public byte[] data, modes;
	public Image image;
	public int frameCount;
	/**
	 * Type 4 unpacked frames, one long each: bits 62-63 pick the entry of frames, bits 48-61 hold
	 * the source x, then 16 bits each hold source y, width and height.
	 */
	public long[] packedFrames;
	public byte type;
	/**
	 * Type 2 only: an optional four-value region per frame, null for frames whose flag byte was
	 * not 1.
	 */
	public short[][] regions;
	public Image[] frames;
	/**
	 * Type 3 only: for each frame, the indices of later-or-same frames that name it as parent, or
	 * null when there are none.
	 */
	public byte[][] sequences;
	public int width, height;
	public int[] colors;

	public final int getFrameHeight(int index) {
		// Type 4 reads the low 16 bits of the packed long, types 1 and 3 share one cell height,
		// and any other type reads byte 3 of the frame's four-byte record.
		if (this.type == 4) {
			return this.reader != null ? this.reader.getFrameHeight(index)
					: (int) (this.packedFrames[index] & 0xFFFFL);
		} else if (this.type != 1 && this.type != 3) {
			return this.data[index * 4 + 3] & 0xFF;
		} else {
			return this.height;
		}
	}

	public final int getFrameWidth(int index) {
		if (this.type == 4) {
			return this.reader != null ? this.reader.getFrameWidth(index)
					: (int) (this.packedFrames[index] >> 16 & 0xFFFFL);
		} else if (this.type != 1 && this.type != 3) {
			// An index past the end of data prints the stack trace and reports width 0.
			try {
				return this.data[index * 4 + 2] & 0xFF;
			} catch (Exception exception) {
				exception.printStackTrace();
				return 0;
			}
		} else {
			return this.width;
		}
	}

	/**
	 * Counts two bytes per pixel, so a 16x24 frame adds 16*24*2 = 768. Types 1 and 3 count a
	 * single cell however many frames they have.
	 */
	public final int getMemorySize() {
		if (this.type == 4) {
			int i = 0;
			if (this.reader != null) {
				i += this.reader.getMemorySize();
			} else {
				int j = this.packedFrames.length;
				for (int i1 = 0; i1 < j; i1++) {
					i += (int) (this.packedFrames[i1] >> 16 & 0xFFFFL)
							* (int) (this.packedFrames[i1] & 0xFFFFL) * 2;
				}
			}
			return i;
		} else {
			if (this.type != 1 && this.type != 3) {
				int j = this.data.length / 4;
				int k = 0;
				for (int i1 = 0; i1 < j; i1++) {
					k += (this.data[i1 * 4 + 2] & 0xFF)
							* (this.data[i1 * 4 + 3] & 0xFF) * 2;
				}
				return k;
			} else {
				int i = this.width * this.height * 2;
				return i;
			}
		}
	}

	public final int getFrameCount() {
		if (this.type == 4) {
			return this.reader != null ? this.reader.getFrameCount() : this.frameCount;
		} else if (this.type != 1 && this.type != 3) {
			return this.data.length / 4;
		} else {
			// A type 1 sprite built from a bare image has null data and counts as one frame.
			return this.data == null ? 1 : this.data.length;
		}
	}

	public final int getColor(int index) {
		// An index outside the color table, or a sprite without one (type 2, type 4 or a bare
		// image), gives 0.
		if (this.colors != null && index >= 0 && index <= this.colors.length - 1) {
			return this.type != 2 ? this.colors[index] : 0;
		}
		return 0;
	}

	public final void draw(Graphics g, int i, int x, int y) {
		// Anchor 20 is Graphics.TOP | LEFT (16 | 4).
		drawTransformed(g, i, x, y, 0, 20);
	}

	public final void drawFrame(Graphics g, int i, int x, int y, int anchor) {
		// Type 4 sprites never get modes, so they always pass mode 0 here.
		drawTransformed(g, i, x, y,
				this.modes == null ? 0 : this.modes[i], anchor);
	}

	public static final Sprite load(String name) throws IOException {
		try {
			// A NullPointerException during the lookup, for example when Engine.s_main is null, is
			// turned into an IOException.
			return Engine.s_main.loadSprite(name);
		} catch (NullPointerException nullpointerexception) {
			throw new IOException();
		}
	}

	public static final Sprite fromBytes(byte[] data) throws IOException {
		// PNG signature: plain image, otherwise a packed sprite file
		if (data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
			// A PNG becomes a type 1 sprite that draws the whole image.
			Image image = Image.createImage(data, 0, data.length);
			return fromStream(image, null);
		} else {
			Sprite sprite = new Sprite();
			sprite.type = 4;
			sprite.reader = new SpriteReader(new ByteArrayInputStream(data));
			// When the reader has everything already, its frames are copied into packedFrames and
			// the reader is dropped, so later calls take the non-reader branches.
			if (sprite.reader.preloaded) {
				sprite.unpackFrames(sprite.reader);
				sprite.reader = null;
			}
			return sprite;
		}
	}

	public static final Sprite fromBytesWithData(byte[] data, byte[] dataOffset)
			throws IOException {
		Image image = Image.createImage(data, 0, data.length);
		return fromStream(image, new DataInputStream(new ByteArrayInputStream(
				dataOffset)));
	}

	public static final Sprite fromStream(Image image, DataInputStream dis)
			throws IOException {
		Sprite sprite = new Sprite();
		if (dis == null) {
			sprite.type = 1;
			sprite.width = image.getWidth();
			sprite.height = image.getHeight();
			sprite.image = image;
			return sprite;
		} else {
			// The descriptor starts with a type byte and an unsigned frame count, so there are at
			// most 255 frames.
			byte spriteType = dis.readByte();
			int i = dis.readByte() & 0xFF;
			int colorTable[] = null;
			byte modeTable[] = null;
			short regionTable[][] = null;
			byte indices[] = new byte[i];
			sprite.type = spriteType;
			if (spriteType == 1) {
				modeTable = new byte[i];
				colorTable = new int[i];
				// Cell sizes are unsigned bytes, 0 to 255.
				int cellW = dis.readByte() & 0xFF;
				int cellH = dis.readByte() & 0xFF;
				for (int n = 0; n < i; n++) {
					indices[n] = dis.readByte();
					modeTable[n] = dis.readByte();
					colorTable[n] = Sprite.PALETTE[modeTable[n] >> 3 & 0x0F];
				}

				sprite.modes = modeTable;
				sprite.image = image;
				sprite.data = indices;
				sprite.width = cellW;
				sprite.height = cellH;
			} else if (spriteType == 2) {
				byte rects[] = new byte[i * 4];
				byte rectModes[] = new byte[i];
				regionTable = new short[i][4];
				for (int n = 0; n < i; n++) {
					rects[n * 4] = dis.readByte();
					rects[n * 4 + 1] = dis.readByte();
					rects[n * 4 + 2] = dis.readByte();
					rects[n * 4 + 3] = dis.readByte();
					rectModes[n] = dis.readByte();
					// A flag byte of 1 means four signed region bytes follow. Any other value
					// leaves that frame's region null.
					if (dis.readByte() == 1) {
						for (int c = 0; c < 4; c++) {
							regionTable[n][c] = (short) dis.readByte();
						}

					} else {
						regionTable[n] = null;
					}
				}

				// Type 2 leaves colorTable null, so getColor gives 0 for it.
				modeTable = rectModes;
				sprite.image = image;
				sprite.data = rects;
				sprite.regions = regionTable;
			} else if (spriteType == 3) {
				modeTable = new byte[i];
				colorTable = new int[i];
				byte parents[] = new byte[i];
				byte children[][] = new byte[i][];
				int cellW = dis.readByte() & 0xFF;
				int cellH = dis.readByte() & 0xFF;
				for (int n = 0; n < i; n++) {
					indices[n] = dis.readByte();
					// high byte: mode, low byte: parent frame
					short packed = dis.readShort();
					modeTable[n] = (byte) (packed >> 8 & 0xFF);
					colorTable[n] = Sprite.PALETTE[modeTable[n] >> 3 & 0x0F];
					parents[n] = (byte) (packed & 0xFF);
				}

				// collect the child frames of every frame
				for (int parent = 0; parent < i; parent++) {
					int childCount = 0;
					// Scanning starts at parent, so only frames at or after it count. For example,
					// parents {0,0,1} give frame 0 the children {0,1}, frame 1 the child {2}, and
					// frame 2 null.
					for (int n = parent; n < i; n++) {
						if ((parents[n] & 0xFF) == parent) {
							childCount++;
						}
					}

					if (childCount > 0) {
						children[parent] = new byte[childCount];
						int pos = 0;
						for (int n = parent; n < i; n++) {
							if ((parents[n] & 0xFF) == parent) {
								children[parent][pos++] = (byte) (n & 0xFF);
							}
						}

					} else {
						children[parent] = null;
					}
				}

				sprite.image = image;
				sprite.data = indices;
				sprite.width = cellW;
				sprite.height = cellH;
				sprite.sequences = children;
			}
			// A type byte other than 1, 2 or 3 reads nothing more and leaves the sprite without an
			// image.
			sprite.modes = modeTable;
			sprite.colors = colorTable;
			return sprite;
		}
	}

	public final boolean hasSequences() {
		// True only for a type 3 sprite in which at least one frame has children.
		if (this.type != 3) {
			return false;
		}
		for (int i = 0; i < this.sequences.length; i++) {
			if (this.sequences[i] != null) {
				return true;
			}
		}
		return false;
	}

	private void unpackFrames(SpriteReader spriteReader) {
		this.frames = spriteReader.images;
		int[] allSubFrames = spriteReader.frameTable;
		// frameTable holds two ints per frame, so the frame count is its length halved.
		this.frameCount = allSubFrames.length >> 1;
		this.packedFrames = new long[this.frameCount];
		// two ints per frame, packed as four 16-bit values into one long
		for (int i = 0; i < this.frameCount; i++) {
			// Each int splits into two 16-bit halves. For example, the ints 0x00050003 and
			// 0x00100020 give header 5 (image 0, source x 5), source y 3, width 16 and height 32.
			long p1 = (allSubFrames[i << 1] >> 16) & 0xFFFF;
			long p2 = allSubFrames[i << 1] & 0xFFFF;
			long p3 = (allSubFrames[(i << 1) + 1] >> 16) & 0xFFFF;
			long p4 = allSubFrames[(i << 1) + 1] & 0xFFFF;
			this.packedFrames[i] = (p1 << 48) | (p2 << 32) | (p3 << 16) | p4;
		}
	}

	public final void drawRegion(Graphics g, Image img, int frameIndex, int srcX,
			int srcY, int w, int h, int transform, int x, int y) {
		// Always anchors TOP | LEFT (20) because callers have already shifted x and y for the
		// anchor they were asked for.
		g.drawRegion(img, srcX, srcY, w, h, transform, x, y, 20);
	}

	/**
	 * Like drawTransformed, but the caller's mode is used as given and is not replaced by the
	 * frame's modes byte.
	 */
	public final void drawTransformedSafe(Graphics g, int frameIndex, int x, int y,
			int mode, int anchor) {
		Engine.drawCount++;
		int w = 0;
		int h = 0;
		int sx = 0;
		int sy = 0;
		if (this.type == 4) {
			if (this.reader != null) {
				this.reader.drawTransformed(g, frameIndex, x, y, mode, anchor);
				return;
			}
			long packed = this.packedFrames[frameIndex];
			// top 2 bits of the header select the image, the rest is the source x
			short header = (short) (int) (packed >> 48);
			// The short cast sign-extends, but masking with 3 keeps the image index between 0 and
			// 3.
			int offset = header >> 14 & 3;
			int srcX = header & 0x3FFF;
			short srcY = (short) (int) (packed >> 32);
			short frameW = (short) (int) (packed >> 16);
			short frameH = (short) (int) packed;
			// MIDP transforms 4 to 7 turn the frame by 90 or 270 degrees, so the anchor shift
			// swaps width and height. For example, a 20x10 frame with HCENTER | VCENTER (3) and
			// mode 5 moves x by 5 and y by 10.
			if (mode < 4) {
				if ((anchor & 1) > 0) {
					x -= frameW / 2;
				} else if ((anchor & 8) > 0) {
					x -= frameW;
				}
				if ((anchor & 2) > 0) {
					y -= frameH / 2;
				} else if ((anchor & 32) > 0) {
					y -= frameH;
				}
			} else {
				if ((anchor & 1) > 0) {
					x -= frameH / 2;
				} else if ((anchor & 8) > 0) {
					x -= frameH;
				}
				if ((anchor & 2) > 0) {
					y -= frameW / 2;
				} else if ((anchor & 32) > 0) {
					y -= frameW;
				}
			}
			this.drawRegion(g, this.frames[offset], frameIndex, srcX, srcY,
					frameW, frameH, mode, x, y);
			return;
		}
		// A bare image ignores mode and hands the anchor straight to Graphics.drawImage.
		if (this.type == 1 && this.data == null) {
			g.drawImage(this.image, x, y, anchor);
			return;
		}
		if (this.type == 1 || this.type == 3) {
			w = this.width;
			h = this.height;
			int imw = this.image.getWidth();
			// Cells run row by row across the image, so the columns per row come from the image
			// width divided by the cell width.
			int cols = imw / this.width;
			int val = this.data[frameIndex] & 255;
			int row = val / cols;
			int col = val % cols;
			sy = row * this.height;
			sx = col * this.width;
		} else if (this.type == 2) {
			sx = this.data[frameIndex * 4] & 255;
			sy = this.data[frameIndex * 4 + 1] & 255;
			w = this.data[frameIndex * 4 + 2] & 255;
			h = this.data[frameIndex * 4 + 3] & 255;
		}
		if (mode < 4) {
			if ((anchor & 1) > 0) {
				x -= w / 2;
			} else if ((anchor & 8) > 0) {
				x -= w;
			}
			if ((anchor & 2) > 0) {
				y -= h / 2;
			} else if ((anchor & 32) > 0) {
				y -= h;
			}
		} else {
			if ((anchor & 1) > 0) {
				x -= h / 2;
			} else if ((anchor & 8) > 0) {
				x -= h;
			}
			if ((anchor & 2) > 0) {
				y -= w / 2;
			} else if ((anchor & 32) > 0) {
				y -= w;
			}
		}
		this.drawRegion(g, this.image, frameIndex, sx, sy, w, h, mode, x, y);
	}

	public final void drawTransformed(Graphics g, int i, int x, int y, int m, int anch) {
		Engine.drawCount++;
		int w = 0;
		int h = 0;
		int sx = 0;
		int sy = 0;
		if (this.type == 4) {
			if (this.reader != null) {
				this.reader.drawTransformed(g, i, x, y, m, anch);
				return;
			}
			// drawX and drawY hold the shifted position, so the caller's x and y stay as passed.
			int drawX = x;
			int drawY = y;
			long packed = this.packedFrames[i];
			// top 2 bits of the header select the image, the rest is the source x
			short header = (short) (int) (packed >> 48);
			int offset = header >> 14 & 3;
			int srcX = header & 0x3FFF;
			short srcY = (short) (int) (packed >> 32);
			short frameW = (short) (int) (packed >> 16);
			short frameH = (short) (int) packed;
			if (m < 4) {
				if ((anch & 1) > 0) {
					drawX -= frameW / 2;
				} else if ((anch & 8) > 0) {
					drawX -= frameW;
				}
				if ((anch & 2) > 0) {
					drawY -= frameH / 2;
				} else if ((anch & 32) > 0) {
					drawY -= frameH;
				}
			} else {
				if ((anch & 1) > 0) {
					drawX -= frameH / 2;
				} else if ((anch & 8) > 0) {
					drawX -= frameH;
				}
				if ((anch & 2) > 0) {
					drawY -= frameW / 2;
				} else if ((anch & 32) > 0) {
					drawY -= frameW;
				}
			}
			this.drawRegion(g, this.frames[offset], i, srcX, srcY, frameW, frameH, m, drawX, drawY);
			return;
		}
		if (this.type == 1 && this.data == null) {
			g.drawImage(this.image, x, y, anch);
			return;
		}
		if (this.type == 1 || this.type == 3) {
			w = this.width;
			h = this.height;
			int imw = this.image.getWidth();
			// For example, a 64-wide image with 16x16 cells has 4 columns, so cell index 6 is row
			// 1, column 2, and the source is (32, 16).
			int cols = imw / this.width;
			int val = this.data[i] & 255;
			int row = val / cols;
			int col = val % cols;
			sy = row * this.height;
			sx = col * this.width;
		} else if (this.type == 2) {
			sx = this.data[i * 4] & 255;
			sy = this.data[i * 4 + 1] & 255;
			w = this.data[i * 4 + 2] & 255;
			h = this.data[i * 4 + 3] & 255;
		}
		try {
			// Types 1, 2 and 3 replace the requested mode with the frame's own low three mode
			// bits. When modes is null the exception is printed and the caller's mode stays.
			m = this.modes[i] & 7;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		if (m < 4) {
			if ((anch & 1) > 0) {
				x -= w / 2;
			} else if ((anch & 8) > 0) {
				x -= w;
			}
			if ((anch & 2) > 0) {
				y -= h / 2;
			} else if ((anch & 32) > 0) {
				y -= h;
			}
		} else {
			if ((anch & 1) > 0) {
				x -= h / 2;
			} else if ((anch & 8) > 0) {
				x -= h;
			}
			if ((anch & 2) > 0) {
				y -= w / 2;
			} else if ((anch & 32) > 0) {
				y -= w;
			}
		}
		this.drawRegion(g, this.image, i, sx, sy, w, h, m, x, y);
	}

	/**
	 * Sixteen color values, indexed by bits 3 to 6 of a frame's mode byte.
	 */
	public static int PALETTE[];
	static {
		Sprite.PALETTE = new int[] { 0, 8421504, 12632256, 16777215, 16711680,
				16776960, 65280, 65535, 7322617, 16711935, 16777088, 65408,
				8454143, 8421631, 16711808, 16744512
		};
	}

}
