/*
 * Chooses Exit from the menu and checks that the MIDlet ends and that a record store named
 * golfersave then exists in the emulator's memory RMS.
 */
package com.ralvidor.golf;

import static com.ralvidor.golf.MidletDriver.*;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitWritesThePlayerRecordAndEndsTheMidlet() throws Exception {
        GolfApplication app = start();
        choose(app, "Exit");
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != app);
        // The stores outlive the MIDlet, so they can still be listed after it ends.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("golfersave"));
    }
}
