/*
 * Shows the splash image with a loading bar, then hosts the main menu on the same canvas. The menu
 * screen is pushed empty at construction. buildMenu runs the host's loadGame, appends the entries,
 * adding Continue only when a save was reported, and sets menuReady, after which paint stops
 * drawing the bar. setSaveAvailable keeps Continue in step with saved games, and handleAction
 * passes no keys on until the menu is ready.
 */
package com.ralvidor.golf;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.screen.BitmapFont;
import app.screen.ImageLoader;
import app.screen.ScreenStackCanvas;
import app.screen.TextList;

class SplashScreen extends ScreenStackCanvas
{
    /**
     * Font metrics MenuScreen shares for row spacing and centering.
     */
    static final int MENU_FONT = TextRenderer.fontExcl;
    static final int lineHeight = BitmapFont.glyphHeight(MENU_FONT);
    static final int charWidth = BitmapFont.charWidth(MENU_FONT, '+');
    private Object lock = new Object();
    /**
     * 0 while loading and 1 once buildMenu has filled the menu; read through isReady.
     */
    private int menuReady = 0;
    Graphics cachedGraphics;
    private int screenHeight;
    private int screenWidth;
    private int barY;
    private int barWidth;
    private int barX;
    private GameHost host;
    private TextList menu;
    private int progress;
    private Image splashImage;
    private boolean splashTaken;
    private boolean hasSave;

    /**
     * One Graphics is fetched once and reused, which buildMenu draws into before flushBuffer.
     */
    public final Graphics getGraphics()
    {
        if (this.cachedGraphics == null)
        {
            this.cachedGraphics = super.getGraphics();
        }
        return this.cachedGraphics;
    }

    private final Image takeSplashImage()
    {
        this.splashTaken = true;
        return this.splashImage;
    }

    SplashScreen(GameHost gm, String splashPath)
    {
        super(gm);
        this.host = gm;
        this.splashImage = ImageLoader.loadImageCopy(splashPath);
        if (this.splashImage == null)
        {
            System.out.println("GolfMenu: loaded splash = null!!!");
        }
        this.menu = new MenuScreen(this, null, this.splashImage);
        pushScreen(this.menu);
        this.screenHeight = getHeight();
        this.screenWidth = getWidth();
        // The bar is 18 pixels tall, vertically centered and a third of the width, e.g. a 176-wide
        // screen gives width 58 at x 59.
        this.barY = (this.screenHeight - 18) >> 1;
        this.barWidth = this.screenWidth / 3;
        this.barX = (this.screenWidth - this.barWidth) >> 1;
    }

    final void buildMenu()
    {
        // loadGame runs on the caller's thread, so the entries appear only after it returns.
        this.host.loadGame();
        if (this.hasSave)
        {
            this.menu.append("Continue");
        }
        this.menu.append("New Game");
        this.menu.append("Instructions");
        this.menu.append("About");
        this.menu.append("Exit");
        this.menuReady = 1;
        paint(getGraphics());
        flushBuffer();
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        if (this.menuReady == 0)
        {
            drawProgress(g);
        }
    }

    private void drawProgress(Graphics g)
    {
        setProgress(this.host.getLoadProgress());
        // Fill is proportional, e.g. 40 percent of a 58-pixel bar gives 2320 / 100 = 23 pixels.
        int barFill = (this.progress * this.barWidth) / 100;
        g.setColor(0x8c34bd);
        g.fillRect(this.barX + 1, this.barY + 1, barFill, 17);
        g.setColor(0xffffff);
        g.fillRect((this.barX + barFill) + 1, this.barY + 1, (this.barWidth - barFill) - 1,
                   17);
        g.setColor(0x0);
        g.drawRect(this.barX, this.barY, this.barWidth, 18);
    }

    private void setProgress(int prog)
    {
        // Out-of-range progress is clamped to 0 to 100 so the fill never leaves the bar.
        if (prog < 0)
        {
            prog = 0;
        }
        if (prog > 100)
        {
            prog = 100;
        }
        this.progress = prog;
    }

    final void setSaveAvailable(boolean hasSave)
    {
        // Before the menu is built only the flag changes, since buildMenu adds Continue itself;
        // afterwards Continue is inserted at the top or removed only when the value actually
        // changes.
        if ((this.menuReady != 0 && this.menu != null) && (this.hasSave != hasSave))
        {
            if (hasSave)
            {
                this.menu.insert("Continue", 0);
            }
            else
            {
                this.menu.remove("Continue");
            }
        }
        this.hasSave = hasSave;
        // Selection goes back to the first entry after each call.
        peekScreen().selectedIndex = 0;
    }

    final Image getSplashImage()
    {
        return takeSplashImage();
    }

    public final boolean handleAction(int key)
    {
        // Keys are not passed on until the menu exists.
        if (this.menuReady == 0 || this.menu == null)
            return true;
        TextList curScr = peekScreen();
        if (curScr == null)
            return true;
        // Starting or continuing pushes and pops a Please wait screen before the normal handling
        // runs; labels compare by reference.
        if (key == Canvas.FIRE && (curScr.getSelectedItem() == "New Game" || curScr.getSelectedItem() == "Continue"))
        {
            pushScreen(new MenuScreen(this, new String[] { "Please wait" }, this.splashImage));
            popScreen();
        }
        return super.handleAction(key);
    }

    static final int isReady(SplashScreen sp)
    {
        return sp.menuReady;
    }
}
