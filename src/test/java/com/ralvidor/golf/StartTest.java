/*
 * Starts the MIDlet and checks that the intro screen comes before the menu. The menu lists four
 * items, starts on New Game, and its highlight wraps from the top to the bottom and back.
 */
package com.ralvidor.golf;

import static com.ralvidor.golf.MidletDriver.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import app.screen.IntroScreen;
import app.screen.TextList;

public class StartTest {
    @Test
    public void introThenSplashThenMenuWhoseHighlightWraps() throws Exception {
        GolfApplication app = start();
        waitFor("the intro", () -> current(app) instanceof IntroScreen);
        SplashScreen splash = waitForMenu(app);
        TextList menu = splash.peekScreen();
        assertEquals(Arrays.asList("New Game", "Instructions", "About", "Exit"), menu.items);
        assertEquals("New Game", menu.getSelectedItem());
        // UP from the first item wraps to Exit, and DOWN from Exit wraps back to New Game.
        press(splash, UP);
        assertEquals("Exit", menu.getSelectedItem());
        press(splash, DOWN);
        assertEquals("New Game", menu.getSelectedItem());
        press(splash, DOWN);
        assertEquals("Instructions", menu.getSelectedItem());
    }
}
