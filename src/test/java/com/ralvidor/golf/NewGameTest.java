/*
 * Starts a new game and checks the screens before the first tee: the scorecard in state 15, then
 * the leaderboard in state 16. The leaderboard's player order must hold each of the players 0 to
 * 19 exactly once. The first hole then starts with the ball on its start point, a mini-map and a
 * club.
 */
package com.ralvidor.golf;

import static com.ralvidor.golf.MidletDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void scorecardThenLeaderboardOfTwentyThenTheFirstHole() throws Exception {
        GolfApplication app = start();
        choose(app, "New Game");
        waitFor("the game", () -> current(app) instanceof GolfCanvas);
        GolfCanvas canvas = (GolfCanvas) current(app);
        assertEquals("scorecard", 15, state(canvas));
        play(app, FIRE);
        assertEquals("leaderboard", 16, state(canvas));
        // The order is cloned before sorting so that the canvas's own array is left as it was.
        byte[] players = ((byte[]) field(canvas, "playerOrder")).clone();
        Arrays.sort(players);
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 },
                players);
        play(app, FIRE);
        waitFor("the first hole", () -> state(canvas) == 0);
        assertEquals(0, canvas.holesPlayed);
        assertEquals(canvas.hole.getStartX(), number(canvas, "startX"));
        assertEquals(canvas.hole.getStartY(), number(canvas, "startY"));
        assertNotNull("mini-map", field(canvas, "miniMapImage"));
        assertNotNull("club", field(canvas, "currentClub"));
    }
}
