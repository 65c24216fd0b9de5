/*
 * Runs a golf round on a 176 by 220 screen, with the user as player 0 against 19 computer players
 * whose hole scores are drawn at random up front. A worker thread enters run and then gameLoop, a
 * state machine that steps through menu, aiming, club choice, power mode, the swing meter, ball
 * flight, bounce, roll and the result screens. Key handlers on the UI thread change state and set
 * flags, then wake the loop with notify on lock. Painting fills a back buffer, guided by dirty
 * flags that the loop and the handlers set, and copies it to the screen with moving sprites drawn
 * on top. Physics use integers with 8 fraction bits, and per-club distance tables from
 * simulateFlight drive the automatic club choice; write and read must keep the same field order.
 */
package com.ralvidor.golf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.data.GolfData;
import app.screen.BitmapFont;
import app.screen.ImageLoader;
import app.screen.TextPainter;
import app.ui.BaseGameCanvas;
import app.ui.GraphicsGroup;

class GolfCanvas extends BaseGameCanvas implements Runnable, Persistable {
	public static int mapHeight;

	public static int mapWidth;

	/**
	 * Font ids and metrics copied from TextRenderer; fontBlackPlus serves as a one-character
	 * advance when numbers and labels are lined up.
	 */
	private static final int fontBlack = TextRenderer.fontBlack;

	private static final int fontBlackSpacing = TextRenderer.fontBlackSpacing;

	private static final int fontBlackPlus = TextRenderer.fontBlackPlus;

	private static final int fontExcl = TextRenderer.fontExcl;

	private static final int fontExclSpacing = TextRenderer.fontExclSpacing;

	/**
	 * Monitor the game loop and runSwing wait on, both between ticks and while idle; key handlers
	 * and signalInput call notify on it after changing state so the loop runs its next step.
	 */
	private static final Object lock = new Object();

	/**
	 * Set by signalInput outside flight states, and by state 11 when a cancel was pending; it ends
	 * run, gameLoop and runSwing and turns refresh into a no-op.
	 */
	private boolean stopRequested;

	/**
	 * Set by signalInput during states 6 to 10; refresh skips repainting while it is set, and
	 * state 11 turns it into stopRequested.
	 */
	private boolean cancelRequested;

	/**
	 * Current state of the game loop, -1 while a round is being set up or restored; paint reads it
	 * on the UI thread while the loop and key handlers write it.
	 */
	private int state = -1;

	/**
	 * True while the ball lies on lie 5. Paint then shows the zoomed green view, which doubles
	 * coordinates relative to targetX and targetY, in place of the scrolling map.
	 */
	private boolean aimMode;

	private boolean altSwing;

	/**
	 * True from beginHole until the next hole's terrain load reports 100. While it is set the loop
	 * ticks every 200 ms, paint draws the status strip, the mini map text is hidden and OK on
	 * result screens is ignored.
	 */
	private boolean showingResults;

	private boolean allHolesDone;

	/**
	 * Top-left of the zoomed green view in map pixels, taken from hole.getGreenViewX and
	 * getGreenViewY once the hole's terrain has loaded.
	 */
	private int targetX;

	private int targetY;

	private GolfApplication app;

	private GraphicsGroup group;

	/**
	 * Ratio between map units and screen pixels. Map positions become pixels times 100 /
	 * scalePercent, often written as times 25600 / scalePercent then shifted right by 8, and the
	 * aim point, kept in pixels, becomes map units times scalePercent / 100.
	 */
	private int scalePercent;

	Hole hole;

	private GameSession session;

	private Club currentClub;

	/**
	 * Result of the last swing: runSwing stores power as red, accuracy as green and the curve mode
	 * as blue. Launch reads power, side spin comes from accuracy, and mode 1 flips the curve
	 * direction.
	 */
	private ColorValues swing;

	/**
	 * Ball position in whole map units; swingLevel holds the ball's height in the same units.
	 */
	private int startX;

	private int swingLevel;

	private int startY;

	/**
	 * Ball position and height (fixedZ) with 8 fraction bits; startX, swingLevel and startY are
	 * these values shifted right by 8.
	 */
	private int fixedX;

	private int fixedZ;

	private int fixedY;

	/**
	 * The lie under the ball, set from sampleTerrain during and after a shot, with 10 marking the
	 * ball on the tee. 5 selects the green view and the putter, and 1 the sand wedge; -1 and 0 end
	 * a shot as a penalty replay.
	 */
	private int lie = 10;

	/**
	 * Repaint flags. needsRedraw rebuilds the whole back buffer. needsPanel, needsLayout and
	 * needsMarker repaint the club panel, the menu and the tee and ball HUD, and miniMapDirty and
	 * refreshPanel redraw the map or the green view. Paint clears each flag once it has drawn that
	 * part.
	 */
	private boolean needsRedraw;
	private boolean scrollPending;
	private boolean needsCamera;
	private boolean needsLayout;
	private boolean needsPanel;
	private boolean needsMarker;
	private boolean miniMapDirty;
	private boolean refreshPanel;
	/**
	 * Set while the swing meter moves; paint then draws the meter straight to the screen and
	 * clears the flag, and it skips the back-buffer copy when the clip is no taller than the
	 * meter.
	 */
	private boolean shotPending;
	/**
	 * True from the start of the swing until the ball stops; key presses are ignored meanwhile and
	 * the loop ticks on a timer instead of waiting for input.
	 */
	private boolean animating;

	/**
	 * Selected main-menu button, 0 to 2, matching the order of menuLabels; arrow keys in state 0
	 * wrap it around.
	 */
	private int categoryIndex;

	/**
	 * Shot height setting 0, 1 or 2, changed in state 3. It moves the launch angle by powerMode -
	 * 1 degrees, picks the club's spin and loft scales, and shifts the HUD ball and marker.
	 * updateAimTarget resets it to 1.
	 */
	private int powerMode;

	/**
	 * Direction of the last arrow key: -1 or 1, and 0 for OK. A repeated key doubles it to 2 in
	 * size, which the aim state turns into 20 pixels per step, and any larger size into 40.
	 */
	private int stepDir;

	/**
	 * Full-power total distance of the current club, taken from clubTotals; the aim point is
	 * placed this far from the ball toward the target.
	 */
	private int powerScale;

	private Image buttonImage;
	private int buttonH;
	private int buttonW;

	private int buttonX;

	/**
	 * Top y of each of the three menu buttons, filled by layoutButtons.
	 */
	private static int[] menuOffsets;

	private String[] menuLabels = { "aim", "club", "swing" };

	private Image collideImage;
	private int collideW;
	private int collideH;
	/**
	 * Time of the last object collision, 0 when there is none. While it is set, paint draws the
	 * collide sprite and the loop ticks every 50 ms until 500 ms have passed.
	 */
	private long hitTimer;
	/**
	 * Index of the object the ball hit, -1 for none. markerIndex is the object found next to the
	 * ball, which paintBallSprite draws over the ball once and then resets to -1.
	 */
	int hitIndex;
	int markerIndex;

	private Image holeImage;
	private int holeSize;

	/**
	 * First visible player row and first visible hole column of the leaderboard.
	 */
	int rowScroll;
	int colScroll;

	/**
	 * Top-left of the visible map window in pixels, kept between the min and max limits from
	 * computeViewLimits. The window is drawn against the right screen edge, at x 176 - viewW.
	 */
	private int viewX;

	private int minViewX;

	private int maxViewX;

	private int viewY;

	private int maxViewY;

	private int minViewY;

	private int viewW;

	private int gridStepX;

	/**
	 * Requested view size, cut to both the screen and the map size by computeViewLimits; setView
	 * keeps viewW and viewH within these.
	 */
	private int fitWidth;

	private int viewH;

	private int gridStepY;

	private int fitHeight;

	private boolean keyRepeating;

	/**
	 * Swing meter rectangle, placed by buildGradientImage.
	 */
	private static int gradientX;

	private static int gradientY;

	private static int gradientWidth;

	private static int gradientHeight;

	private static Image overlayImage;

	private static Image gradientBarImage;

	private int powerLevelA = 0;

	/**
	 * Pixel width of the first 41 of the meter's 141 units, which run from -20 to 120; the overlay
	 * fades in and back out across this span.
	 */
	private static int gradientStep;

	/**
	 * Shared output buffers for formatInt, one per digit count. The returned array is reused by
	 * the next call, so its characters must be drawn before formatting again.
	 */
	private static final char[] digitsBuffer3 = new char[3];

	private static final char[] digitsBuffer2 = new char[2];

	private static final char[] digitsBuffer1 = new char[1];

	/**
	 * Number of characters the last formatInt call wrote; callers pass it as the length to draw or
	 * measure.
	 */
	private static int charCount;

	/**
	 * Current swing meter position in meter units from -20 to 120; -20 is the empty bar.
	 */
	private int swingOffset = -20;

	/**
	 * Tiles loaded from /tx0.png to /tx11.png; slots 12 to 15 are never filled.
	 */
	private static Image[] txImages = new Image[16];

	/**
	 * Object sprites indexed by the types in hole.objectTypes, with their sizes cached in trWidths
	 * and trHeights.
	 */
	private static Image[] trImages = new Image[3];

	/**
	 * Lie images indexed by lie id, loaded on first use by getTnImage.
	 */
	private static Image[] tnImages = new Image[ClubTable.lieCount];

	static int[] trWidths = new int[3];

	static int[] trHeights = new int[3];

	/**
	 * Height of the mini map image, set by layoutButtons and passed to the course when a first
	 * hole is created.
	 */
	int panelHeight;

	private int panelTop;

	/**
	 * Axis the arrow keys move the aim point along in state 1: 0 moves aimX, 1 moves aimY.
	 */
	private int aimVertical = 0;

	/**
	 * Strokes on the current hole. Launch adds 1 and a penalty replay adds 1 more, while
	 * cancelling a flight through handleFire takes 2 away, so an aborted shot costs nothing in the
	 * end.
	 */
	private int strokes;

	/**
	 * Cup position in map units, from hole.getCupX and getCupY.
	 */
	int holeX;

	int holeY;

	/**
	 * Current ball-to-cup distance in whole map units; baseDist is the tee-to-cup distance, which
	 * the mini map shows as yards.
	 */
	int distToHole;

	int baseDist;

	/**
	 * Aim point in screen pixels; it is converted to map units with scalePercent before a shot.
	 */
	int aimX;

	int aimY;

	/**
	 * Count of completed holes, which is also the index of the hole in play.
	 */
	int holesPlayed;

	int currentPar;

	TrackData courseData;

	/**
	 * The user's strokes per hole, capped at 10 when a hole is finished; holePars is replaced by
	 * the course's array in the constructor.
	 */
	byte[] holeScores = new byte[18];

	byte[] holePars = new byte[18];

	int holeCount;

	/**
	 * Round difficulty as passed to loadGame; 0 and 1 pick their own odds tables and prize base,
	 * and any other value picks the third set.
	 */
	int difficulty;

	private int courseVariant;

	private Random random;

	private Graphics backGraphics;

	private Image backBuffer;

	private Graphics screenGraphics;

	private static boolean loaded;

	private static boolean uiReady;

	/**
	 * windDir indexes a pair in windDirX and a column of the arrows sprite sheet; windDX and
	 * windDY are the wind's velocity with 8 fraction bits, from rollWind.
	 */
	private int windSpeed;

	private int windDir;

	private int windDX;

	private int windDY;

	/**
	 * Eight (x, y) direction pairs scaled to 255, read at windDir * 2 and windDir * 2 + 1; 181 is
	 * 255 divided by the square root of two, used for the diagonals.
	 */
	private static final int[] windDirX = { 0, -255, 181, -181, 255, 0, 181, 181, 0, 255, -181, 181, -255, 0, -181,
			-181 };

	/**
	 * Set by paint when a full redraw meets a clip shorter than the screen. needsRedraw then stays
	 * set so the next paint redraws in full, and the loop skips one wait to trigger it.
	 */
	boolean deferRepaint;

	/**
	 * Keeps paint calls from overlapping while they draw into the shared back buffer.
	 */
	private static final Object uiLock = new Object();

	private boolean painting = false;

	Image trophyImage;

	Image bentPutterImage;

	private static final int[] palette = { 12231254, 16777215, 7818511, 0, 16711680, 16755200, 16711935, 255, 65535,
			65280 };

	/**
	 * Status strip just above the swing meter, and the scorecard rows, all placed by
	 * computeLayout.
	 */
	private static int stripY;

	private static int stripH;

	private static int rowTitleY;

	private static int rowHoleY1;

	private static int rowParY1;

	private static int rowScoreY1;

	private static int rowHoleY2;

	private static int rowParY2;

	private static int rowScoreY2;

	private static int nextParY;

	private static int barH;

	private static int rowStep;

	private static int frontY;

	private static int backY;

	private Image ballImage;
	private Image mapMarkerImage;
	private Image ballMarkerImage;

	/**
	 * Sheet of 11 equal ball cells chosen by height; cell index (swingLevel + 2) / 3 is capped at
	 * 10.
	 */
	Image ballsImage;

	int ballsCols = 11;

	int ballCellW;

	int ballCellH;

	/**
	 * Wind arrow sheet with 8 equal cells, one per wind direction.
	 */
	Image arrowsImage;

	int arrowCols = 8;

	int arrowCellW;

	int arrowCellH;

	/**
	 * Side of the square clip, per ball cell, inside which an object next to the ball is redrawn
	 * over it.
	 */
	private int[] clubPowerSteps = { 4, 5, 6, 8, 9, 12, 14, 15, 17, 19, 22 };

	private Image flagImage;

	private int flagW;

	private int flagH;

	private Image windsockImage;

	private int windsockW;

	private int windsockH;

	private Image strokesImage;

	private int strokesW;

	private int strokesH;

	private Image woodImage;

	private int woodH;

	private int woodW;

	private Image ironImage;

	private int ironH;

	private int ironW;

	private Image wedgeImage;

	private int wedgeH;

	private int wedgeW;

	private Image putterImage;

	private int putterH;

	private int putterW;

	/**
	 * Rectangle around the club image at the bottom left, sized by loadClubImages to the largest
	 * of the four club images plus 12 pixels in height.
	 */
	private int hudX = 0;

	private int hudY;

	private int hudW;

	private int hudH;

	// sine of 0..90 degrees, scaled to 255
	private static final int[] powerCurve = { 0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74,
			79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161,
			164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221,
			223, 226, 228, 230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252,
			253, 254, 254, 255, 255, 255, 255, 255, 255 };

	/**
	 * Per club index: full-power total distance (clubTotals) and carry to the first landing
	 * (clubCarries), filled by buildClubTable. Sized for at most 14 clubs.
	 */
	private static int[] clubTotals = new int[14];

	private static int[] clubCarries = new int[14];

	/**
	 * Number of clubs in the session's ring; selectClub searches clubTotals below this index.
	 */
	private int clubCount;

	/**
	 * 70 by panelHeight picture of the whole hole, drawn by getMiniMap once the hole's terrain has
	 * loaded.
	 */
	Image miniMapImage;

	Graphics miniMapGraphics;

	/**
	 * Leaderboard geometry, computed once by initLayout.
	 */
	private static int leadersY;

	private static int leadersX;

	private static int headerBottom;

	private static int holeRowLineY;

	private static int nameAreaX;

	private static int tableTopY;

	private static int rowHeight;

	private static int visibleRows;

	private static int rankX;

	private static int relX;

	private static int relLabelY;

	private static int holeLabelX;

	private static int nameX;

	private static int parLabelX;

	private static int holeLabelY;

	private static int parLabelY;

	private static int firstRowY;

	private static int firstScoreX;

	private static int scoreColumnW;

	private static int visibleColumns;

	private static int rankLineX;

	private static int nameLineX;

	private static int scoresLineX;

	private static boolean columnsHaveSlack;

	/**
	 * Page arrows for the leaderboard, loaded when the class is first initialised.
	 */
	private static final Image prevArrowImage = ImageLoader.loadImage("/prevArrow.png");

	private static final Image nextArrowImage = ImageLoader.loadImage("/nextArrow.png");

	private static int prevArrowX;

	private static int arrowY;

	private static int nextArrowX;

	private static int arrowW;

	private static int arrowH;

	private static int highlightHeight;

	private static Image leadersImage;

	private static int leadersW;

	private static int leadersH;

	/**
	 * One row per player, 0 being the user. Column 0 is the running total relative to par, and
	 * column h is the score relative to par on hole h, counted from 1.
	 */
	private final byte[][] strokeTable = new byte[20][19];

	/**
	 * rankTable holds each player's rank by player id, ties sharing a rank; playerOrder holds
	 * player ids sorted best first.
	 */
	private final byte[] rankTable = new byte[20];

	private final byte[] playerOrder = new byte[20];

	/**
	 * Position of the user, player 0, in playerOrder; the leaderboard scrolls so this row stays
	 * visible.
	 */
	private int leaderIndex;

	/**
	 * Odds tables for pars 3, 4 and 5, chosen by difficulty in computeProfiles.
	 */
	private byte[][] profileTables = new byte[3][];

	/**
	 * Cumulative percentages. A roll of 1 to 100 picks the first index k with roll <= table[k],
	 * and the player takes k + 1 strokes; a roll of 40 on a par 4 with the B table gives k 3, so 4
	 * strokes, par.
	 */
	private static final byte[] profile0A = { 0, 15, 55, 70, 77, 85, 90, 98, 99, 100 };

	private static final byte[] profile0B = { 0, 0, 15, 55, 77, 88, 90, 94, 97, 100 };

	private static final byte[] profile0C = { 0, 0, 5, 25, 55, 77, 89, 92, 95, 100 };

