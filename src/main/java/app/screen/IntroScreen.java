/*
 * Plays an intro animation. A background framed from 32-pixel tiles is drawn once into an
 * off-screen image. A logo is then revealed over it in 8x8 pixel blocks, in shuffled order. paint
 * draws that image first, so renderTo must be called before painting. The run loop reveals more
 * blocks on each frame and repaints about every 50 ms. Once every block is revealed, it starts a
 * DelayedCallback, whose stop call about 1.5 seconds later ends the loop.
 */
package app.screen;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.BaseGameCanvas;

public class IntroScreen extends BaseGameCanvas implements Runnable {
    /**
     * Volatile because stop runs on the DelayedCallback's thread while run loops on another
     * thread.
     */
    private volatile boolean running = true;
    /**
     * order is a shuffled list of block indices. drawn marks the indices revealed so far, and
     * paint draws the block that order names at each marked index.
     */
    private byte[] order;
    private boolean[] drawn;
    private int revealed;
    private int cols, rows;
    private Image tiles, logo;
    /**
     * Offsets that center the 32-pixel background grid on screen. The constructor replaces these
     * starting values.
     */
    private int gridX = 8, gridY = 8;
    private int logoWidth, logoHeight;
    private Image buffer = null;
    private final Object lock = new Object();
    private int screenWidth, screenHeight;

    public static final IntroScreen create() {
        Image backTiles = null, frontTiles = null;
        try {
            backTiles = Image.createImage("/lib-intro_bg.png");
            frontTiles = Image.createImage("/lib-intro_ralvidor_logo.png");
        } catch (Exception e) {
            return null;
        }
        return new IntroScreen(backTiles, frontTiles);
    }

    private IntroScreen() {
    }

    private IntroScreen(Image backTiles, Image frontTiles) {
        tiles = backTiles;
        logo = frontTiles;
        screenWidth = getWidth();
        screenHeight = getHeight();

        if (tiles == null) throw new NullPointerException();
        logoWidth = logo.getWidth(); logoHeight = logo.getHeight();
        // Integer division drops any partial block at the logo's right or bottom edge. For
        // example, a 100-pixel-wide logo gives 12 columns, and its last 4 pixels are never drawn.
        rows = logoHeight / 8; cols = logoWidth / 8;

        order = new byte[rows * cols];
        for (int i = 0; i < order.length; ++i) {
            order[i] = (byte) i;
        }
        drawn = new boolean[rows * cols];
        for (int i = 0; i < drawn.length; ++i) {
            drawn[i] = false;
        }

        Random random = new Random();
        // Two shuffle passes. Each position x swaps with a random position from x to the end.
        // Masking with 0x7fffffff keeps nextInt non-negative before the modulo.
        for (int i = 0; i < 2; ++i) {
            for (int x = 0; x < order.length; ++x) {
                int y;
                byte z;
                z = order[y = x + (random.nextInt() & 0x7fffffff) % (order.length - x)];
                order[y] = order[x];
                order[x] = z;
            }
        }

        // Rounds the screen size down to whole 32-pixel tiles and splits the leftover evenly. A
        // 240x320 screen gives 224x320, so gridX is 8 and gridY is 0.
        int wall = screenWidth / 32 * 32, floor = screenHeight / 32 * 32;
        gridX = (screenWidth - wall) / 2;
        gridY = (screenHeight - floor) / 2;
    }

