/*
 * Opens About from the menu and checks the text page against the name and version that start()
 * writes into the JAD. It then leaves the page with the soft key.
 */
package com.ralvidor.golf;

import static com.ralvidor.golf.MidletDriver.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
    @Test
    public void showsTheMidletNameAndVersionAndBackReturns() throws Exception {
        GolfApplication app = start();
        choose(app, "About");
        waitFor("the about text", () -> current(app) instanceof TextViewer);
        TextViewer viewer = (TextViewer) current(app);
        // The viewer keeps its text as a char array, which is read here by reflection.
        String text = new String((char[]) field(viewer, "text"));
        assertTrue(text, text.startsWith(System.getProperty("midlet.name") + "\n"));
        assertTrue(text, text.contains("Version " + System.getProperty("midlet.version") + "\n"));
        press(viewer, SOFT);
        waitForMenu(app);
    }
}
