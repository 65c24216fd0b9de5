/*
 * Loads two bitmap fonts once in a static initializer, keeping their font handles, glyph heights
 * and the width of '+', and passes every drawing call straight to BitmapFont with a caller-given
 * handle.
 */
package com.ralvidor.golf;

import app.screen.BitmapFont;
import app.screen.ImageLoader;
import javax.microedition.lcdui.Graphics;

class TextRenderer {
	public static final int fontBlack;
	public static final int fontBlackSpacing;
	public static final int fontBlackPlus;

	public static final int fontExcl;
	public static final int fontExclSpacing;

	static {
		int black;
		int blackSpacing;
		int blackPlus;
		int excl;
		int exclSpacing;
		// One try covers both fonts, so any failure sets all five values to 0, including those of
		// a font that had already loaded.
		try {
			black = BitmapFont.loadImage(ImageLoader.loadImage("/font/5x7_black.png"));
			BitmapFont.setSpacing(black, 1, 0);
			blackSpacing = BitmapFont.glyphHeight(black);
			blackPlus = BitmapFont.charWidth(black, '+');

			excl = BitmapFont.loadImage(ImageLoader.loadImage("/font/excl.png"));
			BitmapFont.setSpacing(excl, -3, 0);
			exclSpacing = BitmapFont.glyphHeight(excl);
		} catch (Exception e) {
			black = blackSpacing = blackPlus = excl = exclSpacing = 0;
			System.out.println("Problem loading fonts");
		}

		// Values go through locals because blank final statics must be assigned exactly once,
		// which the catch branch could not do directly.
		fontBlack = black;
		fontBlackSpacing = blackSpacing;
		fontBlackPlus = blackPlus;
		fontExcl = excl;
		fontExclSpacing = exclSpacing;
	}

	public static final void drawChar(Graphics g, int fontId, char character, int x, int y, int anchor) {
		BitmapFont.drawChar(g, fontId, character, x, y, anchor);
	}

	public static final void drawString(Graphics g, int fontId, String s, int x, int y, int anchor) {
		// Draws the whole string; a null s throws NullPointerException from s.length().
		BitmapFont.drawStringRange(g, fontId, s, 0, s.length(), x, y, anchor);
	}

	public static final void drawChars(Graphics g, int fontId, char[] chars, int offset, int length, int x, int y, int anchor) {
		BitmapFont.drawChars(g, fontId, chars, offset, length, x, y, anchor);
	}
}
