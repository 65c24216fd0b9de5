/*
 * Plays the first hole out with holeOut(), then steps through the banner, scorecard and
 * leaderboard with FIRE. Along the way it checks the stored score, the first rank and the
 * leaderboard's scrolling, and ends on the second tee.
 */
package com.ralvidor.golf;

import static com.ralvidor.golf.MidletDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HoleOutTest {
    @Test
    public void bannerScorecardLeaderboardThenTheNextHole() throws Exception {
        GolfApplication app = start();
        GolfCanvas canvas = newGame(app);
        int score = holeOut(app, canvas);
        assertEquals(1, canvas.holesPlayed);
        // Column 1 of the hole's row in the stroke table holds the score against par, so a 5 on a
        // par 4 is stored as 1.
        assertEquals(score - canvas.holePars[0], ((byte[][]) field(canvas, "strokeTable"))[0][1]);
        play(app, FIRE);
        assertEquals("scorecard", 15, state(canvas));
        play(app, FIRE);
        assertEquals("leaderboard", 16, state(canvas));
        byte[] ranks = (byte[]) field(canvas, "rankTable");
        assertTrue(ranks[0] >= 1 && ranks[0] <= 20);
        int rows = number(canvas, "visibleRows");
        play(app, UP);
        play(app, UP);
        assertEquals(0, number(canvas, "rowScroll"));
        play(app, DOWN);
        // From the top, one DOWN moves rowScroll by visibleRows but not past 20 minus visibleRows;
        // with 8 visible rows that is min(8, 12) = 8.
        assertEquals(Math.min(rows, 20 - rows), number(canvas, "rowScroll"));
        play(app, FIRE);
        waitFor("the second tee", () -> state(canvas) == 0);
        assertEquals(canvas.hole.getStartY(), number(canvas, "startY"));
        assertEquals(0, number(canvas, "strokes"));
    }
}
