/*
 * Aims the tee shot past the map's right edge and swings at full power. It then checks that the
 * ball is back on the tee with the tee's lie and two strokes counted, the shot and its penalty.
 */
package com.ralvidor.golf;

import static com.ralvidor.golf.MidletDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PenaltyReplayTest {
    @Test
    public void aBallOffTheMapIsReplayedFromWhereItStartedWithAPenalty() throws Exception {
        GolfApplication app = start();
        GolfCanvas canvas = newGame(app);
        int teeX = number(canvas, "startX"), teeY = number(canvas, "startY");
        // aim straight at the right edge: each repeat moves the aim 20 units
        play(app, FIRE);
        // keyRepeated is called straight on the canvas: DOWN until aimY is at most 10 above the
        // tee, then RIGHT until aimX reaches the last column.
        while (canvas.aimY < teeY - 10) {
            waitIdle(app);
            canvas.keyRepeated(DOWN);
        }
        while (canvas.aimX < canvas.hole.getWidth() - 1) {
            waitIdle(app);
            canvas.keyRepeated(RIGHT);
        }
        play(app, FIRE);
        play(app, FIRE);
        swing(app, canvas, 100);
        assertEquals("the stroke and the penalty", 2, number(canvas, "strokes"));
        assertEquals(teeX, number(canvas, "startX"));
        assertEquals(teeY, number(canvas, "startY"));
        assertEquals("back on the tee", 10, number(canvas, "lie"));
    }
}
