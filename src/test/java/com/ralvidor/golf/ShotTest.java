/*
 * Takes one tee shot through each step of the play menu: aim, power mode, club choice and swing.
 * It checks each step's effect on the canvas. It then checks that the ball moved more than 40
 * units up the hole and that the club chosen reaches the new distance.
 */
package com.ralvidor.golf;

import static com.ralvidor.golf.MidletDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShotTest {
    @Test
    public void aimClubPowerModeAndSwingPlayAShot() throws Exception {
        GolfApplication app = start();
        GolfCanvas canvas = newGame(app);
        int teeY = number(canvas, "startY");
        // aim: the arrows move the aim point
        play(app, FIRE);
        int aimX = canvas.aimX;
        play(app, RIGHT);
        waitIdle(app);
        // One RIGHT press moves the aim by a single unit, whereas keyRepeated in PenaltyReplayTest
        // moves it by 20.
        assertEquals(aimX + 1, canvas.aimX);
        // power mode: the tee height
        play(app, FIRE);
        assertEquals(3, state(canvas));
        play(app, RIGHT);
        waitIdle(app);
        assertEquals(2, number(canvas, "powerMode"));
        play(app, FIRE);
        // club: the next club in the bag, and the aim moves to its distance
        play(app, DOWN);
        play(app, FIRE);
        assertEquals(2, state(canvas));
        Club before = (Club) field(canvas, "currentClub");
        int id = before.getClubId();
        play(app, RIGHT);
        waitIdle(app);
        int range = number(canvas, "powerScale");
        assertNotEquals(id, ((Club) field(canvas, "currentClub")).getClubId());
        double aimed = Math.hypot(canvas.aimX - number(canvas, "startX"), canvas.aimY - teeY);
        // Changing club puts the aim at the new club's range, powerScale, from the tee, within 2
        // units.
        assertEquals(range, aimed, 2);
        play(app, FIRE);
        swing(app, canvas, 80);
        assertEquals(1, number(canvas, "strokes"));
        assertTrue("the ball moved up the hole", number(canvas, "startY") < teeY - 40);
        assertTrue("a club for the new distance", number(canvas, "powerScale") >= canvas.distToHole);
    }
}
