/*
 * Opens Instructions and checks the help text and its icon. It scrolls the text with DOWN and UP
 * and returns to the menu with the soft key. It then builds a viewer whose one short line holds an
 * en dash.
 */
package com.ralvidor.golf;

import static com.ralvidor.golf.MidletDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class InstructionsTest {
    @Test
    public void helpTextWithIconScrollsAndBackReturnsToTheMenu() throws Exception {
        GolfApplication app = start();
        choose(app, "Instructions");
        waitFor("the help text", () -> current(app) instanceof TextViewer);
        TextViewer viewer = (TextViewer) current(app);
        assertTrue(new String((char[]) field(viewer, "text")).startsWith("HOW TO PLAY"));
        assertNotNull(field(viewer, "icon"));
        // Two DOWN presses from the top give scrollIndex 2, and one UP takes it back to 1.
        press(viewer, DOWN);
        press(viewer, DOWN);
        assertEquals(2, field(viewer, "scrollIndex"));
        press(viewer, UP);
        assertEquals(1, field(viewer, "scrollIndex"));
        press(viewer, SOFT);
        waitForMenu(app);
        // A text page wraps chars above 255 too.
        TextViewer dashes = new TextViewer("Tee \u2013 green", null, Font.getFont(64, 1, 8));
        assertEquals(1, ((int[]) field(dashes, "lineStarts")).length);
    }
}
