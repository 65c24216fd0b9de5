/*
 * Builds a course map from a resource: load reads sprite records, object positions and packed
 * one-bit masks, files each sprite into 32-pixel grid buckets and paints base texture, sprites and
 * objects into a shared TiledImage. The buckets and masks then serve several readers: paint draws
 * the tiled image, drawZoomed redraws sprites near the green at double size, sampleAt finds the
 * ground type under a pixel, and renderScaled samples the map into a small picture. The tiled
 * image, buckets, grid size, progress and disposed flag are static and shared; the constructor
 * must run before load.
 */
package com.ralvidor.golf;

import app.gfx.TextureFill;
import app.ui.GraphicsObject;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapView extends GraphicsObject {
	/**
	 * Shared by every instance and reused while large enough; allocateCache replaces it only when
	 * a larger map is needed.
	 */
	private static TiledImage tiledImage;

	/**
	 * 4096 ints fit a 32x32 sprite drawn at double size; decoding writes pixels here before they
	 * are wrapped as an RGB image.
	 */
	private int[] tileBuffer;

	/**
	 * Holds a texture's top-left 32x32 pixels; decoders mask pixel indices with 1023, so larger
	 * sprites repeat this block.
	 */
	private int[] spriteBuffer;

	private int[] viewBuffer;

	private Image scratchImage;

	private Graphics scratchGraphics;

	/**
	 * One-bit-per-pixel masks of the masked sprites, back to back; readers take each sprite's
	 * start from spriteDataOffsets.
	 */
	private byte[] mask;

	private int zoom;

	private int mapWidth;

	private int mapHeight;

	private short extraCount;

	private short spriteCount;

	/**
	 * Texture type per sprite; a negative value marks a sprite without a mask that fills its whole
	 * rectangle with texture -type.
	 */
	private byte[] spriteTypes;

	private short[] extraValues;

	private int[] spriteDataOffsets;

	private short[] spriteX;

	private short[] spriteY;

	private short[] spriteWidths;

	private short[] spriteHeights;

	private int gridOriginX;

	private int greenX;

	private int greenY;

	private byte baseTexture;

	private int maskLength;

	private Hole levelData;

	/**
	 * One bucket per 32x32 map cell, row-major with gridCols cells per row.
	 */
	private static short[][] spatialBuckets;

	private static int gridCols;

	private static int gridRows;

	private static int loadProgress;

	/**
	 * Set by shutdown; while true the constructor and allocateCache skip their allocations, until
	 * clearCache clears it.
	 */
	private static boolean disposed;

	private int progressPercent;

	/**
	 * Allocates every buffer up front from the course limits, checking disposed before each step
	 * so shutdown can stop it partway; loadProgress climbs to 15 during allocation and reaches 100
	 * at the end.
	 */
	public TileMapView(int maxWidth, int maxHeight, int viewWidth, int viewHeight, int scalePercent, int maxTiles, int maxMaskSize) {
		zoom = scalePercent;
		// Limits above 1600 tiles or 25000 mask bytes are only reported; allocation still goes
		// ahead with them.
		if (maxTiles > 1600) {
			System.out.println("INVALID COURSE! 1");
		}
		if (maxMaskSize > 25000) {
			System.out.println("INVALID COURSE! 2");
		}

		loadProgress = 0;
		if (!disposed) {
			scratchImage = Image.createImage(64, 64);
			scratchGraphics = scratchImage.getGraphics();
			loadProgress = 3;
		}
		if (!disposed) {
			int tilePixels = 4096;
			int viewPixels = viewWidth * viewHeight;
			int spritePixels = 1024;
			tileBuffer = new int[tilePixels];
			viewBuffer = new int[viewPixels];
			spriteBuffer = new int[spritePixels];
			loadProgress = 5;
		}
		if (!disposed) {
			spriteTypes = new byte[maxTiles];
			loadProgress = 6;
		}
		if (!disposed) {
			extraValues = new short[maxTiles];
			loadProgress = 7;
		}
		if (!disposed) {
			spriteDataOffsets = new int[maxTiles];
			loadProgress = 8;
		}
		if (!disposed) {
			spriteX = new short[maxTiles];
			spriteY = new short[maxTiles];
			spriteWidths = new short[maxTiles];
			spriteHeights = new short[maxTiles];
			loadProgress = 15;
		}
		if (!disposed) {
			allocateCache(maxWidth, maxHeight);
		}
		if (!disposed) {
			mask = new byte[maxMaskSize];
		}
		if (!disposed) {
			// This is a ceiling division. maxWidth 100 gives 100/32 = 3, and 96 is not 100, so
			// there are 4 columns.
			gridCols = (gridCols = maxWidth / 32) * 32 == maxWidth ? gridCols : gridCols + 1;
			gridRows = (gridRows = maxHeight / 32) * 32 == maxHeight ? gridRows : gridRows + 1;
			// Each bucket keeps its count at [0] and sprite indices from [1], which leaves room
			// for 10 entries.
			spatialBuckets = new short[gridRows * gridCols][11];
		}
		if (!disposed) {
			super.setPosition(0, 0);
			setVisible(true);
			loadProgress = 100;
		}
	}

	static final void shutdown() {
		disposed = true;
		TiledImage.cancel();
	}

	static final int getProgress() {
		// Past 15 the tiled image's progress is blended in: a TiledImage value of 0 gives 1500/115
		// = 13, and 100 gives 100.
		return (loadProgress < 15) ? loadProgress : ((15 + TiledImage.getProgress()) * 100) / 115;
	}

	static final void clearCache() {
		disposed = false;
		TiledImage.resetProgress();
	}

	private final void allocateCache(int width, int height) {
		if (!disposed) {
			// Rebuilt only when the current image is smaller than requested in either dimension; w
			// and h then take the image's sizes, which may exceed the map's.
			if (tiledImage == null || tiledImage.getPaddedHeight() < height || tiledImage.getTileWidth() < width) {
				tiledImage = new TiledImage(width, height, 32);
			}
			this.mapWidth = width;
			this.mapHeight = height;
			w = tiledImage.getTileWidth();
			h = tiledImage.getPaddedHeight();
		}
	}

	final void resetProgress() {
		progressPercent = 0;
	}

	private void updateProgress(int current, int total) {
		int progress = 0;
		if (total != 0) {
			// Fixed-point percentage capped at 99, so only markComplete reports 100: current 3 of
			// 7 gives 768/7 = 109, times 100 shifted right 8 is 42.
			progress = ((current << 8) / total) * 100 >> 8;
			if (progress >= 100) {
				progress = 99;
			}
		}
		progressPercent = progress;
	}

	private void markComplete() {
		progressPercent = 100;
	}

	final int getProgressPercent() {
		return progressPercent;
	}

	/**
	 * Reads one hole's data in a fixed order (sprite count, base texture, sprite records, green
	 * position, extra values, the Hole's objects, mask bytes), then rebuilds the buckets and
	 * paints the tiled image. More sprites than maxTiles overrun the arrays sized in the
	 * constructor.
	 */
	public final void load(Hole level, String resourcePath, int width, int height, int holeIndex) {
		try {
			int maskOffset = 0;
			levelData = level;
			resetProgress();
			allocateCache(width, height);
			DataInputStream in = new DataInputStream(TrackData.classFor(holeIndex).getResourceAsStream(resourcePath));
			spriteCount = in.readShort();
			baseTexture = in.readByte();
			int i = 0;
			for (; i < spriteCount; i++) {
				spriteDataOffsets[i] = in.readInt();
				spriteX[i] = in.readShort();
				spriteY[i] = in.readShort();
				spriteWidths[i] = in.readShort();
				spriteHeights[i] = in.readShort();
				spriteTypes[i] = in.readByte();
			}

			gridOriginX = in.readShort();
			greenX = in.readShort();
			greenY = in.readShort();
			extraCount = in.readShort();
			for (i = 0; i < extraCount; i++) {
				extraValues[i] = in.readShort();
			}

			level.loadObjects(in);

			byte[] maskData = mask;
			// read may return fewer bytes than asked, so the loop repeats until maskLength bytes
			// are stored.
			for (maskLength = in.readInt(), i = 0; i < maskLength;) {
				i += in.read(maskData, i, maskLength - i);
			}

			in.close();

			int bucket = gridRows * gridCols;
			// Only the counts are cleared; stale indices beyond each count are never read.
			while (--bucket >= 0) {
				spatialBuckets[bucket][0] = 0;
			}

			short row = 32;
			short col = 32;

			// The base texture is painted first so the sprites drawn below cover it.
			tiledImage.fill(GolfCanvas.getTxImage(baseTexture), width);

			int texType = -1;
			Image texture = null;

			for (i = 0; i < spriteCount; i++) {
				updateProgress(i, spriteCount);
				short w = spriteWidths[i];
				short h = spriteHeights[i];
				int k = spriteTypes[i];
				boolean cached;
				if (cached = k < 0) {
					k = -k;
				}
				// Texture pixels are fetched only when the type differs from the previous sprite,
				// so runs of one type reuse spriteBuffer.
				if (k != texType) {
					texType = k;
					texture = GolfCanvas.getTxImage(texType);
					texture.getRGB(spriteBuffer, 0, col, 0, 0, col, row);
				}

				short px = spriteX[i];
				short py = spriteY[i];
				short clippedH = h >= row ? row : h;
				short clippedW = w >= col ? col : w;

				// A sprite is filed under every 32-pixel cell that it covers.
				for (int cy = py >> 5; cy <= (py + h - 1) >> 5; cy++) {
					// A sprite at x 40 with width 30 spans pixels 40..69, so it is filed in
					// columns 40>>5 = 1 through 69>>5 = 2. A cell holds at most ten entries.
					for (int cx = px >> 5; cx <= (px + w - 1) >> 5; cx++) {
						short[] tl = spatialBuckets[cy * gridCols + cx];
						short count = tl[0];
						count += 1;
						tl[0] = count;
						tl[count] = (short) i;
					}
				}

				if (!cached) {
					// maskOffset advances by the bytes each masked sprite consumed, so masks must
					// lie in the same order as the masked sprites; maskless sprites consume none.
					maskOffset += decodeMask(maskData, maskOffset, w, h, spriteBuffer, 0, 0);
					scratchImage = Image.createRGBImage(tileBuffer, w, h, true);
					tiledImage.drawTileRegion(1, px, py, clippedW, clippedH, scratchImage, 0, 0);
				} else {
					tiledImage.drawTileRegion(1, px, py, clippedW, clippedH, texture, 0, 0);
				}
			}

			int trCount = level.getObjectCount();
			short[] trX = level.getObjectXs();
			short[] trY = level.getObjectYs();
			byte[] trType = level.getObjectTypes();
			// 25600 / zoom is 100*256/zoom in 8.8 fixed point: zoom 50 gives 512, so an object at
			// 10 is drawn at 10*512>>8 = 20.
			int scale = 25600 / zoom;
			for (i = 0; i < trCount; i++) {
				Image tex = GolfCanvas.getTrImage(trType[i]);
				tiledImage.drawTileRegionClipped(1, (trX[i] * scale) >> 8, (trY[i] * scale) >> 8, tex.getWidth(), tex.getHeight(), tex, 0, 0);
			}

			level.moveObjects();
			super.setPosition(0, 0);
			setVisible(true);
			markComplete();
		} catch (Throwable thrown) {
			// Checked exceptions from the stream pass up unwrapped, leaving progressPercent below
			// 100.
			throw rethrow(thrown);
		}
	}

	/**
	 * Fills the view with the base texture, then redraws at double size each sprite filed in the
	 * cells under the window around the green.
	 */
	final void drawZoomed(Graphics g, int x, int y, int viewWidth, int viewHeight) {
		TextureFill.fill(g, x, y, viewWidth, viewHeight, GolfCanvas.getTxImage(baseTexture));
		// Map pixels are drawn at twice their size, so the visible map window is half the view
		// size. right and bottom are one past the window.
		int left = clampX(viewWidth);
		int right = left + (viewWidth >> 1);
		int top = clampY(viewHeight);
		int bottom = top + (viewHeight >> 1);
		int firstCol = left >> 5;
		int lastCol = (right - 1) >> 5;
		int firstRow = top >> 5;
		int lastRow = (bottom - 1) >> 5;
		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				short[] tl = spatialBuckets[row * gridCols + col];
				short count = tl[0];
				// A sprite filed in several visible cells is drawn once for each of them.
				for (int n = 1; n <= count; n++) {
					short index = tl[n];
					int type = spriteTypes[index];
					boolean cached = false;
					if (type < 0) {
						cached = true;
						type = -type;
					}
					int maskOffset = spriteDataOffsets[index];
					Image texture = GolfCanvas.getTxImage(type);
					drawSprite(g, maskOffset, index, texture, left, top, spriteX[index], spriteY[index], x, y, cached);
				}
			}
		}
	}

	final int clampX(int viewWidth) {
		// The window is centred on greenX and kept inside the map. viewWidth 176 gives a
		// window of 88 starting 44 before it.
		int result = greenX - (viewWidth >> 2);
		if (result < 0) {
			result = 0;
		} else if (result + (viewWidth >> 1) >= mapWidth) {
			result = mapWidth - (viewWidth >> 1);
		}
		return result;
	}

	/**
	 * Same centring and clamping as clampX, using greenY and mapHeight.
	 */
	final int clampY(int viewHeight) {
		int result = greenY - (viewHeight >> 2);
		if (result < 0) {
			result = 0;
		} else if (result + (viewHeight >> 1) >= mapHeight) {
			result = mapHeight - (viewHeight >> 1);
		}
		return result;
	}

	/**
	 * Expands one sprite at double size from the texture's top-left 32x32 block and its mask, then
	 * places it relative to the window corner.
	 */
	private void drawSprite(Graphics g, int maskOffset, int index, Image texture, int viewX, int viewY, int spriteLeft, int spriteTop, int screenX, int screenY, boolean cached) {
		short height = spriteHeights[index];
		short width = spriteWidths[index];
		texture.getRGB(spriteBuffer, 0, 32, 0, 0, 32, 32);
		expandMask(mask, maskOffset, width, height, spriteBuffer, 0, 0, cached);
		scratchImage = Image.createRGBImage(tileBuffer, width << 1, height << 1, true);
		// Offsets are doubled to match the doubled pixels.
		g.drawImage(scratchImage, screenX + (spriteLeft - viewX << 1), screenY + (spriteTop - viewY << 1), Graphics.TOP | Graphics.LEFT);
	}

	// Decodes a sprite at twice its size: every source pixel fills a 2x2 block of the tile buffer.
	private int expandMask(byte[] data, int offset, int width, int height, int[] texture, int srcX, int srcY, boolean cached) {
		int total = width * height;
		// Mask bytes rounded up: a 5x5 sprite has 25 pixels and takes 3 full bytes plus one, so 4.
		int s = (total >> 3) + ((total & 7) == 0 ? 0 : 1);
		int pos = 0;
		int rowsize = width << 1;
		int[] tileBuffer = this.tileBuffer;
		int totalPix = 1023;
		int mo = offset;
		if (!cached) {
			// Whole bytes are processed, so spare bits in the last byte still write pixels past
			// total.
			while (pos < total) {
				byte p = data[mo++];
				for (int bit = 0x80; bit != 0; bit >>= 1) {
					int color = (p & bit) != 0 ? texture[pos & totalPix] : 0;
					// Row and column are both doubled: with width 10, pixel 13 is row 1, column 3,
					// and goes to ((10<<1)+3)<<1 = 46, the start of its 2x2 block.
					int v = ((pos / width) * width << 1) + pos % width << 1;
					tileBuffer[v] = color;
					tileBuffer[v + 1] = color;
					tileBuffer[v + rowsize] = color;
					tileBuffer[v + rowsize + 1] = color;
					pos++;
				}
			}
		} else {
			// n steps 2 per source pixel, then skips the duplicated row by adding width<<1.
			int n = 0;
			for (int h = 0; h < height; h++) {
				for (int k = 0; k < width; k++) {
					int v = texture[pos & totalPix];
					tileBuffer[n] = v;
					tileBuffer[n + 1] = v;
					tileBuffer[n + rowsize] = v;
					tileBuffer[n + rowsize + 1] = v;
					n = n + 2;
					pos++;
				}
				n = n + (width << 1);
			}
		}

		return s;
	}

	// Returns the number of mask bytes consumed.
	private int decodeMask(byte[] data, int offset, int width, int height, int[] texture, int srcX, int srcY) {
		int total = width * height;
		int s = (total >> 3) + ((total & 7) == 0 ? 0 : 1);
		int p1 = 0;
		int mo = offset;
		int[] tileBuffer = this.tileBuffer;
		int totalPix = 1023;
		// Writes the sprite at normal size, row-major with stride width, for load to wrap as a
		// width x height RGB image.
		while (p1 < total) {
			byte p = data[mo++];
			// the target index is taken before the increment, the texture index after it
			tileBuffer[p1++] = (p & 0x80) != 0 ? texture[p1 & totalPix] : 0;
			tileBuffer[p1++] = (p & 0x40) != 0 ? texture[p1 & totalPix] : 0;
			tileBuffer[p1++] = (p & 0x20) != 0 ? texture[p1 & totalPix] : 0;
			tileBuffer[p1++] = (p & 0x10) != 0 ? texture[p1 & totalPix] : 0;
			tileBuffer[p1++] = (p & 8) != 0 ? texture[p1 & totalPix] : 0;
			tileBuffer[p1++] = (p & 4) != 0 ? texture[p1 & totalPix] : 0;
			tileBuffer[p1++] = (p & 2) != 0 ? texture[p1 & totalPix] : 0;
			tileBuffer[p1++] = (p & 1) != 0 ? texture[p1 & totalPix] : 0;
		}

		return s;
	}

	/**
	 * Draws the whole tiled image at this view's position plus the parent's origin; nothing is
	 * drawn while hidden or before a tiled image exists.
	 */
	public final void paint(Graphics g) {
		if (visible && tiledImage != null) {
			int px = parent == null ? 0 : parent.originX;
			int py = parent == null ? 0 : parent.originY;
			tiledImage.drawTiles(g, px + x, py + y);
		}
	}

	/**
	 * Returns -1 outside the map; otherwise Hole.lieTable at the type of the topmost sprite
	 * covering the pixel, or at the base texture when none covers it.
	 */
	final int sampleAt(int x, int y) {
		byte v = -1;
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			int type = baseTexture;
			int top;
			int left;
			int k;
			int n;
			int m;
			int o;
			int p;
			int pos;
			int s;
			short[] tp = spatialBuckets[(y >> 5) * gridCols + (x >> 5)];
			k = tp[0];
			// Walks the bucket from its last entry down, since later sprites were painted over
			// earlier ones.
			while (k > 0) {
				n = tp[k];
				top = spriteY[n];
				left = spriteX[n];
				m = spriteHeights[n];
				o = spriteWidths[n];

				if (y >= top && y < top + m && x >= left && x < left + o) {
					// A maskless sprite covers its whole rectangle, so it decides the type.
					if (spriteTypes[n] < 0) {
						type = -spriteTypes[n];
						break;
					} else {
						pos = spriteDataOffsets[n];
						// p is the pixel's index in the sprite's row-major mask, and bit 7 holds
						// the first pixel of each byte: for width 10, point (3,1) gives p 13, byte
						// 1, bit 7-5 = 2.
						p = ((y - top) * o) + x - left;
						s = p >> 3;
						if ((mask[pos + s] & (1 << (7 - (p - (s << 3))))) == 0) {
							// A clear bit means this sprite is transparent here, so the next entry
							// down is tested.
							k--;
						} else {
							type = spriteTypes[n];
							break;
						}
					}
				} else {
					k--;
				}
			}

			return Hole.lieTable[type];
		}

		return v;
	}

	/**
	 * Point-samples the map into a w by h picture, coloring each pixel with the ClubTable color of
	 * its lie value.
	 */
	final void renderScaled(Graphics dst, int x, int y, int w, int h) {
		int x1 = this.mapWidth;
		int y1 = this.mapHeight;
		if (dst == null) {
			return;
		}

		int[] t = ClubTable.getColors();
		int v = 0;
		for (int i = 0; i < h; i++) {
			// ry maps the row into the map as an 8.8 fraction: with h 50 and mapHeight 400, row 10
			// gives 2560/50 = 51, and 51*400>>8 = 79.
			int ry = (i << 8) / h;
			ry = ((ry * y1) >> 8);
			for (int j = 0; j < w; j++) {
				int c = (j << 8) / w;
				c = ((c * x1) >> 8);
				// With a positive map size, scaled coordinates stay below mapWidth and mapHeight,
				// so sampleAt never returns -1 here.
				c = sampleAt(c, ry);
				viewBuffer[v + j] = t[c];
			}

			v += w;
		}

		// viewBuffer was sized viewWidth*viewHeight at construction, so w*h must fit in it.
		dst.drawRGB(viewBuffer, 0, w, x, y, w, h, false);
	}

	// Rethrows checked exceptions from the stream reads without declaring them.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
