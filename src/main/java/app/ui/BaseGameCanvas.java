package app.ui;

import javax.microedition.lcdui.game.GameCanvas;

public class BaseGameCanvas extends GameCanvas {

    private boolean mapDigitKeys = true;

    public BaseGameCanvas() {
        // Key events still reach keyPressed and keyRepeated.
        super(false);
        setFullScreenMode(true);
    }
    public final int getGameAction(int code) {
        int direction = 0;
        // device key codes mapped to custom actions
        if (code == -6) direction = 30;
        if (code == -7) direction = 31;
        if (code == -11) direction = 29;

        // When mapDigitKeys is false, the digit, star and pound keys give 0 instead of a standard
        // game action.
        if (direction == 0 && (mapDigitKeys || (code < KEY_NUM0 || code > KEY_NUM9) && code != KEY_STAR && code != KEY_POUND))
            direction = super.getGameAction(code);
        return direction;
    }

    public void flushBuffer() {
        flushGraphics();
    }
}
