package com.ralvidor.golf;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host and drives it through the screens' own
 * keyPressed, as the device's keys would.
 */
final class MidletDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

    private MidletDriver() { }

    /** Starts the MIDlet with the jar's MIDlet attributes and waits for its menu. */
    static GolfApplication start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("golf", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: " + System.getProperty("midlet.name") + "\nMIDlet-Version: "
                + System.getProperty("midlet.version") + "\n");
        out.close();
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "com.ralvidor.golf.GolfApplication", "--propertiesjad", jad.getPath() });
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof GolfApplication);
        return (GolfApplication) MIDletBridge.getCurrentMIDlet();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static Displayable current(GolfApplication app) {
        return Display.getDisplay(app).getCurrent();
    }

    static SplashScreen waitForMenu(GolfApplication app) throws InterruptedException {
        waitFor("the menu", () -> app.splash != null && current(app) == app.splash
                && SplashScreen.isReady(app.splash) != 0);
        return app.splash;
    }

    static void press(Displayable screen, int key) throws Exception {
        screen.getClass().getMethod("keyPressed", int.class).invoke(screen, key);
    }

    /** Moves the menu highlight to the item and chooses it. */
    static void choose(GolfApplication app, String item) throws Exception {
        SplashScreen menu = waitForMenu(app);
        while (!item.equals(menu.peekScreen().getSelectedItem())) {
            press(menu, DOWN);
        }
        press(menu, FIRE);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
