/*
 * Base for drawable items: it holds position, size and visibility fields, plus the parent link
 * that GraphicsGroup sets when it adds the item.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public abstract class GraphicsObject {
    public int x, y, w, h;
    public boolean visible;
    public GraphicsGroup parent;

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public abstract void paint(Graphics gfx);
}
