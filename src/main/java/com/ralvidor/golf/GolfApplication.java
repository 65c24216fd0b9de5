/*
 * Runs the golf game's lifecycle: a splash thread first, then the splash menu, whose selections
 * return through onListAction. loadGame builds the session, restores player data and constructs
 * the game canvas while a RepaintTask keeps the splash progress bar redrawn. New Game and Continue
 * run the canvas as a Runnable on gameThread. Pausing, destroying or exiting signals that thread,
 * joins it, and stores the unfinished game and the player session through SaveStore. The flags
 * gameRunning, saveAvailable and initialized tie these paths together.
 */
package com.ralvidor.golf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import res.TextResource;
import app.screen.ScreenStackCanvas;
import app.screen.TextList;

public class GolfApplication extends MIDlet implements GameHost, Persistable, CommandListener
{
    private GolfCanvas gameCanvas;
    private Thread gameThread;
    protected SplashScreen splash;
    /**
     * Record for an in-progress game, kept apart from the player record under playerSaveKey.
     */
    private final String saveKey = "golfsave";
    private final String settingsName = "golfset";
    private final String playerSaveKey = "golfersave";
    private boolean gameRunning;
    boolean saveAvailable;
    private boolean firstStart;
    private boolean canJoin = true;
    /**
     * Resource folder the course data is read from in loadGame.
     */
    private String coursePath = "/compiledCourses/0/";
    private int courseIndex;
    private GameSession gameSession;
    /**
     * True only while the canvas is being built, so a pause in that window reaches markUiReady
     * through finishLoading.
     */
    private boolean loading;
    /**
     * Set by loadGame and cleared by releaseResources, so resources are built at most once between
     * releases.
     */
    private boolean initialized;

    public GolfApplication()
    {
        this.courseIndex = 0;
        this.firstStart = true;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Only back commands are handled: they detach the listener from the screen being left and
        // return to the menu.
        if (command.getCommandType() == Command.BACK)
        {
            if (displayable != null)
            {
                displayable.setCommandListener(null);
            }
            showMenu();
        }
    }

    protected final void startApp()
    {
        // The splash thread runs on first start or after resources were released; otherwise
        // resuming just shows the menu again.
        if (this.firstStart || !this.initialized)
        {
            this.firstStart = false;
            SplashThread st = new SplashThread(this);
            st.start();
        }
        else
        {
            showMenu();
        }
    }

    public final int getLoadProgress()
    {
        return GolfCanvas.getLoadProgress();
    }

    public final void loadGame()
    {
        if (this.initialized)
            return;
        this.initialized = true;
        try
        {
            this.gameSession = new GameSession();
            // The returned flag is ignored, so the session is passed on whether or not a record
            // was read.
            SaveStore.loadRecord(this.gameSession, playerSaveKey, 0x45);
            this.loading = true;
            // Redraws the splash about every 200 ms on its own thread while the course and canvas
            // construction below blocks this one.
            RepaintTask task = new RepaintTask(this, this.splash);
            new Thread(task).start();
            TrackData course = new TrackData(this.coursePath);
            this.gameCanvas = new GolfCanvas(this, course, this.splash.getSplashImage(),
                                             this.gameSession);
            // Cleared before stopping the task so a later stopAndSave no longer calls markUiReady.
            this.loading = false;
            task.stop();
            int prog = GolfCanvas.getLoadProgress();
            // Anything short of a full 100 percent load ends the application instead of showing
            // the menu.
            if (prog != 100)
            {
                notifyDestroyed();
            }
            else
            {
                // Whether a saved game exists decides if the menu offers Continue.
                this.saveAvailable = SaveStore.hasRecord(saveKey, 0x45);
                this.splash.setSaveAvailable(this.saveAvailable);
            }
        }
        catch (Exception ex1)
        {
            // Any failure while loading ends the application.
            notifyDestroyed();
        }
    }

    final void showMenu()
    {
        if (this.splash == null)
        {
            // Created on demand when no splash exists, e.g. after releaseResources cleared it.
            this.splash = new SplashScreen(this, "/splash.png");
        }
        this.splash.setSaveAvailable(this.saveAvailable);
        Display.getDisplay(this).setCurrent(this.splash);
    }

    final void showCredits()
    {
        buildCreditsScreen();
    }

    protected final void pauseApp()
    {
        stopAndSave();
    }

    protected final void destroyApp(boolean unconditional)
    {
        stopAndSave();
        releaseResources();
    }

    private void releaseResources()
    {
        // Dropping these references and resetting the canvas load state lets the next startApp
        // rebuild everything through the splash thread.
        this.gameCanvas = null;
        this.gameThread = null;
        this.splash = null;
        this.initialized = false;
        GolfCanvas.resetLoad();
    }

    private void finishLoading()
    {
        if (this.loading)
        {
            GolfCanvas.markUiReady();
        }
    }

    private void stopAndSave()
    {
        // Runs first so a pause in the middle of loading still calls markUiReady.
        finishLoading();
        if (this.gameRunning)
        {
            // signalInput is sent before join; join then waits for the canvas's run to end before
            // its state is saved.
            this.gameCanvas.signalInput();
            try
            {
                if (this.gameThread != null)
                {
                    this.gameThread.join();
                    this.gameThread = null;
                }
            }
            catch (InterruptedException intex)
            {
            }
            // Only an unfinished game is written to the game record; a finished one drops it.
            if (!this.gameCanvas.isAllDone())
            {
                SaveStore.saveRecord(this.gameCanvas, saveKey, 0x45);
            }
            else
            {
                setSaveAvailable(false);
            }
        }
        // The player session is saved on every call, whether or not a game was running.
        this.gameRunning = false;
        SaveStore.saveRecord(this.gameSession, playerSaveKey, 0x45);
    }