    public final void run() {
        int tilesPerFrame = 1;
        Thread t = null;
        while (running) {
            try {
                long beginTime = System.currentTimeMillis();
                // Because the test is i <= tilesPerFrame, each frame reveals tilesPerFrame + 1
                // blocks: 2, then 3, then 4, and so on. It stops early once revealed reaches the
                // block count.
                for (int i = 0; i <= tilesPerFrame && revealed < order.length; ++i) {
                    int sprite = order[revealed++];
                    drawn[sprite] = true;
                }
                tilesPerFrame += 1;
                // t ensures the callback starts only once, because the loop keeps repainting until
                // stop takes effect.
                if (revealed >= order.length && t == null) {
                    t = new Thread(new DelayedCallback(this));
                    t.start();
                }

                flushBuffer();

                long execTime = System.currentTimeMillis() - beginTime;
                // Aims for a 50 ms frame. If a frame overran, sleepTime is negative and
                // Thread.sleep throws IllegalArgumentException. The outer catch absorbs that
                // exception, so the loop goes on.
                long sleepTime = 50 - execTime;
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                }
            } catch (Exception e) {
            }
        }
    }

    public final void flushBuffer() {
        // repaint through paint() instead of flushing the off-screen buffer
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics gfx) {
        gfx.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);

        for (int i = 0; i < drawn.length; ++i) {
            if (drawn[i]) {
                int c = order[i];
                // sx and sy are the block's pixel offset inside the logo. For example, block 13
                // with 10 columns sits at (24, 8), and the logo itself is centered on screen.
                int sx = c % cols * 8, sy = c / cols * 8;
                drawTile(gfx, logo,
                    ((screenWidth - logoWidth) >> 1) + sx,
                    ((screenHeight - logoHeight) >> 1) + sy,
                    8, 8, sx, sy);
            }
        }
    }

    /**
     * Builds a framed background from 32x32 source cells at x and y offsets 0, 32 and 64 of the
     * tile image. The corners come from the outer cells, the edges from the middle cell of each
     * side, and the interior from the center cell. Here wall and floor count whole tiles across
     * and down.
     */
    private void drawBackground(Graphics gfx) {
        gfx.setColor(0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);

        final int wall = screenWidth / 32, floor = screenHeight / 32;
        drawTile(gfx, tiles, gridX, gridY, 32, 32, 0, 0);
        int x, y, i, j;
        for (x = 32 + gridX, y = gridY, i = 0; i < wall - 2; ++i, x += 32) {
            drawTile(gfx, tiles, x, y, 32, 32, 32, 0);
        }
        drawTile(gfx, tiles, screenWidth - gridX - 32, gridY, 32, 32, 64, 0);
        for (y = 32 + gridY, j = 0; j < floor - 2; ++j, y += 32) {
            drawTile(gfx, tiles, gridX, y, 32, 32, 0, 32);
            drawTile(gfx, tiles, screenWidth - gridX - 32, y, 32, 32, 64, 32);
            for (x = 32 + gridX, i = 0; i < wall - 2; ++i, x += 32) {
                drawTile(gfx, tiles, x, y, 32, 32, 32, 32);
            }
        }
        drawTile(gfx, tiles, gridX, screenHeight - 32 - gridY, 32, 32, 0, 64);
        drawTile(gfx, tiles, screenWidth - gridX - 32, screenHeight - 32 - gridY, 32, 32, 64, 64);
        for (x = 32 + gridX, y = screenHeight - 32 - gridY, i = 0; i < wall - 2; ++i, x += 32) {
            drawTile(gfx, tiles, x, y, 32, 32, 32, 64);
        }
    }

    public final void renderTo(Image render) {
        // Keeps render as the back buffer and draws the background into it once. paint then reuses
        // it on every frame.
        buffer = render;
        final Graphics backGfx = buffer.getGraphics();
        backGfx.setColor(0);
        backGfx.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        drawBackground(backGfx);
    }

    /**
     * Copies the w x h region at (sx, sy) in blt to (dx, dy). It clips to the destination
     * rectangle, draws the whole image offset by the source position, and then restores the
     * caller's clip.
     */
    private void drawTile(Graphics gfx, Image blt, int dx, int dy, int w, int h, int sx, int sy) {
        int cx = gfx.getClipX(), cy = gfx.getClipY(), cw = gfx.getClipWidth(), ch = gfx.getClipHeight();
        gfx.setClip(dx, dy, w, h);
        gfx.drawImage(blt, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        gfx.setClip(cx, cy, cw, ch);
    }

    public final void stop() {
        running = false;
    }
}
