package app.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextureFill {
    private TextureFill() { }

    /**
     * Fills the rectangle by repeating the image from its top-left corner. The caller's clip is
     * narrowed to the rectangle while drawing and restored afterwards.
     */
    public static final void fill(Graphics g, int x, int y, int w, int h, Image image) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int tw = image.getWidth(), th = image.getHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += th) {
            for (int tx = x; tx < x + w; tx += tw) {
                g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