    final void setSaveAvailable(boolean available)
    {
        this.saveAvailable = available;
        if (!available)
        {
            // Turning the save off also marks no game as running and erases the game record, so
            // Continue has nothing to resume.
            this.gameRunning = false;
            SaveStore.clearRecords(saveKey);
        }
    }

    private final void startNewGame()
    {
        try
        {
            // A running game thread is signalled and waited for before a new thread is started on
            // the same canvas.
            if (this.gameRunning)
            {
                this.gameCanvas.signalInput();
                if (this.gameThread != null)
                {
                    try
                    {
                        this.gameThread.join();
                    }
                    catch (InterruptedException ex3)
                    {
                    }
                }
                this.gameThread = null;
                System.gc();
            }
            // Starting fresh discards any saved unfinished game.
            SaveStore.clearRecords(saveKey);
            this.gameThread = new Thread(this.gameCanvas);
            // Set before loadGame; if loading or starting throws, the catch clears it again.
            this.gameRunning = true;
            this.gameCanvas.loadGame(this.courseIndex);
            this.gameThread.start();
        }
        catch (Exception ex)
        {
            System.out.println(ex);
            this.gameRunning = false;
        }
    }

    public final void continueGame()
    {
        // A live game thread is simply shown again rather than restored from storage.
        if (this.gameRunning && this.gameThread != null)
        {
            Display.getDisplay(this).setCurrent(this.gameCanvas);
            return;
        }
        if (SaveStore.hasRecord(saveKey, 0x45))
        {
            // A record that fails to load is dropped along with the Continue option.
            if (SaveStore.loadRecord(this.gameCanvas, saveKey, 0x45))
            {
                this.gameThread = null;
                this.gameThread = new Thread(this.gameCanvas);
                this.gameRunning = true;
                this.gameThread.start();
            }
            else
            {
                setSaveAvailable(false);
            }
        }
        else
        {
            setSaveAvailable(false);
        }
    }

    private final void exitGame()
    {
        stopAndSave();
        releaseResources();
        notifyDestroyed();
    }

    public final void onListAction(String cmd, TextList screen, ScreenStackCanvas sm)
    {
        // Labels are matched by reference with ==, so cmd must be the same literal string the menu
        // added; unlisted labels do nothing.
        if (cmd == "New Game")
        {
            startNewGame();
        }
        else
        {
            if (cmd == "Continue")
            {
                continueGame();
            }
            else
            {
                if (cmd == "Exit")
                {
                    exitGame();
                }
                else
                {
                    if (cmd == "About")
                    {
                        showAbout();
                    }
                    else
                    {
                        if (cmd == "Instructions")
                        {
                            showInstructions();
                        }
                    }
                }
            }
        }
    }

    /**
     * Nothing is stored for the application itself; game and player data go through the canvas and
     * GameSession.
     */
    public final void write(DataOutputStream dos)
    {
    }

    public final void read(DataInputStream dis)
    {
    }

    public final void onKeyAction(int command, ScreenStackCanvas sm)
    {
        // Key command 0 exits, saving first just as the Exit item does.
        if (command == 0)
        {
            exitGame();
        }
    }

    private void showInstructions()
    {
        Image img = null;
        try
        {
            try
            {
                // A missing icon only drops the picture; any other failure below leaves the
                // current screen shown.
                img = Image.createImage("/icon.png");
            }
            catch (Exception ex)
            {
            }
            String helpText = TextResource.load(this, "help");
            TextViewer hlv = new TextViewer(helpText,
                                            img,
                                            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // The back command returns to the menu through commandAction.
            hlv.addCommand(new Command("Back", Command.BACK, 0));
            hlv.setCommandListener(this);
            Display.getDisplay(this).setCurrent(hlv);
        }
        catch (Exception e)
        {
        }
    }

    private void buildCreditsScreen()
    {
        Image img = null;
        try
        {
            img = Image.createImage("/ralvidor_logo_96.png");
        }
        catch (IOException ex)
        {
            img = null;
        }
        String creditText = "Designer:\n  Sam Porter\n" +
            "Technical Director:\n  Dana\n" +
            "  Whitfield\n" +
            "Producer:\n  Lee Marsh\n" +
            "Art:\n  Kim Ortega\n" +
            "  Robin Hale\n" +
            "  Casey Brook\n" +
            "Special thanks:\n" +
            "  Jordan Pike\n" +
            "  Morgan Reed\n" +
            "  Taylor Voss\n" +
            "  Avery Lund\n" +
            "The man:\n" +
            "  Drew Calder\n";
        TextViewer hlv = new TextViewer(creditText,
                                        img,
                                        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        hlv.addCommand(new Command("Back", Command.BACK, 0));
        hlv.setCommandListener(this);
        Display.getDisplay(this).setCurrent(hlv);
    }

    private void showAbout()
    {
        Image img = null;
        try
        {
            img = Image.createImage("/ralvidor_logo_96.png");
        }
        catch (IOException ex)
        {
            img = null;
        }
        // Name and version come from the MIDlet-Name and MIDlet-Version application properties.
        String str = getAppProperty("MIDlet-Name") + "\n" + (char)169 + " 2005 Bluefield Games\n" + "Version" +
            " " + getAppProperty("MIDlet-Version") + "\n" + "Download more games at bluefield.example" +
            "\n" + "Enjoy!\n" + "Contact us" + ":\n" + "bluefield.example/contact" + " ";
        TextViewer hlv = new TextViewer(str,
                                        img,
                                        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        hlv.addCommand(new Command("Back", Command.BACK, 0));
        hlv.setCommandListener(this);
        Display.getDisplay(this).setCurrent(hlv);
    }
}
