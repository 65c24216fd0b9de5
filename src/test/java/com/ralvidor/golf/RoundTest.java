/*
 * Plays all three holes and steps through the result, scorecard and leaderboard to the credits,
 * then exits. A restarted MIDlet then loads the player record. The test checks that the record
 * counts one round and compares its other fields with the last hole's score and the first rank
 * entry.
 */
package com.ralvidor.golf;

import static com.ralvidor.golf.MidletDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {
    @Test
    public void resultScorecardLeaderboardCreditsAndThePlayerRecord() throws Exception {
        GolfApplication app = start();
        GolfCanvas canvas = newGame(app);
        for (int hole = 0; hole < 2; hole++) {
            holeOut(app, canvas);
            nextTee(app, canvas);
        }
        int last = holeOut(app, canvas);
        assertTrue(canvas.isAllDone());
        play(app, FIRE);
        assertEquals("result", 17, state(canvas));
        play(app, FIRE);
        assertEquals("scorecard", 15, state(canvas));
        play(app, FIRE);
        assertEquals("leaderboard", 16, state(canvas));
        play(app, FIRE);
        waitFor("the credits", () -> current(app) instanceof TextViewer);
        press(current(app), SOFT);
        SplashScreen menu = waitForMenu(app);
        // Once the round is finished, the menu no longer offers Continue.
        assertFalse(menu.peekScreen().items.contains("Continue"));
        choose(app, "Exit");
        // restart() waits for this MIDlet to end, then starts a new one over the same memory
        // stores.
        GolfApplication next = restart(app);
        waitForMenu(next);
        GameSession player = (GameSession) field(next, "gameSession");
        assertEquals("the round is on the player record", 1, number(player.stats, "rounds"));
        assertEquals("strokes", last, number(player.stats, "totalStrokes"));
        assertEquals("place", ((byte[]) field(canvas, "rankTable"))[0], number(player.stats, "totalPar"));
    }
}
