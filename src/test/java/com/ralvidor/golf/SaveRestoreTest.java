/*
 * Finishes the first hole, plays one stroke on the second, returns to the menu and exits. After a
 * restart, it checks that Continue builds a new canvas that opens on the scorecard. That canvas
 * holds the first hole's score, the stroke count, the ball position and the same second hole.
 */
package com.ralvidor.golf;

import static com.ralvidor.golf.MidletDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveRestoreTest {
    @Test
    public void exitMidRoundThenContinueRestoresTheRound() throws Exception {
        GolfApplication app = start();
        GolfCanvas canvas = newGame(app);
        int score = holeOut(app, canvas);
        nextTee(app, canvas);
        swing(app, canvas, 90);
        int x = number(canvas, "startX"), y = number(canvas, "startY");
        play(app, SOFT);
        choose(app, "Exit");
        GolfApplication next = restart(app);
        SplashScreen menu = waitForMenu(next);
        assertEquals("Continue", menu.peekScreen().getSelectedItem());
        choose(next, "Continue");
        waitFor("the restored round", () -> current(next) instanceof GolfCanvas);
        GolfCanvas restored = (GolfCanvas) current(next);
        assertEquals("scorecard first", 15, state(restored));
        assertEquals(1, restored.holesPlayed);
        assertEquals(score, restored.holeScores[0]);
        assertEquals(1, number(restored, "strokes"));
        assertEquals(x, number(restored, "startX"));
        assertEquals(y, number(restored, "startY"));
        play(next, FIRE);
        play(next, FIRE);
        waitFor("the second hole", () -> state(restored) == 0);
        // The same cup x position shows that the restored round is on the same hole.
        assertEquals(canvas.holeX, restored.holeX);
    }
}
