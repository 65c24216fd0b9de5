/*
 * Full-screen scrolling text page with an optional icon centered above it. The text is wrapped
 * once at construction into lineStarts, the offset where each line begins, for the width less a
 * 2-pixel margin on each side. paint draws up to linesPerPage lines from scrollIndex. Up and down
 * move by one line within bounds, while fire or game actions 29, 30 and 31 send the back command
 * to the listener given to setCommandListener.
 */
package com.ralvidor.golf;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.BaseGameCanvas;
import app.ui.TextUtil;

class TextViewer extends BaseGameCanvas
{
    private Image icon;
    private int scrollIndex;
    private int[] lineStarts;
    private int linesPerPage;
    private Font font;
    CommandListener listener;
    Command backCommand;
    private char[] text;

    public TextViewer(String text, Image icon, Font font)
    {
        this.icon = icon;
        this.font = font;
        this.lineStarts = TextUtil.wrapText(text, this.font, getWidth() - 4, false);
        // Lines fit the height left under the icon and a 4-pixel gap, e.g. height 200, icon 96 and
        // font 14 give (200 - 100) / 14 = 7 lines.
        this.linesPerPage = (getHeight() - (icon == null ? 0 : icon.getHeight() + 4)) /
            this.font.getHeight();
        this.text = text.toCharArray();
    }

    public final void addCommand(Command cmd)
    {
        super.addCommand(cmd);
        // Kept so back keys reuse the caller's command.
        if (cmd.getCommandType() == Command.BACK)
        {
            this.backCommand = cmd;
        }
    }

    public final void setCommandListener(CommandListener listener)
    {
        super.setCommandListener(listener);
        // keyPressed calls this listener directly, so it must be set before a fire or back key
        // arrives.
        this.listener = listener;
    }

    public final void keyPressed(int key)
    {
        switch (getGameAction(key))
        {
            case Canvas.UP:
            {
                if (this.scrollIndex <= 0) break;
                this.scrollIndex--;
                repaint();
            }
            break;
            case Canvas.DOWN:
            {
                // Stops once the last line is on the page, e.g. 10 lines at 7 per page allow
                // scrollIndex up to 3.
                if (this.scrollIndex + this.linesPerPage >= this.lineStarts.length) break;
                this.scrollIndex++;
                repaint();
            }
            break;
            case Canvas.FIRE:
            case 29:
            case 30:
            case 31:
            {
                // A new back command is made when none was added.
                this.listener.commandAction(backCommand != null ? backCommand : new Command("Back", Command.BACK, 0), this);
            }
        }
    }

    public final void keyRepeated(int key)
    {
        int action = getGameAction(key);
        // Only scrolling repeats; holding fire or actions 29 to 31 does nothing further.
        if (action == Canvas.FIRE || action == 30 || action == 31 || action == 29)
            return;
        keyPressed(key);
    }

    public final void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(this.font);
        g.setColor(0x0);
        int y = 2;
        if (this.icon != null)
        {
            g.drawImage(this.icon, getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
            y += this.icon.getHeight();
        }
        // Draws linesPerPage lines, or every line when the text is shorter than a page.
        int n = scrollIndex + (linesPerPage < lineStarts.length ? linesPerPage : lineStarts.length);
        // One character is left off the end of each drawn line, e.g. a line from offset 10 to 20
        // draws 9 chars.
        int dotsAdj = 1;
        int i = scrollIndex;
        while (i < n)
        {
            // The last line runs to the end of the text, since it has no next start offset.
            if (i + 1 == lineStarts.length)
            {
                try
                {
                    g.drawChars(text, lineStarts[i], (text.length - lineStarts[i]) - dotsAdj,
                                2,
                                y,
                                Graphics.TOP | Graphics.LEFT);
                }
                catch (Exception ex1)
                {
                    System.out.println("try 1.1 " + ex1);
                    // A drawing error stops the rest of this paint.
                    return;
                }
            }
            else
            {
                try
                {
                    g.drawChars(text, lineStarts[i],
                                (lineStarts[i + 1] - lineStarts[i]) - dotsAdj, 2, y,
                                Graphics.TOP | Graphics.LEFT);
                }
                catch (Exception ex2)
                {
                    return;
                }
            }
            y += g.getFont().getHeight();
            i++;
        }
    }
}
