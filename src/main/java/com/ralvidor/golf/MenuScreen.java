/*
 * Menu list drawn over the splash image, with each item centered horizontally and the whole block
 * centered vertically, using SplashScreen's fixed menu-font width and line height. layout caches
 * the start row and block size, and stores the area it was computed for in offsetX and offsetY.
 * paint redoes the layout when the clip size differs or when append, insert or remove have set
 * layoutDirty.
 */
package com.ralvidor.golf;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.screen.BitmapFont;
import app.screen.TextList;

class MenuScreen extends TextList
{
    private int firstLineY;
    private boolean layoutDirty;
    private int contentWidth;
    private int contentHeight;
    private final SplashScreen owner;

    public MenuScreen(SplashScreen gm, String[] lst, Image bg)
    {
        super(lst, bg);
        owner = gm;
        if (bg != null)
        {
            // The first layout uses the background image's size when there is one, otherwise the
            // owner canvas size.
            layout(bg.getWidth(), bg.getHeight());
        }
        else
        {
            layout(gm.getWidth(), gm.getHeight());
        }
    }

    public final void paint(Graphics g)
    {
        int h = g.getClipHeight();
        int w = g.getClipWidth();
        // offsetX and offsetY hold the size of the last layout, so a different clip forces a new
        // one.
        if (layoutDirty || h != offsetY || w != offsetX)
            layout(w, h);
        drawSelectionBox(g);
        int count = items.size();
        int y = firstLineY;
        int index = 0;
        while (index < count)
        {
            String str = (String)items.elementAt(index);
            // Centering uses the fixed charWidth, e.g. width 200, a 6-char item and charWidth 8
            // give x = (200 - 48) / 2 = 76.
            int x = (w - (str.length() * SplashScreen.charWidth)) >> 1;
            BitmapFont.drawString(g, SplashScreen.MENU_FONT, str, x, y,
                                  Graphics.TOP | Graphics.LEFT);
            y += SplashScreen.lineHeight + 2;
            index = index + 1;
        }

    }

    private void drawSelectionBox(Graphics g)
    {
        // The background is drawn first; the box and highlight only appear once the owner's menu
        // is ready.
        if (icon != null)
        {
            g.drawRegion(icon, 0, 0, icon.getWidth(), icon.getHeight(), 0, 0,
                         0, 0);
        }
        if (SplashScreen.isReady(owner) != 0)
        {
            int w = contentWidth + 4;
            int h = contentHeight + 4;
            int x = (offsetX - w) >> 1;
            int y = (offsetY - h) >> 1;
            g.setColor(0xffffff);
            g.fillRect(x, y, w + 1, h + 1);
            g.setColor(0x7f7f7f);
            // Highlight for selectedIndex, using the same lineHeight + 2 row pitch as paint.
            g.fillRect(x, y + 2 + (selectedIndex * (SplashScreen.lineHeight + 2)), w + 1,
                       SplashScreen.lineHeight);
            g.setColor(0x0);
            g.drawRect(x - 1, y - 1, w + 2, h + 2);
        }
    }

    private void layout(int w, int h)
    {
        int totalH = 0;
        int startY = 0;
        int maxLen = 0;
        int count = items == null ? 0 : items.size();
        if (count >= 1)
        {
            // Rows are lineHeight + 2 apart with no trailing gap, e.g. 5 items at lineHeight 10
            // give 5 * 12 - 2 = 58 pixels.
            totalH = (count * (SplashScreen.lineHeight + 2)) - 2;
            startY = (h - totalH) >> 1;
            for (int i = 0; i < count; i++)
            {
                int len = ((String)items.elementAt(i)).length();
                if (len > maxLen)
                {
                    maxLen = len;
                }
            }
        }
        offsetX = w;
        offsetY = h;
        firstLineY = startY;
        layoutDirty = false;
        contentWidth = maxLen * SplashScreen.charWidth;
        contentHeight = totalH;
    }

    public final void append(String item)
    {
        super.append(item);
        layoutDirty = true;
    }

    public final void insert(String item, int itemNum)
    {
        super.insert(item, itemNum);
        layoutDirty = true;
    }

    public final void remove(String item)
    {
        super.remove(item);
        layoutDirty = true;
    }
}
