/*
 * Draws text from glyph sheet images laid out as a grid of equal cells in a fixed character order.
 * loadImage puts a sheet in the first free of 16 slots and returns that slot number as the font
 * id, recording the cell size and every glyph's top-left offset. Every width and draw method then
 * indexes the shared static arrays by that id. Drawing clips the Graphics to one cell and draws
 * the whole sheet shifted so the glyph lands there, or with anchor bit 128 recolors the cell
 * through clipGlyph, and the caller's clip is put back after each glyph.
 */
package app.screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	/**
	 * Maps a char code below 256 to its position in the glyph order, or -1 when there is no glyph;
	 * lowercase letters get the index of their uppercase glyph, so lowercase text is drawn with
	 * the uppercase cells.
	 */
	static final byte[] glyphIndex = new byte[256];
	private static Image[] images = new Image[16];
	/**
	 * Cell width and height per font, stored as a pair at font * 2 and font * 2 + 1; held as
	 * bytes, so sizes above 127 wrap negative.
	 */
	private static byte[] cellSize = new byte[32];
	/**
	 * Extra horizontal and vertical gap per font in the same pair layout, reset to zero by
	 * loadImage.
	 */
	private static byte[] spacing = new byte[32];
	/**
	 * Per font, x then y of each glyph's cell in its sheet, two shorts per glyph in glyph order.
	 */
	private static short[][] glyphOffsets = new short[16][];
	/**
	 * Guards only the slot search and setup in loadImage; the other methods read the arrays
	 * without it.
	 */
	private static final Object lock;
	private static int bufferWidth;
	private static int bufferHeight;
	/**
	 * Scratch ARGB pixels for clipGlyph, starting at 16 by 16 and only grown.
	 */
	private static int[] buffer;
	static {
		for(int i = 0; i < glyphIndex.length; ++i)
			glyphIndex[i] = -1;
		for(int i = 0; i <
				"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"\'&@".length(); ++i) {
			char ch =
					"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"\'&@".charAt(i);
			// Glyph i of the order string is cell i of the sheet, counted row by row.
			glyphIndex[ch] = (byte)i;
			if(ch >= 'A' && ch <= 'Z')
				glyphIndex[(char)(ch + 32)] = (byte)i;
		}
		lock = new Object();
		bufferWidth = 16;
		bufferHeight = 16;
		buffer = new int[bufferWidth * bufferHeight];
	}
	private BitmapFont()  { }
	public static final int loadImage(Image image) {
		try {
			synchronized(lock) {
				int font = -1;
				for(int i = 0; i < images.length; ++i) {
					if(images[i] == null) {
						font = i;
						break;
					}
				}
				// All 16 slots are taken; the IOException leaves through sneakyThrow without a
				// throws clause.
				if(font == -1)
					throw new IOException();
				images[font] = image;
				int imageWidth = image.getWidth();
				int imageHeight = image.getHeight();
				// the glyph sheet is laid out 8 cells wide
				int cellWidth = imageWidth / 8;
				// cols is how many whole cells fit across: 8 when the width is a multiple of 8,
				// but a 15 pixel wide sheet gives 1 pixel cells and 15 columns; a sheet narrower
				// than 8 pixels gives a zero cellWidth and this division throws.
				int cols = imageWidth / cellWidth;
				// Rows are glyphs over cols rounded up: 55 glyphs in 8 columns need (55 + 7) / 8 =
				// 7 rows, so a 64 by 56 sheet yields 8 by 8 cells.
				int cellHeight = imageHeight /
						(("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"\'&@".length() +
						(cols - 1)) / cols);
				cellSize[font * 2] = (byte)cellWidth;
				cellSize[font * 2 + 1] = (byte)cellHeight;
				spacing[font * 2] = 0;
				spacing[font * 2 + 1] = 0;
				glyphOffsets[font] =
						new short[2 *
						"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"\'&@".length()];
				for(int i = 0; i <
						"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"\'&@".length(); ++i) {
					// Cell i sits at column i % cols and row i / cols; with 8 by 8 cells and 8
					// columns, 'A' (index 10) is at x 16, y 8.
					glyphOffsets[font][i * 2] = (short)(i % (imageWidth / cellWidth) * cellWidth);
					glyphOffsets[font][i * 2 + 1] = (short)(i / (imageWidth / cellWidth) * cellHeight);
				}
				return font;
			}
		}
		catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}
	/**
	 * font is not range-checked; both values are cast to byte and go into the advance and line
	 * height, not into the clipped cell size.
	 */
	public static final void setSpacing(int font, int horizontal, int vertical) {
		spacing[font * 2] = (byte)horizontal;
		spacing[font * 2 + 1] = (byte)vertical;
	}
	public static final int stringWidth(int font, String str) {
		return stringWidthAt(font, str, 0, str.length());
	}
	public static final int stringWidthAt(int font, String str, int offset, int len) {
		// Ignores str and offset: len cells plus spacing only between them, so 3 glyphs 8 wide
		// with spacing 1 give 24 + 2 = 26, and len 0 gives minus the spacing.
		return (cellSize[font << 1]) * len + (spacing[font << 1]) * (len - 1);
	}
	public static final int charWidth(int font, char ch) {
		// The same for every char, including chars without a glyph.
		return cellSize[font * 2] + spacing[font * 2];
	}
	public static final int charsWidth(int font, char[] chars, int offset, int len) {
		// Unlike stringWidthAt this counts spacing after every char, so the same 3 glyphs give 27.
		return (cellSize[font * 2] + spacing[font * 2]) * len;
	}
	public static final int glyphHeight(int font) {
		return cellSize[font * 2 + 1] + spacing[font * 2 + 1];
	}
	public static final void drawString(Graphics graphics, int font, String str, int x, int y, int anchor) {
		drawStringRange(graphics, font, str, 0, str.length(), x, y, anchor);
	}
	public static final void drawChars(Graphics graphics, int font, char[] chars, int offset, int len, int x, int y, int anchor) {
		Image image = images[font];
		short[] offsets = glyphOffsets[font];
		int cellW = cellSize[font * 2] + spacing[font * 2];
		int cellH = cellSize[font * 2 + 1] + spacing[font * 2 + 1];
		// The Graphics anchor bits BOTTOM, RIGHT and HCENTER move x, y, and 128 selects tinted
		// drawing through clipGlyph. Without these bits x, y is the top-left corner.
		if((anchor & Graphics.BOTTOM) != 0)
			y -= cellH;
		if((anchor & Graphics.RIGHT) != 0)
			x -= charsWidth(font, chars, offset, len);
		if((anchor & Graphics.HCENTER) != 0)
			x -= charsWidth(font, chars, offset, len) >> 1;
		// The caller's clip is saved because clipRect only narrows it; restoring it after each
		// glyph lets the next glyph's clip start from the full area.
		int cx1 = graphics.getClipX();
		int cy1 = graphics.getClipY();
		int cw1 = graphics.getClipWidth();
		int ch1 = graphics.getClipHeight();
		int w = cellSize[font * 2];
		int h = cellSize[font * 2 + 1];
		if((anchor & 128) != 0) {
			for(int i = 0; i < len; ++i) {
				char ch = chars[offset + i];
				// Chars without a glyph are skipped but still advance x; a char code of 256 or
				// more indexes past glyphIndex and throws.
				if(glyphIndex[ch] != -1) {
					clipGlyph(graphics, x, y, w, h, image, offsets[glyphIndex[ch] << 1], offsets[(glyphIndex[ch] << 1) + 1]);
					graphics.setClip(cx1, cy1, cw1, ch1);
				}
				// The advance includes horizontal spacing, while the clipped cell uses the bare
				// width w.
				x += cellW;
			}
		}
		else {
			for(int i = 0; i < len; ++i) {
				char ch = chars[offset + i];
				if(glyphIndex[ch] != -1) {
					graphics.clipRect(x, y, w, h);
					// The whole sheet is shifted until the glyph cell lands at x, y, and the clip
					// hides the rest.
					graphics.drawImage(image, x - offsets[glyphIndex[ch] << 1], y - offsets[(glyphIndex[ch] << 1) + 1], Graphics.TOP | Graphics.LEFT);
					graphics.setClip(cx1, cy1, cw1, ch1);
				}
				x += cellW;
			}
		}
	}
	/**
	 * Anchors here shift by the bare cell width or height, without spacing; there is no -1 check,
	 * so ch must have a glyph or the offsets lookup fails.
	 */
	public static final void drawChar(Graphics graphics, int font, char ch, int x, int y, int anchor) {
		Image image = images[font];
		short[] offsets = glyphOffsets[font];
		int w = cellSize[font * 2];
		int h = cellSize[font * 2 + 1];
		if((anchor & Graphics.BOTTOM) != 0)
			y -= h;
		if((anchor & Graphics.RIGHT) != 0)
			x -= w;
		if((anchor & Graphics.HCENTER) != 0)
			x -= w >> 1;
		int cx1 = graphics.getClipX();
		int cy1 = graphics.getClipY();
		int cw1 = graphics.getClipWidth();
		int ch1 = graphics.getClipHeight();
		if((anchor & 128) != 0) {
			clipGlyph(graphics, x, y, w, h, image, offsets[glyphIndex[ch] << 1], offsets[(glyphIndex[ch] << 1) + 1]);
		}
		else {
			graphics.clipRect(x, y, w, h);
			graphics.drawImage(image, x - offsets[glyphIndex[ch] << 1], y - offsets[(glyphIndex[ch] << 1) + 1], Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(cx1, cy1, cw1, ch1);
	}
	/**
	 * Works like drawChars but reads chars from str starting at offset; the anchor width comes
	 * from stringWidthAt, so it leaves out the trailing spacing.
	 */
	public static final void drawStringRange(Graphics graphics, int font, String str, int offset, int len, int x, int y, int anchor) {
		Image image = images[font];
		short[] offsets = glyphOffsets[font];
		int cellW = cellSize[font * 2] + spacing[font * 2];
		int cellH = cellSize[font * 2 + 1] + spacing[font * 2 + 1];
		if((anchor & Graphics.BOTTOM) != 0)
			y -= cellH;
		if((anchor & Graphics.RIGHT) != 0)
			x -= stringWidthAt(font, str, offset, len);
		if((anchor & Graphics.HCENTER) != 0)
			x -= stringWidthAt(font, str, offset, len) >> 1;
		int cx1 = graphics.getClipX();
		int cy1 = graphics.getClipY();
		int cw1 = graphics.getClipWidth();
		int ch1 = graphics.getClipHeight();
		int w = cellSize[font * 2];
		int h = cellSize[font * 2 + 1];
		if((anchor & 128) != 0) {
			for(int i = 0; i < len; ++i) {
				char ch = str.charAt(offset + i);
				if(glyphIndex[ch] != -1) {
					clipGlyph(graphics, x, y, w, h, image, offsets[glyphIndex[ch] << 1], offsets[(glyphIndex[ch] << 1) + 1]);
					graphics.setClip(cx1, cy1, cw1, ch1);
				}
				x += cellW;
			}
		}
		else {
			for(int i = 0; i < len; ++i) {
				char ch = str.charAt(offset + i);
				if(glyphIndex[ch] != -1) {
					graphics.clipRect(x, y, w, h);
					graphics.drawImage(image, x - offsets[glyphIndex[ch] << 1], y - offsets[(glyphIndex[ch] << 1) + 1], Graphics.TOP | Graphics.LEFT);
					graphics.setClip(cx1, cy1, cw1, ch1);
				}
				x += cellW;
			}
		}
	}
	// draws a glyph tinted with the current color: black pixels become opaque color, others transparent
	private static void clipGlyph(Graphics g, int x, int y, int w, int h, Image src, int srcX, int srcY) {
		g.clipRect(x, y, w, h);
		// buffer only grows, to at least w by h; getRGB below uses w as the scan length, so only
		// the first w * h entries are used.
		if(bufferWidth < w || bufferHeight < h) {
			if(bufferWidth < w)
				bufferWidth = w;
			if(bufferHeight < h)
				bufferHeight = h;
			buffer = new int[bufferWidth * bufferHeight];
		}
		src.getRGB(buffer, 0, w, srcX, srcY, w, h);
		int color = g.getColor();
		for(int i = h * w - 1; i >= 0; --i) {
			// Alpha is ignored in this test: a pixel counts as ink when its RGB bits are zero.
			if((buffer[i] & 0xffffff) == 0)
				buffer[i] = color | 0xff000000;
			else
				buffer[i] = 0;
		}
		// With processAlpha true the zeroed pixels let what is behind show through.
		g.drawRGB(buffer, 0, w, x, y, w, h, true);
	}
	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
		// return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
