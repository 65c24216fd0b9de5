/*
 * Shows the TextList on top of a self-managed stack and routes key actions to it. Up and down move
 * its selection with wraparound. Fire and the three custom actions go to an optional
 * SelectionListener. Pushing a screen paints and flushes at once, but popping does not repaint.
 * With an empty stack, the canvas paints black and ignores keys.
 */
package app.screen;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.ui.BaseGameCanvas;

/**
 * ScreenStackCanvas is a GameCanvas which shows the top list of a self-managed
 * stack.
 */
public class ScreenStackCanvas extends BaseGameCanvas {
    private Stack screens;
    private Graphics cachedGraphics;
    private SelectionListener listener;

    public ScreenStackCanvas() {
        this(null);
    }

    public ScreenStackCanvas(SelectionListener delegator) {
        listener = delegator;
        screens = new Stack();
    }

    /**
     * Keeps the first Graphics from the GameCanvas, so pushScreen and paint calls draw through the
     * same object.
     */
    public Graphics getGraphics() {
        if (cachedGraphics == null) {
            return cachedGraphics = super.getGraphics();
        }
        return cachedGraphics;
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        handleAction(getGameAction(keyCode));
    }

    /**
     * Holding fire or any of the custom actions 29, 30 or 31 does not repeat them, so in practice
     * a held key repeats only up and down movement.
     */
    public final void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == Canvas.FIRE || action == 30 || action == 31 ||
            action == 29) {
            return;
        }
        handleAction(action);
    }

    /**
     * Always returns true. On an empty stack the action is dropped.
     */
    public boolean handleAction(int action) {
        if (screens.size() == 0) {
            return true;
        }
        TextList screen = (TextList) screens.peek();
        switch (action) {
        case Canvas.UP:
            // Selection wraps around: moving up from 0 in a three-item list lands on 2, and an
            // empty list stays at 0.
            screen.selectedIndex -= 1;
            if (screen.selectedIndex < 0) {
                screen.selectedIndex = screen.size() > 0 ? screen.size() - 1 : 0;
            }
            repaint();
            break;
        case Canvas.DOWN:
            screen.selectedIndex += 1;
            // Moving down past the last item wraps to 0.
            if (screen.selectedIndex >= screen.size()) {
                screen.selectedIndex = 0;
            }
            repaint();
            break;
        case Canvas.FIRE:
            if (listener != null) {
                String text = screen.getSelectedItem();
                listener.onListAction(text, screen, this);
            }
            break;
        // BaseGameCanvas maps these custom actions from device key codes -11, -6 and -7. The
        // listener receives 0 whichever of the three it was.
        case 29:
        case 30:
        case 31:
            if (listener != null) {
                listener.onKeyAction(0, this);
            }
            break;
        default:
            break;
        }
        return true;
    }

    public void paint(Graphics g) {
        if (screens.size() == 0) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight()); // fill buffer with black
        } else {
            ((TextList)screens.peek()).paint(g); // paint the top drawable
        }
    }

    public final void pushScreen(TextList screen) {
        // Sets the screen's offsets to the canvas size before pushing it. The new top is then
        // painted into the cached Graphics, and flushBuffer puts it on the display.
        screen.offsetX = getWidth();
        screen.offsetY = getHeight();
        screens.push(screen);
        if (cachedGraphics == null) getGraphics();
        paint(cachedGraphics);
        flushBuffer();
    }

    public final TextList popScreen() {
        // Returns null on an empty stack instead of letting Stack throw EmptyStackException.
        // Nothing is repainted here.
        if (screens.size() == 0) return null;
        return (TextList) screens.pop();
    }

    public final TextList peekScreen() {
        if (screens.size() == 0) return null;
        return (TextList) screens.peek();
    }
}
