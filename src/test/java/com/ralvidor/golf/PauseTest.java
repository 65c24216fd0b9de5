package com.ralvidor.golf;

import static com.ralvidor.golf.MidletDriver.*;
import static org.junit.Assert.assertEquals;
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
    }
}
