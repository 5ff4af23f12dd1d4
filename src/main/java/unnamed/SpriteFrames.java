/*
 * Holds one sprite sheet's frames and draws them in one of four layouts, chosen by type. Type 1 is
 * a grid of equal cells or a whole plain image, type 2 uses a free rectangle per frame, type 3
 * uses grid cells with a parent/child table, and type 4 uses regions packed into longs over up to
 * four images, or hands the work to an ImageSet. Factory methods build an instance from raw bytes:
 * parse reads the frame table for types 1 to 3, and readFrom packs an ImageSet's table for type 4.
 * The draw methods turn a frame index into a source region, shift the anchor point for the
 * transform, and call Graphics.drawRegion with a top-left anchor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames
{
	/**
	 * Set for type 4 when the bytes are not an image file; while it is non-null, the type-4 size,
	 * count and draw calls hand off to it.
	 */
	private ImageSet imageSet;
	/**
	 * Source images for type 4; the 2-bit image index in each packed frame selects one of them.
	 */
	private Image[] frames;
	private int frameCount;
	/**
	 * One long per type-4 frame: bits 62 to 63 hold the image index, bits 48 to 61 hold x, and the
	 * lower three 16-bit fields hold y, width and height.
	 */
	private long[] packedFrames;
	private Image image;
	/**
	 * For types 1 and 3, one grid-cell number per frame; for type 2, four ints per frame: x, y,
	 * width, height.
	 */
	private int[] frameInfo;
	/**
	 * Per-frame flag byte. The low 3 bits give the transform used when drawing, and for types 1
	 * and 3, bits 3 to 6 choose the frame colour from palette.
	 */
	public byte[] frameFlags;
	/**
	 * Type 2 only; an entry is null when the frame carries no bounds.
	 */
	public int[][] frameBounds;
	public int width;
	public int height;
	private byte type;
	/**
	 * Type 3 only: for each frame, the indices of frames that name it as parent, or null when
	 * there are none.
	 */
	public byte[][] frameIndices;
	private int[] frameColors;
	private boolean scaled;
	/**
	 * Percentage applied as value * scale / 100, and only while scaled is true.
	 */
	private short scale;
	/**
	 * Sixteen colours, indexed by bits 3 to 6 of a frame's flag byte.
	 */
	private static int[] palette = { 0, 8421504, 12632256, 16777215, 16711680, 16776960, 65280, 65535, 7322617, 16711935, 16777088, 65408, 8454143, 8421631, 16711808, 16744512 };

	/**
	 * For type 4 without an ImageSet, reads the low 16-bit field of the packed frame (the field
	 * readFrom fills from the region height) and scales it, so 40 at scale 150 gives 60. Types 1
	 * and 3 return the cell height, and type 2 returns the fourth int of the frame's rectangle.
	 */
	public final int getFrameWidth(int frameIndex)
	{
		if (this.type == 4)
		{
			if (this.imageSet != null)
				return this.imageSet.getHeight(frameIndex);
			if (this.scaled) {
				return (int)(this.packedFrames[frameIndex] & 0xFFFF) * this.scale / 100;
			}
			return (int)(this.packedFrames[frameIndex] & 0xFFFF);
		}
		if ((this.type == 1) || (this.type == 3))
			return this.height;
		return this.frameInfo[((frameIndex << 2) + 3)];
	}

	/**
	 * Counterpart of getFrameWidth: bits 16 to 31 of the packed frame, the cell width, or the
	 * third int of a type-2 rectangle.
	 */
	public final int getFrameHeight(int frameIndex) {
		if (this.type == 4)
		{
			if (this.imageSet != null)
				return this.imageSet.getWidth(frameIndex);
			if (this.scaled) {
				return (int)(this.packedFrames[frameIndex] >> 16 & 0xFFFF) * this.scale / 100;
			}
			return (int)(this.packedFrames[frameIndex] >> 16 & 0xFFFF);
		}
		if ((this.type == 1) || (this.type == 3))
			return this.width;
		return this.frameInfo[((frameIndex << 2) + 2)];
	}

	/**
	 * Counts two bytes per pixel: a 10×20 frame gives 400. Types 1 and 3 count a single cell or
	 * the plain image, while type 2 and packed type 4 sum over every frame.
	 */
	public final int getMemorySize()
	{
		if (this.type == 4)
		{
			if (this.imageSet != null) {
				return this.imageSet.getTotalArea();
			}
			int length2 = this.packedFrames.length;
			int sum = 0;

			for (int i = 0; i < length2; ++i) {
				int currentX = (int)(this.packedFrames[i] >> 16 & 0xFFFF);
				int currentY = (int)(this.packedFrames[i] & 0xFFFF);
				if (this.scaled)
					sum += (currentX * currentY << 1) * this.scale / 100 * this.scale / 100;
				else
					sum += currentX * currentY << 1;
			}
			return sum;
		}
		if ((this.type == 1) || (this.type == 3))
			return this.width * this.height << 1;

		int length1 = this.frameInfo.length / 4;
		int sum = 0;

		for (int i = 0; i < length1; ++i) {
			sum += (this.frameInfo[((i << 2) + 2)] * this.frameInfo[((i << 2) + 3)] << 1);
		}

		return sum;
	}

	public final int getFrameColor(int frameIndex)
	{
		// An out-of-range index, or a sprite with no colour table (type 2, type 4 or a plain
		// image), yields 0 rather than throwing.
		if (this.frameColors == null || frameIndex < 0 || frameIndex > this.frameColors.length - 1)
			return 0;
		if (this.type == 2) {
			return 0;
		}
		return this.frameColors[frameIndex];
	}

	public final void drawFrame(Graphics graphics, int frameIndex, int x, int y)
	{
		// Draws with transform 0 and a top-left anchor; for types 1 to 3, the frame's own flag
		// still replaces the transform.
		drawFrameAnchored(graphics, frameIndex, x, y, 0, 20);
	}

	public final void drawFrameFlagged(Graphics graphics, int frameIndex, int x, int y, int anchor)
	{
		// Passes the frame's flag byte as the transform, or 0 when no flag table exists.
		drawFrameAnchored(graphics, frameIndex, x, y, this.frameFlags == null ? 0 : this.frameFlags[frameIndex], anchor);
	}

	public final void drawFrameAnchored(Graphics graphics, int originalFrameIndex, int anchorPointX, int anchorPointY, int transform, int anchorParam)
	{
		// Counted once per call, including calls handed to the ImageSet and plain-image draws.
		Game.drawCount += 1;
		if (this.type == 4)
		{
			if (this.imageSet != null)
			{
				this.imageSet.draw(graphics, originalFrameIndex, anchorPointX, anchorPointY, transform, anchorParam);
				return;
			}
			int tempAnchorPointX = anchorPointX;
			int tempAnchorPointY = anchorPointY;
			long frameData = this.packedFrames[originalFrameIndex];
			// The cast to short sign-extends the top field, so the shift is followed by a mask to
			// keep the two index bits. For example, 0xC00A yields image 3 at x = 10.
			int masterFrameIndex = (short)(int)(frameData >> 48) >> 14 & 0x3;
			int regionX = (short)(int)(frameData >> 48) & 0x3FFF;
			// Each field is cast to short, so stored values of 0x8000 and above read as negative.
			int regionY = (short)(int)(frameData >> 32);
			int regionWidth = (short)(int)(frameData >> 16);
			int regionHeight = (short)(int)frameData;
			if (this.scaled)
			{
				// Scaling changes the source rectangle itself: x = 30 at scale 150 becomes 45.
				regionX = regionX * this.scale / 100;
				regionY = regionY * this.scale / 100;
				regionWidth = regionWidth * this.scale / 100;
				regionHeight = regionHeight * this.scale / 100;
			}
			// Transforms 0 to 3 keep the axes, while 4 to 7 turn the frame by 90 degrees, so width
			// and height swap when centring (0x1, 0x2) or aligning right or bottom (0x8, 0x20).
			// For example, width 30 with HCENTER at x = 100 draws from x = 85.
			if (transform < 4)
			{
				if ((anchorParam & 0x1) > 0) { tempAnchorPointX = anchorPointX - regionWidth / 2; } else if ((anchorParam & 0x8) > 0) {
					tempAnchorPointX = anchorPointX - regionWidth; }
				if ((anchorParam & 0x2) > 0) {
					tempAnchorPointY = anchorPointY - regionHeight / 2; } else if ((anchorParam & 0x20) > 0)
					tempAnchorPointY = anchorPointY - regionHeight;
			}
			else {
				if ((anchorParam & 0x1) > 0) { tempAnchorPointX = anchorPointX - regionHeight / 2; } else if ((anchorParam & 0x8) > 0) {
					tempAnchorPointX = anchorPointX - regionHeight; }
				if ((anchorParam & 0x2) > 0) {
					tempAnchorPointY = anchorPointY - regionWidth / 2; } else if ((anchorParam & 0x20) > 0)
					tempAnchorPointY = anchorPointY - regionWidth;
			}
			// The point was already resolved by hand above because drawRegion is always called
			// with the top-left anchor.
			drawRegion(graphics, this.frames[masterFrameIndex], regionX, regionY, regionWidth, regionHeight, transform, tempAnchorPointX, tempAnchorPointY);
			return;
		}
		// A plain image with no frame table is drawn whole with the caller's anchor; the index and
		// transform are ignored.
		if ((this.type == 1) && (this.frameInfo == null))
		{
			graphics.drawImage(this.image, anchorPointX, anchorPointY, anchorParam);
			return;
		}
		int regionWidth = 0;
		int regionHeight = 0;
		int regionX = 0;
		int regionY = 0;
		if ((this.type == 1) || (this.type == 3))
		{
			regionWidth = this.width;
			regionHeight = this.height;
			// Cells are numbered row by row across the sheet. A 64-wide sheet with 16-wide cells
			// has 4 columns, so cell 6 is at row 1, column 2, which puts the region at x = 32 and
			// y = 16 × 1.
			int columns = this.image.getWidth() / this.width;
			int rawIndex = this.frameInfo[originalFrameIndex];
			regionY = rawIndex / columns * this.height;
			regionX = rawIndex % columns * this.width;
		}
		else if (this.type == 2)
		{
			regionX = this.frameInfo[(originalFrameIndex << 2)];
			regionY = this.frameInfo[(originalFrameIndex << 2) + 1];
			regionWidth = this.frameInfo[(originalFrameIndex << 2) + 2];
			regionHeight = this.frameInfo[(originalFrameIndex << 2) + 3];
		}
		try {
			// The low three bits of the frame's own flags replace the transform argument. If
			// frameFlags is null or too short, the exception is caught and the argument is kept.
			transform = this.frameFlags[originalFrameIndex] & 0x7; } catch (Exception e) { e.printStackTrace();
		}
		if (transform < 4)
		{
			if ((anchorParam & 0x1) > 0) { anchorPointX -= regionWidth / 2; } else if ((anchorParam & 0x8) > 0) {
				anchorPointX -= regionWidth; }
			if ((anchorParam & 0x2) > 0) {
				anchorPointY -= regionHeight / 2; } else if ((anchorParam & 0x20) > 0)
				anchorPointY -= regionHeight;
		}
		else {
			if ((anchorParam & 0x1) > 0) { anchorPointX -= regionHeight / 2; } else if ((anchorParam & 0x8) > 0) {
				anchorPointX -= regionHeight; }
			if ((anchorParam & 0x2) > 0) {
				anchorPointY -= regionWidth / 2; } else if ((anchorParam & 0x20) > 0)
				anchorPointY -= regionWidth;
		}
		drawRegion(graphics, this.image, regionX, regionY, regionWidth, regionHeight, transform, anchorPointX, anchorPointY);
	}

	// draws the frame horizontally at anchorPointX, vertically centred on anchorPointY
	public final void drawFrameBottom(Graphics graphics, int frameIndex, int anchorPointX, int anchorPointY, int transform, int param)
	{
		Game.drawCount += 1;
		if (this.type == 4)
		{
			if (this.imageSet != null)
			{
				this.imageSet.draw(graphics, frameIndex, anchorPointX, anchorPointY, transform, 34);
				return;
			}
			int regionY = 0;
			long frameData = this.packedFrames[frameIndex];
			int masterFrameIndex = (short)(int)(frameData >> 48) >> 14 & 0x3;
			int dataX = (short)(int)(frameData >> 48) & 0x3FFF;
			int dataY = (short)(int)(frameData >> 32);
			int dataWidth = (short)(int)(frameData >> 16);
			int dataHeight = (short)(int)frameData;
			if (this.scaled)
			{

				dataX = dataX * this.scale / 100;
				dataY = dataY * this.scale / 100;
				dataWidth = dataWidth * this.scale / 100;
				dataHeight = dataHeight * this.scale / 100;
			}
			// A rotating transform (4 to 7) makes the drawn height equal to the source width, so
			// that value is halved instead: width 24 at y = 50 draws from y = 38.
			if (transform < 4) {
				regionY = anchorPointY - dataHeight / 2; } else
				regionY = anchorPointY - dataWidth / 2;
			drawRegion(graphics, this.frames[masterFrameIndex], dataX, dataY, dataWidth, dataHeight, transform, anchorPointX, regionY);
			return;
		}
		if ((this.type == 1) && (this.frameInfo == null))
		{
			graphics.drawImage(this.image, anchorPointX, anchorPointY, 34);
			return;
		}
		int regionWidth = 0;
		int regionHeight = 0;
		int regionX = 0;
		int regionY = 0;
		if ((this.type == 1) || (this.type == 3))
		{
			regionWidth = this.width;
			regionHeight = this.height;
			int columns = this.image.getWidth() / this.width;
			int rawIndex = this.frameInfo[frameIndex];
			regionY = rawIndex / columns * this.height;
			regionX = rawIndex % columns * this.width;
		}
		else if (this.type == 2)
		{
			regionX = this.frameInfo[(frameIndex << 2)];
			regionY = this.frameInfo[(frameIndex << 2) + 1];
			regionWidth = this.frameInfo[(frameIndex << 2) + 2];
			regionHeight = this.frameInfo[(frameIndex << 2) + 3];
		}
		// Same swap as above for types 1 to 3. Unlike drawFrameAnchored, this path never replaces
		// the transform argument with the frame flags.
		if (transform < 4) {
			anchorPointY -= regionHeight / 2;
		}
		else
			anchorPointY -= regionWidth / 2;
		drawRegion(graphics, this.image, regionX, regionY, regionWidth, regionHeight, transform, anchorPointX, anchorPointY);
	}

	/**
	 * A null Game.resourceCache, or a lookup that throws NPE, is reported as IOException.
	 */
	public static SpriteFrames load(String resourcePath) throws IOException
	{
		try {
			return Game.resourceCache.getItem(resourcePath, false, Game.spriteScale);
		} catch (NullPointerException e) {
			throw new IOException();
		}
	}

	/**
	 * Same lookup as the first load, but the IOException escapes undeclared through sneakyThrow,
	 * so callers need no try block.
	 */
	public static SpriteFrames load(String resourcePath, boolean isNative)
	{
		try
		{
			return Game.resourceCache.getItem(resourcePath, isNative, Game.spriteScale);
		} catch (NullPointerException e) {
			throw sneakyThrow(new IOException());
		}
	}

	/**
	 * Uses the given scale instead of Game.spriteScale; the NullPointerException is swallowed, and
	 * the IOException is thrown after the try.
	 */
	public static SpriteFrames load(String resourcePath, boolean isNative, short scale) throws IOException
	{
		try {
			return Game.resourceCache.getItem(resourcePath, isNative, scale); } catch (NullPointerException e) {
		}
		throw new IOException();
	}

	public static SpriteFrames fromBytes(byte[] buf, boolean isNative, short scale)
	{
		// PNG signature: a plain image without frame data
		if ((buf[0] == -119) && (buf[1] == 80) && (buf[2] == 78) && (buf[3] == 71))
		{
			// A plain image becomes type 1 with no frame table; when isNative is set, it is
			// resized by the scale first.
			Image image = Image.createImage(buf, 0, buf.length);
			if (isNative)
			{
				image = TextRenderer.scaleImage(image, scale);
			}
			return parse(image, null, isNative, scale);
		}
		SpriteFrames frames = new SpriteFrames();
		frames.type = 4;
		frames.scaled = isNative;
		if (isNative)
			frames.scale = scale;
		frames.imageSet = new ImageSet(new ByteArrayInputStream(buf), isNative, scale);
		// An image file has its table packed into longs by readFrom, and the set is then dropped,
		// which moves later calls to the packedFrames path.
		if (frames.imageSet.isImageFile()) {
			frames.readFrom(frames.imageSet);
			frames.imageSet = null;
		}

		return frames;
	}

	/**
	 * Takes the image bytes and a separate buffer holding the frame table that parse reads.
	 */
	public static SpriteFrames fromImageAndData(byte[] buf, byte[] buf2, boolean isNative, short scale)
	{
		Image image = Image.createImage(buf, 0, buf.length);
		if (isNative)
		{
			image = TextRenderer.scaleImage(image, scale);
		}
		return parse(image, new DataInputStream(new ByteArrayInputStream(buf2)), isNative, scale);
	}

	private static SpriteFrames parse(Image image, DataInputStream dis, boolean isNative, short scale)
	{
		try {
			SpriteFrames frames = new SpriteFrames();
			frames.scaled = isNative;
			if (isNative) {
				frames.scale = scale;
			}
			if (dis == null)
			{
				frames.type = 1;
				frames.width = image.getWidth();
				frames.height = image.getHeight();
				frames.image = image;

				return frames;
			}
			// Header: a format byte, stored as the type unchanged, then an unsigned frame count
			// from 0 to 255.
			byte format = dis.readByte();
			int frameCount = dis.readByte() & 0xFF;
			byte[] frameId = null;
			int[] frameData = null;
			int[] cells = new int[frameCount];
			frames.type = format;
			if (format == 1)
			{
				frameId = new byte[frameCount];
				frameData = new int[frameCount];
				// Cell size, one unsigned byte per side, scaled by scale/100, so 16 at scale 150
				// becomes 24.
				int originalWidth = dis.readByte() & 0xFF;
				int originalHeight = dis.readByte() & 0xFF;
				if (frames.scaled) {
					originalWidth = originalWidth * scale / 100; originalHeight = originalHeight * scale / 100;
				}
				// Two bytes per frame: the grid-cell number, then the flag byte. The mask after
				// the shift keeps bits 3 to 6 even when the signed byte is negative.
				for (int j = 0; j < frameCount; j++) {
					cells[j] = (dis.readByte() & 0xFF);
					frameId[j] = dis.readByte();
					frameData[j] = palette[(frameId[j] >> 3 & 0xF)];
				}

				frames.frameFlags = frameId;
				frames.image = image;
				frames.frameInfo = cells;
				frames.width = originalWidth;
				frames.height = originalHeight;
			}
			else if (format == 2)
			{
				// Each frame has x, y, width, height, a transform byte and a marker byte; four
				// bound bytes follow only when the marker is 1.
				cells = new int[frameCount << 2];
				byte[] transforms = new byte[frameCount];
				int[][] bounds = new int[frameCount][4];
				for (int j = 0; j < frameCount; j++) {
					cells[(j << 2)] = (dis.readByte() & 0xFF);
					cells[((j << 2) + 1)] = (dis.readByte() & 0xFF);
					cells[((j << 2) + 2)] = (dis.readByte() & 0xFF);
					cells[((j << 2) + 3)] = (dis.readByte() & 0xFF);
					if (frames.scaled) {
						cells[(j << 2)] = (cells[(j << 2)] * scale / 100); cells[((j << 2) + 1)] = (cells[((j << 2) + 1)] * scale / 100); cells[((j << 2) + 2)] = (cells[((j << 2) + 2)] * scale / 100); cells[((j << 2) + 3)] = (cells[((j << 2) + 3)] * scale / 100);
					}
					transforms[j] = dis.readByte();
					if (dis.readByte() == 1)
						for (int s = 0; s < 4; s++) {
							bounds[j][s] = (dis.readByte() & 0xFF);
							if (frames.scaled)
								bounds[j][s] = (bounds[j][s] * scale / 100);
						}
					else
						bounds[j] = null;
				}
				// frameData stays null for type 2, so getFrameColor gives 0 for these frames.
				frameId = transforms;
				frames.image = image;
				frames.frameInfo = cells;
				frames.frameBounds = bounds;
			}
			else if (format == 3)
			{
				frameId = new byte[frameCount];
				frameData = new int[frameCount];
				byte[] parents = new byte[frameCount];
				byte[][] children = new byte[frameCount][];
				int originalWidth = dis.readByte() & 0xFF;
				int originalHeight = dis.readByte() & 0xFF;
				if (frames.scaled) {
					originalWidth = originalWidth * scale / 100; originalHeight = originalHeight * scale / 100;
				}
				for (int j = 0; j < frameCount; j++) {
					cells[j] = (dis.readByte() & 0xFF);
					// The high byte is the flag byte and the low byte the parent frame number. For
					// example, 0x2803 gives flags 0x28, which is palette entry 5, and parent 3.
					short index = dis.readShort();
					frameId[j] = (byte) (index >> 8);
					frameData[j] = palette[(frameId[j] >> 3 & 0xF)];
					parents[j] = (byte) index;
				}

				// collect for every frame the later frames that name it as parent
				for (int j = 0; j < frameCount; j++) {
					int numChildren = 0;
					// The scan starts at j, so a frame that names itself as parent lists itself. A
					// parent byte of 0xFF never matches, because frame numbers stop at 254.
					// Counting first lets each array be sized exactly.
					for (int s = j; s < frameCount; s++) {
						if ((parents[s] & 0xFF) == j) {
							numChildren++;
						}
					}
					if (numChildren > 0) {
						children[j] = new byte[numChildren];
						int childIndex = 0;
						for (int s = j; s < frameCount; s++) {
							if ((parents[s] & 0xFF) == j) {
								children[j][(childIndex++)] = (byte) s;
							}
						}
					} else {
						children[j] = null;
					}
				}
				frames.image = image;
				frames.frameInfo = cells;
				frames.width = originalWidth;
				frames.height = originalHeight;
				frames.frameIndices = children;
			}
			// Shared by all formats; for a format other than 1 to 3, both fields stay null.
			frames.frameFlags = frameId;
			frames.frameColors = frameData;

			return frames;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final boolean hasFrameIndices()
	{
		// True only for type 3 with at least one frame that has children.
		if (this.type != 3) {
			return false;
		}
		for (int i = 0; i < this.frameIndices.length; i++) {
			if (this.frameIndices[i] != null) {
				return true;
			}
		}
		return false;
	}

	private static void drawRegion(Graphics graphics, Image image, int x, int y, int width, int height, int transform, int destX, int destY)
	{
		// Anchor 20 is top-left in MIDP, which is why every caller shifts the point beforehand.
		graphics.drawRegion(image, x, y, width, height, transform, destX, destY, 20);
	}

	// packs image index (2 bits) with x (14 bits), then y, width and height into one long per frame
	private void readFrom(ImageSet source)
	{
		this.frames = source.getImages();
		int[] info = source.getFrameInfo();
		// The ImageSet table holds two ints per frame: the first carries the index/x field and y,
		// the second carries width and height, each in 16-bit halves.
		this.frameCount = (info.length >> 1);
		this.packedFrames = new long[this.frameCount];
		for (int i = 0; i < this.frameCount; i++) {
			// With indexAndX = 0x4005 the top field reads as image 1 at x = 5.
			long indexAndX = info[(i << 1)] >> 16 & 0xFFFF;
			long regionY = info[(i << 1)] & 0xFFFF;
			long regionWidth = info[((i << 1) + 1)] >> 16 & 0xFFFF;
			long regionHeight = info[((i << 1) + 1)] & 0xFFFF;
			this.packedFrames[i] = (indexAndX << 48 | regionY << 32 | regionWidth << 16 | regionHeight);
		}
	}

	public final int getFrameCount() {
		// Type 4 counts packed frames unless the ImageSet is still held. A plain image counts as
		// one frame, and type 2 stores four ints per frame.
		if (this.type == 4)
		{
			if (this.imageSet != null) {
				return this.imageSet.getFrameCount();
			}
			return this.frameCount;
		}
		if ((this.type == 1) || (this.type == 3))
		{
			if (this.frameInfo == null) {
				return 1;
			}
			return this.frameInfo.length;
		}

		return this.frameInfo.length / 4;
	}

	public final short getScale() {
		return this.scale;
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the type variable is erased, so the original throwable is thrown as it is.
		// The RuntimeException return type only lets callers write throw sneakyThrow(...); the
		// method never returns.
		throw (T) thrown;
	}
}
