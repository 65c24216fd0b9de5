/*
 * Plays one stroke and leaves the round with the soft key. It then checks that Continue resumes
 * the same canvas object at the play menu, with the stroke count and the ball position kept.
 */
package com.ralvidor.golf;

import static com.ralvidor.golf.MidletDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void softKeyBackToTheMenuThenContinueTheSameRound() throws Exception {
        GolfApplication app = start();
        GolfCanvas canvas = newGame(app);
        swing(app, canvas, 70);
        int x = number(canvas, "startX"), y = number(canvas, "startY");
        play(app, SOFT);
        SplashScreen menu = waitForMenu(app);
        // After a round is left, Continue is the highlighted menu item.
        assertEquals("Continue", menu.peekScreen().getSelectedItem());
        choose(app, "Continue");
        waitFor("the round", () -> current(app) == canvas);
        assertSame(canvas, field(app, "gameCanvas"));
        // State 0 is the play menu, the same state swing() waits for after a shot.
        assertEquals(0, state(canvas));
        assertEquals(1, number(canvas, "strokes"));
        assertEquals(x, number(canvas, "startX"));
        assertEquals(y, number(canvas, "startY"));
        waitIdle(app);
    }
}