	private static final byte[] profile1A = { 1, 20, 70, 80, 85, 92, 96, 100, 100, 100 };

	private static final byte[] profile1B = { 0, 1, 25, 70, 80, 88, 92, 96, 100, 100 };

	private static final byte[] profile1C = { 0, 0, 5, 30, 75, 85, 92, 96, 100, 100 };

	private static final byte[] profile2A = { 1, 40, 90, 95, 97, 98, 99, 100, 100, 100 };

	private static final byte[] profile2B = { 0, 2, 40, 90, 95, 97, 98, 99, 100, 100 };

	private static final byte[] profile2C = { 0, 1, 10, 40, 92, 97, 98, 99, 100, 100 };

	// Builds the translucent overlay with tick marks drawn over the swing meter.
	private void buildGradientImage() {
		// Caps the meter at 171 pixels less half the difference between the ball and marker
		// widths, then places it one pixel in from the right and bottom screen edges.
		int maxW = 171 - (ballImage.getWidth() - mapMarkerImage.getWidth() >> 1);
		gradientWidth = gradientBarImage.getWidth();
		if (gradientWidth > maxW)
			gradientWidth = maxW;
		gradientX = 176 - gradientWidth - 1;
		gradientHeight = gradientBarImage.getHeight();
		gradientY = 220 - gradientHeight - 1;
		// Maps 41 of the 141 meter units to pixels with 8 fraction bits; a 141-pixel meter gives
		// 141 * 256 * 41 / 141 >> 8 = 41.
		gradientStep = (gradientWidth << 8) * 41 / 141 >> 8;
		int[] pixels = new int[gradientWidth * gradientHeight];
		for (int x = 0; x < gradientWidth; x++) {
			for (int y = 0; y < gradientHeight; y++)
				pixels[y * gradientWidth + x] = 0;
		}
		int mid = gradientStep >> 1;
		int base = 3009370;
		// Alpha ramps up on the left half of the span and back down on the right, leaving three
		// transparent columns at the middle. With gradientStep 41, mid is 20, columns 0 to 18 run
		// from alpha 0 to 193, and columns 22 to 40 fall back from 193 to 0.
		for (int x = 0; x < mid - 1; x++) {
			int color = 204 * x / (mid - 1) << 24 | base;
			for (int y = 0; y < gradientHeight; y++)
				pixels[y * gradientWidth + x] = color;
		}
		for (int x = mid + 2; x < gradientStep; x++) {
			int color = 204 * (2 * mid - x) / (mid - 1) << 24 | base;
			for (int y = 0; y < gradientHeight; y++)
				pixels[y * gradientWidth + x] = color;
		}
		int tick = -1;
		// Tick marks every 10 meter units, in the lower half only, with none at 0 or at the
		// bar's left end.
		for (int p = -20; p < 120; p += 10) {
			if (p != -20 && p != 0 && p != 120) {
				// A column sits at p + 19 of 141 units; on a 141-pixel meter, p = -10 lands at x 9
				// and p = 110 at x 129.
				int x = (gradientWidth << 8) * (p - -20 - 1) / 141 >> 8;
				for (int y = (gradientHeight >> 1) - 1; y < gradientHeight; y++)
					pixels[y * gradientWidth + x] = tick;
			}
		}
		int centerColor = -65536;
		// A three-pixel opaque line marks meter value 100 under the same p + 19 rule, at x 119 on
		// a 141-pixel meter; it needs centerX at least 1 and at most two less than the width.
		int centerX = (gradientWidth << 8) * 119 / 141 >> 8;
		for (int y = 0; y < gradientHeight; y++) {
			pixels[y * gradientWidth + centerX - 1] = centerColor;
			pixels[y * gradientWidth + centerX] = centerColor;
			pixels[y * gradientWidth + centerX + 1] = centerColor;
		}
		// The final true keeps the per-pixel alpha, so the overlay blends over the meter fill.
		overlayImage = Image.createRGBImage(pixels, gradientWidth, gradientHeight, true);
	}

	/**
	 * Writes value into the buffer for its length and returns it. Negative values keep only their
	 * last two digits after the minus sign, so -123 gives "-23". 105 gives "105", since a hundreds
	 * digit forces the tens digit even when it is 0, and 7 gives "7".
	 */
	private static final char[] formatInt(int value) {
		char[] chars = null;
		int pos = 0;
		charCount = 0;
		if (value < 0) {
			value = -value;
			// Negative numbers are cut to two digits so they fit the three-character buffer along
			// with the sign.
			if (value >= 100)
				value %= 100;
			if (value >= 10) {
				chars = digitsBuffer3;
				charCount = 3;
			} else {
				chars = digitsBuffer2;
				charCount = 2;
			}
			chars[pos++] = '-';
		}
		if (value >= 100) {
			chars = digitsBuffer3;
			chars[pos++] = GolfData.DIGITS[value / 100];
			value %= 100;
			charCount = 3;
		}
		// Also runs when the hundreds digit was written, so zero tens such as in 105 still get a
		// '0'.
		if (value >= 10 || charCount == 3) {
			if (chars == null) {
				chars = digitsBuffer2;
				charCount = 2;
			}
			chars[pos++] = GolfData.DIGITS[value / 10];
			value %= 10;
		}
		if (chars == null) {
			chars = digitsBuffer1;
			charCount = 1;
		}
		chars[pos] = GolfData.DIGITS[value];
		return chars;
	}

	/**
	 * Draws value and returns its pixel width, which callers use to place labels beside the
	 * number.
	 */
	private final int drawNumber(Graphics graphics, int fontId, int value, int x, int y, int anchor) {
		char[] chars = formatInt(value);
		TextRenderer.drawChars(graphics, fontId, chars, 0, charCount, x, y, anchor | 0x80);
		return BitmapFont.charsWidth(fontId, chars, 0, charCount);
	}

	/**
	 * Values -4 to 7 use the matching PAR_LABELS entry at score + 4. Others are drawn as digits, a
	 * positive one after a '+' and shifted right by fontBlackPlus, and a value of -100 or less
	 * loses its hundreds.
	 */
	private final void drawSignedScore(Graphics graphics, int fontId, int score, int x, int y, int anchor) {
		int drawAnchor = anchor | 0x80;
		if (score >= -4 && score <= 7)
			TextRenderer.drawString(graphics, fontId, GolfData.PAR_LABELS[score + 4], x, y, drawAnchor);
		else {
			char[] chars = formatInt(score);
			if (score < 0)
				TextRenderer.drawChars(graphics, fontId, chars, 0, charCount, x, y, drawAnchor);
			else {
				TextRenderer.drawChar(graphics, fontId, '+', x, y, drawAnchor);
				TextRenderer.drawChars(graphics, fontId, chars, 0, charCount, x + fontBlackPlus, y, drawAnchor);
			}
		}
	}

	/**
	 * Fetches the canvas graphics once and caches it; run paints the first frame through it
	 * directly.
	 */
	protected final Graphics getScreenGraphics() {
		if (screenGraphics == null)
			screenGraphics = getGraphics();
		return screenGraphics;
	}

	/**
	 * The order of the steps matters. loadAssets supplies the images that buildGradientImage sizes
	 * from, buildGradientImage sets gradientY for computeLayout, and computeLayout sets stripH,
	 * which initLayout reads.
	 */
	public GolfCanvas(GolfApplication app, TrackData courseData, Image buffer, GameSession session) {
		loaded = false;
		this.app = app;
		this.courseData = courseData;
		this.scalePercent = courseData.scalePercent;
		this.holeCount = courseData.holeCount;
		this.holePars = courseData.holePars;
		this.courseVariant = courseData.variant;
		getScreenGraphics();
		// Without a shared buffer, a screen-sized 176 by 220 back buffer is created.
		if (buffer == null)
			buffer = Image.createImage(176, 220);
		backBuffer = buffer;
		backGraphics = buffer.getGraphics();
		loadAssets();
		buildGradientImage();
		computeLayout();
		initLayout();
		// session must be set before buildClubTable, which walks its clubs. layoutButtons needs
		// buttonH from loadAssets and sets panelHeight for newHole.
		this.session = session;
		this.random = new Random(System.currentTimeMillis());
		this.swing = new ColorValues();
		this.needsRedraw = true;
		buildClubTable();
		layoutButtons();
		this.group = new GraphicsGroup();
		// Only before markUiReady does the constructor create a first hole, with mini-map width 70
		// and panelHeight, and set loaded; otherwise loaded stays false.
		if (!uiReady)
			hole = courseData.newHole(70, panelHeight);
		if (!uiReady)
			loaded = true;
	}

	/**
	 * Loads every sprite up front. buildGradientImage reads ballImage, mapMarkerImage and
	 * gradientBarImage, and layoutButtons reads buttonH, so this must run before both.
	 */
	private final void loadAssets() {
		loadTrImages();
		loadTxImages();
		loadButtonImage();
		loadCollideImage();
		loadClubImages();
		loadBallImages();
		loadBallsImage();
		loadArrowsImage();
		loadFlagImage();
		loadStrokesImage();
		loadWindsockImage();
		loadHoleImage();
		gradientBarImage = ImageLoader.loadImage("/gradient_bar.png");
	}

	/**
	 * Reports 100 once the constructor has finished its load, and Hole's own progress before that.
	 */
	static final int getLoadProgress() {
		int progress;
		if (loaded)
			progress = 100;
		else
			progress = Hole.getLoadProgress();
		return progress;
	}

	/**
	 * Clears both load flags and resets Hole, so the next constructor loads a first hole again.
	 */
	static final void resetLoad() {
		loaded = false;
		uiReady = false;
		Hole.reset();
	}

	static final void markUiReady() {
		uiReady = true;
		Hole.shutdown();
	}

	/**
	 * Stacks three buttons with 2-pixel gaps that end just above y 170, and puts the mini map
	 * panel above them. With buttonH 20, baseY is 102, panelTop is 99, panelHeight is 95, and the
	 * buttons start at 104, 126 and 148.
	 */
	private void layoutButtons() {
		int gap = 2;
		menuOffsets = new int[3];
		int baseY = 170 - ((this.buttonH + gap) * 3 + gap);
		this.panelTop = baseY - 3;
		this.panelHeight = this.panelTop - 4;
		int y = baseY + gap;
		for (int i = 0; i < 3; i++) {
			menuOffsets[i] = y;
			y += this.buttonH + gap;
		}
	}

	static final Image getTxImage(int index) {
		Image image = null;
		// The index is 1-based and its sign is ignored, so -3 and 3 both give slot 2. Index 0 is
		// out of range. Indexes 13 to 16 give null because loadTxImages fills only slots 0..11,
		// and indexes above 16 also give null.
		if (index < 0)
			index = -index;
		int slot = index - 1;
		if (slot < 16) {
			// An empty slot triggers loadTxImages, which fills only the empty slots from 0 to 11.
			if (txImages == null || txImages[slot] == null)
				loadTxImages();
			image = txImages[slot];
		}
		return image;
	}

	/**
	 * Loads /tx0.png to /tx11.png into slots 0 to 11 with ImageLoader.loadImageCopy, skipping any
	 * slot that is already filled.
	 */
	private static void loadTxImages() {
		if (txImages == null)
			txImages = new Image[16];
		for (int i = 1; i <= 12; i++) {
			if (txImages[i - 1] == null) {
				String indexText = new StringBuffer().append("/tx").append(i - 1).append(".png").toString();
				txImages[i - 1] = ImageLoader.loadImageCopy(indexText);
			}
		}
	}

	/**
	 * Loads tile index on first use and caches its size in trWidths and trHeights; index 3 or more
	 * gives null.
	 */
	static final Image getTrImage(int index) {
		Image image = null;
		if (index < 3)
			if (trImages[index] == null) {
				String indexText = new StringBuffer().append("/tr").append(index).append(".png").toString();
				image = ImageLoader.loadImage(indexText);
				trImages[index] = image;
				trWidths[index] = image.getWidth();
				trHeights[index] = image.getHeight();
			} else {
				image = trImages[index];
			}
		return image;
	}

	/**
	 * Loads all three object sprites eagerly, so paintBallSprite can read trImages and the size
	 * arrays without going through getTrImage.
	 */
	private void loadTrImages() {
		for (int i = 0; i < 3; i++) {
			if (trImages[i] == null) {
				String urlPart = new StringBuffer().append("/tr").append(i).append(".png").toString();
				Image image = ImageLoader.loadImage(urlPart);
				trImages[i] = image;
				trWidths[i] = image.getWidth();
				trHeights[i] = image.getHeight();
			}
		}
	}

	private static final Image getTnImage(int index) {
		Image image = null;
		// One image per id below ClubTable.lieCount, loaded on first use; larger ids give null.
		if (index < ClubTable.lieCount) {
			if (tnImages[index] == null) {
				String suffixPart = new StringBuffer().append("/tn").append(index).append(".png").toString();
				tnImages[index] = ImageLoader.loadImage(suffixPart);
			}
			image = tnImages[index];
		}
		return image;
	}

