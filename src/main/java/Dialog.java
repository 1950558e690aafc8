/*
 * Drives a menu-style screen in three modes chosen by menuType: a list of tiled bars that slides
 * in and scrolls one step per key (0), a bordered page of wrapped text with a scroll bar (1), and
 * a language picker with flag icons (3). loadAssets must fill the shared static art first, because
 * setItems, setText and initLanguage size the layout from the menu bar tiles, the border and the
 * logo. Each update call advances the slide-in, scroll, clamp and pulse animations through
 * animState, consumes the key bits stored by setKeys, and forwards select or back to
 * listener.onSelect. paint draws only while needsRedraw is set, then clears it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dialog extends Screen {

    /**
     * Index 0 gates the select action and the confirm soft key, index 1 gates back and the back
     * soft key; setNavigation turns on index 1 only when a previous screen is given.
     */
    public boolean[] actionEnabled = {false, false};
    /**
     * 0 is the sliding list, 1 the text page and 3 the language picker; every value except 1 is
     * painted through the bar-drawing path.
     */
    public byte menuType;

    /** Dialog title */
    public String title;
    /**
     * In list modes cursor is the highlighted entry; in text mode it is the first line shown on
     * the page.
     */
    public String[] items;
    public int cursor;
    /**
     * Receives onSelect for select and back; the language picker sets it to the dialog itself.
     */
    public Screen listener;
    /**
     * Entries flagged here are drawn with a checkbox, whose frame comes from itemState; setItems
     * sizes both arrays to items.
     */
    public boolean[] itemChecked;
    public boolean[] itemState;

    /** Animation current state */
    public byte animState = 0;

    /**
     * Vertical shift of every bar during a one-step scroll, set to plus or minus itemHeight on a
     * key press and brought back to zero by update.
     */
    public int scrollOffset = 0;
    public int slideOffset;
    /**
     * Pixels added to each itemOffsets entry per update during the slide-in; one third of
     * itemWidth plus panelX, so the first bar reaches place in about three ticks.
     */
    public int scrollSpeed;
    /**
     * Pixels scrollOffset moves toward zero per update, a third of itemHeight, so a scroll also
     * lasts about three ticks.
     */
    public int scrollStep;
    public int itemHeight;
    public int visibleItems = 3;
    /**
     * Width of a bar's center, always a whole number of menu bar tiles once setItems or
     * initLanguage has run.
     */
    public int itemWidth;
    public int panelX;
    public int panelY;
    public int textBaseline;
    /**
     * Horizontal offset of each bar; it starts negative, off the left edge, and becomes 0 when the
     * bar is in place.
     */
    public int[] itemOffsets;

    /**
     * -1 means no language applied yet, so the first pick always passes the check in onSelect.
     */
    public int currentLang = -1;
    /**
     * Shared by every instance and read once from /lang.dat, so later language dialogs reuse the
     * loaded tables.
     */
    public static String[] langKeys, langNames, langSamples;
    public Sprite[] flagIcons;
    /**
     * Only used to spread flags in gapX and gapY.
     */
    public int columns = 1, rows = 5;
    public int gapX, gapY, flagWidth, flagHeight;

    public static int langMaxWidth; // x offset that centers the widest language name with its flag

    /**
     * Top of the text panel, just below the logo.
     */
    public int textTop;
    public int textHeight;
    /**
     * Counts 3 down to 0 during a scroll; it is also the menu bar tile index of the bar that
     * enters, so that bar steps through tiles 3, 2, 1.
     */
    public int slideFrames;
    public int visibleRows;
    public int lineSpacing;
    /**
     * Number of center tiles drawn for each bar.
     */
    public int tileCount;
    /**
     * Color of the selected text and of the flag outline; update pulses it between about 0x505050
     * and 0xffffff.
     */
    public int textColor = 0xffffff;
    public int pulseStep = 0x101010;
    /**
     * Set to 5 on each move and counted down; paint pushes the clamps outward by this many pixels
     * so they spring back.
     */
    public int flashTimer;
    /**
     * Pressed-key bits; update clears each bit once it has acted on it.
     */
    public int keyState;
    public boolean needsRedraw = true;
    /**
     * Grows by 50 on every update while the dialog is shown.
     */
    public int frameTime;
    public int lastTime;
    /**
     * When set, bars are drawn from item 0 instead of around the cursor.
     */
    public boolean centered;
    public boolean pulseDown = false;
    /**
     * In the language picker, true applies the choice at once; false shows the language's sample
     * text instead.
     */
    public boolean isRoot;
    /**
     * When set, the next update leaves the dialog for a game screen.
     */
    public boolean closing = false;
    /**
     * While set, paint draws only a centered bold message over the background.
     */
    public boolean showingMessage = false;

    public GameScreen returnScreen;
    public Screen previousScreen;
    public Displayable previousDisplayable;

    // font of menu
    public Font font = smallFont;
    // font of dialog (title)
    public Font titleFont = boldFont;

    /**
     * Text clip height for each menu bar tile index, centered in a 15-pixel band by (15 - h) >> 1;
     * for index 2 that is 9 rows starting 3 pixels down, so the lower tiles show less text.
     */
    public static final byte[] rowBorders = {0xf, 0xf, 9, 5};
    /**
     * Each menuBarTiles entry plays one run of three frames from the menu_bar sheet, so in
     * drawItem frames 0, 1 and 2 are the left end, the center and the right end.
     */
    public static final byte[][] frameIndices = {
        new byte[]{0, 1, 2}
        , new byte[]{3, 4, 5}
        , new byte[]{6, 7, 8}
        , new byte[]{9, 10, 11}};
    /**
     * The static art is shared by every dialog; loadAssets fills it and releaseAssets clears it.
     */
    public static Sprite checkbox;
    public static Sprite menuClamp;
    public static Sprite panelBorder;
    public static Sprite[] menuBarTiles;
    // logo image
    public static ImageRegion logoImage;
    public static ImageRegion backButton;
    public static ImageRegion confirmButton;
    public static Image backBuffer;
    public static ImageRegion splashBg;
    public static ImageRegion copyrightImage;

    /**
     * Keeps only the new key state; update then consumes its bits.
     */
    public void handleKeyCode(int keyCode, int action) {
        keyState = action;
    }

    /**
     * Runs only while logoImage is null, so repeated calls do nothing until releaseAssets clears
     * it; the back buffer is sized to the full screen.
     */
    public static void loadAssets() throws Exception {
        if (logoImage == null) {
            copyrightImage = new ImageRegion("copyright", false);
            logoImage = new ImageRegion("logo", false);
            checkbox = new Sprite("onoff", false);
            menuClamp = new Sprite("menu_clamp", false);
            panelBorder = new Sprite("panel_border", false);
            Sprite temp = new Sprite("menu_bar", false);
            menuBarTiles = new Sprite[frameIndices.length];
            for (int i = 0; i < menuBarTiles.length; i++) {
                // Every tile shares the loaded sheet and gets its own three-frame sequence.
                menuBarTiles[i] = new Sprite(temp, 0);
                menuBarTiles[i].setFrameOrder(frameIndices[i]);
            }
            backButton = new ImageRegion("back", false);
            confirmButton = new ImageRegion("confirm", false);
            backBuffer = Image.createImage(canvasWidth, canvasHeight);
        }
    }

    /**
     * Index must be 0 or 1, since actionEnabled has two entries.
     */
    public void setButton(byte index, boolean enabled) {
        this.actionEnabled[index] = enabled;
    }

    /**
     * Sets up list mode: the bar width is the widest entry (plus checkbox and 4 pixels when
     * asked), rounded up to whole tiles; for example a widest entry of 50 with 16-pixel tiles
     * gives 4 tiles and itemWidth 64.
     */
    public void setItems(Screen listener, String[] items, boolean showCheckbox) {
        menuType = 0;
        this.listener = listener;
        this.items = items;
        itemOffsets = new int[visibleItems];

        // calculate the maximum width of the items
        for (int i = 0; i < items.length; i++) {
            int width = font.stringWidth(items[i]);
            if (width > itemWidth) {
                itemWidth = width;
            }
        }
        if (showCheckbox) {
            itemWidth += checkbox.getWidth() + 4;
        }

        // calculate how many border tiles needed for our items
        int tileWidth = menuBarTiles[0].getWidth();
        // Rounds up, so a partly filled tile still counts as a whole tile.
        tileCount = itemWidth / tileWidth;
        if (itemWidth % tileWidth != 0) {
            tileCount++;
        }
        // adjust the item width according to the border draw
        itemWidth = tileCount * tileWidth;

        // if to many items with a wide width for a normal screen
        if (itemWidth + (tileWidth << 1) >= canvasWidth) {
            tileCount = canvasWidth / tileWidth;
            if (canvasWidth % tileWidth != 0) {
                tileCount++;
            }
            itemWidth = tileCount * tileWidth;
        }

        // calculate the panel x position and the middle position
        panelX = (canvasWidth - itemWidth) / 2;

        // calculate the item height
        itemHeight = menuBarTiles[0].getHeight() + 5;
        textBaseline = (menuBarTiles[0].getHeight() - font.getBaselinePosition()) / 2;

        // panel slide speed and slide animation steps
        scrollSpeed = (itemWidth + panelX) / 3;
        scrollStep = itemHeight / 3;

        // compute the start position for each item
        for (int i = 0; i < visibleItems; i++) {
            // Each later bar starts 40 pixels farther left, so bars arrive one after another; with
            // itemWidth 64 and panelX 32 the starts are -96, -136 and -176.
            itemOffsets[i] = -itemWidth - panelX - 40 * (i);
        }

        actionEnabled[0] = true;
        textColor = 0xffffff;
        pulseDown = false;
        itemChecked = new boolean[this.items.length];
        itemState = new boolean[this.items.length];
        animState = 0;

        // A single entry is shown alone, centered, one bar lower than usual.
        if (this.items.length == 1) {
            centered = true;
            panelY += itemHeight;
            visibleItems = 1;
        }
    }

    /**
     * Sets up text mode: the text is wrapped to the screen width minus two border tiles, and the
     * rows fit textHeight with the slack shared over visibleRows + 1 gaps. For textHeight 200 and
     * baseline 12, visibleRows is 200 / 14 = 14 and lineSpacing is (200 - 168) / 15 = 2.
     */
    public void init(Screen listener, String title, String text) {
        this.listener = listener;
        this.title = title;
        this.items = wrapText(text, canvasWidth
                - (panelBorder.getWidth() << 1), font);
        textTop = 4 + logoImage.height;
        textHeight = canvasHeight - textTop - (panelBorder.getHeight() << 1);
        visibleRows = textHeight / (font.getBaselinePosition() + 2);
        lineSpacing = (textHeight - (font.getBaselinePosition() * visibleRows))
                / (visibleRows + 1);

        cursor = 0;
        textColor = 0xffffff;
        pulseDown = false;
        menuType = 1;
        // Starts idle with no slide-in, so the itemOffsets array that the slide-in uses is never
        // needed here.
        animState = 3;
    }

    /**
     * Sets up the language picker, with one bar per flag frame and the dialog as its own listener.
     */
    public void initLanguage(boolean isRoot) throws Exception {
        this.isRoot = isRoot;
        this.listener = this;
        this.centered = true;
        Sprite flags = new Sprite("flags", false);
        flagIcons = new Sprite[flags.getFrameCount()];
        for (int i = 0; i < flagIcons.length; i++) {
            flagIcons[i] = new Sprite(flags, 0);
            flagIcons[i].setFrame(i);
        }
        flagWidth = flagIcons[0].getWidth();
        flagHeight = flagIcons[0].getHeight();
        gapX = (canvasWidth - columns * flagWidth) / (columns + 1);
        gapY = (canvasHeight - rows * flagHeight) / (rows + 1);
        if (langKeys == null) {
            // lang.dat holds three blocks of equal length: keys, then names, then sample texts;
            // twelve lines give four languages, with keys at 0 to 3, names at 4 to 7 and samples
            // at 8 to 11.
            String[] data = StringTable.loadList("/lang.dat");
            int size = data.length / 3;
            langKeys = new String[size];
            langNames = new String[size];
            langSamples = new String[size];
            System.arraycopy(data, 0, langKeys, 0, size);
            System.arraycopy(data, size, langNames, 0, size);
            System.arraycopy(data, size * 2, langSamples, 0, size);

            int maxWidth = 0;
            for (int i = 0; i < size; i++) {
                int width = font.stringWidth(langNames[i]);
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
            langMaxWidth = ((canvasWidth - maxWidth - flagWidth - 4) >> 1);
        }
        items = langNames;
        if (isRoot) {
            splashBg = new ImageRegion("splash_bg", false);
        }

        setButton((byte) 0, true);

        animState = 0;
        this.menuType = 3;
        // Vertical gap that spreads all flags evenly over the screen; 320 pixels high with five
        // 20-pixel flags gives (320 - 100) / 6 = 36, and itemHeight below becomes 56.
        int panelY = (canvasHeight
                - (flagHeight * flagIcons.length))
                / (flagIcons.length + 1);
        this.panelY = panelY;
        // Every language is drawn at once, one bar per flag.
        itemOffsets = new int[visibleItems = flagIcons.length];

        // calculate the maximum width of the items
        for (int i = 0; i < items.length; i++) {
            int width = font.stringWidth(items[i]);
            if (width > itemWidth) {
                itemWidth = width;
            }
        }
        // Room for the flag and a 4-pixel gap before the name.
        itemWidth += 4 + flagWidth;

        // calculate how many border tiles needed for our items
        int tileWidth = menuBarTiles[0].getWidth();
        tileCount = itemWidth / tileWidth;
        if (itemWidth % tileWidth != 0) {
            tileCount++;
        }
        // adjust the item width according to the border draw
        itemWidth = tileCount * tileWidth;

        // calculate the panel x position and the middle position
        panelX = (canvasWidth - itemWidth) / 2;

        // calculate the item height
        itemHeight = flagHeight + panelY;
        textBaseline = (menuBarTiles[0].getHeight() - font.getBaselinePosition()) / 2;

        // panel slide speed and slide animation steps
        scrollSpeed = (itemWidth + panelX) / 3;
        scrollStep = itemHeight / 3;

        // compute the start position for each item
        for (int i = 0; i < visibleItems; i++) {
            itemOffsets[i] = -itemWidth - panelX - 40 * i;
        }

        itemChecked = new boolean[items.length];
        textColor = 0xffffff;
        pulseDown = false;
    }

    /**
     * A non-null previous screen enables back, which update uses to return to that screen and
     * displayable.
     */
    public void init(Screen previousScreen, Displayable previousDisplayable, GameScreen returnGameScreen) {
        this.previousScreen = previousScreen;
        this.previousDisplayable = previousDisplayable;
        this.returnScreen = returnGameScreen;
        if (previousScreen != null) {
            this.actionEnabled[1] = true;
        }
    }

    /**
     * Draws the return screen's frame into the back buffer, shades every other row with horizontal
     * lines, clears closing and shows the app, so the next paint redraws over this image.
     */
    public void setShown(boolean shown) {
        Graphics temp = backBuffer.getGraphics();

        if (returnScreen != null) {
            returnScreen.paint(temp);
        }

        // draw every other line over the background
        temp.setColor(0x5050ff);
        boolean b = true;
        for (int i = 0; i < canvasHeight; i++) {
            if (b) {
                temp.fillRect(0, i, canvasWidth, 1);
            }
            b = !b;
        }
        closing = false;
        needsRedraw = true;
        canvas.switchDisplay(canvas);
    }

    public void update() throws Exception {
        // don't do anything unless the form is in the foreground
        if (!canvas.isShown()) {
            return;
        }
        frameTime += 50;
        // The message flag is set and a repaint requested before the switch, so paint shows the
        // message while the next screen loads; with no return screen a new GameScreen is built,
        // otherwise the current level is reloaded on it, and the reference is dropped afterward.
        if (closing) {
            showingMessage = true;
            canvas.repaintScreen();
            if (returnScreen == null) {
                canvas.show(new GameScreen((byte) 0));
            } else {
                returnScreen.loadLevel(GameScreen.levelIndex);
                canvas.show(returnScreen);
                returnScreen.startLevel();
                returnScreen = null;
            }
            showingMessage = false;
            closing = false;
            return;
        }

        // Moves scrollOffset toward zero by scrollStep and clamps it, so itemHeight 30 goes 30,
        // 20, 10, 0.
        if (scrollOffset > 0) {
            scrollOffset -= scrollStep;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        } else if (scrollOffset < 0) {
            scrollOffset += scrollStep;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }

        // if we are entering the menu
        if (animState == 0) {
            for (int i = 0; i < itemOffsets.length; i++) {
                itemOffsets[i] += scrollSpeed;
                if (itemOffsets[i] >= 0) {
                    itemOffsets[i] = 0;
                }
            }
            if (itemOffsets[itemOffsets.length - 1] == 0) {
                animState = 3;
            }
            needsRedraw = true;
        } // if we are scrolling down
        else if (animState == 2) {
            // if we are done scrolling
            if (scrollOffset == 0) {
                animState = 3;
                textColor = 0xffffff;
                pulseDown = false;
                keyState = 0;
            }
            slideOffset -= scrollSpeed;
            if (slideFrames > 0) {
                slideFrames--;
            }
            needsRedraw = true;
        } // if we are scrolling up
        else if (animState == 1) {
            // if we are done scrolling
            if (scrollOffset == 0) {
                animState = 3;
                textColor = 0xffffff;
                pulseDown = false;
                keyState = 0;
            }
            slideOffset += scrollSpeed;
            if (slideFrames > 0) {
                slideFrames--;
            }
            needsRedraw = true;
        } else {
            // animate the selection clamps
            if (flashTimer > 0) {
                flashTimer--;
                needsRedraw = true;
            }

            // animate the pulsing text
            if (pulseDown) {
                textColor += pulseStep;
                if (textColor >= 0xffffff) {
                    pulseDown = false;
                }
                needsRedraw = true;
            } else {
                textColor -= pulseStep;
                if (textColor < 0x505050) {
                    pulseDown = true;
                }
                needsRedraw = true;
            }

            // if the down key is pressed
            if (canvas.testFlags(keyState, 2)) {
                if (menuType == 1) {
                    if (cursor + visibleRows < items.length) {
                        cursor++;
                    }
                } else {
                    cursor++;
                    if (cursor >= items.length) {
                        cursor -= items.length;
                    }
                    flashTimer = 5;
                    // Only list mode plays the scroll; the language picker just flashes the clamps
                    // and restarts the pulse.
                    if (menuType == 0) {
                        animState = 2;
                        scrollOffset = itemHeight;
                        slideOffset = 0;
                        slideFrames = 3;
                        lastTime = frameTime;
                    } else {
                        textColor = 0xffffff;
                        pulseDown = false;
                    }
                }
                // Clearing the handled bit makes one press move the cursor only once.
                keyState = canvas.clearFlags(keyState, (short) 2);
                needsRedraw = true;
            } // if the up key is pressed
            else if (canvas.testFlags(keyState, 1)) {
                if (menuType == 1) {
                    if (cursor > 0) {
                        cursor--;
                    }
                } else {
                    cursor--;
                    if (cursor < 0) {
                        cursor += items.length;
                    }
                    flashTimer = 5;
                    if (menuType == 0) {
                        animState = 1;
                        scrollOffset = -itemHeight;
                        slideOffset = 0;
                        slideFrames = 3;
                        lastTime = frameTime;
                    } else {
                        textColor = 0xffffff;
                        pulseDown = false;
                    }
                }
                keyState = canvas.clearFlags(keyState, (short) 1);
                needsRedraw = true;
            } else if (canvas.testFlags(keyState, 16)
                    || canvas.testFlags(keyState, 256)) {
                if (actionEnabled[0] && listener != null) {
                    listener.onSelect(this, cursor, items[cursor], (byte) 0);
                }
                keyState = 0;
                needsRedraw = true;
                return;
            } else if (canvas.testFlags(keyState, 512)) {
                if (actionEnabled[1]) {
                    if (listener != null) {
                        listener.onSelect(this, cursor, null, (byte) 1);
                    }
                    if (previousScreen != null) {
                        canvas.show(previousScreen);
                        canvas.switchDisplay(previousDisplayable);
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
        // don't do anything unless needed
        if (!needsRedraw) {
            return;
        }
        // The background is the splash image if one is loaded, else the back buffer, else black.
        if (splashBg != null) {
            splashBg.draw(g, 0, 0);
        } else if (backBuffer != null) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
        }

        if (showingMessage) {
            Font f = boldFont;
            g.setClip(0, 0, canvasWidth, canvasHeight);
            drawShadowedText(g, StringTable.get(44),
                    GameCanvas.centerX, (canvasHeight - f.getHeight()) / 2,
                    Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // The language picker fills the screen with flags, so the logo is left out there.
        if (menuType != 3 && logoImage != null) {
            logoImage.draw(g, (canvasWidth - logoImage.width) / 2, 2);
        }

        // draw the item
        g.setFont(font);

        // Text mode: a filled panel, then border tiles, with frame 4 on top, 5 at the bottom, 7 on
        // the left, 6 on the right and 0 to 3 at the corners.
        if (menuType == 1) {
            // draw the background
            int pWidth = panelBorder.getWidth();
            int pHeight = panelBorder.getHeight();

            g.setColor(132, 0, 10);
            g.fillRect(3, textTop + 3,
                    canvasWidth - 6, canvasHeight - textTop - 6);

            int tileX = pWidth;
            int tileY = textTop + canvasHeight - textTop - pHeight;

            // Counts are rounded up so the edges are fully covered; the corners drawn afterward
            // cover any overrun.
            int numTopTiles = ((canvasWidth - (pWidth << 1)) / pWidth);
            int numLeftTiles = (textHeight / pHeight);

            if (((canvasWidth - (pWidth << 1)) % pWidth) > 0) {
                numTopTiles++;
            }
            if ((textHeight % pHeight) > 0) {
                numLeftTiles++;
            }

            for (int i = 0; i < numTopTiles; i++) {
                panelBorder.setFrame(4);
                panelBorder.draw(g, tileX, textTop);
                panelBorder.setFrame(5);
                panelBorder.draw(g, tileX, tileY);
                tileX += pWidth;
            }

            tileX = 0;
            tileY = textTop + pHeight;
            int tileY1 = textTop + pHeight;
            int x = canvasWidth - pWidth;
            for (int i = 0; i < numLeftTiles; i++) {
                panelBorder.setFrame(7);
                panelBorder.draw(g, tileX, tileY);
                panelBorder.setFrame(6);
                panelBorder.draw(g, x, tileY1);
                tileY += pHeight;
                tileY1 += pHeight;
            }

            panelBorder.setFrame(0);
            panelBorder.draw(g, 0, textTop);
            panelBorder.setFrame(1);
            panelBorder.draw(g, canvasWidth - pWidth, textTop);

            tileY = canvasHeight - pHeight;
            panelBorder.setFrame(2);
            panelBorder.draw(g, 0, tileY);
            panelBorder.setFrame(3);
            panelBorder.draw(g, canvasWidth - pWidth, tileY);

            g.setColor(0xffffff);

            int y = textTop + panelBorder.getHeight() + lineSpacing + 5;

            int end = cursor + visibleRows;
            if (end > items.length) {
                end = items.length;
            }
            for (int i = cursor; i < end; i++) {
                drawLabel(g, items[i],
                        canvasWidth >> 1, y,
                        Graphics.TOP | Graphics.HCENTER);
                y += font.getBaselinePosition() + lineSpacing;
            }
            g.setColor(0xffffff);
            // Scroll bar: a 4-pixel track beside the right border; the thumb starts at cursor *
            // textHeight / max and is textHeight * visibleRows / max long, where max is at least
            // visibleRows. With 28 lines, 14 rows, textHeight 200 and cursor 7, the thumb starts
            // at 50 and is 100 long.
            x = canvasWidth - pWidth + 4;
            y = textTop + pWidth;
            g.fillRect(x, y, 4, textHeight);

            g.setColor(132, 0, 10);
            int max = items.length;
            if (items.length < visibleRows) {
                max = visibleRows;
            }
            int range = (cursor * textHeight / max);
            max = textHeight * visibleRows / max;
            if (cursor + visibleRows >= items.length) {
            }
            g.fillRect(x, y + range, 4, max);
            g.setColor(0x808080);
            g.drawRect(x, y, 4, textHeight);
            g.setFont(titleFont);
            drawShadowedText(g, title,
                    canvasWidth >> 1, 5 + textTop,
                    Graphics.TOP | Graphics.HCENTER);
        } else {
            // draw items
            int startY = panelY, index = 0;
            if (centered) {
                index = 0;
            } else {
                index = cursor - visibleItems / 2;
            }
            for (int i = 0; i < visibleItems; i++) {
                int pX = itemOffsets[i];
                int pY = scrollOffset;
                int cur = i + index;
                int frame = 1;

                cur = wrapIndex(cur);

                // Tile 0, the full and pulsing bar, appears only when idle.
                if (animState == 3 && cur == cursor) {
                    frame = 0; // draw as selected
                }

                // if we are scrolling
                if (slideFrames > 0) {
                    // if we are scrolling up
                    if ((animState == 1 && i == 0)
                            // if we are scrolling down
                            || (animState == 2
                            && i == visibleItems - 1)) {
                        // blend the last/first item
                        frame = slideFrames;
                    }
                }
                drawItem(g, items[cur], panelX + pX, startY + pY, frame, cur);

                // The flag is vertically centered on the bar tile at the bar's left end, and the
                // chosen one gets an outline in the pulsing color.
                if (menuType == 3) {
                    int y = startY + ((menuBarTiles[0].getHeight() - flagHeight) / 2);
                    flagIcons[cur].draw(g, panelX + 1 + pX, y);
                    if (cur == cursor) {
                        g.setColor(textColor);
                        g.drawRect(panelX + pX, y - 1, flagWidth + 1, flagHeight + 1);
                    }
                }

                // Clamps sit just outside the end tiles of the chosen bar, pushed out by
                // flashTimer pixels.
                if (cur == cursor) {
                    int x = panelX - menuBarTiles[0].getWidth() - 5;
                    int x1 = panelX + itemWidth + menuBarTiles[0].getWidth()
                            + 5 - menuClamp.getWidth();
                    menuClamp.setFrame(0);
                    menuClamp.draw(g, x - flashTimer, startY - 1);
                    menuClamp.setFrame(1);
                    menuClamp.draw(g, x1 + flashTimer, startY - 1);
                }
                startY += itemHeight;
            }

            // if we are scrolling
            if (animState == 1) {
                if (slideFrames > 0) {
                    int cur = index + visibleItems;
                    // draw remaining blended frames
                    int frame = 4 - slideFrames;
                    cur = wrapIndex(cur);

                    // draw it below
                    drawItem(g, items[cur], panelX, startY + scrollOffset,
                            frame, cur);
                }
            } else if (animState == 2) {
                // draw remaining blended frames
                if (slideFrames > 0) {
                    int cur = index - 1;
                    int frame = 4 - slideFrames;
                    cur = wrapIndex(cur);
                    drawItem(g, items[cur],
                            panelX, panelY - itemHeight + scrollOffset,
                            frame, cur); // draw it above
                }
            }
        }
        // draw soft keys
        int margin = 12;
        // Narrow screens of 128 pixels or less keep the soft keys 1 pixel from the edges instead
        // of 12.
        if (canvasWidth <= 128) {
            margin = 1;
        }
        if (actionEnabled[0]) {
            confirmButton.draw(g, margin,
                    canvasHeight - confirmButton.height - 2);
        }
        if (actionEnabled[1]) {
            backButton.draw(g, canvasWidth - backButton.width - margin,
                    canvasHeight - backButton.height - 2);
        }
        copyrightImage.drawWithAnchor(g, (canvasWidth) >> 1,
                canvasHeight - 1,
                Graphics.BOTTOM | Graphics.HCENTER);
        // Later paint calls do nothing until something sets needsRedraw again.
        needsRedraw = false;
    }

    /**
     * Wraps only once, so it is valid for -length to 2 * length - 1; with 4 entries -1 becomes 3
     * and 5 becomes 1.
     */
    public int wrapIndex(int index) {
        if (index < 0) {
            index = items.length + index;
        } else if (index >= items.length) {
            index -= items.length;
        }
        return index;
    }

    /**
     * selected is a menu bar tile index 0 to 3, not a flag: tile 0 draws text in the pulsing color
     * and the others in a fixed dim red. The center tiles span x to x + itemWidth with the end
     * tiles just outside, and the clip from rowBorders limits how much text shows.
     */
    public void drawItem(Graphics g, String text, int x, int y, int selected, int cur) {
        Sprite menuBar = menuBarTiles[selected];
        if (selected == 0) {
            g.setColor(textColor);
        } else {
            g.setColor(0x8b4e4e);
        }

        // draw the center of the menu bar
        menuBar.setFrame(1);
        int tmpX = x;
        for (int i = 0; i < tileCount; i++) {
            menuBar.draw(g, tmpX, y);
            tmpX += menuBar.getWidth();
        }

        // draw the left end of the menu bar
        menuBar.setFrame(0);
        menuBar.draw(g, x - menuBar.getWidth(), y);

        // draw the right end of the menu bar
        menuBar.setFrame(2);
        menuBar.draw(g, x + itemWidth, y);

        // set the clipping rectangle
        g.setClip(x, y + ((15 - rowBorders[selected]) >> 1), itemWidth, rowBorders[selected]);

        // if we are trying to display a language form
        if (menuType == 3) {
            drawLabel(g, text,
                    x + flagWidth + 6, y + textBaseline,
                    Graphics.TOP | Graphics.LEFT);
        } // if the item is checkable
        else if (itemChecked[cur]) {
            drawLabel(g, text,
                    x + checkbox.getWidth() + 6, y + textBaseline,
                    Graphics.TOP | Graphics.LEFT);
            // if it is ticked
            if (itemState[cur]) {
                checkbox.drawFrame(g,
                        x, y + ((menuBarTiles[0].getHeight() - checkbox.getHeight()) / 2), 0);
            } else {
                checkbox.drawFrame(g,
                        x, y + ((menuBarTiles[0].getHeight() - checkbox.getHeight()) / 2), 1);
            }
        } else {
            drawLabel(g, text,
                    x + (itemWidth >> 1), y + textBaseline,
                    Graphics.TOP | Graphics.HCENTER);
        }

        // reset the clipping rectangle
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Drops the shared art, so the next loadAssets call loads it again, then releases the linked
     * screens and drops the references to them.
     */
    public void releaseResources() {
        logoImage = null;
        backBuffer = null;
        backButton = null;
        confirmButton = null;
        checkbox = null;
        splashBg = null;
        copyrightImage = null;
        flagIcons = null;
        menuBarTiles = null;
        menuClamp = null;
        panelBorder = null;
        if (previousScreen != null) {
            previousScreen.releaseResources();
        }
        if (previousScreen != returnScreen
                && returnScreen != null) {
            returnScreen.releaseResources();
            returnScreen = null;
        }
        previousScreen = null;
    }

    /**
     * Only a select (action 0) of a language other than currentLang acts: its key is saved under
     * "lang", then either applied at once, showing the message while resources reload, or shown as
     * sample text in a new dialog whose back leads to this one's previous screen. Exceptions are
     * caught, so a failed save still lets the switch go on.
     */
    public void onSelect(Dialog activeMenu, int index, String text, byte action) {
        try {
            // if the action is a command
            if (action == 0 && currentLang != index) {
                try {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(os);
                    dos.writeUTF(langKeys[index]);
                    canvas.saveRecord("lang", os.toByteArray());
                } catch (Exception e) {
                }
                if (isRoot) {
                    currentLang = index;
                    GameCanvas.language = langKeys[index];
                    StringTable.load(langKeys[index] + ".dat");
                    activeMenu.showingMessage = true;
                    canvas.repaintScreen();
                    canvas.loadGame();
                    activeMenu.showingMessage = false;
                } else {
                    Dialog textForm = new Dialog();
                    textForm.init(previousScreen,
                            previousDisplayable, null);
                    textForm.init(null, "", langSamples[index]);
                    canvas.show(textForm);
                }
            }
        } catch (Exception e) {
        }
    }

    {
        // Runs before any setup call and puts the first bar just below mid-screen; initLanguage
        // replaces this value.
        panelY = (canvasHeight / 2) + 5;
    }
}
