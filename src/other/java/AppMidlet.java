/*
 * Runs a full-screen MIDP game. The constructor loads a packed resource archive, then reads the
 * stored language record. If that record exists it builds every resource; if not, it opens a
 * language dialog. It then starts a thread that updates the current screen about every 60 ms. Key
 * presses become bit flags in keyMask, which screens query, and paint hands drawing to the current
 * screen only after requestRepaint has flagged it. Static helpers serve the rest of the game: MIDI
 * playback through one current Player, archive lookup by name, a fixed-point sine table and word
 * wrapping for a font.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppMidlet extends GameCanvas implements Runnable {
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font boldFont = Font.getFont(0, 1, 0);
    public static int baseWidth;
    public static int baseHeight;
    public static int centerX;
    public static int centerY;
    public static int fullWidth;
    /**
     * Maps a digit's offset from '0' to an Animation frame; drawNumber treats -1 as no glyph,
     * though every entry here is a valid frame.
     */
    public final static byte[] digitIndex = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    private static Display display;
    private boolean running;
    public HighScoreScreen world;
    private BaseScreen state;
    public static int screenWidth;
    public static int screenHeight;
    public int keyMask;
    private Animation digitFont;
    public static MIDlet midlet;
    public Graphics graphics;
    public static String language;
    /**
     * showDisplayable sets this when another Displayable replaces the visible canvas, so the
     * following hideNotify can tell that apart from the app being hidden by the system; hideNotify
     * then clears it.
     */
    public boolean alertShown;
    /**
     * Gates paint so the current screen draws only after requestRepaint, not on repaints the
     * platform starts by itself.
     */
    public boolean repaintPending;
    /**
     * trackNames, players, trackVolumes, trackLoaded and trackType are parallel arrays indexed by
     * track id; trackType marks music as 1 and sound effects as 0, matching musicType and sfxType
     * in startTrack.
     */
    public final static String[] trackNames = {"main_theme", "bullet_hit", "ship_destroyed", "enemy_dies", "finish_level", "powerup", "extra_life", "warning", "level1_background_theme", "level2_background_theme", "level3_background_theme", "level3_background_theme"};
    public static Player[] players = new Player[trackNames.length];
    public static Player currentPlayer;
    public static int[] trackVolumes = new int[]{80, 60, 60, 60, 60, 60, 60, 60, 80, 80, 80, 80};
    public static boolean[] trackLoaded = new boolean[trackNames.length];
    public static int sfxType = 0;
    public static int musicType = 1;
    public static int[] trackType = new int[]{1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1};
    public static int loopCount = 0;
    public static boolean resumeMusic = false;
    /**
     * Countdown, in run-loop frames, before currentPlayer is restarted after showNotify; at about
     * 60 ms per frame, startMusicDelay's 15 frames last roughly 0.9 s.
     */
    public static boolean musicDelayActive = false;
    public static int musicDelayFrames;
    public static byte[][] pakData;
    public static String[] pakNames;
    /**
     * Filled by buildSinTable from fullAngle; sin and cos read zero-valued quarterAngle until
     * then.
     */
    public static short[] sinTable = null;
    public static int angleMask = 0;
    public static int fullAngle = 360;
    public static int halfAngle = 0;
    public static int quarterAngle = 0;
    public static int eighthAngle = 0;

    public AppMidlet(MIDlet midlet) throws Exception {
        super(false);
        this.running = false;
        // -1 sets every bit, so isKeyHeld reports any key as held until showNotify or setState
        // resets the mask to 0.
        this.keyMask = -1;
        this.repaintPending = false;
        try {
            setFullScreenMode(true);
            this.midlet = midlet;
            this.graphics = getGraphics();
            this.screenWidth = getWidth();
            this.screenHeight = getHeight();
            this.baseWidth = this.screenWidth;
            this.baseHeight = this.screenHeight;
            this.centerX = this.baseWidth >> 1;
            this.centerY = this.baseHeight >> 1;
            this.fullWidth = this.screenWidth;
            this.display = Display.getDisplay(midlet);
            BaseScreen.app = this;
            // Later calls from initResources reuse these entries, because loadPak reads only while
            // pakNames is null.
            loadPak("/res2.pak");
            try {
                // Opening the "lang" store without create throws on first run, which sends control
                // to the language dialog instead of initResources.
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(loadRecord("lang")));
                this.language = dataInputStream.readUTF();
                dataInputStream.close();
                StringTable.load(new StringBuffer().append(this.language).append(".dat").toString());
                initResources();
            } catch (Exception e) {
                // No stored language yet: let the user pick one first
                Dialog.loadAssets();
                Dialog dialog = new Dialog();
                dialog.initLanguage(true);
                this.state = dialog;
            }
            this.display.setCurrent(this);
            new Thread(this).start();
        } catch (Exception e2) {
            e2.printStackTrace();
            showFatalError(e2.toString());
        }
    }

    public static int identity(int value) {
        return value;
    }

    /**
     * Draws the string two pixels above the given y.
     */
    public static void drawTextAbove(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y - 2, anchor);
    }

    public static void setDrawColor(Graphics g, int color) {
        g.setColor(color);
    }

    /**
     * Draws a black copy one pixel down and right, then the white text over it; setColor keeps
     * only the low 24 bits, so -16777216 is black and -1 is white.
     */
    public static void drawShadowedText(Graphics g, String text, int x, int y, int anchor) {
        y -= 2;
        g.setColor(-16777216);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(-1);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Releases the current screen before setState hides it and shows the SplashScreen; if building
     * the splash throws, the host MIDlet is destroyed.
     */
    public void startGame() {
        if (this.state != null) {
            this.state.release();
        }
        try {
            setState(new SplashScreen());
        } catch (Exception e) {
            AppHost.instance.notifyDestroyed();
        }
    }

    /**
     * Keeps exactly one record per store: a new store gets record 1 from addRecord, and later
     * saves overwrite record 1.
     */
    public void saveRecord(String str, byte[] bArr) throws Exception {
        RecordStore openRecordStore = RecordStore.openRecordStore(str, true);
        if (openRecordStore.getNumRecords() == 0) {
            openRecordStore.addRecord(bArr, 0, bArr.length);
        } else {
            openRecordStore.setRecord(1, bArr, 0, bArr.length);
        }
        openRecordStore.closeRecordStore();
    }

    /**
     * Opens without create, so a missing store throws; the constructor relies on that to detect a
     * first run.
     */
    public byte[] loadRecord(String str) throws Exception {
        RecordStore openRecordStore = RecordStore.openRecordStore(str, false);
        byte[] record = openRecordStore.getRecord(1);
        openRecordStore.closeRecordStore();
        return record;
    }

    /**
     * Clears the key mask because releases that happen while hidden are never delivered, then
     * schedules music that hideNotify found playing.
     */
    public void showNotify() {
        this.keyMask = 0;
        if (this.state != null) {
            this.state.onVisibility(true);
        }
        if (this.resumeMusic) {
            this.resumeMusic = false;
            startMusicDelay();
        }
    }

    public void hideNotify() {
        this.keyMask = 0;
        if (this.state != null) {
            // Passes false when this app pushed the other Displayable, and true when the system
            // hid the canvas.
            this.state.setVisible(!this.alertShown);
        }
        this.alertShown = false;
        // 400 is Player.STARTED; only music that was actually playing is resumed later.
        if (currentPlayer != null && currentPlayer.getState() == 400) {
            this.resumeMusic = true;
        }
    }

    /**
     * Requires a current state; the old screen is hidden before the new one is notified and
     * installed, and keys are cleared so held bits don't leak into the new screen.
     */
    public void setState(BaseScreen nextState) {
        this.keyMask = 0;
        this.state.setVisible(false);
        nextState.onVisibility(false);
        this.state = nextState;
    }

    /**
     * Marks alertShown only when this canvas is what gets covered, so hideNotify can read the
     * cause.
     */
    public void showDisplayable(Displayable nextDisplay) {
        if (nextDisplay != this.display.getCurrent()) {
            if (isShown()) {
                this.alertShown = true;
            }
            this.display.setCurrent(nextDisplay);
        }
    }

    /**
     * Each character takes one glyph advance; non-digits leave a blank gap. For "1-2", frame 1 is
     * drawn at x, nothing at x+a and frame 2 at x+2a, where a is the advance.
     */
    public void drawNumber(Graphics g, String text, int x, int y) {
        int idx = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9' || (idx = digitIndex[c - '0']) == -1) {
                x += digitFont.getAdvance();
            } else {
                digitFont.setFrame(idx);
                digitFont.draw(g, x, y);
                x += digitFont.getAdvance();
            }
        }
    }

    /**
     * Before the loop runs, the canvas is cleared to white; afterwards the screen draws only once
     * per requestRepaint.
     */
    public void paint(Graphics g) {
        if (!this.running) {
            g.setColor(-1);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setFont(Font.getFont(0, 1, 16));
            g.setColor(-16777216);
        } else if (this.repaintPending) {
            this.repaintPending = false;
            this.state.paint(g);
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so a frame is fully drawn before the caller's
     * update continues.
     */
    public void requestRepaint() {
        this.repaintPending = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Returns a bit flag instead of a MIDP action: soft keys -7 and -6 give 512 and 256, and keys
     * '0' to '8' (codes 48–56) give flags with 2, 4, 6, 8 and 5 matching up 1, left 4, right 8,
     * down 2 and fire 16. Other keys fall back to the platform's UP=1, LEFT=2, RIGHT=5, DOWN=6 and
     * FIRE=8, mapped to the same bits; anything else gives 1024.
     */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case -7:
                return 512;
            case -6:
                return 256;
            case 48:
                return 32;
            case 49:
                return 64;
            case 50:
                return 1;
            case 51:
                return 128;
            case 52:
                return 4;
            case 53:
                return 16;
            case 54:
                return 8;
            case 56:
                return 2;
            default:
                int action = super.getGameAction(keyCode);
                switch (action) {
                    case 1:
                        return 1;
                    case 2:
                        return 4;
                    case 5:
                        return 8;
                    case 6:
                        return 2;
                    case 8:
                        return 16;
                    default:
                        return 1024;
                }
        }
    }

    /**
     * The screen receives both the raw key code and its flag.
     */
    public void keyPressed(int keyCode) {
        this.keyMask |= getGameAction(keyCode);
        if (this.state != null) {
            this.state.handleKey(keyCode, getGameAction(keyCode));
        }
    }

    /**
     * Tests any of several keys at once; for example, isKeyHeld(1 | 2) is true while up or down is
     * held.
     */
    public boolean isKeyHeld(int mask) {
        return (this.keyMask & mask) != 0;
    }

    public boolean hasFlag(int value, int flags) {
        return (value & flags) != 0;
    }

    /**
     * b ^ -1 is the bitwise complement of b, so clearBits(13, 4) returns 9.
     */
    public int clearBits(int value, short b) {
        return value & (b ^ -1);
    }

    /**
     * The cast is lossless because the largest flag is 1024.
     */
    public void keyReleased(int keyCode) {
        clearKeyBits((short) getGameAction(keyCode));
    }

    public void setKeyBits(short b) {
        this.keyMask |= b;
    }

    public void clearKeyBits(short b) {
        this.keyMask &= b ^ -1;
    }

    /**
     * Stops the loop and the music; a timeout of -2 is Alert.FOREVER, so the alert stays until
     * dismissed.
     */
    public void showFatalError(String msg) {
        stopRunning();
        Alert alert = new Alert("fatal error!", msg, null, AlertType.ERROR);
        alert.setTimeout(-2);
        this.display.setCurrent(alert);
    }

    /**
     * The run loop notices this at its next check, releases the screen and destroys the MIDlet.
     */
    public void stopRunning() {
        this.running = false;
        stopPlayer();
    }

    /**
     * The archive must be loaded before digitFont and the screens read their images from it; the
     * GameScreen built last becomes the first state run updates.
     */
    public void initResources() throws Exception {
        loadPak("/res2.pak");
        onLoad();
        loadSounds();
        buildSinTable();
        GameScreen.loadSettings();
        this.digitFont = new Animation("chars", false);
        this.world = new HighScoreScreen();
        Dialog.loadAssets();
        this.state = new GameScreen((byte) 3);
    }

    /**
     * Paces frames at 60 ms: an update taking 45 ms leaves a 15 ms sleep, while one taking 80 ms
     * still sleeps the 10 ms minimum.
     */
    public void run() {
        try {
            this.running = true;
            while (this.running) {
                long startTime = System.currentTimeMillis();
                if (this.musicDelayActive) {
                    this.musicDelayFrames--;
                    if (this.musicDelayFrames <= 0) {
                        this.musicDelayActive = false;
                        try {
                            if (currentPlayer != null) {
                                currentPlayer.start();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                this.state.update();
                int sleepTime = 60 - ((int) (System.currentTimeMillis() - startTime));
                if (sleepTime < 10) {
                    sleepTime = 10;
                }
                try {
                    Thread.sleep((long) sleepTime);
                } catch (Exception e2) {
                }
            }
            if (this.state != null) {
                this.state.release();
            }
            midlet.notifyDestroyed();
            AppHost.instance = null;
        } catch (Exception e3) {
            e3.printStackTrace();
            showFatalError(e3.toString());
        }
    }

    /**
     * Vibrates for four times the given duration, and only when option 2 is on; platform errors
     * are ignored.
     */
    public static void vibrate(int ms) {
        try {
            if (GameScreen.isOptionOn((byte) 2)) {
                display.vibrate(ms * 4);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each track comes from the "/<name>.mid" resource and is prefetched so it can start quickly;
     * a failure leaves trackLoaded false, and startTrack and stopTrack then ignore that id.
     */
    public void loadSounds() throws Exception {
        int len = this.trackNames.length;
        for (int i = 0; i < len; i++) {
            try {
                this.trackLoaded[i] = false;
                InputStream is = AppHost.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.trackNames[i]).append(".mid").toString());
                this.players[i] = Manager.createPlayer(is, "audio/midi");
                this.players[i].realize();
                this.players[i].prefetch();
                this.trackLoaded[i] = true;
            } catch (Exception e) {
            }
        }
    }

    public static void playTrack(int trackId, int loops) {
        startTrack(trackId, loops);
    }

    public static void stopSound(int trackId) {
        stopTrack(trackId);
    }

    public static void stopPlayer() {
        try {
            if (currentPlayer != null) {
                if (currentPlayer.getState() == 400) {
                    currentPlayer.stop();
                }
                currentPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    public void onLoad() {
    }

    /**
     * run counts these frames down and then starts currentPlayer.
     */
    public static void startMusicDelay() {
        musicDelayActive = true;
        musicDelayFrames = 15;
    }

    /**
     * Whatever is playing stops first, even when the options then suppress the new track, so at
     * most one Player sounds. Music plays only with option 0 on and effects only with option 1 on.
     * A loop count of 0 becomes -1, which makes the Player loop indefinitely: startTrack(0, 0)
     * repeats the main theme, while startTrack(1, 1) plays once.
     */
    public static void startTrack(int trackId, int loops) {
        if (trackLoaded[trackId]) {
            try {
                if (currentPlayer != null) {
                    currentPlayer.stop();
                    currentPlayer = null;
                }
                if ((trackType[trackId] != musicType || !GameScreen.isOptionOn((byte) 0)) && (trackType[trackId] != sfxType || !GameScreen.isOptionOn((byte) 1))) {
                    return;
                }
                currentPlayer = players[trackId];
                loopCount = loops;
                if (loops == 0) {
                    loopCount = -1;
                }
                currentPlayer.setLoopCount(loopCount);
                currentPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The id only decides whether anything happens; whichever Player is current is the one
     * stopped.
     */
    public static void stopTrack(int trackId) {
        if (trackLoaded[trackId]) {
            try {
                if (currentPlayer != null) {
                    if (currentPlayer.getState() == 400) {
                        currentPlayer.stop();
                    }
                    currentPlayer = null;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads every entry of the bundled "/1.pak" archive once; the argument is not used.
     */
    public static void loadPak(String pakFile) throws Exception {
        if (pakNames == null) {
            pakNames = null;
            InputStream is = AppHost.instance.getClass().getResourceAsStream("/1.pak");
            DataInputStream dataIn = new DataInputStream(is);
            // Layout: a short base offset, a short count, count entries of UTF name, int offset
            // and short size, then the entry bytes back to back in table order.
            short baseOffset = dataIn.readShort();
            short count = dataIn.readShort();
            pakNames = new String[count];
            int[] offsets = new int[count];
            int[] sizes = new int[count];
            for (int i = 0; i < count; i++) {
                pakNames[i] = dataIn.readUTF();
                offsets[i] = dataIn.readInt() + baseOffset;
                sizes[i] = dataIn.readShort();
            }
            pakData = new byte[pakNames.length][];
            for (int i2 = 0; i2 < pakNames.length; i2++) {
                pakData[i2] = new byte[sizes[i2]];
                dataIn.readFully(pakData[i2]);
            }
            dataIn.close();
        }
    }

    /**
     * Binary search over the sorted entry names; returns null when the entry is missing.
     */
    public static byte[] findPakEntry(String name) throws Exception {
        int low = 0;
        int high = pakNames.length - 1;
        if (name.equals(pakNames[low])) {
            return pakData[low];
        }
        if (name.equals(pakNames[high])) {
            return pakData[high];
        }
        while (true) {
            int mid = low + (high - low >> 1);
            if (mid == low) {
                return null;
            }
            int cmp = name.compareTo(pakNames[mid]);
            if (cmp == 0) {
                return pakData[mid];
            }
            if (cmp < 0) {
                high = mid;
            } else if (cmp > 0) {
                low = mid;
            }
        }
    }

    public static InputStream openPakStream(String name) throws Exception {
        return new ByteArrayInputStream(findPakEntry(name));
    }

    public static void reset() {
    }

    /**
     * Fills the fixed-point sine table (amplitude 1024) by stepwise integration.
     */
    public static void buildSinTable() {
        int amp = 1024;
        halfAngle = fullAngle >> 1;
        quarterAngle = halfAngle >> 1;
        eighthAngle = quarterAngle >> 1;
        angleMask = fullAngle - 1;
        sinTable = new short[fullAngle];
        int step = ((fullAngle * 10000) / 2) / 31415;
        int d1 = amp * step;
        int accumulated = 0;
        for (int i = 0; i < fullAngle; i++) {
            int value = accumulated / step;
            sinTable[i] = (short) value;
            d1 -= value;
            accumulated += d1 / step;
        }
    }

    /**
     * The angle must be non-negative, because Java's % keeps the sign of a negative operand and
     * would give a negative index.
     */
    public static short sin(int angle) {
        return sinTable[angle % 360];
    }

    /**
     * Reads the sine a quarter turn ahead, which is 90 entries once buildSinTable has run.
     */
    public static short cos(int angle) {
        return sinTable[(angle + quarterAngle) % 360];
    }

    /**
     * For example, (70, 100) gives 2 * 3 = 6.
     */
    public static int cellIndex(int x, int y) {
        return (x >> 5) * (y >> 5);
    }

    /**
     * Drops b's 10 fractional bits before dividing, and returns a unchanged when b's integer part
     * is 0; divideScaled(4096, 2048) is 2048.
     */
    public static int divideScaled(int a, int b) {
        if (b >> 10 == 0) {
            return a;
        }
        return a / (b >> 10);
    }

    /**
     * Eight Newton steps, starting from (a + 1024) / 2. For a = 4096 (4.0 at scale 1024), x goes
     * 2304, 2176, 2112, 2080, 2064, 2056, 2052 and 2050, close to 2048, which is 2.0.
     */
    public static int approximateSqrt(int a) {
        int x = (a + 1024) >> 1;
        for (int i = 0; i < 8; i++) {
            x = (x + divideScaled(a, x)) >> 1;
        }
        return x;
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking at spaces, newlines and wide characters.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int lineStart = 0;
        int len = text.length();
        String currentLine = null;
        // Each outer pass emits one line; the inner loop extends it break by break until it
        // overflows, hits a newline or reaches the end. For "ab cd ef", where "ab cd" fits but not
        // all of it, the candidates are "ab", "ab cd" and the too-wide "ab cd ef", giving the
        // lines "ab cd" and "ef".
        do {
            int searchStart = lineStart;
            // Looked up once per line; ending a line at the newline also steps past it.
            int newlinePos = text.indexOf(10, searchStart);
            do {
                int lastWordEnd = searchStart;
                String prevLine = currentLine;
                searchStart = findLineBreak(text, searchStart);
                if (newlinePos > -1 && newlinePos < searchStart) {
                    searchStart = newlinePos;
                }
                currentLine = text.substring(lineStart, searchStart).trim();
                if (font.stringWidth(currentLine) > maxWidth) {
                    if (lastWordEnd == lineStart) {
                        // A single word is too wide: cut it to the longest prefix that fits
                        int i = currentLine.length() - 1;
                        while (true) {
                            // If not even one character fits, searchStart stays at the word's end
                            // and the whole overwide word becomes the line.
                            if (i <= 0) {
                                break;
                            }
                            String sub = currentLine.substring(0, i);
                            if (font.stringWidth(sub) <= maxWidth) {
                                searchStart = lastWordEnd + i;
                                currentLine = sub;
                                break;
                            }
                            i--;
                        }
                        break;
                    }
                    // A word overflowing a line that already holds words goes back to the previous
                    // break and line text.
                    searchStart = lastWordEnd;
                    currentLine = prevLine;
                    break;
                }
                if (searchStart == newlinePos) {
                    searchStart++;
                    break;
                }
            } while (searchStart < len);
            lines.addElement(currentLine);
            lineStart = searchStart;
        } while (lineStart < len);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the index just past the next space, or the text length when no space follows; a wide
     * character forms a break of its own, and a space at index 0 is skipped.
     */
    private static int findLineBreak(String text, int start) {
        // An empty text has no character to look at: it wraps as one empty line.
        if (start >= text.length()) {
            return start;
        }
        if (isWideChar(text.charAt(start))) {
            return start + 1;
        }
        int pos = 0;
        do {
            pos = text.indexOf(32, start);
            if (pos == 0) {
                start++;
            }
        } while (pos == 0);
        int boundary = pos;
        if (boundary == -1) {
            boundary = text.length();
        } else {
            boundary++;
        }
        for (int i = start + 1; i < boundary; i++) {
            if (isWideChar(text.charAt(i))) {
                return i;
            }
        }
        return boundary;
    }

    /**
     * The ranges 0x2E80–0xABFF, 0xF900–0xFAFF and 0xFF00–0xFFDF cover the CJK blocks up to Hangul
     * syllables, the CJK compatibility ideographs and the fullwidth forms, none of which use
     * spaces between words.
     */
    private static boolean isWideChar(int ch) {
        return (ch >= 11904 && ch < 44032) || (ch >= 63744 && ch < 64256) || (ch >= 65280 && ch < 65504);
    }
}