	/**
	 * Writes the round in the exact order read consumes it. Only played hole scores are written,
	 * then all 20 player rows with holeCount + 1 bytes each, the total and one byte per hole, plus
	 * order and rank. Any failure is rethrown unchecked through sneakyThrow.
	 */
	public final void write(DataOutputStream stream) {
		try {
			stream.writeByte((byte) holesPlayed);
			courseData.save(stream);
			stream.writeByte((byte) difficulty);
			hole.save(stream);
			stream.writeBoolean(aimMode);
			stream.writeInt(lie);
			stream.writeInt(fixedX);
			stream.writeInt(fixedZ);
			stream.writeInt(fixedY);
			stream.writeInt(windSpeed);
			stream.writeInt(windDir);
			stream.writeInt(windDX);
			stream.writeInt(windDY);
			stream.writeInt(strokes);
			stream.writeInt(swingOffset);
			stream.writeInt(viewX);
			stream.writeInt(viewY);
			stream.writeInt(viewW);
			stream.writeInt(viewH);
			for (int i = 0; i < holesPlayed; i++)
				stream.writeByte(holeScores[i]);
			for (int i = 0; i < 20; i++) {
				for (int j = 0; j <= holeCount; j++)
					stream.writeByte(strokeTable[i][j]);
				stream.writeByte(playerOrder[i]);
				stream.writeByte(rankTable[i]);
			}
			stream.writeByte(leaderIndex);
		} catch (Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	public final void read(DataInputStream stream) {
		try {
			// State -1 keeps paint from drawing the play screens while fields are half restored;
			// state 15 at the end opens on the scorecard.
			state = -1;
			allHolesDone = false;
			deferRepaint = false;
			holesPlayed = stream.readByte();
			courseData.restore(stream);
			holeCount = courseData.holeCount;
			holePars = courseData.holePars;
			courseVariant = courseData.variant;
			difficulty = stream.readByte();
			// beginHole reloads the hole for holesPlayed and resets the ball; hole.load then
			// overlays the saved hole state.
			resetTurn();
			beginHole();
			hole.load(stream);
			holeX = hole.getCupX();
			holeY = hole.getCupY();
			// baseDist is not stored, so it is rebuilt from the tee and the cup.
			baseDist = hypotFixed(hole.getStartX() - holeX, hole.getStartY() - holeY, 8) >> 8;
			aimMode = stream.readBoolean();
			// lie must be read before selectClub, which treats 5 and 1 specially.
			lie = stream.readInt();
			fixedX = stream.readInt();
			fixedZ = stream.readInt();
			fixedY = stream.readInt();
			// Derives the whole-unit position and height from the saved fixed-point values.
			this.startX = fixedX >> 8;
			this.swingLevel = fixedZ >> 8;
			this.startY = fixedY >> 8;
			// distToHole must be current before selectClub and updateAimTarget, which both read
			// it. The aim point is not stored, so updateAimTarget rebuilds it pointing at the cup.
			distToHole = distanceToHole();
			selectClub(distToHole);
			updateAimTarget();
			windSpeed = stream.readInt();
			windDir = stream.readInt();
			windDX = stream.readInt();
			windDY = stream.readInt();
			strokes = stream.readInt();
			swingOffset = stream.readInt();
			viewX = stream.readInt();
			viewY = stream.readInt();
			viewW = stream.readInt();
			viewH = stream.readInt();
			// clampCamera sets viewX and viewY again from the ball and cup using the restored view
			// size, and the group bounds follow the result.
			clampCamera();
			group.setBounds(viewX, viewY, viewW, viewH);
			for (int i = 0; i < holesPlayed; i++)
				holeScores[i] = stream.readByte();
			for (int i = 0; i < 20; i++) {
				for (int j = 0; j <= holeCount; j++)
					strokeTable[i][j] = stream.readByte();
				playerOrder[i] = stream.readByte();
				rankTable[i] = stream.readByte();
			}
			leaderIndex = stream.readByte();
			// After the tables are restored, the leaderboard is scrolled so the user's row is
			// visible.
			updateLeaderboardScroll();
			state = 15;
			refreshPanel = true;
			needsRedraw = true;
		} catch (Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	/**
	 * Clears the stop and cancel requests so the loop and refresh run again, and scrolls the
	 * leaderboard back to its top-left.
	 */
	private void resetTurn() {
		stopRequested = false;
		cancelRequested = false;
		this.rowScroll = 0;
		this.colScroll = 0;
		this.leaderIndex = 0;
		this.swing.reset();
	}

	private void rollWind() {
		windDir = hole.randomWindDirection();
		// random.nextInt() % 8 is -7..7, and half the sum of two is -7..7, so windSpeed is 1..15.
		windSpeed = 8 + (random.nextInt() % 8 + random.nextInt() % 8 >> 1);
		// Scales the direction pair by speed times 71 * 8 / 256. For direction 0 and speed 8,
		// windDX is 0 and windDY is 8 * -255 * 568 >> 8 = -4527.
		windDX = windSpeed * windDirX[(windDir << 1) + 0] * 71 * 8 >> 8;
		windDY = windSpeed * windDirX[(windDir << 1) + 1] * 71 * 8 >> 8;
	}

	/**
	 * Starts a new round at hole 1 with the given difficulty. It resets the course, draws the
	 * computer players' scores, and loads the first hole; state 15 makes the scorecard the first
	 * screen. Exceptions are printed and swallowed.
	 */
	final void loadGame(int mode) {
		state = -1;
		allHolesDone = false;
		deferRepaint = false;
		holesPlayed = 0;
		this.rowScroll = 0;
		this.colScroll = 0;
		difficulty = mode;
		try {
			resetTurn();
			courseData.reset();
			holeCount = courseData.holeCount;
			holePars = courseData.holePars;
			courseVariant = courseData.variant;
			state = 15;
			Display.getDisplay(app).setCurrent(this);
			// Zeroes the user's running total; the computer rows are zeroed in computeProfiles.
			strokeTable[0][0] = 0;
			holeScores[0] = 0;
			computeProfiles(mode);
			beginHole();
			refreshPanel = true;
			needsRedraw = true;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		System.out.println("Game Loaded!");
	}

	private void beginHole() {
		// showingResults keeps the loop at 200 ms ticks until hole.getTerrainProgress() reports 100;
		// then the mini map is built.
		this.showingResults = true;
		this.animating = false;
		this.categoryIndex = 0;
		this.powerMode = 1;
		this.stepDir = 0;
		try {
			// The previous hole's terrain layer is taken out of the group before the new one goes
			// in, so only one is drawn.
			if (hole != null && hole.terrain != null)
				this.group.remove(hole.terrain);
			hole = courseData.loadHole(holesPlayed);
			this.aimMode = false;
			hole.setTerrainPosition(0, 0);
			this.group.add(hole.terrain);
			this.holeX = hole.getCupX();
			this.holeY = hole.getCupY();
			this.startX = hole.getStartX();
			this.startY = hole.getStartY();
			this.swingLevel = 0;
			// The fixed-point position starts from the tee with 8 fraction bits, and height 0.
			this.fixedX = this.startX << 8;
			this.fixedZ = 0;
			this.fixedY = this.startY << 8;
			this.lie = 10;
			mapWidth = hole.getWidth();
			mapHeight = hole.getHeight();
			rollWind();
			// baseDist keeps the tee-to-cup distance for the mini map while distToHole changes
			// with every shot.
			this.distToHole = baseDist = distanceToHole();
			currentPar = this.holePars[this.holesPlayed];
			// resetView reads mapWidth and mapHeight, so they must be set first; holePars above
			// needs holesPlayed below holeCount.
			resetView();
			selectClub(this.distToHole);
			this.strokes = 0;
			this.swing.reset();
			updateAimTarget();
		} catch (Exception e1) {
			System.out.println(e1);
			e1.printStackTrace();
		}
	}

	/**
	 * Asks for a 96 by 200 view, cut to the screen and the map, and starts it at the map's left
	 * edge and bottom.
	 */
	private void resetView() {
		computeViewLimits(96, 200);
		viewX = minViewX;
		viewY = maxViewY;
		setView(this.fitWidth, this.fitHeight);
	}

	/**
	 * Cuts the requested size to the fitted size and passes the window to the map layer group.
	 */
	private void setView(int width, int height) {
		this.viewW = width <= this.fitWidth ? width : this.fitWidth;
		this.viewH = height <= this.fitHeight ? height : this.fitHeight;
		this.group.setBounds(viewX, viewY, this.viewW, this.viewH);
	}

	/**
	 * Example: a 300 by 150 map with a 96 by 200 request gives fitWidth 96, fitHeight 150,
	 * maxViewX 204 and maxViewY 0, so the view can only scroll sideways.
	 */
	private void computeViewLimits(int width, int height) {
		this.minViewX = 0;
		this.minViewY = 0;
		this.gridStepX = 1;
		this.gridStepY = 1;
		int clampedW;
		this.fitWidth = (clampedW = width <= 176 ? width : 176) <= mapWidth ? clampedW : mapWidth;
		int clampedH;
		this.fitHeight = (clampedH = height <= 220 ? height : 220) <= mapHeight ? clampedH : mapHeight;
		this.maxViewX = mapWidth - this.fitWidth;
		this.maxViewY = mapHeight - this.fitHeight;
	}

	/**
	 * Keeps the aim direction but sets its length to powerScale in map units. With scalePercent
	 * 100, ball (0,0), aim (30,40) and powerScale 100, dist is 12800, the unit vector is
	 * (153,204), and the aim becomes (59,79).
	 */
	private void updateAimPoint() {
		int ax = this.aimX;
		int ay = this.aimY;
		if (this.scalePercent != 100) {
			ax = ax * this.scalePercent / 100;
			ay = ay * this.scalePercent / 100;
		}
		int dist = hypotFixed(ax - this.startX, ay - this.startY, 8);
		if (dist != 0) {
			int unitX = ((ax - this.startX) << 16) / dist;
			int unitY = ((ay - this.startY) << 16) / dist;
			ax = this.startX + (this.powerScale * unitX >> 8);
			ay = this.startY + (this.powerScale * unitY >> 8);
		}
		if (this.scalePercent != 100) {
			ax = ax * 100 / this.scalePercent;
			ay = ay * 100 / this.scalePercent;
		}
		this.aimX = ax;
		this.aimY = ay;
	}

	/**
	 * Puts the aim on the ball-to-cup line at powerScale map units from the ball, then converts it
	 * to pixels. With ball (0,0), cup (0,300) and powerScale 200, it gives (0,200). When
	 * distToHole is 0 only the conversion runs.
	 */
	private void updateAimTarget() {
		if (this.distToHole != 0) {
			this.aimX = this.startX + ((this.holeX - this.startX) * this.powerScale / this.distToHole);
			this.aimY = this.startY + ((this.holeY - this.startY) * this.powerScale / this.distToHole);
		}
		if (this.scalePercent != 100) {
			this.aimX = this.aimX * 100 / this.scalePercent;
			this.aimY = this.aimY * 100 / this.scalePercent;
		}
		this.powerMode = 1;
	}

	public final void paint(Graphics graphics) {
		// While state is -1 only the status strip can be drawn, and only while showingResults is
		// set.
		synchronized (uiLock) {
			this.painting = true;
			int currentState = state;
			int clipH = graphics.getClipHeight();
			if (currentState != -1) {
				if (this.needsRedraw) {
					// A clip shorter than the screen means this paint cannot show a full redraw;
					// deferRepaint keeps needsRedraw so the next paint redraws again.
					if (clipH < 220)
						this.deferRepaint = true;
					// States 0 to 14 share the play screen. The map or green view goes first, then
					// background and panel, meter, mini map, club panel and menu, then the hole
					// banner in state 14 or the HUD otherwise.
					switch (currentState) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
							// The green view is redrawn only when refreshPanel asks for it. The
							// map path draws every time and sets refreshPanel, so the next switch
							// to the green view draws it fresh.
							if (this.aimMode) {
								if (this.refreshPanel) {
									paintGreenView(backGraphics);
									this.refreshPanel = false;
								}
							} else {
								this.refreshPanel = true;
								paintHoleMarker(backGraphics);
								this.miniMapDirty = false;
							}
							paintBackground(backGraphics);
							paintGradient(backGraphics, -20);
							paintMiniMap(backGraphics);
							paintClubPanel(backGraphics);
							paintMenu(backGraphics);
							if (currentState == 14) {
								paintHoleBanner(backGraphics);
								break;
							}
							paintHud(backGraphics);
							break;
						case 15:
							paintScorecard(backGraphics);
							break;
						case 16:
							paintLeaderboard(backGraphics);
							break;
						case 17:
							paintResult(backGraphics);
							break;
						default:
							break;
					}
					if (!this.deferRepaint)
						this.needsRedraw = false;
				}
				// Updates in parts outside the scorecard and leaderboard. Repainting the club
				// panel redraws the background inside the HUD rectangle, so the menu and HUD are
				// marked to be drawn again over it.
				if (currentState != 15 && currentState != 16) {
					if (this.aimMode) {
						if (this.refreshPanel) {
							paintGreenView(backGraphics);
							this.refreshPanel = false;
						}
					} else if (this.miniMapDirty) {
						paintHoleMarker(backGraphics);
						this.miniMapDirty = false;
						this.refreshPanel = true;
					}
					if (this.needsPanel) {
						paintClubPanel(backGraphics);
						this.needsPanel = false;
						this.needsMarker = true;
						this.needsLayout = true;
					}
					if (this.needsLayout) {
						paintMenu(backGraphics);
						this.needsLayout = false;
					}
					if (this.needsMarker) {
						paintHud(backGraphics);
						this.needsMarker = false;
					}
				}
				// The back buffer is copied unless the clip covers only the meter while a swing
				// redraws it, or only the status strip while a hole loads.
				if ((!this.shotPending || clipH > gradientHeight) && (!this.showingResults || clipH > stripH))
					graphics.drawRegion(backBuffer, 0, 0, 176, 220, 0, 0, 0, 0);
				// The aim line, ball, collide sprite and moving meter go straight to the screen,
				// above the copied buffer, so the next copy wipes their old positions.
				if (currentState == 1)
					paintAimLine(graphics);
				if (currentState != 13 && currentState != 14 && currentState != 16 && currentState != 15
						&& currentState != 17)
					paintBallSprite(graphics);
				if (this.hitTimer > 0L)
					paintCollide(graphics);
				if (this.shotPending) {
					paintGradient(graphics, this.swingOffset);
					this.shotPending = false;
					paintHud(graphics);
				}
			}
			// The load status strip shows on result screens and while loading; a clip smaller than
			// the strip is widened to it.
			if (currentState == 14 || currentState == 15 || currentState == 16 || this.showingResults) {
				if (clipH < stripH)
					graphics.setClip(0, stripY, 176, stripH);
				paintStatus(graphics);
			}
			this.painting = false;
		}
	}

	/**
	 * Draws the collide sprite centred on the hit object, converting its map position to pixels
	 * and shifting it by the view origin and the panel width to its left.
	 */
	private void paintCollide(Graphics graphics) {
		if (this.hitTimer > 0L && this.hitIndex != -1) {
			int x = hole.getObjectX(this.hitIndex);
			int y = hole.getObjectY(this.hitIndex);
			if (this.scalePercent != 100) {
				x = x * 100 / this.scalePercent;
				y = y * 100 / this.scalePercent;
			}
			if (this.collideImage == null)
				loadCollideImage();
			int dx = x - this.viewX - (this.collideW >> 1);
			int dy = y - this.viewY - (this.collideH >> 1);
			graphics.drawRegion(this.collideImage, 0, 0, this.collideW, this.collideH, 0, 176 - this.viewW + dx, dy, 0);
		}
	}

	/**
	 * Places 10 and better get a black screen and the trophy art; others get a tiled background
	 * from getTxImage(2) and the bent putter art. The place, a hash-number line and the prize are
	 * centred around the art.
	 */
	private void paintResult(Graphics graphics) {
		byte place = this.rankTable[0];
		if (place <= 10) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 177, 221);
		} else {
			Image image = getTxImage(2);
			int tileW = 32;
			int tileH = 32;
			for (int ty = 0; ty < 220; ty += tileH) {
				for (int tx = 0; tx < 176; tx += tileW)
					graphics.drawRegion(image, 0, 0, tileW, tileH, 0, tx, ty, 0);
			}
		}
		Image art;
		if (place <= 10) {
			art = this.trophyImage;
			if (art == null)
				art = ImageLoader.loadImage("/trophy.png");
		} else {
			art = this.bentPutterImage;
			if (art == null)
				art = ImageLoader.loadImage("/bentputter.png");
		}
		int artW = art.getWidth();
		int artH = art.getHeight();
		graphics.drawRegion(art, 0, 0, artW, artH, 0, 176 - artW >> 1, 220 - artH + fontExclSpacing >> 1, 0);
		String line1 = "You placed";
		int w1 = BitmapFont.stringWidth(fontExcl, line1);
		TextRenderer.drawString(graphics, fontExcl, line1, 176 - w1 >> 1, 2, Graphics.TOP);
		String line2 = new StringBuffer().append("#").append(place).toString();
		int w2 = BitmapFont.stringWidth(fontExcl, line2);
		TextRenderer.drawString(graphics, fontExcl, line2, 176 - w2 >> 1, fontExclSpacing + 4, Graphics.TOP);
		int money = scoreFor(place, difficulty);
		String line3 = new StringBuffer().append("$").append(money).toString();
		int w3 = BitmapFont.stringWidth(fontExcl, line3);
		TextRenderer.drawString(graphics, fontExcl, line3, 176 - w3 >> 1, 220 - fontExclSpacing - 2, Graphics.TOP);
	}

	/**
	 * Prize is the difficulty's base divided by place, rounded down to hundreds, and place 0 gives
	 * 0. Difficulty 1 and third place give 50000 / 3 = 16666, so 16600.
	 */
	private final int scoreFor(int place, int mode) {
		int money = 0;
		if (place != 0) {
			int base;
			if (mode == 0)
				base = 10000;
			else if (mode == 1)
				base = 50000;
			else
				base = 500000;
			money = base / place / 100 * 100;
		}
		return money;
	}

	/**
	 * The cup sprite is square; its width serves as both sides.
	 */
	private void loadHoleImage() {
		holeImage = ImageLoader.loadImage("/hole.png");
		this.holeSize = holeImage.getWidth();
	}

	/**
	 * Draws the green at double scale. A map pixel x appears at (x - targetX) * 2 within the view,
	 * and the caller's clip is saved and restored around it.
	 */
	private void paintGreenView(Graphics graphics) {
		int sx;
		int sy;
		if (this.scalePercent != 100) {
			sx = this.holeX * 100 / this.scalePercent;
			sy = this.holeY * 100 / this.scalePercent;
		} else {
			sx = this.holeX;
			sy = this.holeY;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(176 - this.viewW, 0, this.viewW, this.viewH);
		if (this.refreshPanel) {
			this.hole.draw(graphics, 176 - this.viewW, 0, this.viewW, this.viewH);
			this.refreshPanel = false;
		}
		// Example: cup pixel 120 and targetX 100 give bx 40, drawn at 40 - holeSize / 2 + 176 -
		// viewW.
		int bx = sx - targetX << 1;
		int by = sy - targetY << 1;
		int dx = bx - (this.holeSize >> 1) + 176 - this.viewW;
		int dy = by - (this.holeSize >> 1);
		graphics.drawRegion(this.holeImage, 0, 0, this.holeSize, this.holeSize, 0, dx, dy, 0);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Places the scorecard rows as 240ths of the height above the status strip. With 200 usable
	 * pixels, the title is at 4, the front holes row at 35, the back-nine label at 93, and the
	 * next-hole line at 183.
	 */
	private void computeLayout() {
		stripY = gradientY - 2;
		stripH = 220 - stripY;
		int usable = 220 - stripH;
		barH = fontBlackSpacing + 4;
		rowStep = barH + 1;
		rowTitleY = 5 * usable / 240;
		rowHoleY1 = 43 * usable / 240;
		frontY = rowHoleY1 - fontBlackSpacing;
		rowParY1 = rowHoleY1 + rowStep;
		rowScoreY1 = rowParY1 + rowStep;
		backY = 112 * usable / 240;
		rowHoleY2 = backY + fontBlackSpacing;
		rowParY2 = rowHoleY2 + rowStep;
		rowScoreY2 = rowParY2 + rowStep;
		nextParY = 220 * usable / 240;
	}

	/**
	 * Draws the front nine and back nine as two rows of holes, pars and scores over a lined
	 * background. Pars show for every hole, but scores, the front and back sums, and totalPar
	 * count only played holes, so the total is coloured against the par of those holes.
	 */
	private void paintScorecard(Graphics graphics) {
		int front = 0;
		int back = 0;
		int totalPar = 0;
		graphics.setColor(8163234);
		graphics.fillRect(0, 0, 177, 221);
		graphics.setColor(9280942);
		int lineX = 175;
		for (int y = 219; y >= 0; y -= 9)
			graphics.drawLine(0, y, lineX, y);
		int lineY = 219;
		for (int x = 0; x < 176; x += 6)
			graphics.drawLine(x, 0, x, lineY);
		graphics.setColor(0);
		graphics.fillRect(0, rowTitleY, 177, barH + 1);
		graphics.fillRect(0, rowParY1, 177, barH + 1);
		graphics.fillRect(0, rowParY2, 177, barH + 1);
		graphics.fillRect(0, rowScoreY1, 177, barH + 1);
		graphics.fillRect(0, rowScoreY2, 177, barH + 1);
		graphics.setColor(4150655);
		graphics.fillRect(0, rowHoleY1, 177, barH + 1);
		graphics.fillRect(0, rowHoleY2, 177, barH + 1);
		graphics.setColor(16777215);
		TextRenderer.drawString(graphics, fontBlack, "SCORECARD", 2, rowTitleY + 2,
				0x80 | Graphics.TOP | Graphics.LEFT);
		TextRenderer.drawString(graphics, fontBlack, "Hole", 2, rowHoleY1 + 2, 0x80 | Graphics.TOP | Graphics.LEFT);
		TextRenderer.drawString(graphics, fontBlack, "Par", 2, rowParY1 + 2, 0x80 | Graphics.TOP | Graphics.LEFT);
		TextRenderer.drawString(graphics, fontBlack, "Score", 2, rowScoreY1 + 2, 0x80 | Graphics.TOP | Graphics.LEFT);
		TextRenderer.drawString(graphics, fontBlack, "Hole", 2, rowHoleY2 + 2, 0x80 | Graphics.TOP | Graphics.LEFT);
		TextRenderer.drawString(graphics, fontBlack, "Par", 2, rowParY2 + 2, 0x80 | Graphics.TOP | Graphics.LEFT);
		TextRenderer.drawString(graphics, fontBlack, "Score", 2, rowScoreY2 + 2, 0x80 | Graphics.TOP | Graphics.LEFT);
		int firstCol = BitmapFont.stringWidth(fontBlack, "Score") + fontBlackPlus + 2;
		// Nine equal columns share the width right of the widest label.
		int colW = (176 - firstCol) / 9;
		int colX = firstCol;
		for (int holeIndex = 0; holeIndex < this.holeCount && holeIndex < 9; holeIndex++) {
			byte par = this.holePars[holeIndex];
			drawNumber(graphics, fontBlack, holeIndex + 1, colX, rowHoleY1 + 2, Graphics.TOP | Graphics.LEFT);
			drawNumber(graphics, fontBlack, par, colX, rowParY1 + 2, Graphics.TOP | Graphics.LEFT);
			if (holeIndex < this.holesPlayed) {
				byte score = this.holeScores[holeIndex];
				front += score;
				totalPar += par;
				setScoreColor(graphics, score, par, 16777215);
				drawNumber(graphics, fontBlack, score, colX, rowScoreY1 + 2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(16777215);
			}
			colX += colW;
		}
		int colX2 = firstCol;
		for (int holeIndex = 9; holeIndex < this.holeCount && holeIndex < 18; holeIndex++) {
			byte par = this.holePars[holeIndex];
			drawNumber(graphics, fontBlack, holeIndex + 1, colX2, rowHoleY2 + 2, Graphics.TOP | Graphics.LEFT);
			drawNumber(graphics, fontBlack, par, colX2, rowParY2 + 2, Graphics.TOP | Graphics.LEFT);
			if (holeIndex < this.holesPlayed) {
				byte score = this.holeScores[holeIndex];
				back += score;
				totalPar += par;
				setScoreColor(graphics, score, par, 16777215);
				drawNumber(graphics, fontBlack, score, colX2, rowScoreY2 + 2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(16777215);
			}
			colX2 += colW;
		}
		int total = front + back;
		setScoreColor(graphics, total, totalPar, 16777215);
		int totalW = drawNumber(graphics, fontBlack, total, 174, rowTitleY + 2, Graphics.TOP | Graphics.RIGHT);
		graphics.setColor(16777215);
		TextRenderer.drawString(graphics, fontBlack, "Total: ", 176 - totalW - 4, rowTitleY + 2,
				0x80 | Graphics.TOP | Graphics.RIGHT);
		// Sums are right-aligned, and each label ends 4 pixels left of the drawn number's measured
		// width.
		int frontW = drawNumber(graphics, fontBlack, front, 174, frontY, Graphics.TOP | Graphics.RIGHT);
		TextRenderer.drawString(graphics, fontBlack, "Front: ", 176 - frontW - 4, frontY,
				0x80 | Graphics.TOP | Graphics.RIGHT);
		int backW = drawNumber(graphics, fontBlack, back, 174, backY, Graphics.TOP | Graphics.RIGHT);
		TextRenderer.drawString(graphics, fontBlack, "Back: ", 176 - backW - 4, backY,
				0x80 | Graphics.TOP | Graphics.RIGHT);
		// The next-hole line is built right to left: par number, "  Par ", hole number, then "Next
		// hole:".
		if (this.holesPlayed < this.holeCount) {
			byte nextPar = this.holePars[this.holesPlayed];
			int px = 174;
			int parX = px - drawNumber(graphics, fontBlack, nextPar, px, nextParY, Graphics.TOP | Graphics.RIGHT);
			TextRenderer.drawString(graphics, fontBlack, "  Par ", parX, nextParY,
					0x80 | Graphics.TOP | Graphics.RIGHT);
			int labelX = parX - BitmapFont.stringWidth(fontBlack, "  Par ");
			int nextX = labelX - drawNumber(graphics, fontBlack, this.holesPlayed + 1, labelX, nextParY,
					Graphics.TOP | Graphics.RIGHT);
			TextRenderer.drawString(graphics, fontBlack, "Next hole:", nextX, nextParY,
					0x80 | Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Sets one color below target, normal at target, and another above.
	 */
	private void setScoreColor(Graphics graphics, int value, int target, int normal) {
		int color;
		if (value < target)
			color = 65280;
		else if (value == target)
			color = normal;
		else
			color = 16711680;
		graphics.setColor(color);
	}

	/**
	 * Draws the leaderboard: a three-pixel frame, a header with the title image and page arrows, a
	 * grid, hole and par labels for the visible columns, and one row per visible player. The
	 * user's row is highlighted, ranks appear only after the first hole, and totals and hole
	 * scores are coloured against 0.
	 */
	private void paintLeaderboard(Graphics graphics) {
		int right = 172;
		int bottom = 220 - stripH - 3 - 1;
		int headerEnd = headerBottom + 1;
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 177, 221);
		graphics.setColor(8163234);
		graphics.fillRect(3, 3, 174, headerBottom - 2);
		if (leadersImage == null)
			leadersImage = ImageLoader.loadImage("/leaders.png");
		graphics.drawRegion(leadersImage, 0, 0, leadersW, leadersH, 0, leadersX, leadersY, 0);
		if (this.colScroll > 0)
			graphics.drawRegion(prevArrowImage, 0, 0, arrowW, arrowH, 0, prevArrowX, arrowY, 0);
		// The next arrow needs more holes both on the course and already played beyond the visible
		// columns.
		if (this.colScroll + visibleColumns < this.holeCount && this.colScroll + visibleColumns < this.holesPlayed)
			graphics.drawRegion(nextArrowImage, 0, 0, arrowW, arrowH, 0, nextArrowX, arrowY, 0);
		graphics.setColor(0);
		int rulerY = headerBottom;
		for (int k = 0; k < 3; k++) {
			graphics.drawRect(k, k, 176 - k * 2, 220 - stripH - k * 2);
			graphics.drawLine(3, rulerY + k, right, rulerY + k);
		}
		for (int k = 0; k < 2; k++) {
			graphics.drawLine(nameLineX, holeRowLineY + k, right, holeRowLineY + k);
			graphics.drawLine(0, tableTopY + k, right, tableTopY + k);
			graphics.drawLine(rankLineX + k, headerEnd, rankLineX + k, bottom);
			graphics.drawLine(nameLineX + k, headerEnd, nameLineX + k, bottom);
			graphics.drawLine(scoresLineX + k, headerEnd, scoresLineX + k, bottom);
		}
		graphics.setColor(0);
		TextRenderer.drawString(graphics, fontBlack, "rel", relX, relLabelY, 0x80 | Graphics.TOP | Graphics.LEFT);
		TextRenderer.drawString(graphics, fontBlack, "Hole", holeLabelX, holeLabelY,
				0x80 | Graphics.TOP | Graphics.LEFT);
		TextRenderer.drawString(graphics, fontBlack, "Par", parLabelX, parLabelY, 0x80 | Graphics.TOP | Graphics.LEFT);
		int y = tableTopY + 2 + rowHeight - 1;
		for (int r = 0; r < visibleRows; r++) {
			graphics.drawLine(0, y, right, y);
			y += rowHeight;
		}
		int x = scoresLineX + 2 + scoreColumnW - 1;
		for (int c = 0; c < visibleColumns; c++) {
			graphics.drawLine(x, headerEnd, x, bottom);
			x += scoreColumnW;
		}
		int colTextX = firstScoreX;
		int holeIndex = this.colScroll;
		while (holeIndex < this.colScroll + visibleColumns && holeIndex < this.holeCount) {
			drawNumber(graphics, fontBlack, holeIndex + 1, colTextX, holeLabelY, Graphics.TOP | Graphics.LEFT);
			drawNumber(graphics, fontBlack, this.holePars[holeIndex], colTextX, parLabelY,
					Graphics.TOP | Graphics.LEFT);
			holeIndex++;
			colTextX += scoreColumnW;
		}
		// A ';' glyph follows the last visible column when the course has more holes than are
		// shown.
		if (this.colScroll + visibleColumns < this.holeCount)
			TextRenderer.drawChar(graphics, fontBlack, ';', colTextX, holeLabelY, 0x80 | Graphics.TOP | Graphics.LEFT);
		int rowTextY = firstRowY;
		int row = this.rowScroll;
		while (row < 20 && row < this.rowScroll + visibleRows) {
			byte player = this.playerOrder[row];
			if (player == 0) {
				graphics.setColor(16776960);
				graphics.fillRect(3, rowTextY, 171, highlightHeight + 1);
			}
			byte[] scores = this.strokeTable[player];
			byte total = scores[0];
			String name = GolfData.PLAYER_NAMES[player];
			if (this.holesPlayed > 0) {
				graphics.setColor(0);
				drawNumber(graphics, fontBlack, this.rankTable[player], rankX, rowTextY, Graphics.TOP | Graphics.LEFT);
			}
			setScoreColor(graphics, total, 0, 0);
			drawSignedScore(graphics, fontBlack, total, relX, rowTextY, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0);
			TextRenderer.drawString(graphics, fontBlack, name, nameX, rowTextY, 0x80 | Graphics.TOP | Graphics.LEFT);
			int scoreX = firstScoreX;
			int h = this.colScroll + 1;
			while (h <= this.colScroll + visibleColumns && h <= this.holesPlayed && h <= this.holeCount) {
				byte holeScore = scores[h];
				setScoreColor(graphics, holeScore, 0, 0);
				// Scores relative to par stay within -4 to 7: computer rows give k + 1 - par with
				// k 0 to 9 and par 3 to 5, and the user's strokes are 1 to 10, so
				// PAR_LABELS[holeScore + 4] stays in range.
				TextRenderer.drawString(graphics, fontBlack, GolfData.PAR_LABELS[holeScore + 4], scoreX, rowTextY,
						0x80 | Graphics.TOP | Graphics.LEFT);
				h++;
				scoreX += scoreColumnW;
			}
			row++;
			rowTextY += rowHeight;
		}
	}

	private void paintStatus(Graphics graphics) {
		int pct;
		// Shows the next hole's load percent from hole.getTerrainProgress() as a yellow bar. "Loading"
		// replaces the prompt only on the leaderboard, and only before 100.
		if (this.allHolesDone)
			pct = 100;
		else
			pct = hole.getTerrainProgress();
		String label;
		if (pct == 100 || this.state != 16)
			label = "Press OK key";
		else
			label = "Loading";
		// Example: 50 percent fills 176 * 50 / 100 = 88 pixels yellow and the other 88 black.
		int fillW = 176 * pct / 100;
		graphics.setColor(16776960);
		graphics.fillRect(0, stripY, fillW, stripH + 1);
		graphics.setColor(0);
		graphics.fillRect(fillW, stripY, 176 - fillW, stripH + 1);
		int labelW = BitmapFont.stringWidth(fontBlack, label);
		TextPainter.drawOutlinedString(graphics, label, fontBlack, 16777215, 0, 0, (176 - labelW) >> 1, stripY
				+ ((stripH - BitmapFont.glyphHeight(fontBlack)) >> 1), false, Graphics.TOP);
	}

	/**
	 * Draws the map layer group at the view's screen offset, then the cup sprite centred on the
	 * cup's pixel position.
	 */
	private void paintHoleMarker(Graphics graphics) {
		int x = this.holeX;
		int y = this.holeY;
		this.group.paintAt(graphics, 176 - this.viewW, 0);
		if (this.scalePercent != 100) {
			x = x * 100 / this.scalePercent;
			y = y * 100 / this.scalePercent;
		}
		int dx = x - this.viewX - (this.holeSize >> 1) + 176 - this.viewW;
		int dy = y - this.viewY - (this.holeSize >> 1);
		graphics.drawRegion(this.holeImage, 0, 0, this.holeSize, this.holeSize, 0, dx, dy, 0);
	}

	private void loadBallImages() {
		if (ballImage == null) {
			ballImage = ImageLoader.loadImage("/ball.png");
			mapMarkerImage = ImageLoader.loadImage("/map_marker.png");
			ballMarkerImage = ImageLoader.loadImage("/ball_marker.png");
		}
	}

	private void paintHud(Graphics graphics) {
		int imageW = 0;
		int imageH = 0;
		int lift = 0;
		Image image = null;
		if (ballImage == null)
			loadBallImages();
		int isTee;
		// On the tee (lie 10) the tee image is cut by powerMode: full height at 2, half at 0
		// and two thirds at 1, and the ball is raised by the same amount. An 18-high tee gives 18,
		// 9 or 12.
		if ((isTee = lie == 10 ? 1 : 0) != 0) {
			image = getTnImage(lie);
			imageW = image.getWidth();
			imageH = image.getHeight();
			if (this.powerMode == 2)
				lift = imageH;
			else if (this.powerMode == 0)
				imageH = lift = imageH >> 1;
			else
				imageH = lift = (imageH << 1) / 3;
		}
		int width = ballImage.getWidth();
		int height = ballImage.getHeight();
		// The ball icon sits 5 pixels from the left, on the bottom edge, raised by lift on the
		// tee.
		graphics.drawRegion(ballImage, 0, 0, width, height, 0, 5, 220 - height - lift, 0);
		if (this.state != 14) {
			if (isTee == 0) {
				image = getTnImage(lie);
				imageH = image.getHeight();
				imageW = image.getWidth();
			}
			graphics.drawRegion(image, 0, 0, imageW, imageH, 0, 5 + (width - imageW >> 1), 220 - imageH, 0);
			// Club id 18 gets no strike marker. The marker is the map marker in state 3 and the
			// ball marker otherwise, and it moves 5 pixels down for high mode and up for low mode.
			if (this.currentClub.getClubId() != 18) {
				Image markerImage;
				if (this.state == 3)
					markerImage = mapMarkerImage;
				else
					markerImage = ballMarkerImage;
				int markerW = markerImage.getWidth();
				int markerH = markerImage.getHeight();
				int markerY = 220 - (height + markerH >> 1) - lift;
				if (this.powerMode == 2)
					markerY += 5;
				else if (this.powerMode == 0)
					markerY -= 5;
				graphics.drawRegion(markerImage, 0, 0, markerW, markerH, 0, 5 + (width - markerW >> 1), markerY, 0);
			}
		}
	}

	/**
	 * Draws the aim line from the ball to the aim point, clipped to the view. In aimMode both ends
	 * use the doubled green-view coordinates, and otherwise they are offset by viewX and viewY.
	 */
	private void paintAimLine(Graphics graphics) {
		int startPX = this.startX;
		int startPY = this.startY;
		if (this.scalePercent != 100) {
			// Example: scalePercent 50 gives scale 512, which doubles map units into pixels.
			int scale = 25600 / this.scalePercent;
			startPX = startPX * scale >> 8;
			startPY = startPY * scale >> 8;
		}
		int lx;
		int ly;
		int fromX;
		int fromY;
		if (this.aimMode) {
			lx = this.aimX - targetX << 1;
			ly = this.aimY - targetY << 1;
			startPX = startPX - targetX << 1;
			startPY = startPY - targetY << 1;
			fromX = 0;
			fromY = 0;
		} else {
			lx = this.aimX;
			ly = this.aimY;
			fromX = this.viewX;
			fromY = this.viewY;
		}
		graphics.setColor(16711680);
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(176 - this.viewW, 0, this.viewW, this.viewH);
		graphics.drawLine(176 - this.viewW + startPX - fromX, startPY - fromY, 176 - this.viewW + lx - fromX, ly
				- fromY);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * For the hole just finished, shows the score name taken at diff + 3 centred in the view; a
	 * one-stroke hole uses its own text instead.
	 */
	private void paintHoleBanner(Graphics graphics) {
		if (this.holesPlayed > 0 && this.holesPlayed <= this.holeCount) {
			byte score = this.holeScores[this.holesPlayed - 1];
			int diff = score - this.holePars[this.holesPlayed - 1];
			if (score > 0 && diff >= -4 && diff < GolfData.SCORE_NAMES.length) {
				String s1;
				if (score == 1)
					s1 = "Hole in 1!";
				else
					s1 = GolfData.SCORE_NAMES[diff + 3];
				TextRenderer.drawString(graphics, fontExcl, s1, 176 - this.viewW + (this.viewW >> 1), this.viewH >> 1,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Frames the mini map and draws it, then stacks three lines upward from its bottom: yards, par
	 * and hole number. The text is hidden while the next hole is loading.
	 */
	private void paintMiniMap(Graphics graphics) {
		int yards = this.baseDist;
		graphics.setColor(0);
		graphics.drawRect(3, 1, 73, this.panelTop - 1);
		graphics.setColor(8163234);
		graphics.drawRect(4, 2, 71, this.panelTop - 3);
		graphics.drawRegion(this.miniMapImage, 0, 0, 70, this.panelHeight, 0, 5, 3, 0);
		int baseY = 3 + this.panelHeight - 1;
		graphics.setColor(16777215);
		if (!this.showingResults) {
			drawNumber(graphics, fontBlack, yards, 7, baseY - fontBlackSpacing - 1 + 1, Graphics.TOP | Graphics.LEFT);
			// charCount here is still the length from the yards drawNumber, so "Yd" starts one
			// character width past the digits.
			int dw = (charCount + 1) * fontBlackPlus;
			TextRenderer.drawString(graphics, fontBlack, "Yd", 5 + dw + 2, baseY - fontBlackSpacing - 1 + 1,
					0x80 | Graphics.TOP);
			int pw = BitmapFont.stringWidth(fontBlack, "Par") + fontBlackPlus;
			TextRenderer.drawString(graphics, fontBlack, "Par", 7, baseY - (fontBlackSpacing << 1) - 1 + 1,
					0x80 | Graphics.TOP);
			drawNumber(graphics, fontBlack, this.currentPar, 5 + pw + 2, baseY - (fontBlackSpacing << 1) - 1 + 1,
					Graphics.TOP | Graphics.LEFT);
			int hw = BitmapFont.stringWidth(fontBlack, "Hole") + fontBlackPlus;
			TextRenderer.drawString(graphics, fontBlack, "Hole", 7, baseY - fontBlackSpacing * 3 - 1 + 1,
					0x80 | Graphics.TOP);
			drawNumber(graphics, fontBlack, this.holesPlayed + 1, 5 + hw + 2, baseY - fontBlackSpacing * 3 - 1 + 1,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	private final void loadBallsImage() {
		if (this.ballsImage == null) {
			this.ballsImage = ImageLoader.loadImage("/balls.png");
			this.ballCellW = this.ballsImage.getWidth() / this.ballsCols;
			this.ballCellH = this.ballsImage.getHeight();
		}
	}

	private final void loadArrowsImage() {
		if (this.arrowsImage == null) {
			this.arrowsImage = ImageLoader.loadImage("/arrows.png");
			this.arrowCellW = this.arrowsImage.getWidth() / this.arrowCols;
			this.arrowCellH = this.arrowsImage.getHeight();
		}
	}

	/**
	 * Draws the ball sprite straight to the screen. In aimMode it uses the doubled green
	 * coordinates (fixedX >> 7 is twice the whole position) and the smallest cell. Otherwise it
	 * uses the map view and a cell that grows with height: height 0 gives cell 0, 4 gives 2, and
	 * 28 or more gives 10.
	 */
	private void paintBallSprite(Graphics graphics) {
		int scale = 25600 / this.scalePercent;
		if (this.ballsImage == null)
			loadBallsImage();
		int bx;
		int by;
		int cellIndex;
		int clipSize;
		int offX;
		int offY;
		if (this.aimMode) {
			int px;
			int py;
			if (this.scalePercent != 100) {
				px = (this.fixedX >> 7) * scale >> 8;
				py = (this.fixedY >> 7) * scale >> 8;
			} else {
				px = this.fixedX >> 7;
				py = this.fixedY >> 7;
			}
			bx = px - (targetX << 1);
			by = py - (targetY << 1);
			cellIndex = 0;
			clipSize = this.clubPowerSteps[0];
			offX = 0;
			offY = 0;
		} else {
			if (this.scalePercent != 100) {
				bx = this.startX * scale >> 8;
				by = this.startY * scale >> 8;
			} else {
				bx = this.startX;
				by = this.startY;
			}
			cellIndex = (this.swingLevel + 2) / 3;
			if (cellIndex >= this.ballsCols)
				cellIndex = this.ballsCols - 1;
			clipSize = this.clubPowerSteps[cellIndex];
			offX = this.viewX;
			offY = this.viewY;
		}
		int dx = 176 - this.viewW + bx - offX - (this.ballCellW >> 1);
		int dy = by - offY - (this.ballCellH >> 1);
		graphics.drawRegion(this.ballsImage, this.ballCellW * cellIndex, 0, this.ballCellW, this.ballCellH, 0, dx, dy, 0);
		// During launch, flight and roll, the object found next to the ball is redrawn inside a
		// square clip around the ball, so it covers the ball there; the marker is then cleared
		// until the loop finds it again.
		if (this.markerIndex != -1) {
			switch (this.state) {
				case 6:
				case 7:
				case 8:
				case 9:
				case 10: {
					byte type = this.hole.objectTypes[this.markerIndex];
					int mw = trWidths[type];
					int mh = trHeights[type];
					int mx;
					int my;
					if (this.scalePercent != 100) {
						mx = (this.hole.objectX[this.markerIndex] * scale >> 8) - (mw >> 1);
						my = (this.hole.objectY[this.markerIndex] * scale >> 8) - (mh >> 1);
					} else {
						mx = this.hole.objectX[this.markerIndex] - (mw >> 1);
						my = this.hole.objectY[this.markerIndex] - (mh >> 1);
					}
					int clipX = graphics.getClipX();
					int clipY = graphics.getClipY();
					int clipWidth = graphics.getClipWidth();
					int clipHeight = graphics.getClipHeight();
					graphics.clipRect(176 - this.viewW + bx - offX - (clipSize >> 1), by - offY - (clipSize >> 1),
							clipSize, clipSize);
					graphics.drawRegion(trImages[type], 0, 0, mw, mh, 0, 176 - this.viewW + mx - offX, my - offY, 0);
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					this.markerIndex = -1;
					break;
				}
				default:
					break;
			}
		}
	}

	private final void loadFlagImage() {
		if (this.flagImage == null) {
			this.flagImage = ImageLoader.loadImage("/weeFlag.png");
			this.flagW = this.flagImage.getWidth();
			this.flagH = this.flagImage.getHeight();
		}
	}

	private final void loadWindsockImage() {
		if (this.windsockImage == null) {
			this.windsockImage = ImageLoader.loadImage("/windsock.png");
			this.windsockW = this.windsockImage.getWidth();
			this.windsockH = this.windsockImage.getHeight();
		}
	}

	private final void loadStrokesImage() {
		if (this.strokesImage == null) {
			this.strokesImage = ImageLoader.loadImage("/strokes.png");
			this.strokesW = this.strokesImage.getWidth();
			this.strokesH = this.strokesImage.getHeight();
		}
	}

	/**
	 * Fills the panel below the view and writes one row at y 200: strokes at x 80, then wind speed
	 * with windsock and direction arrow at the right edge, and the flag with the distance centred
	 * in the space between them.
	 */
	private void paintPanel(Graphics graphics) {
		int x = 176 - this.viewW;
		int h = 220 - this.viewH;
		graphics.setColor(8163234);
		graphics.fillRect(x, this.viewH, this.viewW, h);
		graphics.setColor(9280942);
		int lineX = 175;
		for (int y = 216; y >= this.viewH; y -= 9)
			graphics.drawLine(x, y, lineX, y);
		// Starts at the first multiple of 6 after x, continuing the 6-pixel grid that
		// paintBackground draws.
		int startLine = x + 6 - x % 6;
		int top = this.viewH;
		int bottom = 219;
		for (int x2 = startLine; x2 < 176; x2 += 6)
			graphics.drawLine(x2, top, x2, bottom);
		graphics.setColor(16777215);
		int rowY = 200;
		int labelX = 80;
		String label = "strokes:";
		int labelGap = this.strokesW + 2;
		graphics.drawRegion(this.strokesImage, 0, 0, this.strokesW, this.strokesH, 0, labelX, rowY + 1, 0);
		int afterLabel = labelX + labelGap;
		int labelEnd = afterLabel + drawNumber(graphics, fontBlack, this.strokes, afterLabel, rowY,
				Graphics.TOP | Graphics.LEFT);
		int arrowX = 176 - this.arrowCellW;
		graphics.drawRegion(this.arrowsImage, this.windDir * this.arrowCellW, 0, this.arrowCellW, this.arrowCellH, 0,
				arrowX, rowY + 1, 0);
		int windW = drawNumber(graphics, fontBlack, this.windSpeed, 176 - this.arrowCellW, rowY,
				Graphics.TOP | Graphics.RIGHT);
		int windsockX = 176 - this.arrowCellW - windW - this.windsockW - 2;
		graphics.drawRegion(this.windsockImage, 0, 0, this.windsockW, this.windsockH, 0, windsockX, rowY + 1, 0);
		int windEnd = windW + (this.windsockW + 2);
		char[] distChars = formatInt(this.distToHole);
		int flagX = labelEnd + (176 - labelEnd - windEnd - (this.flagW + 2 + BitmapFont.charsWidth(fontBlack,
				distChars, 0, charCount)) >> 1);
		graphics.drawRegion(this.flagImage, 0, 0, this.flagW, this.flagH, 0, flagX, rowY + 1, 0);
		TextRenderer.drawChars(graphics, fontBlack, distChars, 0, charCount, flagX + this.flagW + 2, rowY,
				0x80 | Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills the area left of the view with the lined background, then repaints the panel under the
	 * view.
	 */
	private void paintBackground(Graphics graphics) {
		int w = 176 - this.viewW;
		graphics.setColor(8163234);
		graphics.fillRect(0, 0, w, 220);
		graphics.setColor(9280942);
		int lineX = w - 1;
		for (int y = 216; y >= 0; y -= 9)
			graphics.drawLine(0, y, lineX, y);
		int lineY = 219;
		for (int x = 0; x < w; x += 6)
			graphics.drawLine(x, 0, x, lineY);
		paintPanel(graphics);
	}

	private void loadClubImages() {
		if (this.woodImage == null) {
			this.woodImage = ImageLoader.loadImage("/wood.png");
			this.woodW = this.woodImage.getWidth();
			this.woodH = this.woodImage.getHeight();
			this.hudW = this.woodW;
			this.hudH = this.woodH;
			this.ironImage = ImageLoader.loadImage("/iron.png");
			this.ironW = this.ironImage.getWidth();
			this.ironH = this.ironImage.getHeight();
			this.hudW = this.ironW > this.hudW ? this.ironW : this.hudW;
			this.hudH = this.ironH > this.hudH ? this.ironH : this.hudH;
			this.wedgeImage = ImageLoader.loadImage("/wedge.png");
			this.wedgeW = this.wedgeImage.getWidth();
			this.wedgeH = this.wedgeImage.getHeight();
			this.hudW = this.wedgeW > this.hudW ? this.wedgeW : this.hudW;
			this.hudH = this.wedgeH > this.hudH ? this.wedgeH : this.hudH;
			this.putterImage = ImageLoader.loadImage("/putter.png");
			this.putterW = this.putterImage.getWidth();
			this.putterH = this.putterImage.getHeight();
			this.hudW = this.putterW > this.hudW ? this.putterW : this.hudW;
			this.hudH = this.putterH > this.hudH ? this.putterH : this.hudH;
			// The HUD box is as wide and tall as the largest club image plus 12 pixels, set on the
			// bottom edge; paintClubPanel clips its redraw to this box.
			this.hudH += 12;
			this.hudY = 220 - this.hudH;
		}
	}

	/**
	 * Chooses the club image by category, then redraws background and meter only inside the HUD
	 * box, so the old image is erased. The image is drawn with its bottom at y 208, and the name
	 * and power go above it.
	 */
	private void paintClubPanel(Graphics graphics) {
		if (this.woodImage == null)
			loadClubImages();
		Image image;
		int imageW;
		int imageH;
		switch (this.currentClub.getCategory()) {
			case 0:
				image = this.woodImage;
				imageW = this.woodW;
				imageH = this.woodH;
				break;
			case 1:
				image = this.ironImage;
				imageW = this.ironW;
				imageH = this.ironH;
				break;
			case 2:
				image = this.wedgeImage;
				imageW = this.wedgeW;
				imageH = this.wedgeH;
				break;
			default:
				image = this.putterImage;
				imageW = this.putterW;
				imageH = this.putterH;
				break;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(this.hudX, this.hudY, this.hudW, this.hudH);
		paintBackground(graphics);
		paintGradient(graphics, this.swingOffset);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.drawRegion(image, 0, 0, imageW, imageH, 0, 0, 208 - imageH, 0);
		paintClubName(graphics);
	}

	/**
	 * The name turns the highlight color while the club choice is open in state 2; powerScale is
	 * written one line above, starting at the same x.
	 */
	private void paintClubName(Graphics graphics) {
		String name = this.currentClub.getName();
		int color = this.state == 2 ? 16776960 : 16777215;
		int nameW = BitmapFont.stringWidth(fontBlack, name);
		TextPainter.drawOutlinedString(graphics, name, fontBlack, color, 0, 0, this.hudW - 20 - (nameW >> 1), 198,
				false, Graphics.BOTTOM);
		TextPainter.drawOutlinedChars(graphics, formatInt(this.powerScale), 0, charCount, fontBlack, color, 0, 0,
				this.hudW - 20 - (nameW >> 1), 198 - fontBlackSpacing, false, Graphics.BOTTOM);
	}

	private void paintMenuItem(Graphics graphics, int index) {
		int x = this.buttonX;
		int y = menuOffsets[index];
		String label = menuLabels[index];
		int color;
		// The selected button is moved 5 pixels right and highlighted, which is why paintMenu's
		// clip is 5 pixels wider than a button.
		if (this.categoryIndex == index) {
			color = 16776960;
			x += 5;
		} else {
			color = 16777215;
		}
		drawMenuButton(graphics, x, y, label, color);
	}

	private void drawMenuButton(Graphics graphics, int x, int y, String label, int color) {
		graphics.drawRegion(this.buttonImage, 0, 0, this.buttonW, this.buttonH, 0, x, y, 0);
		graphics.setColor(color);
		int labelW = BitmapFont.stringWidth(fontBlack, label);
		TextRenderer.drawString(graphics, fontBlack, label, x + (this.buttonW - labelW >> 1), y
				+ (this.buttonH - fontBlackSpacing >> 1), 0x80 | Graphics.TOP | Graphics.LEFT);
	}

	private void loadCollideImage() {
		if (this.collideImage == null) {
			this.collideImage = ImageLoader.loadImage("/collide.png");
			this.collideW = this.collideImage.getWidth();
			this.collideH = this.collideImage.getHeight();
		}
	}

	private void loadButtonImage() {
		if (this.buttonImage == null) {
			this.buttonImage = ImageLoader.loadImage("/button.png");
			this.buttonW = this.buttonImage.getWidth();
			this.buttonH = this.buttonImage.getHeight();
			// Centres the buttons in the 80-pixel column left of the map.
			this.buttonX = 80 - this.buttonW >> 1;
		}
	}

	/**
	 * Repaints the menu column inside its own clip. States 1 to 5 show only the button for the
	 * active step, with state 3 reusing the aim button, and other states show all three.
	 */
	private void paintMenu(Graphics graphics) {
		if (this.buttonImage == null)
			loadButtonImage();
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(this.buttonX, menuOffsets[0], this.buttonW + 5, menuOffsets[2] + this.buttonH
				- menuOffsets[0]);
		paintBackground(graphics);
		switch (this.state) {
			case 1:
			case 3:
				paintMenuItem(graphics, 0);
				break;
			case 2:
				paintMenuItem(graphics, 1);
				break;
			case 4:
			case 5:
				paintMenuItem(graphics, 2);
				break;
			default:
				paintMenuItem(graphics, 0);
				paintMenuItem(graphics, 1);
				paintMenuItem(graphics, 2);
				break;
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private boolean isDisplayed() {
		return isShown();
	}

	/**
	 * Handles game actions 29 to 31 and the end of signalInput. In state 0, and on result screens
	 * once loading has finished, it leaves for the menu, or the credits after the last hole. Steps
	 * 1 to 4 go back to the menu, and a ball in motion goes to the penalty replay state.
	 */
	private boolean handleFire() {
		boolean handled = true;
		int leftScreen = 0;
		switch (state) {
			case 14:
			case 15:
			case 16:
				// Without a break, result screens fall through into the state 0 handling once the
				// next hole has loaded.
				if (showingResults)
					break;
			case 0:
				if (isDisplayed()) {
					this.app.setSaveAvailable(!this.allHolesDone);
					this.refreshPanel = true;
					if (this.allHolesDone)
						this.app.showCredits();
					else
						this.app.showMenu();
					leftScreen = 1;
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				if (state == 2)
					this.needsPanel = true;
				else if (state == 1)
					this.scrollPending = true;
				else if (state == 3)
					this.needsMarker = true;
				else if (state == 4)
					this.shotPending = true;
				this.needsLayout = true;
				state = 0;
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				state = 12;
				// Launch added a stroke and state 12 will add one more, so taking 2 away here
				// makes a cancelled shot cost nothing.
				strokes -= 2;
				break;
			default:
				handled = false;
				break;
		}
		// The loop is woken only when the canvas stays current.
		if (leftScreen == 0)
			synchronized (lock) {
				lock.notify();
			}
		return handled;
	}

	/**
	 * Marks a cancel while the ball is in motion, so refresh stops repainting, and a stop
	 * otherwise, which ends the loop. It then runs handleFire and wakes the loop.
	 */
	public final void signalInput() {
		switch (state) {
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				cancelRequested = true;
				break;
			default:
				stopRequested = true;
				break;
		}
		handleFire();
		synchronized (lock) {
			lock.notify();
		}
	}

	final boolean isAllDone() {
		return allHolesDone;
	}

	/**
	 * FIRE and actions 29 to 31 do not repeat. For other keys, keyRepeating makes processKey
	 * double stepDir, which speeds up aiming.
	 */
	public final void keyRepeated(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (gameAction != Canvas.FIRE && gameAction != 30 && gameAction != 31 && gameAction != 29) {
			keyRepeating = true;
			keyPressed(keyCode);
			keyRepeating = false;
		}
	}

	/**
	 * Actions 29 to 31 go to handleFire, or after the last hole act as FIRE. Arrow keys set
	 * stepDir and FIRE sets it to 0; any other key does nothing, and so does every key while a
	 * shot is animating.
	 */
	public final void keyPressed(int keyCode) {
		int dir = 1;
		int gameAction = getGameAction(keyCode);
		if (gameAction != 30 && gameAction != 31 && gameAction != 29) {
			if (!animating) {
				if (gameAction == Canvas.LEFT || gameAction == Canvas.UP)
					this.stepDir = -1;
				else if (gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN)
					this.stepDir = 1;
				else if (gameAction == Canvas.FIRE)
					this.stepDir = 0;
				else
					dir = 0;
				if (dir == 1)
					processKey(gameAction);
			}
		} else if (this.allHolesDone)
			processKey(Canvas.FIRE);
		else
			handleFire();
	}

	public final void processKey(int action) {
		int handled = 0;
		if (!animating) {
			if (this.keyRepeating)
				this.stepDir *= 2;
			// Non-arrow keys advance the state machine. From the menu, OK opens aiming, the club
			// choice or the swing, and each open step closes back to the menu. In the swing, OK
			// moves 4 to 5 to 6, and the result screens page 14, then 17 after the last hole, then
			// 15, 16 and back to 0.
			if (action != Canvas.LEFT && action != Canvas.RIGHT && action != Canvas.UP && action != Canvas.DOWN) {
				if (state == 1) {
					// Leaving aim goes to the power-mode choice, except with club id 18, which
					// goes straight back to the menu.
					if (this.currentClub.getClubId() != 18)
						state = 3;
					else
						state = 0;
					this.needsMarker = true;
					this.needsLayout = true;
				} else if (state == 0) {
					if (this.categoryIndex == 0) {
						state = 1;
						this.needsLayout = true;
						this.stepDir = 0;
					} else if (this.categoryIndex == 1) {
						// With lie 5 the club comes from getPutter and the club choice does
						// not open.
						if (this.lie != 5) {
							state = 2;
							this.needsPanel = true;
							this.needsLayout = true;
						} else {
							handled = 1;
						}
					} else {
						this.needsLayout = true;
						state = 4;
					}
				} else if (state == 2) {
					state = 0;
					this.needsPanel = true;
					this.needsLayout = true;
				} else if (state == 3) {
					state = 0;
					this.needsMarker = true;
					this.needsLayout = true;
				} else if (state == 4) {
					state = 5;
				} else if (state == 5) {
					state = 6;
				} else if (state == 13) {
					handled = 1;
				} else if (state == 14) {
					if (this.holesPlayed == this.holeCount)
						state = 17;
					else
						state = 15;
					this.needsRedraw = true;
				} else if (state == 17) {
					state = 15;
					this.needsRedraw = true;
				} else if (state == 15) {
					state = 16;
					this.needsRedraw = true;
				} else if (state == 16) {
					// Play resumes only after the next hole has loaded. After the last hole, OK
					// calls signalInput, which stops the loop and leaves for the credits.
					if (!this.allHolesDone) {
						if (!this.showingResults) {
							state = 0;
							this.needsRedraw = true;
							this.refreshPanel = true;
						}
					} else {
						signalInput();
						handled = 1;
					}
				}
			} else if (state == 1) {
				if (action != Canvas.LEFT && action != Canvas.RIGHT)
					this.aimVertical = 1;
				else
					this.aimVertical = 0;
			} else if (state == 0) {
				// Arrows in the menu wrap the selection, so left from button 0 selects button 2.
				this.categoryIndex += this.stepDir;
				if (this.categoryIndex < 0)
					this.categoryIndex = 2;
				else if (this.categoryIndex >= 3)
					this.categoryIndex = 0;
				this.needsLayout = true;
			} else if (state == 2) {
				// Stepping through clubs also sets a new powerScale and moves the aim point to
				// that distance in the same direction.
				if (this.stepDir > 0)
					this.currentClub = session.nextClub();
				else
					this.currentClub = session.previousClub();
				if (this.currentClub.getCategory() == 3)
					this.altSwing = true;
				else
					this.altSwing = false;
				this.powerScale = clubPower();
				updateAimPoint();
				this.needsPanel = true;
			} else if (state == 3) {
				// The mode is clamped to 0 to 2; an arrow that changes nothing counts as handled
				// and does not wake the loop.
				int newMode = this.powerMode + this.stepDir;
				if (newMode > 2)
					newMode = 2;
				else if (newMode < 0)
					newMode = 0;
				if (this.powerMode != newMode) {
					this.powerMode = newMode;
					this.needsMarker = true;
				} else {
					handled = 1;
				}
			} else if (state == 15) {
				handled = 1;
			} else if (state == 16) {
				// Pages the leaderboard by a whole screen of rows or columns. With 8 visible rows,
				// paging down from row 0 gives 8, then 12, the last full page of 20 players.
				// Columns stop at the last played hole.
				int newCol = this.colScroll;
				int newRow = this.rowScroll;
				if (action != Canvas.LEFT && action != Canvas.RIGHT) {
					if (this.stepDir > 0)
						newRow += visibleRows;
					else
						newRow -= visibleRows;
					if (newRow >= 20 - visibleRows)
						newRow = 20 - visibleRows;
					if (newRow < 0)
						newRow = 0;
				} else {
					if (this.stepDir > 0)
						newCol += visibleColumns;
					else
						newCol -= visibleColumns;
					if (newCol >= this.holesPlayed - visibleColumns)
						newCol = this.holesPlayed - visibleColumns;
					if (newCol < 0)
						newCol = 0;
				}
				if (this.colScroll == newCol && this.rowScroll == newRow) {
					handled = 1;
				} else {
					this.colScroll = newCol;
					this.rowScroll = newRow;
					this.needsRedraw = true;
				}
			} else if (state == 13) {
				handled = 1;
			} else if (state == 14) {
				handled = 1;
			}
			// The loop is woken only when a key changed something it must act on.
			if (handled == 0)
				synchronized (lock) {
					lock.notify();
				}
		}
	}

	/**
	 * Forces a full back-buffer rebuild and repaints at once.
	 */
	public final void requestRepaint() {
		this.needsRedraw = true;
		refresh();
	}

	/**
	 * On return to the screen, a pending hole banner moves on to the result or scorecard screen.
	 * Saving stays available until the round is over.
	 */
	public final void showNotify() {
		resumeState();
		this.app.setSaveAvailable(!this.allHolesDone);
	}

	private final void resumeState() {
		if (state == 14) {
			if (this.allHolesDone)
				state = 17;
			else
				state = 15;
		}
		requestRepaint();
	}

	/**
	 * Paints the first frame straight through the cached screen graphics, makes the canvas
	 * current, and polls every 10 ms until it is shown or a stop is requested. It then enters
	 * gameLoop, which runs until stopRequested.
	 */
	public final void run() {
		try {
			this.stopRequested = false;
			this.cancelRequested = false;
			this.needsRedraw = true;
			backGraphics.setClip(0, 0, 176, 220);
			screenGraphics.setClip(0, 0, 176, 220);
			paint(screenGraphics);
			Display.getDisplay(app).setCurrent(this);
			while (!this.stopRequested && !isDisplayed())
				try {
					synchronized (lock) {
						lock.wait(10L);
					}
				} catch (InterruptedException e) {
				}
			refresh();
			if (!this.stopRequested)
				gameLoop();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Repaints synchronously; nothing is drawn while a stop or cancel is pending.
	 */
	public final void refresh() {
		if (!this.stopRequested) {
			if (!this.cancelRequested) {
				repaint();
				serviceRepaints();
			}
		}
	}

	/**
	 * The rectangle is not used; the whole canvas is repainted.
	 */
	public final void refreshRegion(int x, int y, int w, int h) {
		refresh();
	}

	/**
	 * angle is in whole degrees, 0 to 90, and cosine reads the table mirrored; sine(30) is 127,
	 * about half of 255.
	 */
	public static final int sine(int angle) {
		return powerCurve[angle];
	}

	public static final int cosine(int angle) {
		return powerCurve[90 - angle];
	}

	// Fixed-point square root by a fixed number of Newton steps.
	public static final long sqrtFixed(long value, int shift) {
		// Zero is returned early to avoid dividing by it. The first guess works out to (value +
		// 2^shift) / 2, and the result approximates the square root of value << shift.
		if (value == 0L)
			return 0L;
		long shifted = value << shift;
		long x1 = value + shifted / value >> 1;
		long x2 = x1 + shifted / x1 >> 1;
		long x3 = x2 + shifted / x2 >> 1;
		long x4 = x3 + shifted / x3 >> 1;
		long x5 = x4 + shifted / x4 >> 1;
		long x6 = x5 + shifted / x5 >> 1;
		long x7 = x6 + shifted / x6 >> 1;
		long x8 = x7 + shifted / x7 >> 1;
		long x9 = x8 + shifted / x8 >> 1;
		long x10 = x9 + shifted / x9 >> 1;
		long x11 = x10 + shifted / x10 >> 1;
		long x12 = x11 + shifted / x11 >> 1;
		long x13 = x12 + shifted / x12 >> 1;
		long x14 = x13 + shifted / x13 >> 1;
		long x15 = x14 + shifted / x14 >> 1;
		long x16 = x15 + shifted / x15 >> 1;
		long x17 = x16 + shifted / x16 >> 1;
		return x17 + shifted / x17 >> 1;
	}

	/**
	 * Takes whole-unit deltas and returns their length with shift fraction bits: dx 3 and dy 4
	 * give the square root of 25 << 16, which is 1280, 5.0 with 8 bits.
	 */
	public static final int hypotFixed(long dx, long dy, int shift) {
		return (int) sqrtFixed(dx * dx + dy * dy << shift, shift);
	}

	/**
	 * Takes deltas that already carry shift fraction bits and returns the length in the same
	 * format: 768 and 1024 give 2304 + 4096 = 6400, and the square root of 6400 << 8 is 1280.
	 */
	public static final int dist2dFixed(long dx, long dy, int shift) {
		return (int) sqrtFixed((dx * dx >> shift) + (dy * dy >> shift), shift);
	}

	public static final int dist3dFixed(long dx, long dy, long dz, int shift) {
		return (int) sqrtFixed((dx * dx >> shift) + (dy * dy >> shift) + (dz * dz >> shift), shift);
	}

	/**
	 * Distance from ball to cup in whole map units.
	 */
	private int distanceToHole() {
		return hypotFixed(this.startX - this.holeX, this.startY - this.holeY, 8) >> 8;
	}

	/**
	 * Air drag opposite in sign to value, of size value squared times 136 >> 24. A speed of 2560,
	 * 10.0 in 8-bit form, gives -53.
	 */
	private static int drag(int value) {
		return ((value * value >> 8) * 136 >> 16) * (value < 0 ? 1 : -1);
	}

	// States: 0 menu, 1 aim, 2 club, 3 power mode, 4-5 swing meter, 6 launch,
	// 7-8 flight and bounce, 9-10 roll, 11-12 shot end, 13 holed, 14-17 result screens.
	public final void gameLoop() {
		// These locals carry the shot in progress between ticks: direction, velocities, timing,
		// bounce and reset markers.
		int frameWait = 50;
		int shift = 8;
		int shift2 = shift << 1;
		int dirX = 0;
		int dirY = 0;
		long flightStart = 0L;
		int elapsed = 0;
		int shotStartX = 0;
		int shotStartY = 0;
		int bounced = 0;
		int sideSpin = 0;
		int velX = 0;
		int velZ = 0;
		int velY = 0;
		int friction = 0;
		int prevFixedX = this.fixedX;
		int prevFixedY = this.fixedY;
		int lift = 0;
		int gravity = 0;
		int resetToTee = 0;
		int keepClub = 0;
		this.distToHole = distanceToHole();
		clampCamera();
		this.needsRedraw = true;
		refresh();
		// A stop request ends this loop and makes refresh do nothing.
		while (!this.stopRequested) {
			long tickStart = System.currentTimeMillis();
			if (!this.stopRequested) {
				// Aiming moves the aim point by stepDir once per wake-up, clamped to the map size,
				// and scrolls the view to follow it outside the green view.
				if (state == 1) {
					int sign;
					int magnitude;
					if (this.stepDir < 0) {
						sign = -1;
						magnitude = -this.stepDir;
					} else {
						sign = 1;
						magnitude = this.stepDir;
					}
					if (magnitude == 2)
						this.stepDir = 20 * sign;
					else if (magnitude >= 3)
						this.stepDir = 40 * sign;
					if (this.aimVertical == 0) {
						this.aimX += this.stepDir;
						if (this.aimX < 0)
							this.aimX = 0;
						else if (this.aimX > mapWidth - 1)
							this.aimX = mapWidth - 1;
					} else {
						this.aimY += this.stepDir;
						if (this.aimY < 0)
							this.aimY = 0;
						else if (this.aimY > mapHeight - 1)
							this.aimY = mapHeight - 1;
					}
					if (!this.aimMode)
						centerOnAim();
					this.scrollPending = true;
					if (!this.needsRedraw && !this.needsLayout)
						refreshRegion(176 - this.viewW, 0, this.viewW, this.viewH);
					else
						refresh();
				} else if (state == 4) {
					this.needsPanel = true;
					if (!this.needsRedraw && !this.needsLayout)
						refreshRegion(this.hudX, this.hudY, this.hudW, this.hudH);
					else
						refresh();
					// runSwing blocks until the meter is finished, leaving state at 6 for a shot
					// or 0 when the swing was abandoned.
					runSwing(this.swing);
					this.animating = true;
				} else if (state == 6) {
					if (!this.stopRequested) {
						this.strokes++;
						session.applyShot(swing, this.lie);
						int dx;
						int dy;
						// The aim is converted to map units; signs are split off so direction and
						// magnitude can be scaled separately.
						if (this.scalePercent != 100) {
							dx = this.aimX * this.scalePercent / 100 - this.startX;
							dy = this.aimY * this.scalePercent / 100 - this.startY;
						} else {
							dx = this.aimX - this.startX;
							dy = this.aimY - this.startY;
						}
						int signX;
						if (dx < 0) {
							dx = -dx;
							signX = -1;
						} else {
							signX = 1;
						}
						int signY;
						if (dy < 0) {
							dy = -dy;
							signY = -1;
						} else {
							signY = 1;
						}
						int fromX;
						int fromY;
						if (this.strokes == 0) {
							int teeX = hole.getStartX();
							fromX = teeX;
							this.startX = teeX;
							prevFixedX = teeX << shift;
							int teeY = hole.getStartY();
							fromY = teeY;
							this.startY = teeY;
							prevFixedY = teeY << shift;
						} else {
							prevFixedX = (fromX = this.startX) << shift;
							prevFixedY = (fromY = this.startY) << shift;
						}
						shotStartX = fromX;
						shotStartY = fromY;
						this.swingLevel = 0;
						this.fixedZ = 0;
						// dist has 8 fraction bits, so dirX and dirY come out as a unit vector
						// with 8 bits. dx 30 and dy 40 give dist 12800 and a direction of 153 and
						// 204.
						int dist = hypotFixed(dx, dy, shift);
						if (dist != 0) {
							dirX = (dx << shift2) / dist;
							dirY = (dy << shift2) / dist;
						} else {
							dirX = 0;
							dirY = 0;
						}
						// The launch angle in degrees is the club's launchAngle moved by powerMode -
						// 1, so the low and high modes lower or raise it by one degree. The sum
						// must stay within 0..90 for sine and cosine.
						int power = swing.getRed() << shift;
						state = 7;
						int sinA = sine(this.currentClub.launchAngle + this.powerMode - 1);
						int cosA = cosine(this.currentClub.launchAngle + this.powerMode - 1);
						// Example: power 100 is 25600 in fixed point. At 30 degrees, sine is 127
						// and cosine 221, so upward is 12700 and forward 22100, and a direction
						// component of 153 gives launchX 13208 before its sign.
						int upward = power * sinA >> shift;
						int forward = power * cosA >> shift;
						int launchX = (forward * dirX >> shift) * signX;
						int launchY = (forward * dirY >> shift) * signY;
						flightStart = System.currentTimeMillis();
						velX = launchX;
						velZ = upward;
						velY = launchY;
						gravity = 0;
						elapsed = 0;
						// Category 3 clubs skip flight and start rolling in state 10, with no lift
						// or side spin.
						if (this.currentClub.getCategory() == 3) {
							state = 10;
							lift = 0;
							sideSpin = 0;
						} else {
							state = 7;
							lift = this.currentClub.getSpinScale(this.powerMode);
							// Side spin grows as accuracy falls, capped at 76: accuracy 80 gives
							// (20 << 8) / 100 = 51.
							sideSpin = (100 - swing.getGreen() << shift) / 100;
							if (sideSpin > 76)
								sideSpin = 76;
						}
					}
				} else if (state != 7 && state != 8) {
					if (state != 9 && state != 10) {
						// End of shot. A cancel requested during flight becomes a stop request
						// here. A replay from the tee puts lie back to 10; otherwise the
						// terrain under the ball decides, and -1 or 0 sends play on to state 12.
						if (state == 11) {
							if (this.cancelRequested) {
								this.cancelRequested = false;
								this.deferRepaint = false;
								this.stopRequested = true;
							}
							bounced = 0;
							swing.reset();
							if (resetToTee == 1) {
								this.lie = 10;
								resetToTee = 0;
							} else {
								this.lie = sampleTerrain();
							}
							// lie 5 switches to the zoomed green view. keepClub, set by state
							// 12, keeps the club already chosen for the replayed shot.
							if (this.lie != -1 && this.lie != 0) {
								state = 0;
								this.distToHole = distanceToHole();
								clampCamera();
								if (keepClub == 0) {
									selectClub(this.distToHole);
									updateAimTarget();
								} else {
									keepClub = 0;
								}
								this.animating = false;
								this.needsRedraw = true;
								if (this.lie == 5)
									this.aimMode = true;
								else
									this.aimMode = false;
								refresh();
							} else {
								state = 12;
							}
						} else if (state == 12) {
							// Penalty replay: the ball returns to where this shot started and one
							// stroke is added. If that spot is the tee, state 11 restores lie
							// 10 instead of sampling terrain.
							this.startX = shotStartX;
							this.startY = shotStartY;
							this.swingLevel = 0;
							this.fixedX = shotStartX << shift;
							this.fixedY = shotStartY << shift;
							this.fixedZ = 0;
							if (shotStartX == hole.getStartX() && shotStartY == hole.getStartY())
								resetToTee = 1;
							keepClub = 1;
							this.strokes++;
							state = 11;
						} else if (state == 0) {
							// When only the menu changed, just the button column is asked to
							// repaint; any other change clears animating, reframes the view and
							// repaints everything.
							if (this.needsLayout && !this.needsRedraw && !this.needsPanel && !this.needsMarker
									&& !this.scrollPending && !this.shotPending)
								refreshRegion(this.buttonX, menuOffsets[0], this.buttonW + 5, menuOffsets[2]
										- menuOffsets[0] + this.buttonH);
							else {
								this.animating = false;
								clampCamera();
								refresh();
							}
						} else if (state == 2) {
							if (this.needsPanel && !this.needsRedraw && !this.needsLayout)
								refreshRegion(this.hudX, this.hudY, this.hudW, this.hudH);
							else
								refresh();
						} else if (state == 3) {
							this.needsPanel = true;
							if (!this.needsRedraw)
								refreshRegion(this.hudX, this.hudY, this.hudW, this.hudH);
							else
								refresh();
						} else if (state == 13) {
							state = 14;
							this.distToHole = 0;
							this.holeScores[this.holesPlayed] = (byte) (this.strokes <= 10 ? this.strokes : 10);
							hole.update();
							prevFixedX = this.fixedX = this.startX << shift;
							this.fixedZ = this.swingLevel << shift;
							prevFixedY = this.fixedY = this.startY << shift;
							bounced = 0;
							this.animating = false;
							this.holesPlayed++;
							if (this.holesPlayed >= this.holeCount)
								this.allHolesDone = true;
							this.needsRedraw = true;
							refresh();
							this.miniMapDirty = false;
							finishHole();
							// The next hole starts loading at once while the result screens show;
							// beginHole sets showingResults, so the loop keeps ticking until the
							// load completes.
							if (!this.allHolesDone) {
								this.strokes = 0;
								beginHole();
							} else {
								reportHole(this.strokes);
								this.strokes = 0;
							}
						} else if (state != 14 && state != 15 && state != 16) {
							if (state == 17)
								refresh();
						} else {
							// Once the load reaches 100, the mini map and the green-view origin
							// for the new hole are built and the result screens may be dismissed.
							if (this.showingResults && hole.getTerrainProgress() == 100) {
								this.showingResults = false;
								getMiniMap();
								this.targetX = hole.getGreenViewX(this.viewW);
								this.targetY = hole.getGreenViewY(this.viewH);
							}
							if (this.needsRedraw)
								refresh();
							else
								refreshRegion(0, stripY, 176, stripH);
						}
					} else {
						// Each rolling tick samples the lie under the ball; -1 or 0 sends the shot
						// to the penalty replay. A new lie changes the rolling friction.
						int terrain = sampleTerrain();
						if (terrain != -1 && terrain != 0) {
							if (this.lie != terrain) {
								this.lie = terrain;
								friction = ClubTable.getLieSpin(terrain);
							}
						} else {
							state = 12;
						}
						// Start of a roll: height is zeroed and the roll timer restarts, and the
						// direction comes from the current horizontal velocity.
						if (state == 10) {
							friction = ClubTable.getLieSpin(terrain);
							prevFixedX = this.startX << shift;
							prevFixedY = this.startY << shift;
							this.swingLevel = 0;
							velZ = 0;
							flightStart = System.currentTimeMillis();
							elapsed = 0;
							state = 9;
							int speed = dist2dFixed(velX, velY, shift);
							if (speed != 0) {
								dirX = (velX << shift) / speed;
								dirY = (velY << shift) / speed;
							} else {
								dirX = 0;
								dirY = 0;
							}
						}
						if (state == 9) {
							int prevElapsed = elapsed;
							// Elapsed time in seconds with 8 fraction bits: 500 ms gives 128.
							// Speed falls by friction per second and reaching 0 ends the shot in
							// state 11.
							elapsed = (int) (System.currentTimeMillis() - flightStart << shift) / 1000;
							int dt = elapsed - prevElapsed;
							int speed = dist2dFixed(velX, velY, shift) - friction * dt;
							if (speed < 0) {
								speed = 0;
								state = 11;
							}
							velX = speed * dirX >> shift;
							velY = speed * dirY >> shift;
							this.fixedX = prevFixedX + (velX * dt >> shift);
							this.fixedY = prevFixedY + (velY * dt >> shift);
							// A collision while rolling stops the ball at once and starts the 500
							// ms collide display.
							if (hitTimer == 0L) {
								hitIndex = hole.hitTestObject(this.fixedX >> shift, this.fixedY >> shift,
										this.fixedZ >> shift);
								if (hitIndex != -1) {
									hitTimer = System.currentTimeMillis();
									state = 11;
								}
							}
							markerIndex = hole.hitTestObjectSized(this.fixedX >> shift, this.fixedY >> shift,
									this.fixedZ >> shift);
							// The cup test needs both the previous and new positions; a hit ends
							// the hole in state 13.
							if (hitStep(prevFixedX >> shift, prevFixedY >> shift, this.fixedX >> shift,
									this.fixedY >> shift, speed)) {
								state = 13;
							} else {
								prevFixedX = this.fixedX;
								prevFixedY = this.fixedY;
								this.startX = this.fixedX >> shift;
								this.startY = this.fixedY >> shift;
								this.needsCamera = true;
								clampCamera();
								if (!this.needsRedraw)
									refreshRegion(176 - this.viewW, 0, this.viewW, this.viewH);
								else
									refresh();
							}
						}
					}
				} else {
					// First landing. The lie under the ball sets the bounce: vertical speed
					// reverses, scaled by the lie's range percent, and horizontal speed keeps
					// retain percent, where retain is the lie loft times the club loft scale >> 8.
					// A loft of 160 with a scale of 128 keeps 80 percent.
					if (state == 8) {
						sideSpin = 0;
						state = 7;
						bounced = 1;
						int terrain = sampleTerrain();
						if (terrain != -1 && terrain != 0) {
							this.lie = terrain;
							int retain = ClubTable.getLieLoft(terrain) * this.currentClub.getLoftScale(this.powerMode)
									>> shift;
							prevFixedX = this.startX << shift;
							prevFixedY = this.startY << shift;
							int newVelZ = -velZ * ClubTable.getLieRange(terrain) / 100;
							int newVelX = velX * retain / 100;
							int newVelY = velY * retain / 100;
							flightStart = System.currentTimeMillis();
							elapsed = 0;
							gravity = 0;
							velX = newVelX;
							velZ = newVelZ;
							velY = newVelY;
						} else {
							state = 12;
						}
					}
					if (state != 12) {
						int prevElapsed = elapsed;
						elapsed = (int) (System.currentTimeMillis() - flightStart << shift) / 1000;
						int dt = elapsed - prevElapsed;
						// Height advances by vertical speed times the tick's elapsed fraction of a
						// second.
						this.fixedZ += velZ * dt >> shift;
						this.swingLevel = this.fixedZ >> shift;
						int windX;
						int windY;
						// Wind grows with height: full above 8, 11/12 above 7, 5/6 above 6, 3/4
						// above 4, 1/6 above 0, and none on the ground.
						if (this.swingLevel > 8) {
							windX = this.windDX;
							windY = this.windDY;
						} else if (this.swingLevel > 7) {
							windX = this.windDX / 12 * 11;
							windY = this.windDY / 12 * 11;
						} else if (this.swingLevel > 6) {
							windX = this.windDX / 6 * 5;
							windY = this.windDY / 6 * 5;
						} else if (this.swingLevel > 4) {
							windX = (this.windDX >> 2) * 3;
							windY = (this.windDY >> 2) * 3;
						} else if (this.swingLevel > 0) {
							windX = this.windDX / 3 >> 1;
							windY = this.windDY / 3 >> 1;
						} else {
							windX = 0;
							windY = 0;
						}
						// Drag acts on the speed relative to the wind, so a tailwind lowers
						// horizontal drag.
						int dragX = drag(velX - windX);
						int dragY = drag(velY - windY);
						int dragZ = drag(velZ);
						// Lift is the 3D speed in whole units times 25/256, scaled by the club's
						// spin for this mode.
						int liftForce = ((dist3dFixed(velX, velZ, velY, shift) >> shift) * 25 >> shift) * lift >> shift;
						int prevGravity = gravity;
						// Gravity is kept as a running total of 2508 per second with 8 fraction
						// bits, and only its growth since the last tick is taken off, about 9.8
						// units per second each second.
						gravity = 2508 * elapsed >> shift;
						int curveX;
						int curveY;
						// Side spin pushes at right angles to the horizontal velocity; mode 1
						// curves the ball one way and every other mode the other.
						if (swing.getBlue() == 1) {
							curveX = -(velY * sideSpin >> shift);
							curveY = velX * sideSpin >> shift;
						} else {
							curveX = velY * sideSpin >> shift;
							curveY = -(velX * sideSpin >> shift);
						}
						velZ = velZ - (gravity - prevGravity) + ((dragZ + liftForce) * dt >> shift);
						// The first touchdown bounces in state 8, and the second starts the roll
						// in state 10.
						if (this.fixedZ < 0) {
							this.swingLevel = 0;
							this.fixedZ = 0;
							if (bounced == 0)
								state = 8;
							else
								state = 10;
						} else {
							this.fixedX = prevFixedX + (velX * dt >> shift);
							this.fixedY = prevFixedY + (velY * dt >> shift);
							prevFixedX = this.fixedX;
							prevFixedY = this.fixedY;
							this.startX = this.fixedX >> shift;
							this.startY = this.fixedY >> shift;
							velX += (dragX + curveX) * dt >> shift;
							velY += (dragY + curveY) * dt >> shift;
						}
						this.needsCamera = true;
						clampCamera();
						if (!this.needsRedraw)
							refreshRegion(176 - this.viewW, 0, this.viewW, this.viewH);
						else
							refresh();
					}
					// A collision in flight scales horizontal speed by a random nonzero percentage
					// between -99 and 100, so the ball may rebound, and takes 0 to 10 from the
					// vertical speed.
					if (this.hitTimer == 0L) {
						this.hitIndex = hole.hitTestObject(this.startX, this.startY, this.swingLevel);
						if (this.hitIndex != -1) {
							this.hitTimer = System.currentTimeMillis();
							int factorX;
							do {
								factorX = random.nextInt() % 100;
							} while (factorX == 0);
							velX = velX * factorX / 100;
							int factorY;
							do {
								factorY = random.nextInt() % 100 + 1;
							} while (factorY == 0);
							velY = velY * factorY / 100;
							int loss = random.nextInt() % 11;
							if (loss < 0)
								loss *= -1;
							velZ -= loss;
						}
					}
					this.markerIndex = hole.hitTestObjectSized(this.startX, this.startY, this.swingLevel);
				}
				if (!this.stopRequested) {
					// A deferred repaint skips the wait so paint runs again at once. While the
					// collide sprite shows, the loop ticks at 50 ms for 500 ms. When idle it waits
					// for a key, and otherwise it ticks at 50 ms, or 200 ms while a hole loads.
					if (this.deferRepaint) {
						this.deferRepaint = false;
						continue;
					}
					if (this.hitTimer != 0L && !this.cancelRequested) {
						if (System.currentTimeMillis() - this.hitTimer >= 500L) {
							this.hitTimer = 0L;
							continue;
						}
						long tickEnd = System.currentTimeMillis();
						if (tickEnd - tickStart < frameWait) {
							try {
								synchronized (lock) {
									lock.wait(frameWait - (tickEnd - tickStart));
								}
							} catch (InterruptedException e) {
							}
						}
						continue;
					}
					if (!this.animating && !this.showingResults) {
						try {
							synchronized (lock) {
								lock.wait();
							}
						} catch (InterruptedException e) {
						}
						continue;
					}
					if (!this.cancelRequested) {
						if (this.showingResults)
							frameWait = 200;
						else
							frameWait = 50;
						long tickEnd = System.currentTimeMillis();
						if (tickEnd - tickStart < frameWait) {
							try {
								synchronized (lock) {
									lock.wait(frameWait - (tickEnd - tickStart));
								}
							} catch (InterruptedException e) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Asks hole.terrainAt for the lie at the ball, converting the position with 25600 /
	 * scalePercent, the same conversion used for drawing.
	 */
	private int sampleTerrain() {
		int outX = this.startX;
		int outY = this.startY;
		if (this.scalePercent != 100) {
			int scale = 25600 / this.scalePercent;
			outX = this.startX * scale >> 8;
			outY = this.startY * scale >> 8;
		}
		return hole.terrainAt(outX, outY);
	}

	/**
	 * Records the finished round with the user's final place and prize for that place and
	 * difficulty.
	 */
	private void reportHole(int strokesTaken) {
		byte place = this.rankTable[0];
		int money = scoreFor(place, difficulty);
		session.recordRound(strokesTaken, place, money, courseVariant);
		System.out.println(session);
	}

	private void paintGradient(Graphics graphics, int offset) {
		// Fill width for the meter position. With a 141-pixel meter, offset 50 fills (141 * 256 *
		// 70 / 141) >> 8 = 70 pixels, and the rest is drawn dark.
		int fillW = (gradientWidth << 8) * (offset - -20) / 141 >> 8;
		int restW = gradientWidth - fillW;
		int level = this.swing.getRed();
		if (restW > 0) {
			graphics.setColor(3750201);
			graphics.fillRect(gradientX + gradientWidth - restW, gradientY, restW, gradientHeight);
		}
		if (fillW > 0)
			graphics.drawRegion(gradientBarImage, 0, 0, fillW, gradientHeight, 0, gradientX, gradientY, 0);
		// Unless the swing's red value is -99, a band runs from the fill end to that value's
		// position, and a white 3-pixel cursor marks the fill end.
		if (level != -99) {
			int levelW = (gradientWidth << 8) * (level - -20) / 141 >> 8;
			if (fillW > 0) {
				graphics.setColor(7368816);
				graphics.fillRect(fillW + gradientX, gradientY, levelW - fillW, gradientHeight);
			}
		}
		graphics.drawRegion(overlayImage, 0, 0, gradientWidth, gradientHeight, 0, gradientX, gradientY, 0);
		if (fillW > 0) {
			graphics.setColor(16777215);
			graphics.fillRect(gradientX + fillW - 1, gradientY, 3, gradientHeight);
		}
	}

	/**
	 * Runs the three-press swing. After the first press the meter rises as -20 + 30t + 37.5t², t
	 * in seconds, so it is at 47 after one second. The second press stores the power and the meter
	 * falls back, and the third press sets accuracy from how far it has fallen.
	 */
	private void runSwing(ColorValues swing) {
		int strikePower = -20;
		long frameDelay = 0L;
		this.swingOffset = -20;
		int returning = 0;
		int returnSpeed = 0;
		int strikeStart = 0;
		swing.reset();
		long startTime = System.currentTimeMillis();
		while (!this.stopRequested && state != 0) {
			long nowTime = System.currentTimeMillis();
			int elapsed = (int) (nowTime - startTime);
			if (state == 4) {
				if (returning == 0)
					this.swingOffset = -20 + 30 * elapsed / 1000 + (elapsed * elapsed >> 1) * 75 / 1000000;
				else
					this.swingOffset = 120 - elapsed * returnSpeed / 1000;
				// Passing 120 before the second press turns the meter back at a speed that grows
				// with the time taken, 30 + 75 units per second for each elapsed second.
				if (this.swingOffset > 120) {
					this.swingOffset = 120;
					returning = 1;
					this.powerLevelA = 2;
					returnSpeed = 30 + 75 * elapsed / 1000;
					startTime = nowTime;
				} else {
					this.powerLevelA = 1;
				}
			} else {
				// Any state other than 4 or 5 means the third press came, or the swing was
				// cancelled, so the loop ends after one last meter repaint.
				if (state != 5) {
					this.shotPending = true;
					refreshRegion(gradientX, gradientY, gradientWidth, gradientHeight);
					break;
				}
				this.powerLevelA = 2;
				// The power is taken only once, at the first tick of state 5, with negative
				// positions counting as 0.
				if (strikePower == -20) {
					strikeStart = this.swingOffset;
					strikePower = this.swingOffset < 0 ? 0 : this.swingOffset;
					swing.setRed(strikePower);
					if (returnSpeed == 0)
						returnSpeed = 30 + 75 * elapsed / 1000;
					startTime = nowTime;
					elapsed = 0;
				}
				this.swingOffset = strikeStart - elapsed * returnSpeed / 1000;
			}
			if (state == 0)
				break;
			if (this.swingOffset >= -20) {
				this.shotPending = true;
				refreshRegion(gradientX, gradientY, gradientWidth, gradientHeight);
				if (!this.stopRequested && frameDelay > 0L) {
					long waitStart = System.currentTimeMillis();
					if (waitStart - nowTime < frameDelay) {
						try {
							synchronized (lock) {
								lock.wait(frameDelay - (waitStart - nowTime));
							}
						} catch (InterruptedException e) {
						}
					}
				}
				try {
					Thread.sleep(1L);
				} catch (Exception ignored) {
				}
				continue;
			}
			// The meter fell below -20 before the third press; its position is held at -20, which
			// counts as a miss.
			this.swingOffset = -20;
			break;
		}
		this.powerLevelA = 0;
		if (!this.stopRequested && state != 0) {
			int mode;
			int accuracy;
			if (strikePower > 0) {
				state = 6;
				int span;
				// Accuracy loss is the meter position times a span that depends on power. Power 80
				// with a third press at +5 gives a deviation of 4, mode 1 and accuracy 96. A press
				// at exactly 0 gives mode 0 and accuracy 100, and a negative one gives mode 2.
				if (returning != 0)
					span = 480 - (strikePower << 1) - 100;
				else if (strikePower > 100)
					span = (strikePower << 1) - 100;
				else
					span = strikePower;
				int deviation = this.swingOffset * span / 100;
				if (deviation == 0)
					mode = 0;
				else if (deviation > 0)
					mode = 1;
				else {
					deviation = -deviation;
					mode = 2;
				}
				accuracy = 100 - deviation;
			} else {
				strikePower = 0;
				accuracy = 0;
				// Without power, a swing that never got its second press returns to the menu,
				// while one pressed at or below 0 launches a zero-power shot in mode 3.
				if (state == 4) {
					mode = 0;
					state = 0;
				} else {
					mode = 3;
					state = 6;
				}
			}
			if (strikePower > 0)
				strikePower = (int) sqrtFixed((long) (6553600 / (strikePower << 8)), 8) * strikePower >> 8;
			swing.setColor(strikePower, accuracy, mode);
		}
		this.swingOffset = -20;
		this.needsLayout = true;
	}

	/**
	 * Centres the view vertically on screenY within its limits; a real change updates the group
	 * and marks the map for redraw.
	 */
	private void setViewY(int screenY) {
		int newY = screenY - (this.viewH >> 1);
		if (newY < this.minViewY)
			newY = this.minViewY;
		else if (newY > this.maxViewY)
			newY = this.maxViewY;
		if (viewY != newY) {
			viewY = newY;
			this.group.setBounds(viewX, viewY, this.viewW, this.viewH);
			this.miniMapDirty = true;
		}
	}

	private void setViewX(int screenX) {
		int newX = screenX - (this.viewW >> 1);
		if (newX < this.minViewX)
			newX = this.minViewX;
		else if (newX > this.maxViewX)
			newX = this.maxViewX;
		if (viewX != newX) {
			viewX = newX;
			this.group.setBounds(viewX, viewY, this.viewW, this.viewH);
			this.miniMapDirty = true;
		}
	}

	/**
	 * The aim point is in pixels, the same units as the view, so it can be centred directly.
	 */
	private void centerOnAim() {
		centerView(this.aimX, this.aimY);
	}

	// Frames the view between ball and hole while keeping the ball inside it.
	private void clampCamera() {
		int half = this.ballCellW >> 1;
		int ballX = this.startX;
		int ballY = this.startY;
		int cupX = this.holeX;
		int cupY = this.holeY;
		if (this.scalePercent != 100) {
			int scale = 25600 / this.scalePercent;
			ballX = ballX * scale >> 8;
			ballY = ballY * scale >> 8;
			cupX = cupX * scale >> 8;
			cupY = cupY * scale >> 8;
		}
		// Example: ball at x 100, cup at 300, viewW 96 and a half-sprite of 4 give a midpoint
		// framing at 152. That would leave the ball outside, so camX becomes 96 and the ball sits
		// just inside the left edge.
		int camX = ballX + (cupX - ballX - this.viewW >> 1);
		int camY = ballY + (cupY - ballY - this.viewH >> 1);
		if (camX + this.viewW < ballX + half)
			camX = ballX + half - this.viewW;
		else if (camX > ballX - half)
			camX = ballX - half;
		if (camY + this.viewH < ballY + half)
			camY = ballY + half - this.viewH;
		else if (camY > ballY - half)
			camY = ballY - half;
		if (camX < this.minViewX)
			camX = this.minViewX;
		else if (camX > this.maxViewX)
			camX = this.maxViewX;
		if (camY < this.minViewY)
			camY = this.minViewY;
		else if (camY > this.maxViewY)
			camY = this.maxViewY;
		if (viewY != camY || viewX != camX) {
			viewY = camY;
			viewX = camX;
			this.group.setBounds(viewX, viewY, this.viewW, this.viewH);
			this.miniMapDirty = true;
		}
	}

	private void centerView(int screenX, int screenY) {
		setViewY(screenY);
		setViewX(screenX);
	}

	private void buildClubTable() {
		// Walks the session's clubs once around the ring, relying on nextClub returning to the
		// first index, and fills in distance and carry per index. clubCount must not exceed 14.
		Club club = session.getCurrentClub();
		int current;
		int first = current = session.getClubIndex();
		this.clubCount = session.getClubCount();
		do {
			simulateFlight(club, current, clubTotals, clubCarries);
			club = session.nextClub();
		} while ((current = session.getClubIndex()) != first);
	}

	private int clubPower() {
		return clubTotals[session.getClubIndex()];
	}

	private void selectClub(int distance) {
		Club chosen = null;
		boolean isSpecial = false;
		// lie 5 and lie 1 each get a fixed club from the session.
		if (this.lie == 5) {
			isSpecial = true;
			chosen = session.getPutter();
		} else if (this.lie == 1) {
			chosen = session.getSandWedge();
		}
		if (chosen == null) {
			int lastTried = 0;
			// Searches from the last index down and takes the first club whose full-power total
			// reaches the distance, skipping ids 17 and 18. Each candidate goes through
			// session.selectClub, so the session's current club moves with the search.
			for (int i = this.clubCount - 1; i >= 0; i--) {
				if (clubTotals[i] >= distance) {
					Club candidate = session.selectClub(i);
					lastTried = candidate.getClubId();
					if (lastTried != 17 && lastTried != 18) {
						chosen = candidate;
						break;
					}
				}
			}
			// When no club reaches the distance, index 0 is used.
			if (chosen == null)
				chosen = session.selectClub(0);
			// lastTried stays 0 when no club reached the distance. Away from the tee the choice
			// then moves one step on with nextClub.
			if (this.lie != 10 && lastTried == 0)
				chosen = session.nextClub();
		}
		this.altSwing = isSpecial;
		this.currentClub = chosen;
		this.powerScale = clubPower();
	}

	// Simulates a full-power shot with the given club and stores carry and total distance.
	private int simulateFlight(Club club, int index, int[] totals, int[] carries) {
		int shift = 8;
		int step = 24;
		int bounced = 0;
		int lift = club.getSpinScale(1);
		int distance = 0;
		int prevDistance = 0;
		int height = 0;
		int power = session.getProgressPercent();
		int sinA = sine(club.launchAngle);
		int cosA = cosine(club.launchAngle);
		int velZ = power * sinA >> shift;
		int rollSpeed;
		int speed = rollSpeed = power * cosA >> shift;
		int gravity = 0;
		int time = 0;
		int phase;
		int terrain;
		if (club.getCategory() != 3) {
			phase = 7;
			terrain = 4;
		} else {
			phase = 9;
			terrain = 5;
		}
		int friction = ClubTable.getLieSpin(terrain);
		while (phase != 11) {
			if (phase != 7 && phase != 8) {
				if (phase != 9 && phase != 10)
					continue;
				if (phase == 10) {
					time = 0;
					phase = 9;
				}
				time += step;
				rollSpeed = speed + (rollSpeed > 0 ? -friction : friction) * step;
				if (rollSpeed <= 0) {
					rollSpeed = 0;
					phase = 11;
				}
				speed = rollSpeed;
				distance = prevDistance + (speed * step >> shift);
				prevDistance = distance;
				continue;
			}
			if (phase == 8) {
				// Carry is recorded at the first landing, before the bounce changes the speeds.
				carries[index] = distance >> shift;
				int retain = ClubTable.getLieLoft(terrain) * club.getLoftScale(1) >> shift;
				velZ = -velZ * ClubTable.getLieRange(terrain) / 100;
				speed = speed * retain / 100;
				time = 0;
				gravity = 0;
				bounced = 1;
				phase = 7;
			}
			time += step;
			height += velZ * step >> shift;
			int dragH = drag(speed);
			int dragV = drag(velZ);
			int liftForce = ((dist2dFixed(velZ, speed, shift) >> shift) * 25 >> shift) * lift >> shift;
			int prevGravity = gravity;
			gravity = 2508 * time >> shift;
			velZ = velZ - (gravity - prevGravity) + ((dragV + liftForce) * step >> shift);
			if (height < 0) {
				height = 0;
				if (bounced == 0) {
					phase = 8;
					continue;
				}
				phase = 10;
				continue;
			}
			distance = prevDistance + (speed * step >> shift);
			prevDistance = distance;
			speed += dragH * step >> shift;
		}
		totals[index] = distance >> shift;
		return distance >> shift;
	}

	/**
	 * Creates the mini-map image once and redraws the current hole's terrain into it each time it
	 * is called.
	 */
	private Image getMiniMap() {
		if (this.miniMapImage == null) {
			this.miniMapImage = Image.createImage(70, this.panelHeight);
			this.miniMapGraphics = this.miniMapImage.getGraphics();
		}
		if (this.hole != null)
			this.hole.drawTerrain(miniMapGraphics, 0, 0, 70, this.panelHeight);
		return this.miniMapImage;
	}

	// Tests whether a slow enough ball moving from (x0,y0) to (x1,y1) drops into the cup.
	private boolean hitStep(int x0, int y0, int x1, int y1, int speed) {
		boolean hit = false;
		// Only a ball slower than 1024, 4.0 units per second, can drop. It drops when its new
		// position lies within 2 units of the cup's centre, or when its step from (x0,y0) to
		// (x1,y1) crosses the line through points a and b beside the cup, with t between 0 and 256
		// in 8-bit form.
		if (speed <= 1024) {
			int boxX = this.holeX - 2;
			int boxY = this.holeY - 2;
			if (x1 >= boxX && x1 < boxX + 4 && y1 >= boxY && y1 < boxY + 4) {
				int dxh = this.holeX - x1;
				int dyh = this.holeY - y1;
				if (dxh * dxh + dyh * dyh <= 4)
					hit = true;
			}
			if (!hit) {
				int ex = this.holeX - x1 << 8;
				int ey = this.holeY - y1 << 8;
				int len = dist2dFixed(ex, ey, 8);
				int nx = -ey / len >> 1;
				int ny = ex / len >> 1;
				int ax = this.holeX - nx;
				int ay = this.holeY - ny;
				int bx = this.holeX + nx;
				int by = this.holeY + ny;
				int cross = (by - ay) * (x1 - x0) - (bx - ax) * (y1 - y0);
				if (cross != 0) {
					int t = ((bx - ax) * (y0 - ay) - (by - ay) * (x0 - ax) << 8) / cross;
					if (0 <= t && t <= 256)
						hit = true;
				}
			}
		}
		return hit;
	}

	/**
	 * Lays out the leaderboard from the font size: rows, header, column lines and labels.
	 * visibleRows is the number of whole rows that fit, and the leftover pixels go to the header,
	 * so the rows end flush with the frame. With fontBlackSpacing 8 each row is 11 pixels.
	 */
	private void initLayout() {
		int one = 1;
		rowHeight = fontBlackSpacing + (one << 1) + 1;
		highlightHeight = fontBlackSpacing;
		leadersImage = ImageLoader.loadImage("/leaders.png");
		leadersW = leadersImage.getWidth();
		leadersH = leadersImage.getHeight();
		leadersX = 176 - leadersW >> 1;
		int headH = leadersH + (one + 3 << 1);
		int gapH = (fontBlackSpacing + (one << 1) << 1) + 2;
		int rowsSpace = 220 - headH - stripH - gapH - 2 - 3;
		visibleRows = rowsSpace / rowHeight;
		headerBottom = headH + rowsSpace % rowHeight;
		leadersY = headerBottom - leadersH >> 1;
		holeRowLineY = headerBottom + fontBlackSpacing + (one << 1) + 3;
		tableTopY = headerBottom + gapH + 3;
		relLabelY = tableTopY - one - fontBlackSpacing;
		holeLabelY = holeRowLineY - one - fontBlackSpacing;
		parLabelY = relLabelY;
		arrowY = headerBottom - prevArrowImage.getHeight() >> 1;
		firstRowY = tableTopY + 2 + one;
		int relW = (fontBlackPlus << 1) + one << 1;
		int nameW = 5 * fontBlackPlus + (one << 1);
		rankX = one + 3;
		rankLineX = rankX + 2 + 2 * fontBlackPlus + one;
		relX = rankLineX + one + 2;
		nameLineX = relX + relW;
		nameAreaX = nameLineX + 2;
		holeLabelX = nameLineX + 2 + one;
		nameX = holeLabelX;
		parLabelX = holeLabelX;
		scoresLineX = nameLineX + nameW + 2;
		firstScoreX = scoresLineX + 2 + one;
		// Each score column is two character widths plus 3 pixels, 13 pixels with fontBlackPlus 5.
		scoreColumnW = (fontBlackPlus + one << 1) + 1;
		int colSpace = 176 - scoresLineX - 2 - 3;
		visibleColumns = colSpace / scoreColumnW;
		if (colSpace % visibleColumns >= fontBlackPlus + (one << 1))
			columnsHaveSlack = true;
		else
			columnsHaveSlack = false;
		prevArrowX = 3;
		arrowW = nextArrowImage.getWidth();
		arrowH = nextArrowImage.getHeight();
		nextArrowX = 175 - arrowW - 3;
	}

	// Fills in the computer players' per-hole scores from the difficulty's odds tables.
	private void computeProfiles(int mode) {
		if (mode == 0) {
			this.profileTables[0] = profile0A;
			this.profileTables[1] = profile0B;
			this.profileTables[2] = profile0C;
		} else if (mode == 1) {
			this.profileTables[0] = profile1A;
			this.profileTables[1] = profile1B;
			this.profileTables[2] = profile1C;
		} else {
			this.profileTables[0] = profile2A;
			this.profileTables[1] = profile2B;
			this.profileTables[2] = profile2C;
		}
		for (int p = 1; p < 20; p++) {
			byte[] row = this.strokeTable[p];
			row[0] = 0;
			for (int h = 0; h < this.holeCount; h++) {
				byte par = this.holePars[h];
				// Par must be 3, 4 or 5 to select a table.
				byte[] table = this.profileTables[par - 3];
				// random.nextInt() % 100 is -99 to 99. Negative rolls become 2 to 100 and the
				// others 1 to 100, so every roll lands within the tables, which all end at 100.
				int roll = random.nextInt() % 100;
				if (roll < 0)
					roll = -roll + 1;
				else
					roll++;
				for (int k = 0; k < 10; k++) {
					if (roll <= table[k]) {
						row[h + 1] = (byte) (k + 1 - par);
						break;
					}
				}
			}
		}
		// Players start in id order; finishHole sorts them after each hole.
		for (int p = 0; p < 20; p++)
			this.playerOrder[p] = (byte) p;
	}

	/**
	 * Stores the user's score relative to par for the hole just finished in column holesPlayed,
	 * then adds that column to every player's running total. It scrolls the leaderboard to show
	 * the latest holes: with holesPlayed 5 and 4 visible columns, holes 2 to 5 show.
	 */
	private void finishHole() {
		this.strokeTable[0][this.holesPlayed] = (byte) (this.holeScores[this.holesPlayed - 1] - this.holePars[this.holesPlayed - 1]);
		for (int p = 0; p < 20; p++)
			this.strokeTable[p][0] = (byte) (this.strokeTable[p][0] + this.strokeTable[p][this.holesPlayed]);
		this.colScroll = this.holesPlayed - visibleColumns;
		if (this.colScroll >= this.holeCount - visibleColumns)
			this.colScroll = this.holeCount - visibleColumns;
		if (this.colScroll < 0)
			this.colScroll = 0;
		sortPlayersByScore();
		computeRanks();
		updateLeaderboardScroll();
	}

	/**
	 * Scrolls so the user's row is the last one visible: with leaderIndex 12 and 8 visible rows,
	 * rows 5 to 12 show.
	 */
	private void updateLeaderboardScroll() {
		this.rowScroll = this.leaderIndex - visibleRows + 1 < 0 ? 0 : this.leaderIndex - visibleRows + 1;
	}

	/**
	 * Bubble sort of playerOrder by running total, ties broken by name, so equal totals come out
	 * in alphabetical order.
	 */
	private void sortPlayersByScore() {
		for (int i = 0; i < 20; i++) {
			for (int j = 19; j > i; j--) {
				byte a = this.playerOrder[j];
				byte b = this.playerOrder[j - 1];
				byte sa = this.strokeTable[a][0];
				byte sb = this.strokeTable[b][0];
				if (sa < sb || sa == sb && GolfData.PLAYER_NAMES[a].compareTo(GolfData.PLAYER_NAMES[b]) < 0) {
					byte tmp = a;
					this.playerOrder[j] = b;
					this.playerOrder[j - 1] = tmp;
				}
			}
		}
	}

	/**
	 * Players with the same total share a rank and the next rank skips ahead, so totals -3, -3 and
	 * -1 give ranks 1, 1 and 3. The user's position is recorded along the way.
	 */
	private void computeRanks() {
		int rank = 1;
		byte first = this.playerOrder[0];
		byte prevScore = this.strokeTable[first][0];
		for (int i = 0; i < 20; i++) {
			byte player = this.playerOrder[i];
			if (player == 0)
				this.leaderIndex = i;
			byte score = this.strokeTable[player][0];
			if (score != prevScore) {
				rank = i + 1;
				prevScore = score;
			}
			this.rankTable[player] = (byte) rank;
		}
	}

	/**
	 * Rethrows any Throwable without declaring it, since the cast to T is erased; returning
	 * RuntimeException lets callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
