/*
 * Pauses the MIDlet through the emulator mid-round and checks that record 0x45 of golfsave is
 * written. It then checks that Continue restores the stroke count and the ball position, starting
 * at the scorecard. Finally it finishes the three holes, pauses on the result screen and checks
 * that the record is gone and Continue is no longer offered.
 */
package com.ralvidor.golf;

import static com.ralvidor.golf.MidletDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void pauseWritesTheGameRecordAndContinueRestoresIt() throws Exception {
        GolfApplication app = start();
        GolfCanvas canvas = newGame(app);
        swing(app, canvas, 60);
        int x = number(canvas, "startX"), y = number(canvas, "startY");
        MIDletBridge.getMIDletAccess(app).pauseApp();
        assertTrue(SaveStore.hasRecord("golfsave", 0x45));
        MIDletBridge.getMIDletAccess(app).startApp();
        choose(app, "Continue");
        waitFor("the restored round", () -> state(canvas) == 15);
        assertEquals(1, number(canvas, "strokes"));
        assertEquals(x, number(canvas, "startX"));
        assertEquals(y, number(canvas, "startY"));

        // The continued round is finished and paused on its result: the old record goes.
        play(app, FIRE);
        play(app, FIRE);
        waitFor("the tee", () -> state(canvas) == 0);
        for (int hole = 0; hole < 2; hole++) {
            holeOut(app, canvas);
            nextTee(app, canvas);
        }
        // The third hole out ends the round; FIRE from its banner shows the result in state 17.
        holeOut(app, canvas);
        play(app, FIRE);
        assertEquals("result", 17, state(canvas));
        MIDletBridge.getMIDletAccess(app).pauseApp();
        MIDletBridge.getMIDletAccess(app).startApp();
        assertFalse(waitForMenu(app).peekScreen().items.contains("Continue"));
        assertFalse(SaveStore.hasRecord("golfsave", 0x45));
    }
}
