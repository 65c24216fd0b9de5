/*
 * Splits a tall offscreen picture into equal horizontal strips, each a mutable Image with its own
 * Graphics, so it can be built and drawn in pieces. The constructor creates the strips and
 * publishes progress through static fields that cancel can stop. Both drawing into strips and
 * copying them to the screen turn a y into a strip index by shifting, which matches only when 1 <<
 * shift equals stripHeight.
 */
package com.ralvidor.golf;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.gfx.TextureFill;
import app.ui.TextUtil;

public class TiledImage
{
	private Image[] tiles;
	private Graphics[] tileGraphics;
	private int stripCount, tileWidth, stripHeight, shift, paddedHeight;
	private static int progress;
	private static boolean cancelled;

	private TiledImage(){}

	public TiledImage(int width, int height, int stripHeight)
	{
		progress = 0;
		// Non-positive sizes leave tiles null and stripCount 0, so drawTiles and fill then do
		// nothing.
		if((width <= 0) || (height <= 0) || (stripHeight <= 0))
			return;
		// Rounds up: height 100 in 32-row strips gives 3 full strips plus 1 for the last 4 rows.
		int tiles = (height / stripHeight) + ((height % stripHeight == 0) ? 0 : 1);
		this.stripCount = tiles;
		this.stripHeight = stripHeight;
		
		shift = TextUtil.log2(stripHeight);
		tileWidth = width;
		paddedHeight = stripCount << shift;
		tileGraphics = new Graphics[tiles];
		this.tiles = new Image[stripCount];
		int i;
		// Strips are built last to first. Once cancel has run, no instance builds any until
		// resetProgress clears the flag.
		for(i = stripCount - 1; i >= 0 && !cancelled; i--)
		{
			this.tiles[i] = Image.createImage(width, stripHeight);
			tileGraphics[i] = this.tiles[i].getGraphics();
			tileGraphics[i].setClip(0, 0, 1, 1);
			tileGraphics[i].setClip(0, 0, width, stripHeight);
			// With 4 strips, finishing strip 3 reports 0 and strip 0 reports 75; only the check
			// after the loop sets 100. A cancelled build leaves the lower-index strips null.
			progress = (100 * (tiles - i - 1)) / tiles;
		}
		if(i < 0 && !cancelled)
			progress = 100;
	}

	static final void cancel()
	{
		cancelled = true;
	}

	static final int getProgress()
	{
		return progress;
	}

	static final void resetProgress()
	{
		progress = 0;
		cancelled = false;
	}

	public final int getPaddedHeight()
	{
		return paddedHeight;
	}

	public final int getTileWidth()
	{
		return tileWidth;
	}

	public final void drawTiles(Graphics g, int dstX, int dstY)
	{
		int x = g.getClipX();
		int width = g.getClipWidth();
		int y = g.getClipY();
		int n = g.getClipHeight();
		if(tiles == null)
			return;
		int th = stripHeight;
		// A clip with y 10, dstY 50 and height 40 over 32-row strips covers rows 60 to 99, which
		// are strips 1 to 3.
		int ti0 = ((y + dstY) >> shift);
		int ti1 = ((y + dstY + n - 1) >> shift);
		if(ti1 >= stripCount)
			ti1 = stripCount - 1;
		// A clip starting above the first strip draws nothing. The width is capped at what remains
		// right of x + dstX.
		if(ti0 >= 0)
		{
			int srcY = y + dstY - (ti0 << shift);
			int stripH = th - srcY;
			int srcW = ((tileWidth - x - dstX < width) ? (tileWidth - x - dstX) : width);
			for(; ti0 <= ti1; ti0++)
			{
				int blitH = ((stripH < n) ? stripH : n);
				g.drawRegion(tiles[ti0], x + dstX, srcY, srcW, blitH, 0, x, y, Graphics.TOP | Graphics.LEFT);
				y += blitH;
				n -= blitH;
				srcY = 0;
				stripH = th;
			}
		}
	}

	public final void drawTileRegion(int pad, int dx, int dy, int w, int h, Image source, int sx, int sy)
	{
		int shift = this.shift;
		if(dy >= 0)
		{
			// Only the strip holding dy is drawn, cut at that strip's bottom; a negative dy or a
			// dy past the last strip draws nothing.
			int idx = dy >> shift;
			if(idx < stripCount)
			{
				dy -= (idx << shift);
				int hh = (1 << shift) - dy;
				if(hh > h)
					hh = h;
				tileGraphics[idx].drawRegion(source, sx, sy, w, hh, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void drawTileRegionClipped(int widthShift, int dx, int dy, int w, int h, Image source, int sx, int sy)
	{
		int shift = this.shift;
		final int d = 1 << shift;
		int idx0 = dy >> shift;
		int idx1 = (dy + h - 1) >> shift;
		if(idx1 >= stripCount)
			idx1 = stripCount - 1;
		int strip;
		// A negative dy skips the -dy rows above strip 0: dy -40 gives an offset of 40.
		if(idx0 >= 0)
			strip = dy - (idx0 << shift);
		else
		{
			// skip the part lying above the first strip
			int offset = -dy;
			sy += offset;
			h -= offset;
			strip = 0;
			idx0 = 0;
		}
		for(; idx0 <= idx1; idx0++)
		{
			int hh = d - strip;
			if(hh > h)
				hh = h;
			// Each pass fills to the strip's bottom and moves the source down by the same amount:
			// 40 rows from row 20 of 32-row strips put 12 in one strip and 28 in the next.
			tileGraphics[idx0].drawRegion(source, sx, sy, w, hh, 0, dx, strip, Graphics.TOP | Graphics.LEFT);
			sy += hh;
			h -= hh;
			strip = 0;
		}
	}

	public final void fill(Image source, int width)
	{
		int th = stripHeight;
		int n = stripCount;
		int tw = tileWidth;
		if(n > 0)
		{
			// Only strip 0 gets the texture; the others copy it, so the pattern repeats strip by
			// strip.
			TextureFill.fill(tileGraphics[0], 0, 0, tw, th, source);
			for(int i = 1; i < n; i++)
			{
				tileGraphics[i].setClip(0, 0, tw, th);
				tileGraphics[i].drawImage(tiles[0], 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
