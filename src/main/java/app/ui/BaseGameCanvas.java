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

        // When mapDigitKeys is false, codes 48–57, 42 and 35 give 0 instead of a standard game
        // action.
        if (direction == 0 && (mapDigitKeys || (code < 48 || code > 57) && code != 42 && code != 35))
            direction = super.getGameAction(code);
        return direction;
    }

    public void flushBuffer() {
        flushGraphics();
    }
}
