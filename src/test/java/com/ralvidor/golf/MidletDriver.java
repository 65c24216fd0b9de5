package com.ralvidor.golf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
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

    /** Starts the MIDlet again once it has ended, as the launcher's Start does; the stores stay. */
    static GolfApplication restart(GolfApplication ended) throws Exception {
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != ended);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the MIDlet to start again", () -> MIDletBridge.getCurrentMIDlet() instanceof GolfApplication
                && MIDletBridge.getCurrentMIDlet() != ended);
        return (GolfApplication) MIDletBridge.getCurrentMIDlet();
    }

    /** Chooses New Game and goes on from the scorecard and the leaderboard to the first tee. */
    static GolfCanvas newGame(GolfApplication app) throws Exception {
        choose(app, "New Game");
        waitFor("the scorecard", () -> current(app) instanceof GolfCanvas);
        GolfCanvas canvas = (GolfCanvas) current(app);
        play(app, FIRE);
        play(app, FIRE);
        waitFor("the first tee", () -> state(canvas) == 0);
        return canvas;
    }

    /**
     * One shot with the club and aim that the game chooses. Off the green: the given share of the
     * power for the distance. On it: the putt that rolls half a unit past the cup; a putt rolls
     * speed² / 8 units, at a speed of 18% of the power, which is 10·√meter.
     */
    static void shoot(GolfApplication app, GolfCanvas canvas, int share) throws Exception {
        int distance = canvas.distToHole;
        if (number(canvas, "lie") == 5) {
            double speed = Math.ceil(Math.sqrt(8 * (distance + 0.5)));
            swing(app, canvas, (int) Math.min(100, Math.round(Math.pow((speed + 0.5) / 1.8, 2))));
        } else {
            swing(app, canvas, Math.min(100, share * distance / number(canvas, "powerScale")));
        }
    }

    /**
     * Plays the hole out and returns its score; a ball on the green has the zoomed view and the
     * putter. A shot replayed after water or the map's edge is tried again with less power.
     */
    static int holeOut(GolfApplication app, GolfCanvas canvas) throws Exception {
        StringBuilder shots = new StringBuilder("the hole's banner after shots (lie, distance, ball):");
        int share = 100;
        for (int shot = 0; shot < 20 && state(canvas) == 0; shot++) {
            int x = number(canvas, "startX"), y = number(canvas, "startY");
            shots.append(" ").append(number(canvas, "lie")).append(",").append(canvas.distToHole);
            shoot(app, canvas, share);
            shots.append(",").append(number(canvas, "startX")).append(":").append(number(canvas, "startY"));
            share = x == number(canvas, "startX") && y == number(canvas, "startY") ? share * 2 / 3 : 100;
            if (state(canvas) == 0 && number(canvas, "lie") == 5) {
                assertTrue("the green view", (Boolean) field(canvas, "aimMode"));
                assertEquals("the putter", 18, ((Club) field(canvas, "currentClub")).getClubId());
            }
        }
        assertEquals(shots.toString(), 14, state(canvas));
        return canvas.holeScores[canvas.holesPlayed - 1];
    }

    /** From a hole's banner on through the scorecard and the leaderboard to the next tee. */
    static void nextTee(GolfApplication app, GolfCanvas canvas) throws Exception {
        play(app, FIRE);
        play(app, FIRE);
        play(app, FIRE);
        waitFor("the next tee", () -> state(canvas) == 0);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(1);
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

    static int number(Object owner, String name) throws Exception {
        return ((Number) field(owner, name)).intValue();
    }

    /**
     * Waits until the game thread idles in gameLoop, where it takes the next key. A thread just
     * notified still reads as waiting until it runs, so the wait must also hold 50 ms without the
     * thread having waited again in between.
     */
    static void waitIdle(GolfApplication app) throws Exception {
        Thread game = (Thread) field(app, "gameThread");
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        waitFor("the game loop to wait for a key", () -> {
            long waits = threads.getThreadInfo(game.getId()).getWaitedCount();
            if (!waitsInGameLoop(game)) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return waitsInGameLoop(game) && threads.getThreadInfo(game.getId()).getWaitedCount() == waits;
        });
    }

    private static boolean waitsInGameLoop(Thread game) {
        StackTraceElement[] stack = game.getStackTrace();
        int i = 0;
        while (i < stack.length && stack[i].getClassName().equals("java.lang.Object")) {
            i++;
        }
        return i > 0 && game.getState() == Thread.State.WAITING && i < stack.length
                && stack[i].getMethodName().equals("gameLoop");
    }

    /** Presses a key once the game loop waits for it. */
    static void play(GolfApplication app, int key) throws Exception {
        waitIdle(app);
        press(current(app), key);
    }

    /**
     * Chooses swing from the play menu and presses for the power when the meter reaches it and
     * for the accuracy when it falls back to 0, then waits until the shot has ended.
     */
    static void swing(GolfApplication app, GolfCanvas canvas, int power) throws Exception {
        assertEquals("the play menu", 0, state(canvas));
        for (int i = 0; i < 3 && number(canvas, "categoryIndex") != 2; i++) {
            play(app, DOWN);
        }
        play(app, FIRE);
        waitFor("the meter to reach " + power, () -> meter(canvas) >= power);
        press(canvas, FIRE);
        waitFor("the meter to fall back", () -> meter(canvas) <= 0);
        press(canvas, FIRE);
        waitFor("the shot to end", () -> {
            int state = state(canvas);
            return state == 0 || state == 14;
        });
        waitIdle(app);
    }

    static int state(GolfCanvas canvas) {
        try {
            return number(canvas, "state");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int meter(GolfCanvas canvas) {
        try {
            return number(canvas, "swingOffset");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
