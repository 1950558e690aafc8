/*
 * Runs the whole game on one full-screen canvas. The constructor loads a resource pack into memory
 * and restores the saved language. It then either builds the game or falls back to a language
 * menu, and starts a thread whose run loop updates the current Screen about every 65
 * ms until stop clears running. Screens are drawn only through repaintScreen, which sets
 * repaintPending so that paint forwards exactly one frame. Key events fold into a keyState bitmask
 * of action flags. Static helpers share pack lookup, MIDI playback through a single currentPlayer,
 * a 1024-scaled sine table, an integer square root and word wrapping.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
        implements Runnable {

    public static int gameWidth;
    /**
     * Canvas height less 56 pixels; centerY is half of this, not half of the full canvas.
     */
    public static int gameHeight;
    public static int centerX;
    public static int centerY;
    public static int displayWidth;
    // Maps digits to sprite frames (-1 = skip)
    public static final byte[] digitValues = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9
    };
    private static Display display;
    private boolean running;
    public HighScoreScreen highScores;
    /**
     * Screen that receives update, paint and key calls; show and run dereference it without a
     * null check.
     */
    private Screen currentScreen;
    // Bitmask of currently held keys
    public int keyState;
    private Sprite digitFont;
    public static MIDlet midlet;
    public Graphics graphics;
    public static String language;
    /**
     * The options: 0 music, 1 sound effects, 2 vibration, 3 autofire.
     */
    public static boolean[] options = {
            true, true, true, true
    };
    public static String[] menuLabels;
    /**
     * Set by switchDisplay when this canvas gives way to another Displayable, so the hideNotify
     * that follows leaves music alone; hideNotify resets it.
     */
    public boolean screenSwitching;
    /**
     * True after a real hide that stopped music; run skips screen updates and music restarts while
     * it is set.
     */
    public boolean paused;
    public boolean repaintPending;
    /**
     * Base names of MIDI resources loaded as /name.mid; an index here is the same index used by
     * players, soundLoaded, soundTypes and playMusic.
     */
    public static final String musicNames[] = {
            "main_theme", "bullet_hit", "ship_destroyed", "enemy_dies", "finish_level", "powerup", "extra_life", "warning", "level1_background_theme", "level2_background_theme",
            "level3_background_theme", "level3_background_theme"
    };
    // Midi players for music/sfx
    public static Player players[] = new Player[musicNames.length];
    /**
     * The only player ever started; playMusic stops it before starting another, so one track
     * sounds at a time.
     */
    public static Player currentPlayer;
    public static int[] soundVolumes = {
            80, 60, 60, 60, 60, 60, 60, 60, 80, 80,
            80, 80
    };
    /**
     * Left false for any track whose stream or player failed to load, which makes playMusic and
     * stopTrack return at once.
     */
    public static boolean soundLoaded[] = new boolean[musicNames.length];
    public static int MUSIC_TYPE = 1;
    public static int EFFECT_TYPE = 0;
    /**
     * Category per track, compared with MUSIC_TYPE and EFFECT_TYPE in playMusic.
     */
    public static int[] soundTypes = {
            1, 0, 0, 0, 1, 0, 0, 0, 1, 1,
            1, 1
    };
    /**
     * Loop count last passed to setLoopCount; -1 means repeat without end.
     */
    public static int loopCount = 0;
    /**
     * Set by hideNotify when the player was in STARTED state as the canvas was hidden;
     * showNotify consumes it.
     */
    public static boolean resumeMusic = false;
    /**
     * While true, the run loop calls start on currentPlayer in each unpaused frame until the
     * player reports STARTED.
     */
    public static boolean startPending = false;
    public static int musicTimer;
    // Loaded resource pack file data
    public static byte[][] resourceData;
    // Sorted list of resource names for binary search
    public static String[] resourceNames;
    // Sine lookup table for fast trig (integer values)
    public static short[] sineTable = null;
    /**
     * angleCount - 1 once initSineTable runs; like the other angle fields it is 0 until then.
     */
    public static int sineMask = 0;
    public static int angleCount = 360;
    public static int halfAngles = 0;
    /**
     * Becomes 90 once initSineTable runs; cos adds it to shift into the sine table.
     */
    public static int quarterAngle = 0;
    public static int eighthAngle = 0;

    public GameCanvas(MIDlet midlet)
            throws Exception {
        // false means key events are not suppressed, so keyPressed and keyReleased callbacks are
        // delivered.
        super(false);
        running = false;
        // Starts with every bit set; showNotify and show reset it to 0.
        keyState = -1;
        repaintPending = false;
        try {
            setFullScreenMode(true);
            GameCanvas.midlet = midlet;
            graphics = getGraphics();
            Screen.canvasWidth = getWidth();
            Screen.canvasHeight = getHeight();
            gameWidth = Screen.canvasWidth;
            gameHeight = Screen.canvasHeight - 56;
            centerX = gameWidth >> 1;
            centerY = gameHeight >> 1;
            displayWidth = Screen.canvasWidth;
            display = Display.getDisplay(midlet);
            Screen.canvas = this;
            // The pack must be loaded before anything reads resources; the language strings and
            // assets below depend on it.
            openPack("/res2.pak");
            try {
                // loadRecord opens the store without creating it, so on first run this throws and
                // the catch below shows the language menu instead of loading the game.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadRecord("lang")));
                language = in.readUTF();

                in.close();
                StringTable.load(language + ".dat");
                loadGame();
            } catch (Exception exception) {
                // Any failure in reading the language, its strings or loadGame lands here.
                MenuScreen.loadAssets();
                MenuScreen picker = new MenuScreen();
                picker.initLanguage(true);
                currentScreen = picker;
            }
            // The thread starts only after a first screen exists, because run calls
            // currentScreen.update without a null check.
            display.setCurrent(this);
            (new Thread(this)).start();
        } catch (Exception e) {
            e.printStackTrace();
            // showError also calls stop, so the loop ends if the thread was already started.
            showError(e.toString());
        }
    }

    public void openUrl(String s) throws Exception {
        midlet.platformRequest(s);
    }

    // Identity function (no-op)
    public static int scale(int value) {
        return value;
    }

    // Wrapper for setColor
    public static void applyColor(Graphics g, int color) {
        g.setColor(color);
    }

    /**
     * Releases the current screen, then either shows LogoScreen when the application property read
     * below is exactly "1" after trimming, or stops the loop, which then destroys the MIDlet.
     */
    public void launch() {
        if (currentScreen != null) {
            currentScreen.releaseResources();
        }
        try {
            String s = null;
            try {
                // A missing property yields null and a thrown exception is ignored; both fall
                // through to stop.
                s = midlet.getAppProperty("Vodafone-Version");
            } catch (Exception exception) {
            }
            if (s != null && s.trim().equals("1")) {
                show(new LogoScreen());
                return;
            }
            stop();
        } catch (Exception e) {
            // Any failure while switching screens exits the application directly.
            AppHost.instance.notifyDestroyed();
        }
    }

    /**
     * Keeps one record per store: the first save adds it, which gives record ID 1 in a new store,
     * and later saves overwrite ID 1 in place.
     */
    public void saveRecord(String name, byte[] data)
            throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    public byte[] loadRecord(String name)
            throws Exception {
        // false means no store is created, so a missing name throws here instead of returning
        // empty data.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /**
     * Clears keys so that a key released while hidden does not stay held. Music paused by
     * hideNotify is restarted through the run loop rather than directly.
     */
    public void showNotify() {
        paused = false;
        keyState = 0;
        if (currentScreen != null) {
            currentScreen.setShown(true);
        }
        if (resumeMusic) {
            resumeMusic = false;
            requestResume();
        }
    }

    public void hideNotify() {
        keyState = 0;
        if (currentScreen != null) {
            // Only a real hide pauses music; a hide caused by switchDisplay, or one that comes
            // while this canvas is still shown, leaves it running.
            if (!screenSwitching && currentPlayer != null && !isShown()) {
                // Only a track that was playing is marked for resume.
                if (currentPlayer.getState() == Player.STARTED) {
                    resumeMusic = true;
                }
                try {
                    currentPlayer.stop();
                } catch (Exception exception) {
                }
                paused = true;
            }
            // The screen stays active when the hide came from switchDisplay.
            currentScreen.setActive(screenSwitching);
        }
        screenSwitching = false;
    }

    public void reset() {
    }

    /**
     * Deactivates the outgoing screen before the swap so the next update and paint go to the new
     * one; clearing keyState keeps a held key from leaking into the new screen.
     */
    public void show(Screen screen) {
        keyState = 0;
        currentScreen.setActive(false);
        screen.setShown(false);
        currentScreen = screen;
    }

    public void switchDisplay(Displayable displayable) {
        // Setting the same Displayable again would not hide this canvas, so the flag is set only
        // for a real change and only while this canvas is the one being covered.
        if (displayable != display.getCurrent()) {
            if (isShown()) {
                screenSwitching = true;
            }
            display.setCurrent(displayable);
        }
    }

    // Draws a number string using digit sprite frames
    public void drawDigits(Graphics g, String str, int x, int y) {
        // Requires loadGame to have created digitFont. Every character advances x by one glyph
        // width, so a non-digit leaves a blank gap: "1 5" draws 1, skips a cell, and draws 5 two
        // widths to the right.
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                // Subtracting 48, the code of '0', maps the digit to an index from 0 to 9.
                byte frame = digitValues[c - 48];
                if (frame != -1) {
                    digitFont.setFrame(frame);
                    digitFont.draw(g, x, y);
                }
            }
            x += digitFont.getWidth();
        }
    }

    /**
     * While running, this draws only frames requested by repaintScreen and ignores repaints the
     * system asks for on its own. Before run starts or after stop, it fills the canvas white.
     */
    public void paint(Graphics g) {
        if (running) {
            if (repaintPending) {
                repaintPending = false;
                currentScreen.paint(g);
            }
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, Screen.canvasWidth, Screen.canvasHeight);
            g.setFont(Font.getFont(0, 1, 16));
            g.setColor(0);
        }
    }

    public void repaintScreen() {
        repaintPending = true;
        // serviceRepaints blocks until paint has run, so the frame is on screen when this returns.
        repaint();
        serviceRepaints();
    }

    // Maps raw keycodes to game action flags (numpad + arrows)
    public int getGameAction(int keyCode) {
        // Unmapped keys yield 1024, a bit of their own, so they never set a direction or fire
        // flag.
        int action = 1024;
        switch (keyCode) {
            // Key codes -7 and -6 get flags 512 and 256; the numeric keys below get flags from 1
            // to 128.
            case -7:
                action = 512;
                break;
            case -6:
                action = 256;
                break;
            case KEY_NUM8:
                action = 2;
                break;
            case KEY_NUM2:
                action = 1;
                break;
            case KEY_NUM4:
                action = 4;
                break;
            case KEY_NUM6:
                action = 8;
                break;
            case KEY_NUM0:
                action = 32;
                break;
            case KEY_NUM5:
                action = 16;
                break;
            case KEY_NUM1:
                action = 64;
                break;
            case KEY_NUM3:
                action = 128;
                break;
            default:
                // For other keys the platform game action is used: UP, DOWN, LEFT, RIGHT and FIRE
                // map to the same flags as keys 2, 8, 4, 6 and 5.
                int i = super.getGameAction(keyCode);
                switch (i) {
                    default:
                        break;
                    case UP:
                        action = 1;
                        break;
                    case DOWN:
                        action = 2;
                        break;
                    case LEFT:
                        action = 4;
                        break;
                    case RIGHT:
                        action = 8;
                        break;
                    case FIRE:
                        action = 16;
                        break;
                }
                break;
        }
        return action;
    }

    public void keyPressed(int keyCode) {
        // Sets the held bit and also passes the raw code and the flag to the screen for press-only
        // handling.
        keyState |= getGameAction(keyCode);
        if (currentScreen != null) {
            currentScreen.handleKeyCode(keyCode, getGameAction(keyCode));
        }
    }

    public boolean isKeyHeld(int flag) {
        return (keyState & flag) != 0;
    }

    public boolean testFlags(int value, int mask) {
        return (value & mask) != 0;
    }

    public int clearFlags(int value, short mask) {
        // The short mask is sign-extended before ~, so a mask from 0 to 32767 clears only its own
        // bits.
        return value & ~mask;
    }

    public void keyReleased(int keyCode) {
        // Flags are at most 1024, so the short cast keeps them intact.
        releaseKey((short) getGameAction(keyCode));
    }

    public void pressKey(short flag) {
        keyState |= flag;
    }

    public void releaseKey(short flag) {
        keyState &= ~flag;
    }

    public void showError(String msg) {
        stop();
        Alert alert = new Alert("fatal error!", msg, null, AlertType.ERROR);
        // The alert stays until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    public void stop() {
        running = false;
        // Clearing running ends the run loop on its next pass, after which the loop destroys the
        // MIDlet.
        stopSound();
    }

    public void loadGame()
            throws Exception {
        // Labels come from string IDs 26 to 29 and 47 of the loaded language file, so the texts must
        // already be loaded.
        menuLabels = (new String[]{
                StringTable.get(26), StringTable.get(27), StringTable.get(28), StringTable.get(29), StringTable.get(47)
        });
        // Returns at once when the constructor has already loaded the pack.
        openPack("/res2.pak");
        onLoad();

        loadMusic();
        initSineTable();
        GameScreen.loadSettings();
        digitFont = new Sprite("chars", false);
        highScores = new HighScoreScreen();
        MenuScreen.loadAssets();
        Dialog.loadAssets();
        currentScreen = new GameScreen((byte) 3);
    }

    public void run() {

        try {

            running = true;

            do {

                if (!running) {
                    break;
                }

                // The frame start is taken before update so that the sleep below pads each frame
                // to about 65 ms.
                long frameStart = System.currentTimeMillis();
                if (!paused) {
                    // Player.start may not take effect at once, so the call is retried each frame
                    // until the state is STARTED.
                    if (startPending) {
                        try {

                            if (currentPlayer != null) {
                                currentPlayer.start();

                                if (currentPlayer.getState() == Player.STARTED) {

                                    startPending = false;
                                }
                            }
                        } catch (Exception ignored) {

                        }
                    }

                    currentScreen.update();
                }

                // An update taking 20 ms sleeps 45 ms; one taking 70 ms gives -5, which is raised
                // to 5 ms so the thread still yields.
                int frameTime = 65 - (int) (System.currentTimeMillis() - frameStart);

                if (frameTime < 5) {
                    frameTime = 5;
                }
                try {
                    Thread.sleep(frameTime);
                } catch (Exception ignored) {

                }
            } while (true);

            // Reached only after stop clears running; the loop releases the screen and exits the
            // MIDlet.
            if (currentScreen != null) {
                currentScreen.releaseResources();
            }

            midlet.notifyDestroyed();
            AppHost.instance = null;
        } catch (Exception e) {
            e.printStackTrace();
            showError(e.toString());
        }
    }

    /**
     * The duration is multiplied by 4, so vibrate(50) asks for 200 ms; index 2 of options
     * turns vibration off, and failures are ignored.
     */
    public static void vibrate(int duration) {
        try {
            if (options[2]) {
                display.vibrate(duration * 4);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Creates, realizes and prefetches every track at load time, so playMusic only has to start
     * it. A track that fails leaves soundLoaded false and the loop moves on, so no exception
     * leaves this method.
     */
    public void loadMusic()
            throws Exception {
        int len = musicNames.length;
        for (int i = 0; i < len; i++) {
            try {
                soundLoaded[i] = false;
                InputStream stream = AppHost.instance.getClass().getResourceAsStream("/" + musicNames[i] + ".mid");
                players[i] = Manager.createPlayer(stream, "audio/midi");
                players[i].realize();
                players[i].prefetch();
                soundLoaded[i] = true;
            } catch (Exception e) {
            }
        }
    }

    public static void playSound(int index, int loop) {
        playMusic(index, loop);
    }

    public static void stopSound(int index) {
        stopTrack(index);
    }

    /**
     * Also clears currentPlayer, so a resume requested later finds nothing to start.
     */
    public static void stopSound() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    public void onLoad() {
    }

    /**
     * Defers the restart to the run loop through startPending.
     */
    public static void requestResume() {
        startPending = true;
        musicTimer = 15;
    }

    // Plays a track by index with specified loop count
    public static void playMusic(int index, int loop) {
        // A track that failed in loadMusic is skipped silently.
        if (!soundLoaded[index]) {
            return;
        }
        try {
            // The previous track is stopped even when the new one turns out to be muted.
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer = null;
            }
            int category = soundTypes[index];
            // Category 1 (MUSIC_TYPE) is gated by options[0] and category 0 (EFFECT_TYPE) by
            // options[1]. For example, playMusic(8, 0) has category 1, so it plays only when
            // options[0] is set.
            if ( (category == MUSIC_TYPE && options[0]) ||
                    (category == EFFECT_TYPE && options[1])){

                currentPlayer = players[index];
                loopCount = loop;
                // 0 is turned into -1, which setLoopCount treats as endless repetition; any other
                // count is passed unchanged.
                if (loop == 0) {
                    loopCount = -1;
                }
                currentPlayer.setLoopCount(loopCount);
                currentPlayer.start();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The index only checks that the track loaded; whatever player is current gets stopped, and
     * currentPlayer is cleared even if it was not playing.
     */
    public static void stopTrack(int index) {
        if (!soundLoaded[index]) {
            return;
        }
        try {
            if (currentPlayer != null) {
                if (currentPlayer.getState() == Player.STARTED) {
                    currentPlayer.stop();
                }
                currentPlayer = null;
            }
        } catch (Exception exception) {
        }
    }

    // Loads the resource pack /1.pak into memory once (the argument is not used)
    public static void openPack(String filename)
            throws Exception {
        // The pack is read once; later calls return because resourceNames is already set.
        if (resourceNames == null) {
            resourceNames = null;

            // The path is fixed, and the stream comes from the class of AppHost.instance, which
            // must be set before this runs.
            InputStream inputStream = AppHost.instance.getClass().getResourceAsStream("/1.pak");

            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // Header value added to each entry's int offset.
            short pos = dataInputStream.readShort();

            short resourceCount = dataInputStream.readShort();

            resourceNames = new String[resourceCount];
            int[] resourceIndexes = new int[resourceCount];
            int[] resourceLengths = new int[resourceCount];

            // Entry table, one record per resource: UTF name, int offset, short length.
            for (int i = 0; i < resourceCount; i++) {
                resourceNames[i] = dataInputStream.readUTF();
                resourceIndexes[i] = dataInputStream.readInt() + pos;
                resourceLengths[i] = dataInputStream.readShort();
            }
            resourceData = new byte[resourceNames.length][];
            // Data blobs follow the table back to back in entry order, so the lengths alone decide
            // where each blob ends.
            for (int i = 0; i < resourceNames.length; i++) {
                resourceData[i] = new byte[resourceLengths[i]];
                dataInputStream.readFully(resourceData[i]);
            }
            dataInputStream.close();
        }
    }

    // Retrieves resource data by binary search name lookup
    public static byte[] getResource(String name)
            throws Exception {
        int low = 0;
        int high = resourceNames.length - 1;
        // Check first and last before binary search
        if (name.equals(resourceNames[low])) {
            return resourceData[low];
        }
        if (name.equals(resourceNames[high])) {
            return resourceData[high];
        }
        do {
            // With five names and a target at index 3, mid is 2 and the name compares greater, so
            // low becomes 2; then mid is 3 and matches. Once low and high are adjacent, mid equals
            // low and the search ends with null.
            int mid = low + (high - low >> 1);
            if (mid == low) {
                break;
            }
            int cmp = name.compareTo(resourceNames[mid]);
            if (cmp == 0) {
                return resourceData[mid];
            }
            if (cmp < 0) {
                high = mid;
            } else if (cmp > 0) {
                low = mid;
            }
        } while (true);
        return null;
    }

    // Returns resource as a ByteArrayInputStream
    public static InputStream openResource(String name)
            throws Exception {
        // Throws when the name is missing, since ByteArrayInputStream cannot wrap the null that
        // getResource returns.
        return new ByteArrayInputStream(getResource(name));
    }

    public static void onExit() {
    }

    // Builds 360-entry fixed-point sine table using incremental method
    public static void initSineTable() {
        // Table values are scaled by 1024, so sin 90 comes out near 1024.
        int fixedPoint = 1024;
        halfAngles = angleCount >> 1;
        quarterAngle = halfAngles >> 1;
        eighthAngle = quarterAngle >> 1;
        sineMask = angleCount - 1;
        sineTable = new short[angleCount];
        // With 360 angles, the integer result is 57.
        int vel = angleCount * 10000 / 2 / 31415;
        int acc = fixedPoint * vel;
        int angle = 0;
        // The table is built in small rotation steps: acc starts at 1024*57 and is reduced by each
        // sine value. Entry 0 is 0 and angle grows by 58368/57 = 1024; entry 1 is then 1024/57 =
        // 17, close to 1024*sin 1°.
        for (int i = 0; i < angleCount; i++) {
            int angleNorm = angle / vel;
            sineTable[i] = (short) angleNorm;
            acc -= angleNorm;
            angle += (acc / vel);
        }
    }

    /**
     * Expects initSineTable to have run and a non-negative argument, since % keeps the sign of a
     * negative value.
     */
    public static short sin(int degrees) {
        degrees %= 360;
        return sineTable[degrees];
    }

    public static short cos(int degrees) {
        // cos(x) reads sin(x + 90): cos(30) reads entry 120, which holds the same value as sin 60.
        degrees = (degrees + quarterAngle) % 360;
        return sineTable[degrees];
    }

    // Fixed-point product of two values, each shifted right by 5 first
    public static int tileIndex(int x, int y) {
        // For example, tileIndex(64, 96) is 2 * 3 = 6.
        return (x >> 5) * (y >> 5);
    }

    // Divides a by (b >> 10), returning a when that is zero
    public static int safeDivide(int a, int b) {
        // Treats b as scaled by 1024 and divides by its whole part: safeDivide(4096, 2560) is 4096
        // / 2 = 2048.
        return b >> 10 == 0 ? a : a / (b >> 10);
    }

    // Integer square root using Newton-like iteration with fixed-point
    public static int sqrt(int value) {
        // The starting guess is (value + 1024) / 2, and each step averages root with value / (root
        // >> 10). For value 4096 the root goes 2560, 2304, 2176, 2112, 2080, 2064, 2056, 2052,
        // 2050, close to 2048.
        int root = value + 1024 >> 1;
        for (int i = 0; i < 8; i++) {
            root = root + safeDivide(value, root) >> 1;
        }
        return root;
    }
}
