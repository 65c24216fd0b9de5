/*
 * Loads images from resource paths and returns null, rather than throwing, when loading raises an
 * IOException.
 */
package app.screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader {
    private ImageLoader() { }

    public static final Image loadImage(String tag) {
        try {
            return Image.createImage(tag);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Loads an image and returns a mutable copy of it, or null on failure.
     */
    public static final Image loadImageCopy(String tag) {
        Image blitTo;
        if ((blitTo = loadImage(tag)) == null) {
            return null;
        }
        // An image created from a width and height is mutable, unlike one decoded from a resource,
        // so drawing the loaded image into it gives a copy that can be drawn on.
        Image blitBuf = Image.createImage(blitTo.getWidth(), blitTo.getHeight());
        if (blitBuf == null) {
            return null;
        }
        blitBuf.getGraphics().drawImage(blitTo, 0, 0, Graphics.TOP|Graphics.LEFT);
        return blitBuf;
    }
}
