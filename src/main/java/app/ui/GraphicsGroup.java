/*
 * Groups GraphicsObjects into an ordered child list, and paints them in list order. A child
 * belongs to at most one group, since adding it first removes it from its old parent. Painting
 * translates to the given point, clips to the group's width and height box, paints the children,
 * and then restores the clip and translation. When the current clip misses that box, nothing is
 * painted.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GraphicsGroup extends GraphicsObject {
    public int originX, originY, width, height;
    public Vector children;

    public GraphicsGroup() {
        // The default bounds are effectively unlimited, so nothing is clipped until setBounds is
        // called.
        setBounds(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        children = new Vector(5);
    }

    public final void add(GraphicsObject child) {
        addAt(child, childCount());
    }

    public final void addAt(GraphicsObject child, int index) {
        if (child == null) {
            throw new NullPointerException("Cannot add a null GraphicsObject");
        }
        if (child.parent != null) {
            if (child.parent == this) {
                // Moving a child later within the same group: removing it first shifts later
                // children down by one, so index drops by one. In [A,B,C,D], moving B to 3 gives
                // [A,C,B,D], still before D.
                if (children.indexOf(child) < index) {
                    --index;
                }
            }
            child.parent.remove(child);
        }
        child.parent = this;
        children.insertElementAt(child, index);
    }

    public final void remove(GraphicsObject child) {
        if (child != null && child.parent == this) {
            child.parent = null;
            children.removeElement(child);
        }
    }

    public final int childCount() {
        return children.size();
    }

    public final void setBounds(int x, int y, int w, int h) {
        originX = x;
        originY = y;
        width = w;
        height = h;
    }

    public final void paintAt(Graphics gfx, int x, int y) {
        gfx.translate(x, y);
        int ox = gfx.getClipX(),
            oy = gfx.getClipY(),
            ow = gfx.getClipWidth(),
            oh = gfx.getClipHeight();
        // Tests whether the current clip overlaps the rectangle (0, 0, width, height) in
        // translated coordinates.
        if (ox < 0 + width && 0 < ox + ow && oy < 0 + height && 0 < oy + oh) {
            gfx.clipRect(0, 0, width, height);
            for (int i = 0; i < children.size(); ++i) {
                GraphicsObject child = (GraphicsObject) children.elementAt(i);
                child.paint(gfx);
            }
            gfx.setClip(ox, oy, ow, oh);
        }
        gfx.translate(-x, -y);
    }

    public final void paint(Graphics gfx) {
        paintAt(gfx, 0, 0);
    }
}
