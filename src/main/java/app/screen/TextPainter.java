/*
 * Draws bitmap-font text with a one-pixel bevel in three passes of tinted BitmapFont.drawChar
 * calls: hiColor copies shifted right and down, loColor copies shifted left and up, then the main
 * color on top. bold swaps the two edge colors. Each glyph advances charWidth + 2, and the start
 * moves left by half the added width. The Graphics is left set to color afterwards.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;

public class TextPainter {
	public static final void drawOutlinedString(Graphics g, String str, int font, int color, int hiColor, int loColor, int x, int y, boolean bold, int direction) {
		int strWidth = BitmapFont.stringWidth(font, str);
		int numGlyphs = str.length();
		int width = strWidth + 2 * (numGlyphs - 1);
		// 0x80 makes BitmapFont tint the glyphs with the current color
		direction |= 0x80;
		if(bold) {
			int tmp = loColor;
			loColor = hiColor;
			hiColor = tmp;
		}
		// (width - strWidth) >> 1 equals numGlyphs - 1, so 3 glyphs add 4 pixels and start 2 left
		// of x, and one glyph starts exactly at x.
		int cx = x - ((width - strWidth) >> 1);
		g.setColor(hiColor);
		for(int i = 0; i < numGlyphs; ++i) {
			char glyph = str.charAt(i);
			// direction is applied to each glyph separately, so RIGHT or HCENTER shifts every
			// glyph by its own width, not the whole string; drawChar does not test Graphics.LEFT.
			BitmapFont.drawChar(g, font, glyph, cx + 1, y, direction | Graphics.LEFT);
			BitmapFont.drawChar(g, font, glyph, cx + 1, y + 1, direction | Graphics.LEFT);
			BitmapFont.drawChar(g, font, glyph, cx, y + 1, direction | Graphics.LEFT);
			cx += BitmapFont.charWidth(font, glyph) + 2;
		}
		g.setColor(loColor);
		cx = x - ((width - strWidth) >> 1);
		for(int i = 0; i < numGlyphs; ++i) {
			char glyph = str.charAt(i);
			BitmapFont.drawChar(g, font, glyph, cx - 1, y, direction | Graphics.LEFT);
			BitmapFont.drawChar(g, font, glyph, cx - 1, y - 1, direction | Graphics.LEFT);
			BitmapFont.drawChar(g, font, glyph, cx, y - 1, direction | Graphics.LEFT);
			cx += BitmapFont.charWidth(font, glyph) + 2;
		}
		// Drawn last so the main glyphs cover the overlapping parts of both edge passes.
		g.setColor(color);
		cx = x - ((width - strWidth) >> 1);
		for(int i = 0; i < numGlyphs; ++i) {
			char glyph = str.charAt(i);
			BitmapFont.drawChar(g, font, glyph, cx, y, direction | Graphics.LEFT);
			cx += BitmapFont.charWidth(font, glyph) + 2;
		}
	}
	/**
	 * The same three passes for len chars starting at offset; width comes from charsWidth, which
	 * already includes spacing after each char.
	 */
	public static final void drawOutlinedChars(Graphics g, char[] chars, int offset, int len, int font, int color, int hiColor, int loColor, int x, int y, boolean bold, int direction) {
		int strWidth = BitmapFont.charsWidth(font, chars, offset, len);
		int numGlyphs = len;
		int width = strWidth + 2 * (numGlyphs - 1);
		// 0x80 makes BitmapFont tint the glyphs with the current color
		direction |= 0x80;
		if(bold) {
			int tmp = loColor;
			loColor = hiColor;
			hiColor = tmp;
		}
		int cx = x - ((width - strWidth) >> 1);
		g.setColor(hiColor);
		for(int i = offset; i < offset + len; ++i) {
			char ch = chars[i];
			BitmapFont.drawChar(g, font, ch, cx + 1, y, direction | Graphics.LEFT);
			BitmapFont.drawChar(g, font, ch, cx + 1, y + 1, direction | Graphics.LEFT);
			BitmapFont.drawChar(g, font, ch, cx, y + 1, direction | Graphics.LEFT);
			cx += BitmapFont.charWidth(font, ch) + 2;
		}
		g.setColor(loColor);
		cx = x - ((width - strWidth) >> 1);
		for(int i = offset; i < offset + len; ++i) {
			char ch = chars[i];
			BitmapFont.drawChar(g, font, ch, cx - 1, y, direction | Graphics.LEFT);
			BitmapFont.drawChar(g, font, ch, cx - 1, y - 1, direction | Graphics.LEFT);
			BitmapFont.drawChar(g, font, ch, cx, y - 1, direction | Graphics.LEFT);
			cx += BitmapFont.charWidth(font, ch) + 2;
		}
		g.setColor(color);
		cx = x - ((width - strWidth) >> 1);
		for(int i = offset; i < offset + len; ++i) {
			char ch = chars[i];
			BitmapFont.drawChar(g, font, ch, cx, y, direction | Graphics.LEFT);
			cx += BitmapFont.charWidth(font, ch) + 2;
		}
	}
}
