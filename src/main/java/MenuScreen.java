/*
 * Runs one canvas as three kinds of menu screen: a circular scrolling item list, a scrollable text
 * message box, and a language picker with flag icons. The init method that is called sets the mode
 * and the layout fields, and update and paint then read them. update runs once per frame: it
 * rebuilds the striped background if one was requested, handles a pending switch to the game
 * screen, and advances the slide and cascade animations. It then uses the key bitmask stored by
 * setKeyState and calls the owner's onItemSelected on confirm or cancel. The shared sprites must
 * come from loadAssets before any init method runs, because the layout code measures them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Screen {

    // Screen modes
    private static final byte MODE_LIST = 0;
    private static final byte MODE_MSGBOX = 1;
    private static final byte MODE_LANGPICK = 3;
    // Animation states
    private static final byte STATE_ENTERING = 0;
    private static final byte STATE_SCROLL_UP = 1;
    private static final byte STATE_SCROLL_DOWN = 2;
    private static final byte STATE_IDLE = 3;
    // Key flags
    private static final int FLAG_UP = 1;
    private static final int FLAG_DOWN = 2;
    private static final int FLAG_ENTER = 16;
    private static final int FLAG_FIRE = 256;
    private static final int FLAG_CANCEL = 512;
    // String table index of the message shown while busy
    private static final int I18N_WAITING = 44;

    // --- Static layout and data ---
    public static byte[] barHeights = {15, 15, 9, 5};
    /**
     * Index 0 controls the confirm button and its callback, and index 1 controls the back button
     * and cancel handling; update and paint both check them.
     */
    public boolean[] actionEnabled = {false, false};
    public byte mode;                   // MODE_LIST, MODE_MSGBOX, MODE_LANGPICK
    public String title;
    public String[] items;
    public boolean[] itemHasOption;
    public boolean[] itemChecked;
    // Message box specific
    public int visibleRows, rowGap, bodyHeight, bodyTop;
    /**
     * True for the startup language picker, where a new choice reloads the string table and the
     * game instead of opening a message screen.
     */
    public boolean rootMenu;
    /**
     * Index of the language last applied by the root picker; -1 means none yet, so the first
     * confirm always differs from it.
     */
    public int selectedLang = -1;
    // Language data (shared across instances)
    public static String[] langCodes, langNames, langFiles;
    /**
     * Left edge that centers the widest language name plus a flag and a 4-pixel gap; it is
     * computed once, together with the language arrays.
     */
    public static int langColumnX;
    public Sprite[] flagSprites;
    public int flagWidth, flagHeight;
    // Grid layout
    public int columns = 1, rows = 5;
    public int gapX, gapY;
    // Shared GUI sprites
    public static ImageFrame splashBackground;
    public static ImageFrame copyrightSprite;
    public static ImageFrame logoSprite;
    /**
     * Off-screen image the size of the canvas. paintBackground renders the next game frame into it
     * with stripes, and paint draws it behind the list and message modes.
     */
    public static Image backBuffer;
    public static ImageFrame backSprite;
    public static ImageFrame confirmSprite;
    public static Sprite onOffSprite;
    /**
     * When set, the list is not centred on the selection, so slot i always shows item i.
     */
    public boolean singleItem;
    /**
     * Number of bar rows drawn. initList lowers it to 1 for a one-item list, and initLanguage sets
     * it to the flag count.
     */
    public int visibleSlots = 3;
    // Navigation state
    public Screen parentScreen;
    public Displayable ownerDisplayable;
    /**
     * Game screen shown when leaving the menu; when it is null, update creates a fresh GameScreen
     * instead.
     */
    public GameScreen nextScreen;
    /**
     * When true, the next update switches to the game screen; paintBackground clears it.
     */
    public boolean pendingExit = false;
    /**
     * While true, paint shows only the waiting message over the background.
     */
    public boolean busy = false;
    /**
     * Frame orders for the four bar styles, three frames each; drawItem uses frame 0 as the left
     * cap, 1 as the body and 2 as the right cap.
     */
    public final static byte[][] slotIndices = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}};
    // --- Instance fields ---
    public Font itemFont = smallFont;
    public Font titleFont = boldFont;
    // Class-level sprites (shared, loaded once)
    public static Sprite menuClamp;
    public static Sprite panelBorder;
    public static Sprite[] barTiles;
    public int itemWidth;
    public int tileCount;
    public int leftX;
    public int firstY;
    public int textBaseline;
    /**
     * Index of the chosen item in the list modes, or of the first visible line in the message box.
     */
    public int selected;
    public Screen owner;
    /**
     * Animation state. Keys are read only in STATE_IDLE.
     */
    public byte state = 0;

    /**
     * Creates a new menu screen.
     */
    public MenuScreen() {
        // Rows start just below mid-screen; initList moves a single item down by one row.
        firstY = canvasHeight / 2 + 5;
    }

    /**
     * Loads the shared menu asset sprites (logo, buttons, panel borders, etc.).
     * @throws Exception if a resource cannot be loaded
     */
    public static void loadAssets() throws Exception {
        // logoSprite marks whether the assets are loaded. releaseAssets nulls it, so a later call
        // reloads everything.
        if (logoSprite == null) {
            copyrightSprite = new ImageFrame("copyright", false);
            logoSprite = new ImageFrame("logo", false);
            onOffSprite = new Sprite("onoff", false);
            menuClamp = new Sprite("menu_clamp", false);
            panelBorder = new Sprite("panel_border", false);
            Sprite tiles = new Sprite("menu_bar", false);
            barHeights[0] = (byte) tiles.getHeight();
            barHeights[1] = (byte) tiles.getHeight();
            // One sprite per bar style, all on the same menu_bar sheet but each with its own frame
            // order, so a style is chosen by indexing barTiles.
            barTiles = new Sprite[slotIndices.length];
            for (int i = 0; i < barTiles.length; i++) {
                barTiles[i] = new Sprite(tiles, 0);
                barTiles[i].setFrameOrder(slotIndices[i]);
            }
            backSprite = new ImageFrame("back", false);
            confirmSprite = new ImageFrame("confirm", false);
            backBuffer = Image.createImage(Screen.canvasWidth, Screen.canvasHeight);
        }
    }
    public int keyState;

    /**
     * Sets the input flags for the next frame update.
     * Parameters: keyCode (ignored), action (bitmask of key states)
     */
    public void handleKeyCode(int keyCode, int action) {
        // Replaces the previous flags rather than adding to them, so any flag that update has not
        // yet used is lost.
        this.keyState = action;
    }

    /**
     * Enables or disables an action button (confirm or cancel).
     * Parameters: action (0=confirm, 1=cancel), enabled (true to show)
     */
    public void setActionEnabled(byte action, boolean enabled) {
        // action must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
        actionEnabled[action] = enabled;
    }
    /**
     * Horizontal pixels per frame for the entry cascade: a third of itemWidth plus leftX, so the
     * first slot arrives in three updates.
     */
    public int scrollStep;
    /**
     * Vertical pixels per frame by which slideOffset closes toward 0, a third of itemHeight.
     */
    public int slideSpeed;
    /**
     * Horizontal offset of each slot; it is negative while the slot is still off to the left
     * during entry and 0 once it has settled.
     */
    public int[] slotOffsets;
    /**
     * Vertical shift added to every row; a step sets it to plus or minus itemHeight and update
     * eases it back to 0.
     */
    public int slideOffset = 0;
    public int dragOffset;
    public int itemHeight;
    public int highlightColor = 0xffffff;
    /**
     * Added to or subtracted from all three RGB channels at once, 0x10 each per frame.
     */
    public int pulseStep = 0x101010;
    public boolean pulseDown = false;
    /**
     * Counts down from 3 during a scroll; it picks the bar styles for the edge rows and for the
     * row that slides in or out.
     */
    public int flashTicks;
    
    /**
     * Initializes the screen as a scrollable item list.
     * Parameters: owner (callback receiver), items (option labels), hasOptions (true to show on/off toggles)
     */
    public void setItems(Screen owner, String[] items, boolean hasOptions) {
        mode = MODE_LIST;
        this.owner = owner;
        this.items = items;
        slotOffsets = new int[visibleSlots];

        // itemWidth grows to the widest label, starting from its current value rather than from
        // zero.
        for (int i = 0; i < items.length; i++) {
            int itemTextWidth = itemFont.stringWidth(items[i]);
            if (itemTextWidth > itemWidth) {
                itemWidth = itemTextWidth;
            }
        }
        // Leaves room for the on/off icon plus a 4-pixel gap.
        if (hasOptions) {
            itemWidth += onOffSprite.getWidth() + 4;
        }

        // Rounds the width up to whole tiles; for example, width 70 with 16-pixel tiles gives 5
        // tiles and an itemWidth of 80.
        int tw = barTiles[0].getWidth();
        tileCount = itemWidth / tw;
        if (itemWidth % tw != 0) {
            tileCount++;
        }
        itemWidth = tileCount * tw;
        // If the body plus its two end caps would reach the canvas width, the tile count is
        // instead the number that covers the canvas; for example, canvas 176 and tile 16 give 11
        // tiles, itemWidth 176 and leftX 0.
        if (itemWidth + tw * 2 >= canvasWidth) {
            tileCount = canvasWidth / tw;
            if (canvasWidth % tw != 0) {
                tileCount++;
            }
            itemWidth = tileCount * tw;
        }

        leftX = (canvasWidth - itemWidth) / 2;
        // Adds 5 pixels of spacing between rows.
        itemHeight = barTiles[0].getHeight() + 5;
        textBaseline = (barTiles[0].getHeight() - itemFont.getBaselinePosition()) / 2;
        scrollStep = (itemWidth + leftX) / 3;
        slideSpeed = itemHeight / 3;

        // Staggers the slots 40 pixels apart beyond the left edge so they slide in one after
        // another; update leaves STATE_ENTERING once the last slot reaches 0.
        for (int i = 0; i < visibleSlots; i++) {
            slotOffsets[i] = -itemWidth - leftX - i * 40;
        }

        // Confirm is always enabled for lists, while cancel depends on setScreens.
        actionEnabled[0] = true;
        highlightColor = 0xffffff;
        pulseDown = false;
        // The arrays are new, so every item starts without a toggle and unchecked even when
        // hasOptions is true; hasOptions only widens the bar.
        itemHasOption = new boolean[items.length];
        itemChecked = new boolean[items.length];
        state = STATE_ENTERING;

        // A one-item list draws a single slot, moved down one row, and the selection is never used
        // to shift it.
        if (items.length == 1) {
            singleItem = true;
            firstY += itemHeight;
            visibleSlots = 1;
        }
    }

    /**
     * Initializes the screen as a scrollable text message box.
     * Parameters: owner (callback receiver), title (header text), message (body text)
     */
    public void setText(Screen owner, String title, String message) {
        this.owner = owner;
        this.title = title;
        // wrapText splits the message into lines that fit between the two border columns; each
        // line becomes one entry of items.
        items = wrapText(message, canvasWidth - panelBorder.getWidth() * 2, itemFont);
        // The body starts 4 pixels below the logo's height.
        bodyTop = logoSprite.height + 4;
        // The body height excludes one border tile above and one below.
        bodyHeight = canvasHeight - bodyTop - panelBorder.getHeight() * 2;
        // Each row takes the baseline position plus 2 pixels; for example, a body of 200 with
        // baseline 12 gives 14-pixel rows and visibleRows 14.
        visibleRows = bodyHeight / (itemFont.getBaselinePosition() + 2);
        // Spreads the leftover height over visibleRows+1 gaps; with the same numbers, (200-168)/15
        // = 2.
        rowGap = (bodyHeight - itemFont.getBaselinePosition() * visibleRows) / (visibleRows + 1);
        selected = 0;
        highlightColor = 0xffffff;
        pulseDown = false;
        mode = MODE_MSGBOX;
        // The message box skips the entry cascade and reads keys from the first update. With a
        // null owner, confirm does nothing.
        state = STATE_IDLE;
    }

    /**
     * Initializes the language selection screen with flag icons.
     * Parameters: isRoot (true if this is the startup language picker)
     */
    public void initLanguage(boolean isRoot) throws Exception {
        rootMenu = isRoot;
        // The picker is its own owner, so confirm and cancel reach this class's onItemSelected.
        owner = this;
        singleItem = true;
        // The flag sheet is loaded on every call. Each flag is its own Sprite fixed at frame i,
        // and paint draws flag i beside language i.
        Sprite flagSheet = new Sprite("flags", false);
        flagSprites = new Sprite[flagSheet.getFrameCount()];
        for (int i = 0; i < flagSprites.length; i++) {
            flagSprites[i] = new Sprite(flagSheet, 0);
            flagSprites[i].setFrame(i);
        }
        flagWidth = flagSprites[0].getWidth();
        flagHeight = flagSprites[0].getHeight();

        // lang.dat is read once per run. It holds all the codes, then all the names, then all the
        // file entries, each block count long; any remainder when the length is not a multiple of
        // 3 is ignored.
        if (langCodes == null) {
            String[] langData = StringTable.loadList("/lang.dat");
            int count = langData.length / 3;
            langCodes = new String[count];
            langNames = new String[count];
            langFiles = new String[count];
            System.arraycopy(langData, 0, langCodes, 0, count);
            System.arraycopy(langData, count, langNames, 0, count);
            System.arraycopy(langData, count * 2, langFiles, 0, count);

            // Calculate max width for column centering
            int maxWidth = 0;
            for (int idx = 0; idx < count; idx++) {
                int w = itemFont.stringWidth(langNames[idx]);
                if (w > maxWidth) maxWidth = w;
            }
            // Shifting right by 1 halves the free width.
            langColumnX = (canvasWidth - maxWidth - flagWidth - 4) >> 1;
        }

        // items refers to the static langNames array itself.
        items = langNames;
        if (isRoot) {
            // The splash background is optional; if loading fails, splashBg keeps its previous
            // value and paint falls back to another background.
            try { splashBackground = new ImageFrame("splash_bg", false); } catch (Exception e) {}
        }

        // Even gaps around a grid of flags; for example, width 176, flag width 24 and one column
        // give (176-24)/2 = 76.
        gapX = (canvasWidth - columns * flagWidth) / (columns + 1);
        gapY = (canvasHeight - rows * flagHeight) / (rows + 1);
        setActionEnabled((byte) 0, true);
        state = STATE_ENTERING;
        mode = MODE_LANGPICK;

        // Lay out the language entries like the list mode
        int langItemHeight = (canvasHeight - flagHeight * flagSprites.length) / (flagSprites.length + 1);
        firstY = langItemHeight;
        visibleSlots = flagSprites.length;
        slotOffsets = new int[visibleSlots];
        // Uses the same width rounding as initList, with room for a flag plus 4 pixels and no
        // canvas-width cap.
        for (int i = 0; i < items.length; i++) {
            int tw = itemFont.stringWidth(items[i]);
            if (tw > itemWidth) itemWidth = tw;
        }
        itemWidth += 4 + flagWidth;
        int tw = barTiles[0].getWidth();
        tileCount = itemWidth / tw;
        if (itemWidth % tw != 0) tileCount++;
        itemWidth = tileCount * tw;
        leftX = (canvasWidth - itemWidth) / 2;
        itemHeight = flagHeight + langItemHeight;
        textBaseline = (barTiles[0].getHeight() - itemFont.getBaselinePosition()) / 2;
        scrollStep = (itemWidth + leftX) / 3;
        slideSpeed = itemHeight / 3;
        for (int i = 0; i < visibleSlots; i++) {
            slotOffsets[i] = -itemWidth - leftX - i * 40;
        }
        // itemChecked is not allocated in this mode; drawItem checks MODE_LANGPICK first and never
        // reads it here.
        itemHasOption = new boolean[items.length];
        highlightColor = 0xffffff;
        pulseDown = false;
    }

    /**
     * Links this menu to the calling screen and its underlying display.
     * Parameters: parent (previous menu), ownerDisplay (original MIDlet display), next (game screen to continue to)
     */
    public void init(Screen parent, Displayable ownerDisplay, GameScreen next) {
        parentScreen = parent;
        ownerDisplayable = ownerDisplay;
        nextScreen = next;
        // A parent also enables the back button, and a cancel returns to that parent.
        if (parentScreen != null) {
            actionEnabled[1] = true;
        }
    }

    /**
     * Requests a full background and menu redraw on the next frame.
     * Parameters: shown (ignored)
     */
    public void setShown(boolean shown) {
        // The background is rebuilt at the start of the next update, before the visibility check.
        needsBackground = true;
        needsRedraw = true;
    }

    /**
     * Paints the background image used behind the menu panels:
     * the next game screen overlaid with every other scanline filled.
     * Parameters: none
     */
    public void paintBackground() {
        Graphics backGraphics = backBuffer.getGraphics();
        // With no next screen, the buffer keeps whatever it last held and only the stripes are
        // drawn over it.
        if (nextScreen != null) {
            nextScreen.paint(backGraphics);
        }
        backGraphics.setColor(0x5050ff);
        boolean draw = true;
        boolean alternate = true;
        // Fills the even rows 0, 2, 4 and so on, leaving the odd rows showing the game frame.
        for (int py = 0; py < canvasHeight; py++) {
            if (alternate) {
                backGraphics.fillRect(0, py, canvasWidth, 1);
            }
            alternate = !alternate;
        }
        // Clears any pending exit, so a background rebuild in the same update cancels the switch
        // to the game.
        pendingExit = false;
        needsRedraw = true;
        canvas.switchDisplay(canvas);
    }
    public boolean needsBackground = false;
    public boolean needsRedraw = true;
    /**
     * Increases by 50 on each update while the canvas is shown; lastTick records it when a scroll
     * starts.
     */
    public int ticks;
    public int lastTick;
    /**
     * Counts down from 5 after a list step, and paint pushes the clamp arrows outward by that many
     * pixels.
     */
    public int bounce;

    public void update() throws Exception {
        // Runs even while the canvas is hidden, so the buffer is ready when it is shown.
        if (needsBackground) {
            paintBackground();
            needsBackground = false;
        }
        if (!canvas.isShown()) return;
        ticks += 50;
        if (pendingExit) {
            pendingExit = false;
            // busy stays set while the level loads, so any paint in between shows the waiting
            // message.
            busy = true;
            canvas.repaintScreen();
            // With no next screen, a new GameScreen is created with argument 0. Otherwise the kept
            // screen loads the current levelIndex, is shown and plays its intro, and the reference
            // is dropped.
            if (nextScreen == null) {
                canvas.show(new GameScreen((byte) 0));
            } else {
                nextScreen.loadLevel(GameScreen.levelIndex);
                canvas.show(nextScreen);
                nextScreen.startLevel();
                nextScreen = null;
            }
            busy = false;
            return;
        }

        // Transition animation
        if (slideOffset > 0) {
            slideOffset -= slideSpeed;
            if (slideOffset < 0) {
                slideOffset = 0;
            }
        } else if (slideOffset < 0) {
            slideOffset += slideSpeed;
            if (slideOffset > 0) {
                slideOffset = 0;
            }
        }

        if (state == STATE_ENTERING) {
            // Cascade-in animation for first appearance
            for (int i = 0; i < slotOffsets.length; i++) {
                // Each slot moves right by scrollStep and stops at 0. The state ends only when the
                // last slot, which started furthest left, has settled.
                slotOffsets[i] += scrollStep;
                if (slotOffsets[i] >= 0) {
                    slotOffsets[i] = 0;
                }
            }
            if (slotOffsets[slotOffsets.length - 1] == 0) {
                state = STATE_IDLE;
            }
            needsRedraw = true;

        } else if (state == STATE_SCROLL_DOWN) {
            // The scroll ends once the slide has eased out. The pulse restarts from white, and
            // keys pressed during the scroll are dropped.
            if (slideOffset == 0) {
                state = STATE_IDLE;
                highlightColor = 0xffffff;
                pulseDown = false;
                keyState = 0;
            }
            dragOffset -= scrollStep;
            if (flashTicks > 0) {
                flashTicks--;
            }
            needsRedraw = true;

        } else if (state == STATE_SCROLL_UP) {
            if (slideOffset == 0) {
                state = STATE_IDLE;
                highlightColor = 0xffffff;
                pulseDown = false;
                keyState = 0;
            }
            dragOffset += scrollStep;
            if (flashTicks > 0) {
                flashTicks--;
            }
            needsRedraw = true;

        } else {
            // Idle state — handle input animations
            if (bounce > 0) {
                bounce--;
                needsRedraw = true;
            }

            // Breathing highlight pulse
            if (pulseDown) {
                highlightColor += pulseStep;
                if (highlightColor >= 0xffffff) {
                    pulseDown = false;
                }
                needsRedraw = true;
            } else {
                highlightColor -= pulseStep;
                if (highlightColor < 0x505050) {
                    pulseDown = true;
                }
                needsRedraw = true;
            }

            // Only one key is handled per frame, in the order down, up, confirm, cancel.
            if (canvas.testFlags(keyState, FLAG_DOWN)) {
                if (mode == MODE_MSGBOX) {
                    // Message scrolling
                    if (selected + visibleRows < items.length) {
                        selected++;
                    }
                } else {
                    // List scrolling
                    selected++;
                    if (selected >= items.length) {
                        selected -= items.length;
                    }
                    bounce = 5;
                    // Only plain lists animate a step: the rows start one item height lower and
                    // slide up while flashTicks drives the edge styles. The language picker only
                    // restarts the pulse.
                    if (mode == MODE_LIST) {
                        state = STATE_SCROLL_DOWN;
                        slideOffset = itemHeight;
                        dragOffset = 0;
                        flashTicks = 3;
                        lastTick = ticks;
                    } else {
                        highlightColor = 0xffffff;
                        pulseDown = false;
                    }
                }
                // Clears just the handled bit, so other flags remain for later frames.
                keyState = canvas.clearFlags(keyState, (short) FLAG_DOWN);
                needsRedraw = true;

            } else if (canvas.testFlags(keyState, FLAG_UP)) {
                if (mode == MODE_MSGBOX) {
                    if (selected > 0) {
                        selected--;
                    }
                } else {
                    selected--;
                    if (selected < 0) {
                        // Adding items.length turns a step up from 0 into the last item.
                        selected += items.length;
                    }
                    bounce = 5;
                    if (mode == MODE_LIST) {
                        state = STATE_SCROLL_UP;
                        slideOffset = -itemHeight;
                        dragOffset = 0;
                        flashTicks = 3;
                        lastTick = ticks;
                    } else {
                        highlightColor = 0xffffff;
                        pulseDown = false;
                    }
                }
                keyState = canvas.clearFlags(keyState, (short) FLAG_UP);
                needsRedraw = true;

            } else if (canvas.testFlags(keyState, FLAG_ENTER) || canvas.testFlags(keyState, FLAG_FIRE)) {
                // Confirm calls the owner with action 0 and the selected label, but only when
                // confirm is enabled. All flags are cleared, and the method returns without
                // requesting a repaint.
                if (actionEnabled[0] && owner != null) {
                    owner.onItemSelected(this, selected, items[selected], (byte) 0);
                }
                keyState = 0;
                needsRedraw = true;
                return;

            } else if (canvas.testFlags(keyState, FLAG_CANCEL)) {
                // Cancel reports action 1 with a null label, then returns to the parent screen and
                // its displayable if setScreens supplied one.
                if (actionEnabled[1]) {
                    if (owner != null) {
                        owner.onItemSelected(this, selected, null, (byte) 1);
                    }
                    if (parentScreen != null) {
                        canvas.show(parentScreen);
                        canvas.switchDisplay(ownerDisplayable);
                    }
                }
                keyState = 0;
                needsRedraw = true;
                return;
            }
        }
        canvas.repaintScreen();
    }

    public void paint(Graphics g) {
        if (!needsRedraw) {
            return;
        }
        // Background priority is the splash image first, then the striped back buffer outside the
        // language picker, and otherwise solid black.
        if (splashBackground != null) {
            splashBackground.draw(g, 0, 0);
        } else if (mode != MODE_LANGPICK && backBuffer != null) {
            g.drawImage(backBuffer, 0, 0, 20); // TOP|LEFT
        } else {
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
        }
        // While busy, only the waiting message is drawn, and needsRedraw stays set because the
        // method returns before clearing it.
        if (busy) {
            Font msgFont = boldFont;
            g.setFont(msgFont);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            String waiting = StringTable.get(I18N_WAITING);
            int msgY = (canvasHeight - msgFont.getHeight()) / 2;
            drawShadowedText(g, waiting, canvasWidth / 2, msgY, 17); // HCENTER|TOP
            return;
        } else {

            if (mode != MODE_LANGPICK && logoSprite != null) {
                logoSprite.draw(g, (canvasWidth - logoSprite.width) / 2, 2);
            }
            g.setFont(itemFont);
            if (mode == MODE_MSGBOX) {
                short borderW = panelBorder.getWidth();
                short borderH = panelBorder.getHeight();
                // Message box background
                g.setColor(132, 0, 10);
                // Fills the panel below bodyTop with a 3-pixel margin from the canvas edges.
                g.fillRect(3, bodyTop + 3, canvasWidth - 3 * 2, (canvasHeight - bodyTop) - 3 * 2);

                // panel border
                int cols = ((canvasWidth - (borderW << 1))) / borderW;
                int rows = (bodyHeight) / borderH;
                if ((canvasWidth - (borderW << 1)) % borderW > 0) {
                    cols++;
                }
                if ((bodyHeight) % borderH > 0) {
                    rows++;
                }
                int vy = bodyTop;
                int hx = borderW;
                int ax = canvasWidth - borderW;
                int ay = bodyTop + (canvasHeight - bodyTop) - borderH;
                // Frames 4 and 5 form the top and bottom edges and 7 and 6 the left and right
                // edges; the corners, frames 0 to 3, are drawn last over the ends of the edges.
                for (int n = 0; n < cols; n++) {
                    panelBorder.setFrame(4);
                    panelBorder.draw(g, hx, vy);
                    panelBorder.setFrame(5);
                    panelBorder.draw(g, hx, ay);
                    hx += borderW;
                }
                vy = bodyTop + borderH;
                for (int n = 0; n < rows; n++) {
                    panelBorder.setFrame(7);
                    panelBorder.draw(g, 0, vy);
                    panelBorder.setFrame(6);
                    panelBorder.draw(g, ax, vy);
                    vy += borderH;
                }
                panelBorder.setFrame(0);
                panelBorder.draw(g, 0, bodyTop);
                panelBorder.setFrame(1);
                panelBorder.draw(g, canvasWidth - borderW, bodyTop);
                int by2 = canvasHeight - borderH;
                panelBorder.setFrame(2);
                panelBorder.draw(g, 0, by2);
                panelBorder.setFrame(3);
                panelBorder.draw(g, canvasWidth - borderW, by2);

                // message text (body)
                g.setColor(0xffffff);
                // The first text row sits below the top border, one gap and 5 more pixels.
                int textY = bodyTop + panelBorder.getHeight() + rowGap + 5;
                // Draws the window of visibleRows lines starting at selected, stopping early at
                // the end of the text.
                int maxRow = selected + visibleRows;
                if (maxRow > items.length) {
                    maxRow = items.length;
                }
                for (int row = selected; row < maxRow; row++) {
                    String line = items[row];
                    drawLabel(g, line, canvasWidth >> 1, textY, 17);
                    textY += itemFont.getBaselinePosition() + rowGap;
                }

                // scroll bar
                g.setColor(0xffffff);
                // The scroll track sits inside the right border column.
                int barX = canvasWidth - borderW + 4;
                int barY = bodyTop + borderW;
                g.fillRect(barX, barY, 4, bodyHeight);
                g.setColor(132, 0, 10);
                int totalRows = items.length; 
                // totalRows is at least visibleRows, so the thumb is never taller than the track;
                // for example, 20 lines, 14 rows and a body of 200 give a 140-pixel thumb that
                // moves down 10 pixels per line scrolled.
                if (items.length < visibleRows) {
                    totalRows = visibleRows;
                }
                int thumbH = bodyHeight * visibleRows / totalRows;
                if (selected + visibleRows >= items.length) {
                }
                int thumbY = barY + bodyHeight * selected / totalRows;
                g.fillRect(barX, thumbY, 4, thumbH);
                g.setColor(0x808080);
                g.drawRect(barX, barY, 4, bodyHeight);

                //title
                g.setFont(titleFont);
                int cx = canvasWidth >> 1;
                int ty = bodyTop + 5;
                drawShadowedText(g, title, cx, ty, 17); // HCENTER|TOP

            } else {
                // list box and button
                int slotShift = 0;
                if (!singleItem) {
                    // Centres the selection in the middle slot; with 3 slots and selected 4,
                    // slotShift is 3 and the slots show items 3, 4 and 5.
                    slotShift = selected - visibleSlots / 2;
                }

                int drawY = firstY;
                for (int slot = 0; slot < visibleSlots; slot++) {
                    int drawX = slotOffsets[slot];
                    int offset = slideOffset;
                    int itemIdx = wrapIndex(slot + slotShift);
                    // Style 0, the pulsing bar, applies only to the selected item once idle; every
                    // other row uses style 1.
                    int style = 1; 
                    if ((state != STATE_IDLE || itemIdx != selected)) {
                    } else {
                        style = 0; 
                    }
                    // While scrolling up, the top row takes style flashTicks, and while scrolling
                    // down the bottom row does, so the style goes 3, then 2, then 1.
                    if (flashTicks > 0) {
                        if (state == STATE_SCROLL_UP && slot == 0) {
                            style = flashTicks;
                        } else if (state == STATE_SCROLL_DOWN && slot == visibleSlots - 1) {
                            style = flashTicks;
                        }
                    }
                    drawItem(g, items[itemIdx], leftX + drawX, drawY + offset, style, itemIdx);
                    if (mode == MODE_LANGPICK) {
                        // draw flag icons
                        int flagY = drawY + (barTiles[0].getHeight() - flagHeight) / 2;
                        flagSprites[itemIdx].draw(g, leftX + 1 + drawX, flagY);
                        if (itemIdx == selected) {
                            g.setColor(highlightColor);
                            g.drawRect(leftX + drawX, flagY - 1, flagWidth + 1, flagHeight + 1);
                        }
                    }
                    if (itemIdx == selected) {
                        // The clamp arrows bracket the selected bar outside both end caps and
                        // spread outward by bounce pixels.
                        int arrowLeftX = leftX - barTiles[0].getWidth() - 5 - bounce;
                        int arrowRightX = leftX + itemWidth + barTiles[0].getWidth() + 5 - menuClamp.getWidth() + bounce;
                        int arrowY = drawY + (barHeights[0] - menuClamp.getHeight()) / 2;
                        menuClamp.setFrame(0);
                        menuClamp.draw(g, arrowLeftX, arrowY);
                        menuClamp.setFrame(1);
                        menuClamp.draw(g, arrowRightX, arrowY);
                    }
                    drawY += itemHeight;
                }

                // One extra row shows the item entering or leaving: below the slots when scrolling
                // up, above them when scrolling down. Its style is 4 minus flashTicks, so it goes
                // 1, 2, 3.
                if (state == STATE_SCROLL_UP) {
                    if (flashTicks > 0) {
                        int itemIdx = wrapIndex(slotShift + visibleSlots);
                        drawItem(g, items[itemIdx], leftX, drawY + slideOffset, 4 - flashTicks, itemIdx);
                    }
                } else if (state == STATE_SCROLL_DOWN) {
                    if (flashTicks > 0) {
                        int itemIdx = wrapIndex(slotShift - 1);
                        drawItem(g, items[itemIdx], leftX, firstY - itemHeight + slideOffset, 4 - flashTicks, itemIdx);
                    }
                }
            }
            // The button margins depend on the canvas width; btmY is used as the horizontal inset
            // and btmX as the vertical one.
            int btmY = 12;
            int btmX = 2;
            if (canvasWidth <= 128) {
                btmY = 1;
            } else if (canvasWidth >= 240) {
                btmY = 9;
                btmX = 9;
            }
            if (actionEnabled[0]) {
                confirmSprite.draw(g, btmY, canvasHeight - confirmSprite.height - btmX);
            }
            if (actionEnabled[1]) {
                backSprite.draw(g, canvasWidth - backSprite.width - btmY, canvasHeight - backSprite.height - btmX);
            }
            copyrightSprite.drawWithAnchor(g, canvasWidth >> 1, canvasHeight - 1, 33); // BOTTOM | HCENTER
        }
        // Cleared only after a complete draw that was not busy.
        needsRedraw = false;
    }

    /**
     * Wraps a list index around the item count for circular navigation.
     * Parameters: index (possibly out-of-range index)
     */
    public int wrapIndex(int index) {
        // Corrects by a single items.length, so the index must lie between -items.length and
        // 2*items.length-1; for example, with 5 items, -1 gives 4 and 6 gives 1.
        if (index < 0) {
            index = items.length + index;
        } else if (index >= items.length) {
            index -= items.length;
        }
        return index;
    }

    /**
     * Draws a single list or language picker item with highlight bar and text.
     * Parameters: g (graphics), label (text), slotX (x offset), slotY (y position), highlight (bar style index, 0 for the selected item), itemIndex (index)
     */
    public void drawItem(Graphics g, String label, int slotX, int slotY, int highlight, int itemIndex) {
        // highlight selects both the bar sprite and its clip height, so it must be 0 to 3.
        Sprite tile = barTiles[highlight];
        // The selected style sets the pulsing highlightColor as the current color, and other
        // styles set a fixed color.
        if (highlight == 0) {
            g.setColor(highlightColor);
        } else {
            g.setColor(0x8B4E4E);
        }
        // item selection bar (body tile)
        tile.setFrame(1);
        int tileX = slotX;
        // The body tiles exactly fill itemWidth, because it is a whole number of tiles.
        for (int col = 0; col < tileCount; col++) {
            tile.draw(g, tileX, slotY);
            tileX += tile.getWidth();
        }

        // item selection tile left
        tile.setFrame(0);
        // The end caps sit one tile outside the body on each side.
        tile.draw(g, slotX - tile.getWidth(), slotY);

        // item selection tile right 
        tile.setFrame(2);
        tile.draw(g, slotX + itemWidth, slotY);
        // Clips the label to a band barHeights[highlight] tall, centred vertically in the tile, so
        // thinner styles cut off more of the text.
        g.setClip(slotX, slotY + (tile.getHeight() - barHeights[highlight]) / 2, itemWidth, barHeights[highlight]);

        if (mode == MODE_LANGPICK) {
            drawLabel(g, label, slotX + flagWidth + 6, slotY + textBaseline, 20); // LEFT|TOP
        } else if (itemHasOption[itemIndex]) {
            drawLabel(g, label, slotX + onOffSprite.getWidth() + 6, slotY + textBaseline, 20); // LEFT|TOP
            if (itemChecked[itemIndex]) {
                onOffSprite.drawFrame(g, slotX, slotY + (barTiles[0].getHeight() - onOffSprite.getHeight()) / 2, 0);
            } else {
                onOffSprite.drawFrame(g, slotX, slotY + (barTiles[0].getHeight() - onOffSprite.getHeight()) / 2, 1);
            }

        } else {
            drawLabel(g, label, slotX + (itemWidth >> 1), slotY + textBaseline, 17); // HCENTER|TOP
        }
        // Restores the full-canvas clip for later drawing.
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Releases all cached menu assets to free memory.
     * Parameters: none
     */
    public void releaseResources() {
        // Nulls the shared statics, so the next loadAssets reloads them.
        logoSprite = null;
        backBuffer = null;
        backSprite = null;
        confirmSprite = null;
        onOffSprite = null;
        splashBackground = null;
        copyrightSprite = null;
        flagSprites = null;
        barTiles = null;
        menuClamp = null;
        panelBorder = null;
        // Walks up the chain of parent screens releasing each one, then releases the kept game
        // screen.
        if (parentScreen != null) {
            parentScreen.releaseResources();
        }
        if (parentScreen != nextScreen && nextScreen != null) {
            nextScreen.releaseResources();
            nextScreen = null;
        }
        parentScreen = null;
    }

    /**
     * Handles confirmation in the language picker — stores the chosen language, then either reloads the game with it or shows the language's message screen.
     * Parameters: owner (triggering menu), index (selected row), label (option text), action (0=confirm, 1=cancel)
     */
    public void onItemSelected(MenuScreen owner, int index, String label, byte action) {
        // Any exception raised while applying the choice is swallowed, and the picker stays shown.
        try {
            if (action == 0) {
                // Choosing the language that is already applied does nothing.
                if (selectedLang != index) {
                    try {
                        // The code is saved under the record name lang as a writeUTF string, that
                        // is, a 2-byte length followed by modified UTF-8. A failed save is ignored
                        // and the selection goes ahead.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        new DataOutputStream(bos).writeUTF(langCodes[index]);
                        canvas.saveRecord("lang", bos.toByteArray());
                    } catch (Exception e) {}
                    // In the startup picker, the string table is loaded from the code's .dat file
                    // and then the game is loaded, with busy set on the triggering menu in
                    // between.
                    if (rootMenu) {
                        StringTable.load(langCodes[index] + ".dat");
                        GameCanvas.language = langCodes[index];
                        owner.busy = true;
                        canvas.repaintScreen();
                        canvas.loadGame();
                        owner.busy = false;
                        selectedLang = index;
                    } else {
                        // Otherwise a message screen opens whose text is the language's langFiles
                        // entry, with no owner and the same parent, so back returns to where this
                        // picker would.
                        MenuScreen sub = new MenuScreen();
                        sub.init(parentScreen, ownerDisplayable, null);
                        sub.setText(null, "", langFiles[index]);
                        canvas.show(sub);
                    }
                }
            }
        } catch (Exception e) {
            owner.busy = false;
        }
    }
}
