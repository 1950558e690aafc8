/*
 * Runs the game's main screen as a state machine: update() advances timeTicks by 50 ms per call
 * and steps whichever gameState is active, and paint() draws the matching picture. The states
 * cover the splash, the intro and ending text pages, the level title, the ready countdown,
 * scrolling play, the level-end cutscene, the death delay and game over. loadLevel reads a map
 * resource into the tile grid, the object definitions, a spawn list ordered by x and the section
 * checkpoints; spawnObjects then creates enemies as scrollX brings them into view. Actors join and
 * leave through spawnQueue and removeQueue, which update() merges into objects only after every
 * object has updated. Static fields hold run-wide progress such as score, lives, weapon levels and
 * the unlocked level; resetGame clears them, and the record helpers at the end persist the options
 * and the unlocked level.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Screen
{

    /**
     * Names indexed by stage: entry 0 is the name of level 0 alone, and entries 1 to 3 name the
     * stages of three levels each (see getLevelName).
     */
    public static final String[] levelNames = {StringTable.get(22), StringTable.get(23), StringTable.get(24), StringTable.get(25)};
    public static final int reducedViewHeight = GameCanvas.gameHeight - 14;
    public Sprite sprites[];
    public static final byte stageTileKinds[] = {
        0, 13, 14, 15
    };
    /**
     * Fill colour set before tiles are drawn, indexed by stageIndex.
     */
    public static final int stageColors[] = {
        0xff000000, 0xff3d2b21, 0xff212121, 0xff000000
    };
    /**
     * Per stage, tile indexes at or above this limit count as passable, and getTileAt reports them
     * as -1.
     */
    public static final byte tileSolidLimits[] = {
        0, 12, 13, 12
    };
    public static final String tileNames[] = {
        "", "tile0", "tile1", "tile2"
    };
    /**
     * Prefix of the two background tile images per stage, loaded as prefix_0 and prefix_1; stage 0
     * has no entry in use because it draws the starfield instead.
     */
    public static final String bgNames[] = {
        "", "bglevel0", "bglevel1", "bglevel2"
    };
    /**
     * Music ids indexed by stageIndex, started when play begins or resumes after a death.
     */
    public static final int stageMusicIds[] = {
        8, 9, 10, 11
    };
    /**
     * Stage whose assets are loaded: 0 for level 0, otherwise 1 to 3. It starts at -1 so the first
     * loadLevel always loads stage assets.
     */
    public byte stageIndex;
    /**
     * Draw pass for each entry of tileImages: 0 draws before the front objects, 1 draws over them.
     * Only stage 3 marks any tiles (13 and 14) as pass 1.
     */
    public static byte tileFlags[];
    public short viewWidth;
    public short viewHeight;
    /**
     * Pixel offsets added to where drawTiles places the grid; nothing in this class sets them, so
     * they stay 0 here.
     */
    public short tileOriginX;
    public short tileOriginY;
    public short mapPixelWidth;
    public short mapPixelHeight;
    public short mapCols;
    public short mapRows;
    /**
     * Left edge of the view in map pixels; update() adds scrollSpeed to it on each tick while
     * scrolling is set.
     */
    public short scrollX;
    /**
     * Vertical draw offset for the world, 0 or negative, or a positive centring offset when the
     * map is shorter than the screen; recomputed at the end of each update.
     */
    public short cameraY;
    public short scrollSpeed;
    public short frameCounter;
    private Font smallFont;
    private Font mediumFont;
    public ImageFrame splashSpaceship;
    public ImageFrame baseLogo;
    public ImageFrame arrowSprite;
    public Sprite splashFlame;
    public ImageFrame cutsceneImage;
    public ImageFrame lifeIcon;
    public ImageFrame scoreLabel;
    public ImageFrame readyImage;
    public ImageFrame gameOverImage;
    public ImageFrame tileImages[];
    public ImageFrame commonTiles[];
    /**
     * Set whenever the score changes; paint also forces it true before drawing the HUD in the
     * default states.
     */
    public static boolean needsRedraw = true;
    public Random random;
    /**
     * States used here: 0 play, 1 game over, 3 splash, 4 level title, 5 level end, 6 delay after a
     * death, 7 ready countdown, 8 intro text, 9 ending text.
     */
    public byte gameState;
    public static String scoreText;
    /**
     * Game time in milliseconds; it advances only while the canvas is shown and no synthetic key
     * is pending.
     */
    public long timeTicks;
    /**
     * All live actors in draw order. Actors on layer -1 are kept at the front so paint can draw
     * them behind the tiles.
     */
    public ActorList objects;
    /**
     * Actors created or destroyed during an update wait here until every object has updated, so
     * objects is never changed while update() walks it.
     */
    public ActorList spawnQueue;
    public ActorList removeQueue;
    /**
     * scrolling moves scrollX each tick; drawWorld makes paint draw the map, the background and
     * the actors.
     */
    public boolean scrolling;
    public boolean drawWorld;
    public int idleCounter;
    /**
     * Current level, 0 to 9. Level 0 forms stage 0, and levels 1 to 9 map onto stages 1 to 3 in
     * groups of three.
     */
    public static byte levelIndex;
    /**
     * Run-wide player state kept in statics so it survives loadLevel; resetGame restores these
     * starting values.
     */
    public static int lives = 2;
    public static int weaponLevel;
    public static int sparkLevel;
    public static int weaponType;
    public static int score;
    public static int shieldEnergy = 100;
    public static int dimTextColor = 0xff808080;
    public boolean showMessage;
    public String messageText;
    public int messageDuration;
    public long messageStartTime;
    public Player player;
    /**
     * Map grid indexed [column][row] in 24-pixel cells; -1 marks an empty cell.
     */
    public byte mapTiles[][];
    public int spawnIndex;
    /**
     * Object definitions read from the map, indexed by the ids stored in spawnIds; objectData
     * holds each definition's extra bytes, sized by its subtype.
     */
    public byte objectKinds[];
    public byte objectSubtypes[];
    public byte objectData[][];
    /**
     * Spawn list in map order. spawnObjects stops at the first entry beyond the view, so entries
     * must be sorted by x.
     */
    public byte spawnIds[];
    public short spawnPositions[][];
    public byte spawnFlags[];
    /**
     * Checkpoints: [i][0] is the scroll x where section i starts and [i][1] the player's y on
     * respawn. Entry 0 starts at x 0 with the player centred vertically.
     */
    public short sectionBounds[][];
    public int sectionIndex;
    /**
     * Spawn index to rewind to when the player respawns in the current section; nextSectionSpawn
     * holds the candidate for the next section.
     */
    public int sectionStartSpawn;
    public int nextSectionSpawn;
    /**
     * True while the "press a key" prompt is drawn; update() keeps it on for 600 ms and off for
     * 300 ms while promptVisible is set.
     */
    public boolean blinkPhase;
    public boolean transitioning;
    /**
     * 0 while the logo shows on white, 1 once the splash art and prompt are up.
     */
    public byte splashStep;
    public long splashTime;
    /**
     * Ticks counted during a band wipe; 25 ticks make a full wipe in drawTransition.
     */
    public int stateFrames;
    /**
     * 0 runs the wipe that covers the screen with bands, 1 the wipe that clears them.
     */
    public int transitionPhase;
    /**
     * Level-end substep: 0 flies the player off screen, 1 runs the wipes and cutscene and waits
     * for a key.
     */
    public int stepIndex;
    public boolean promptVisible;
    public long blinkTime;
    public long stateTime;
    /**
     * Toggles the READY image during gameState 7.
     */
    public boolean blinkFlag;
    /**
     * One-frame white flash; paint clears it right after drawing it.
     */
    public boolean flashWhite;
    /**
     * When set, drawHud shows this enemy's health bar; it is cleared on death and on resetGame.
     */
    public static Enemy boss = null;
    public boolean warningShown;
    public Sprite warningSprite;
    /**
     * Scroll position at which the boss warning starts, or -1 when the level has no boss
     * definition.
     */
    public int bossTriggerX;
    public long warningTime;
    public Sprite shieldSprite;
    public ImageFrame shieldBarSprite;
    /**
     * Set by setActive(true); the next update sends a synthetic key to the canvas instead of
     * running a tick.
     */
    public boolean pendingKeyEvent;
    public String cutsceneText;
    public boolean cutsceneTextVisible;
    public boolean cutsceneActive;
    public ImageFrame topPanel;
    public ImageFrame bottomPanel;
    public static final String cheatCodes[] = {
        "1234567890", "0987654321"
    };
    /**
     * Digits typed during play, kept only while they are a prefix of some cheat code.
     */
    public StringBuffer cheatInput;
    public static boolean cheatEnabled = false;
    /**
     * Cleared once the first cheat is toggled; the high-score entry is then skipped at game over.
     */
    public static boolean scoreEligible = true;
    /**
     * Background tile grid: enough columns and rows to cover the game area plus one, so the
     * pattern repeats every bgPeriodX by bgPeriodY pixels.
     */
    public int bgTileWidth;
    public int bgTileHeight;
    public int bgColumns;
    public int bgRows;
    public int bgPeriodX;
    public int bgPeriodY;
    public Image bgImage;
    public ImageFrame bgImages[];
    public byte bgTileMap[][];
    public boolean keyPressed;
    /**
     * Colour of the text line being faded in; it rises from opaque black (0xff000000) to -1, which
     * is opaque white.
     */
    public int fadeColor;
    /**
     * Index in messageLines of the line being faded in; lines before it on the same page are drawn
     * white.
     */
    public int textIndex;
    public String messageLines[];
    public int linesPerPage;
    public int textMargin;
    public int textStartY;
    /**
     * 0 while lines fade in, 1 while a full page is held for 2 seconds.
     */
    public int pageState;
    public long pageTime;
    /**
     * Twelve stars for stage 0: position, speed, whether drawn with the line effect sprite, and
     * that sprite's current frame.
     */
    public short starPositions[][];
    public byte starSpeeds[];
    public boolean starIsLine[];
    public byte starFrames[];
    public Sprite lineEffect;
    public ImageFrame spaceBackground;
    public static final byte starFrameSequence[] = {
        0, 1, 2, 1
    };
    /**
     * Full main-menu label set; onItemSelected matches the selected label against these entries to
     * pick an action.
     */
    public static final String menuLabels[] = {
        StringTable.get(1), StringTable.get(3), StringTable.get(4), StringTable.get(5), StringTable.get(6), StringTable.get(7), StringTable.get(8), StringTable.get(9)
    };
    /**
     * Labels actually shown in the main menu, which may leave out entry 3.
     */
    public static String menuItems[];
    /**
     * Highest level listed in the level menu; only ever raised by saveUnlockedLevel and stored in
     * the settings record.
     */
    public static byte unlockedLevel = 0;
    public Command menuCommand;
    public MenuScreen levelMenu;
    public MenuScreen optionsMenu;
    /**
     * Set when an option is toggled so saveSettings writes the record only after a change.
     */
    public boolean settingsChanged;

    /**
     * Mode 3 builds only the splash screen, with no map and with drawWorld and scrolling turned
     * off. Any other mode loads the HUD art, the common sprites and levelIndex, then starts that
     * level.
     */
    public GameScreen(byte mode)
        throws Exception
    {
        stageIndex = -1;
        scrollSpeed = 2;
        frameCounter = 0;
        smallFont = Font.getFont(0, 0, 8);
        mediumFont = Font.getFont(0, 0, 0);
        objects = new ActorList(100);
        spawnQueue = new ActorList(50);
        removeQueue = new ActorList(50);
        scrolling = true;
        drawWorld = true;
        idleCounter = 0;
        showMessage = false;
        messageText = "";
        messageDuration = 1500;
        mapTiles = new byte[0][0];
        objectKinds = new byte[0];
        objectSubtypes = new byte[0];
        objectData = new byte[0][0];
        spawnIds = new byte[0];
        spawnPositions = new short[0][2];
        spawnFlags = new byte[0];
        blinkPhase = false;
        transitioning = false;
        promptVisible = false;
        blinkFlag = false;
        flashWhite = false;
        warningShown = false;
        bossTriggerX = -1;
        pendingKeyEvent = false;
        cutsceneTextVisible = false;
        cutsceneActive = false;
        cheatInput = new StringBuffer();
        fadeColor = 0;
        textIndex = 0;
        linesPerPage = 6;
        textMargin = 2;
        textStartY = 6;
        menuCommand = new Command(StringTable.get(40), 2, 1);
        random = new Random();
        // Actors reach the game through this static, so it is set before any sprite or level is
        // created.
        Actor.game = this;
        optionsMenu = new MenuScreen();
        // The first four options entries are toggles mirroring GameCanvas.options.
        optionsMenu.setItems(this, GameCanvas.menuLabels, true);
        for(byte i1 = 0; i1 < 4; i1++)
        {
            optionsMenu.itemHasOption[i1] = true;
            optionsMenu.itemChecked[i1] = GameCanvas.options[i1];
        }

        // this edition leaves out the fourth menu entry
        if(HighScoreScreen.uploadEnabled == 0)
        {
            // Copies labels 0 to 2, then label 4 onwards, so with eight labels the menu gets seven
            // items and entry 3 is dropped.
            menuItems = new String[menuLabels.length - 1];
            System.arraycopy(menuLabels, 0, menuItems, 0, 3);
            System.arraycopy(menuLabels, 4, menuItems, 3, menuLabels.length - 4);
        } else
        {
            menuItems = menuLabels;
        }
        // One slot per sprite id; loadSprite fills slots lazily and loadLevel clears the
        // stage-specific ones.
        sprites = new Sprite[47];
        GameCanvas.openPack("/res2.pak");
        if(mode == 3)
        {
            gameState = 3;
            baseLogo = new ImageFrame("base_logo", false);
            // The splash background is shared with MenuScreen and loaded only once; if loading
            // fails, paint falls back to a black fill.
            if(MenuScreen.splashBackground == null)
                try
                {
                    MenuScreen.splashBackground = new ImageFrame("splash_bg", false);
                }
                catch(Exception ex) { }
            splashSpaceship = new ImageFrame("splash_spaceship", false);
            splashFlame = new Sprite("splash_flame", false);
            drawWorld = false;
            scrolling = false;
        } else
        {
            // In-game mode drops the shared splash background so its memory can be reclaimed.
            MenuScreen.splashBackground = null;
            commonTiles = new ImageFrame[4];
            for(byte i1 = 0; i1 < 4; i1++)
                commonTiles[i1] = new ImageFrame("common_tiles_" + i1, false);

            gameOverImage = new ImageFrame("gameover", true);
            lifeIcon = new ImageFrame("life", false);
            readyImage = new ImageFrame("ready", true);
            scoreLabel = new ImageFrame("score", true);
            shieldSprite = new Sprite("shield", false);
            shieldBarSprite = new ImageFrame("shield_bar", false);
            warningSprite = new Sprite("warning", true);
            arrowSprite = new ImageFrame("arrow", false);
            topPanel = new ImageFrame("top_panel", false);
            bottomPanel = new ImageFrame("bottom_panel", false);
            GameCanvas.openPack("/res1.pak");
            // Loads every common sprite once; later stage changes do not touch these slots.
            for(byte i1 = 0; i1 < Actor.commonSprites.length; i1++)
                loadSprite(Actor.commonSprites[i1]);

            viewWidth = (short)GameCanvas.gameWidth;
            viewHeight = (short)GameCanvas.gameHeight;
            // addScore(0) rebuilds scoreText from the current score without changing it.
            addScore(0);
            loadLevel(levelIndex);
            startLevel();
        }
    }

    /**
     * Any key while the prompt is showing sets keyPressed, which update() consumes. During play,
     * key minus 48 (the code of '0') is appended, so digit keys add 0 to 9.
     */
    public void handleKeyCode(int key, int action)
    {
        if(promptVisible)
            keyPressed = true;
        if(gameState == 0)
        {
            // digits typed during play are matched against the cheat codes
            int j = 0;
            // Example: after "123" the buffer is still a prefix of the first code, so j becomes 1
            // and the buffer is kept; a digit that breaks every prefix leaves j at 0 and the
            // buffer is reset.
            cheatInput.append(key - 48);
            String obj = cheatInput.toString();
            for(int i = 0; i < cheatCodes.length; i++)
                if(obj.equals(cheatCodes[i]))
                {
                    // A full match of the first code toggles the cheat flag and permanently clears
                    // scoreEligible for this run; a full match of the second code unlocks up to
                    // level 9. After a full match j stays 0, so the buffer starts over.
                    if(i == 0)
                    {
                        cheatEnabled = !cheatEnabled;
                        scoreEligible = false;
                        continue;
                    }
                    if(i == 1)
                        unlockedLevel = 9;
                } else
                if(cheatCodes[i].startsWith(obj))
                    j = 1;

            if(j == 0)
                cheatInput = new StringBuffer();
        }
    }

    /**
     * Called when the screen is shown or hidden; on showing, the next update sends a synthetic key
     * instead of advancing time.
     */
    public void setActive(boolean active)
    {
        keyPressed = false;
        if(active)
            pendingKeyEvent = true;
    }

    /**
     * Loads the stage's two background tiles and builds a randomly filled grid of them. Example:
     * width 240 with 64-pixel tiles gives 240/64+1 = 4 columns, plus one for the 48-pixel
     * remainder, so 5 columns and bgPeriodX = 320.
     */
    public void loadBackground()
        throws Exception
    {
        bgImages = new ImageFrame[2];
        for(int i = 0; i < bgImages.length; i++)
            bgImages[i] = new ImageFrame(bgNames[stageIndex] + "_" + i, false);

        bgTileWidth = bgImages[0].width;
        bgTileHeight = bgImages[0].height;
        bgColumns = GameCanvas.gameWidth / bgTileWidth + 1;
        bgRows = GameCanvas.gameHeight / bgTileHeight + 1;
        if(GameCanvas.gameWidth % bgTileWidth != 0)
            bgColumns++;
        if(GameCanvas.gameHeight % bgTileHeight != 0)
            bgRows++;
        bgPeriodX = bgColumns * bgTileWidth;
        bgPeriodY = bgRows * bgTileHeight;
        bgTileMap = new byte[bgColumns][bgRows];
        int k = 0;
        int j = 0;
        for(int l = 0; l < bgColumns; l++)
        {
            int i1 = 0;
            for(int j1 = 0; j1 < bgRows; j1++)
            {
                // Each cell picks one of the two images at random, so the pattern differs on every
                // stage load.
                bgTileMap[l][j1] = (byte)(Math.abs(random.nextInt()) % bgImages.length);
                i1 += bgTileHeight;
            }

            k += bgTileWidth;
        }

    }

    /**
     * Level 0 returns levelNames[0] alone. Level 5 gives stage (4/3)+1 = 2 and part (4%3)+1 = 2,
     * so the result is levelNames[2] + " - 2".
     */
    public static String getLevelName(int level)
    {
        if(level == 0)
            return levelNames[0];
        else
        {
            return levelNames[(level - 1) / 3 + 1] + " - " + ((level - 1) % 3 + 1);
        }
    }

    /**
     * Restores the run-wide statics to their starting values and rebuilds scoreText.
     */
    public static void resetGame()
    {
        boss = null;
        scoreEligible = true;
        cheatEnabled = false;
        levelIndex = 0;
        lives = 2;
        score = 0;
        weaponLevel = 0;
        weaponType = 0;
        sparkLevel = 0;
        shieldEnergy = 100;
        dimTextColor = 0xff808080;
        addScore(0);
    }

    /**
     * Starts the blink in its visible phase and drops any earlier key press, so the prompt needs a
     * fresh key.
     */
    public void setPromptVisible(boolean visible)
    {
        keyPressed = false;
        promptVisible = visible;
        blinkPhase = promptVisible;
        blinkTime = timeTicks;
    }

    public Sprite getSprite(byte id)
    {
        return sprites[id];
    }

    /**
     * Loads a sprite only when its slot is empty, so repeated calls are cheap.
     */
    public void loadSprite(byte id)
        throws Exception
    {
        byte _id = id;
        if(sprites[_id] == null)
            sprites[_id] = new Sprite(Actor.spriteNames[_id], false);
    }

    /**
     * Clears every actor list and rewinds the scroll, section and spawn counters, reloads stage
     * art only when the stage changes, then parses the map resource and spawns what is visible at
     * x 0. Example: level 4 gives stage (3/3)+1 = 2.
     */
    public void loadLevel(int levelId)
        throws Exception
    {
        Actor.effects.clear();
        objects.clear();
        removeQueue.clear();
        spawnQueue.clear();
        sectionIndex = 0;
        sectionStartSpawn = 0;
        nextSectionSpawn = 0;
        spawnIndex = 0;
        scrollX = 0;
        cameraY = 0;
        byte stage = 0;
        if(levelId > 0)
            stage = (byte)((levelId - 1) / 3 + 1);
        // On a stage change, every stage-specific sprite slot of every stage is cleared and gc is
        // requested before the new stage's sprites are loaded.
        if(stageIndex != stage)
        {
            stageIndex = stage;
            starPositions = (short[][])null;
            starSpeeds = null;
            tileImages = null;
            bgImages = null;
            bgImage = null;
            lineEffect = null;
            spaceBackground = null;
            short i;
            for(i = 0; i < Actor.stageSprites.length; i++)
            {
                for(short j = 0; j < Actor.stageSprites[i].length; j++)
                    sprites[Actor.stageSprites[i][j]] = null;

            }

            System.gc();
            GameCanvas.openPack("/res1.pak");
            for(i = 0; i < Actor.stageSprites[stage].length; i++)
                loadSprite(Actor.stageSprites[stage][i]);

            if(stage != 0)
            {
                GameCanvas.openPack("/res2.pak");
                loadBackground();
                // Tile images are the stage's frames followed by the four common tiles, so map
                // indexes past the stage frames select common tiles.
                ImageFrame frames[] = (new Sprite("tile" + (stage - 1), false)).frames;
                tileImages = new ImageFrame[frames.length + commonTiles.length];
                System.arraycopy(frames, 0, tileImages, 0, frames.length);
                System.arraycopy(commonTiles, 0, tileImages, frames.length, commonTiles.length);
                Object obj = null;
                // New flags default to pass 0; only stage 3 moves tiles 13 and 14 to the
                // foreground pass.
                tileFlags = new byte[tileImages.length];
                if(stage == 3)
                {
                    tileFlags[13] = 1;
                    tileFlags[14] = 1;
                }
            }
        }
        // Stage 0 rebuilds its star field on every level load, including after the stage's assets
        // were kept.
        if(stageIndex == 0)
            initStars();
        GameCanvas.openPack("/res0.pak");
        mapTiles = (byte[][])null;
        // Map layout: column and row counts as ints, then the cells column by column, then object
        // definitions (kind, subtype, one skipped byte, data sized by Enemy.dataSizes[subtype]),
        // then spawns (id, x, y, flag), then sections (skipped byte, x, y).
        DataInputStream dis = new DataInputStream(GameCanvas.openResource(levelId + ".map"));
        GameCanvas.onExit();
        mapCols = (short)dis.readInt();
        mapRows = (short)dis.readInt();
        mapTiles = new byte[mapCols][mapRows];
        for(short col = 0; col < mapCols; col++)
        {
            for(short row = 0; row < mapRows; row++)
                mapTiles[col][row] = dis.readByte();

        }

        // Cells are 24 pixels square, the same size getTileAt divides by.
        mapPixelWidth = (short)(mapCols * 24);
        mapPixelHeight = (short)(mapRows * 24);
        bossTriggerX = -1;
        short bossObject = -1;
        int objectCount = dis.readInt();
        objectKinds = new byte[objectCount];
        objectSubtypes = new byte[objectCount];
        objectData = new byte[objectCount][];
        for(short m = 0; m < objectCount; m++)
        {
            objectKinds[m] = dis.readByte();
            objectSubtypes[m] = dis.readByte();
            // The last definition with subtype 3 or more is treated as the boss for the warning
            // trigger.
            if(objectSubtypes[m] >= 3)
                bossObject = m;
            dis.readByte();
            objectData[m] = new byte[Enemy.dataSizes[objectSubtypes[m]]];
            dis.readFully(objectData[m]);
        }

        objectCount = dis.readInt();
        spawnIds = new byte[objectCount];
        spawnPositions = new short[objectCount][2];
        spawnFlags = new byte[objectCount];
        for(short n = 0; n < objectCount; n++)
        {
            spawnIds[n] = dis.readByte();
            spawnPositions[n][0] = dis.readShort();
            spawnPositions[n][1] = dis.readShort();
            // Stage 0 rescales map y into screen height. Example: y 240 on a 480-pixel map with a
            // 200-pixel screen becomes 100. mapPixelHeight is still the map's own height at this
            // point.
            if(stageIndex == 0)
                spawnPositions[n][1] = (short)(spawnPositions[n][1] * GameCanvas.gameHeight / mapPixelHeight);
            // the warning is shown 100 pixels before the boss appears
            if(spawnIds[n] == bossObject)
                bossTriggerX = spawnPositions[n][0] - 100;
            spawnFlags[n] = dis.readByte();
        }

        player = new Player((byte)0, 0, 0);
        // One more entry than stored, because entry 0 is the implied start of the level.
        int sectionCount = dis.readInt() + 1;
        sectionBounds = new short[sectionCount][2];
        sectionBounds[0][0] = 0;
        for(short id1 = 1; id1 < sectionCount; id1++)
        {
            dis.readByte();
            sectionBounds[id1][0] = dis.readShort();
            sectionBounds[id1][1] = dis.readShort();
            if(stageIndex == 0)
                sectionBounds[id1][1] = (short)(sectionBounds[id1][1] * GameCanvas.gameHeight / mapPixelHeight);
        }

        dis.close();
        // In stage 0 the world is exactly one screen high, so the camera stays at 0 and the player
        // centres on the screen.
        if(stageIndex == 0)
            mapPixelHeight = (short)GameCanvas.gameHeight;
        // Start y centres the player vertically. Example: map height 192 with a 24-pixel player
        // gives 84.
        sectionBounds[0][1] = (short)((mapPixelHeight - player.height()) / 2);
        player.setPosition(sectionBounds[0][0], sectionBounds[0][1]);
        spawnObjects();
        // Actors stay inactive until the ready countdown in gameState 7 ends and sets this back to
        // true.
        Actor.active = false;
        stateFrames = 0;
    }

    /**
     * Level 0 opens with the intro text in state 8, wrapped to the screen width less both margins,
     * with its first line fading in from black. Other levels show their name in state 4 with the
     * world revealed by a phase 1 wipe and scrollSpeed at 0 until the ready countdown ends.
     */
    public void startLevel()
    {
        if(levelIndex == 0)
        {
            gameState = 8;
            messageLines = wrapText(StringTable.get(20), GameCanvas.gameWidth - textMargin * 2, smallFont);
            transitioning = true;
            showMessage = false;
            transitionPhase = 0;
            textIndex = 0;
            fadeColor = 0xff000000;
            scrolling = false;
            drawWorld = false;
            GameCanvas.playMusic(0, 0);
        } else
        {
            gameState = 4;
            transitioning = true;
            transitionPhase = 1;
            scrollSpeed = 0;
            displayMessage(getLevelName((int)levelIndex));
            scrolling = true;
            drawWorld = true;
        }
    }

    public void displayMessage(String message)
    {
        showMessage = true;
        messageText = message;
        messageStartTime = timeTicks;
    }

    /**
     * With no lives left the game goes to game over; otherwise state 6 waits 25 ticks and then
     * respawns at the current section.
     */
    public void playerDied()
    {
        GameCanvas.stopSound();
        transitioning = true;
        stateFrames = 0;
        transitionPhase = 0;
        boss = null;
        warningShown = false;
        if(lives <= 0)
            gameState = 1;
        else
            gameState = 6;
    }

    /**
     * Creates every spawn from spawnIndex onward whose x is at most scrollX + gameWidth. Example:
     * scrollX 100 on a 240-wide view spawns entries up to x 340, and the first farther entry stops
     * the loop.
     */
    public void spawnObjects()
    {
        do
        {
            if(spawnIndex >= spawnIds.length || spawnPositions[spawnIndex][0] > scrollX + GameCanvas.gameWidth)
                break;
            byte kind = spawnIds[spawnIndex];
            Enemy.spawn(objectKinds[kind], objectSubtypes[kind], spawnFlags[spawnIndex], spawnPositions[spawnIndex][0], spawnPositions[spawnIndex][1], objectData[kind]);
            spawnIndex++;
        } while(true);
    }

    public void update()
        throws Exception
    {
        // No time passes while the canvas is hidden.
        if(!Screen.canvas.isShown())
            return;
        if(pendingKeyEvent)
        {
            pendingKeyEvent = false;
            // The synthetic key replaces this tick, so timeTicks is not advanced.
            Screen.canvas.pressKey((short)256);
            return;
        }
        // one tick is 50 ms
        timeTicks += 50L;
        // Prompt blink: shown for 600 ms, hidden for 300 ms.
        if(promptVisible)
            if(blinkPhase)
            {
                if(timeTicks - blinkTime >= 600L)
                {
                    blinkPhase = false;
                    blinkTime = timeTicks;
                }
            } else
            if(timeTicks - blinkTime >= 300L)
            {
                blinkPhase = true;
                blinkTime = timeTicks;
            }
        if(warningShown)
        {
            // The warning lasts 3000 ms. Its frame advances when elapsed time is a multiple of
            // 100, which with 50 ms ticks is every second tick.
            int warningElapsed = (int)(timeTicks - warningTime);
            if(warningElapsed >= 3000)
                warningShown = false;
            else
            if(warningElapsed % 100 == 0)
                warningSprite.nextFrame();
        }
        // Game over: after a 25-tick wipe the prompt shows; a key then either offers high-score
        // entry or opens the main menu.
        if(gameState == 1)
        {
            if(transitioning)
            {
                stateFrames++;
                if(stateFrames == 25)
                {
                    setPromptVisible(true);
                    transitioning = false;
                }
            } else
            if(keyPressed || Screen.canvas.keyState != 0)
            {
                setPromptVisible(false);
                MenuScreen menu = new MenuScreen();
                menu.init(null, null, this);
                menu.setItems(this, menuItems, false);
                // The high-score service is tried only while scoreEligible is still set; if it is
                // skipped or declines, the menu is shown directly.
                if(!scoreEligible || !Screen.canvas.highScores.offerEntry(score, Screen.canvas, menu))
                    Screen.canvas.show(menu);
                return;
            }
            Screen.canvas.repaintScreen();
            return;
        }
        if(gameState == 6)
        {
            // After 25 ticks the player respawns at the current checkpoint: one life is spent,
            // shield and weapons reset, fresh actor lists are made, and spawnIndex is rewound so
            // the section's enemies come back.
            stateFrames++;
            if(stateFrames >= 25)
            {
                stateFrames = 0;
                transitionPhase = 1;
                weaponType = 0;
                lives--;
                shieldEnergy = 100;
                weaponLevel = 0;
                sparkLevel = 0;
                scrollX = sectionBounds[sectionIndex][0];
                Actor.effects = new ActorList(50);
                objects = new ActorList(100);
                removeQueue = new ActorList(40);
                spawnQueue = new ActorList(40);
                player = new Player((byte)0, 0, 0);
                player.setPosition(scrollX, sectionBounds[sectionIndex][1]);
                spawnIndex = sectionStartSpawn;
                gameState = 7;
                GameCanvas.playMusic(stageMusicIds[stageIndex], 0);
                Actor.active = false;
                scrolling = false;
                spawnObjects();
                stateTime = timeTicks;
                return;
            }
        } else
        if(gameState == 7)
        {
            // Ready countdown: after the wipe, blinkFlag toggles at elapsed 0, 400 and 800 ms, and
            // at 1200 ms play starts with actors active and scrollSpeed 2.
            if(transitioning)
            {
                stateFrames++;
                if(stateFrames >= 25)
                {
                    blinkFlag = true;
                    transitioning = false;
                    stateTime = timeTicks;
                }
            } else
            {
                int countdownElapsed = (int)(timeTicks - stateTime);
                if(countdownElapsed >= 1200)
                {
                    gameState = 0;
                    stateTime = timeTicks;
                    showMessage = false;
                    Actor.active = true;
                    scrolling = true;
                    scrollSpeed = 2;
                    player.startBlink();
                    return;
                }
                if(countdownElapsed % 400 == 0)
                    blinkFlag = !blinkFlag;
            }
        } else
        if(gameState == 8 || gameState == 9)
        {
            // A key counts only while the prompt is in its visible phase and no wipe runs. From
            // the intro (8) it goes to the level title; from the ending (9) it goes to game over.
            if(blinkPhase && !transitioning && (keyPressed || Screen.canvas.keyState != 0))
            {
                textIndex = 0;
                Screen.canvas.keyState = 0;
                if(gameState == 8)
                {
                    stateFrames = 0;
                    transitionPhase = 1;
                    transitioning = true;
                    drawWorld = true;
                    displayMessage(getLevelName((int)levelIndex));
                    gameState = 4;
                    setPromptVisible(false);
                } else
                if(gameState == 9)
                {
                    stateFrames = 0;
                    transitionPhase = 1;
                    transitioning = false;
                    keyPressed = false;
                    gameState = 1;
                }
                return;
            }
            // When a wipe finishes, phase 1 hides the prompt (and from state 8 starts play), while
            // phase 0 shows the prompt. Either way the page timer restarts.
            if(transitioning)
            {
                stateFrames++;
                if(stateFrames > 25)
                {
                    transitioning = false;
                    stateFrames = 0;
                    if(transitionPhase == 1)
                    {
                        setPromptVisible(false);
                        if(gameState == 8)
                        {
                            gameState = 0;
                            scrolling = true;
                        }
                    } else
                    {
                        setPromptVisible(true);
                    }
                    pageTime = timeTicks;
                }
            } else
            if(pageState == 0)
            {
                // a line fades in until its colour reaches white, then the next one starts
                if(fadeColor == -1)
                {
                    // On the last line of the message nothing advances; the reader must press a
                    // key. The sixth line of a page switches to the 2-second page hold instead.
                    if(textIndex < messageLines.length - 1)
                        if(textIndex % linesPerPage == linesPerPage - 1)
                        {
                            pageState = 1;
                            pageTime = timeTicks;
                        } else
                        if(timeTicks - pageTime >= 1000L)
                        {
                            textIndex++;
                            fadeColor = 0xff000000;
                        }
                } else
                {
                    // 986895 is 0x0F0F0F, so 17 ticks (850 ms) take the colour from black to
                    // white; the next line then starts after a further 1000 ms.
                    fadeColor += 986895;
                    if(fadeColor == -1)
                        pageTime = timeTicks;
                }
            } else
            if(pageState == 1 && timeTicks - pageTime >= 2000L)
            {
                pageState = 0;
                textIndex++;
                fadeColor = 0xff000000;
            }
            Screen.canvas.repaintScreen();
            return;
        } else
        if(gameState == 3)
        {
            // Splash: the logo shows for 1200 ms, a wipe covers it, then the splash art fades in
            // with music and the prompt.
            if(splashStep == 0)
            {
                if(transitioning)
                {
                    stateFrames++;
                    if(stateFrames == 25)
                    {
                        splashStep = 1;
                        stateFrames = 0;
                        transitionPhase = 1;
                        GameCanvas.playMusic(0, 0);
                    }
                } else
                if(timeTicks - splashTime >= 1200L)
                {
                    transitioning = true;
                    transitionPhase = 0;
                    splashTime = timeTicks;
                }
            } else
            if(transitioning)
            {
                stateFrames++;
                if(stateFrames == 25)
                {
                    setPromptVisible(true);
                    transitioning = false;
                }
            }
        } else
        if(gameState == 4)
        {
            // Level title: once the wipe clears, the name stays for 1000 ms, then music starts and
            // the ready countdown begins.
            if(transitioning)
            {
                stateFrames++;
                if(stateFrames >= 25)
                {
                    stateFrames = 0;
                    transitioning = false;
                    stateTime = timeTicks;
                }
            } else
            if(timeTicks - stateTime >= 1000L)
            {
                GameCanvas.playMusic(stageMusicIds[stageIndex], 0);
                gameState = 7;
                blinkFlag = true;
                showMessage = false;
                stateTime = timeTicks;
            }
        } else
        if(gameState == 5)
        {
            // Level end: scrolling speeds up by 1 every 400 ms, up to 10, until the view is near
            // the map end and the player has passed the right edge.
            if(stepIndex == 0)
            {
                if(timeTicks - stateTime >= 400L)
                {
                    if(scrollSpeed < 10)
                        scrollSpeed++;
                    stateTime = timeTicks;
                }
                if(scrollX >= mapPixelWidth - GameCanvas.centerX && ((Actor) (player)).x >= scrollX + GameCanvas.gameWidth)
                {
                    transitioning = true;
                    cutsceneTextVisible = false;
                    stateFrames = 0;
                    transitionPhase = 0;
                    stepIndex = 1;
                    cutsceneActive = false;
                }
            } else
            if(stepIndex == 1)
            {
                if(!transitioning)
                {
                    // Waiting for a key after the cutscene; the screen is still repainted so the
                    // prompt keeps blinking.
                    if(!keyPressed && Screen.canvas.keyState == 0)
                    {
                        Screen.canvas.repaintScreen();
                        return;
                    }
                    Screen.canvas.keyState = 0;
                    stepIndex = 0;
                    cutsceneText = null;
                    cutsceneImage = null;
                    cutsceneActive = false;
                    setPromptVisible(false);
                    // After level 9 the ending text runs in state 9; otherwise the level that was
                    // already loaded is started.
                    if(levelIndex == 9)
                    {
                        gameState = 9;
                        setPromptVisible(true);
                        messageLines = wrapText(StringTable.get(21), GameCanvas.gameWidth - textMargin * 2, smallFont);
                        fadeColor = 0xff000000;
                        pageState = 0;
                    } else
                    {
                        startLevel();
                    }
                    stateTime = timeTicks;
                    return;
                }
                if(transitionPhase == 0)
                {
                    stateFrames++;
                    if(stateFrames > 25)
                    {
                        GameCanvas.stopTrack(stageMusicIds[stageIndex]);
                        scrolling = false;
                        drawWorld = false;
                        transitionPhase = 1;
                        stateFrames = 0;
                        // Levels that are not last in their stage (level % 3 != 0) go straight to
                        // the next level. Levels 0, 3, 6 and 9 show a cutscene instead: level 3
                        // uses image "cutscene1" with levelNames[2] as its text, and level 9 uses
                        // a closing text.
                        if(levelIndex % 3 != 0)
                        {
                            levelIndex++;
                            saveUnlockedLevel(levelIndex);
                            loadLevel(levelIndex);
                            startLevel();
                            stepIndex = 0;
                            stateTime = timeTicks;
                            return;
                        }
                        try
                        {
                            // A missing cutscene image is allowed; paint then draws the text on a
                            // banner instead.
                            cutsceneImage = new ImageFrame("cutscene" + (levelIndex / 3), false);
                        }
                        catch(Exception exception) { }
                        cutsceneActive = true;
                        if(levelIndex == 9)
                            cutsceneText = StringTable.get(46);
                        else
                        {
                            cutsceneTextVisible = true;
                            cutsceneText = levelNames[(levelIndex + 3) / 3];
                        }
                    }
                } else
                if(transitionPhase == 1)
                {
                    stateFrames++;
                    if(stateFrames > 25)
                    {
                        transitioning = false;
                        cutsceneTextVisible = false;
                        stateFrames = 0;
                        // The next level is loaded while the cutscene is on screen; level 9 has no
                        // successor and leads to the ending text.
                        if(levelIndex != 9)
                        {
                            levelIndex++;
                            saveUnlockedLevel(levelIndex);
                            loadLevel(levelIndex);
                        }
                        setPromptVisible(true);
                        stepIndex = 1;
                    }
                    Screen.canvas.repaintScreen();
                    return;
                }
            }
        }
        if(gameState == 3)
        {
            // On the splash, a key opens the main menu once the art is fully revealed.
            if(splashStep == 1 && !transitioning && (keyPressed || Screen.canvas.keyState != 0))
            {
                MenuScreen menu = new MenuScreen();
                menu.init(this, Screen.canvas, null);
                menu.setItems(this, menuItems, false);
                Screen.canvas.show(menu);
                return;
            }
            splashFlame.nextFrame();
        } else
        if(Screen.canvas.keyState == 512)
        {
            MenuScreen menu = new MenuScreen();
            menu.init(this, Screen.canvas, this);
            menu.setItems(this, menuItems, false);
            Screen.canvas.show(menu);
            return;
        }
        if(scrolling)
        {
            scrollX += scrollSpeed;
            if(gameState == 0)
            {
                spawnObjects();
                if(player.state != 1)
                {
                    // Fires only on the tick when the view's right edge crosses bossTriggerX.
                    // Example: trigger 500, width 240, speed 2: at scrollX 260 the edge is 500 and
                    // was 498 the tick before.
                    if(bossTriggerX != -1 && scrollX + GameCanvas.gameWidth >= bossTriggerX && scrollX + GameCanvas.gameWidth - scrollSpeed < bossTriggerX)
                    {
                        warningShown = true;
                        GameCanvas.playSound(7, 2);
                        warningTime = timeTicks;
                    }
                    if(sectionIndex < sectionBounds.length - 1)
                    {
                        // The spawn index of the last tick before the next section enters the view
                        // becomes that section's respawn point once scrollX reaches it.
                        if(scrollX + GameCanvas.gameWidth < sectionBounds[sectionIndex + 1][0])
                            nextSectionSpawn = spawnIndex;
                        // Crossing a section start makes it current, and its respawn index is the
                        // spawn position recorded on the last tick before it came into view.
                        if(scrollX >= sectionBounds[sectionIndex + 1][0])
                        {
                            sectionIndex++;
                            sectionStartSpawn = nextSectionSpawn;
                        }
                    }
                    // Reaching the map end starts the level-end sequence.
                    if(scrollX + GameCanvas.gameWidth >= mapPixelWidth)
                    {
                        gameState = 5;
                        GameCanvas.playSound(4, 1);
                    }
                }
            }
        }
        if(stageIndex == 0)
            updateStars();
        // Counts are read before the loops, so actors queued during this update wait for the merge
        // below.
        int objectCount = objects.count;
        for(int i = 0; i < objectCount; i++)
            objects.get(i).update();

        int spawnCount = spawnQueue.count;
        for(int j = 0; j < spawnCount; j++)
        {
            Actor obj = spawnQueue.get(j);
            // Back-layer actors go to the front of the list, which paint relies on when it draws
            // them before the tiles.
            if(obj.layer == -1)
                objects.insert(obj, 0);
            else
                objects.add(obj);
        }

        int removeCount = removeQueue.count;
        for(int k = 0; k < removeCount; k++)
            objects.remove(removeQueue.get(k));

        removeQueue.clear();
        spawnQueue.clear();
        if(player != null)
            if(mapPixelHeight <= GameCanvas.gameHeight)
            {
                // A map shorter than the screen is centred; otherwise the camera follows the
                // player. Example: screen 200, map 288, player y 20, height 24: 100 - 20 - 12 = 68
                // is clamped to 0; the lower limit is 200 - 288 = -88.
                cameraY = (short)(GameCanvas.gameHeight - mapPixelHeight >> 1);
            } else
            {
                cameraY = (short)((GameCanvas.centerY - ((Actor) (player)).y) - player.height() / 2);
                if(cameraY > 0)
                    cameraY = 0;
                else
                if(cameraY < GameCanvas.gameHeight - mapPixelHeight)
                    cameraY = (short)(GameCanvas.gameHeight - mapPixelHeight);
            }
        // Messages expire after messageDuration ms of game time.
        if(showMessage && timeTicks - messageStartTime >= messageDuration)
            showMessage = false;
        Screen.canvas.repaintScreen();
    }

    /**
     * The background scrolls at half the map speed. A single bgImage is repeated horizontally;
     * otherwise the random tile grid is drawn, wrapping its indexes in both directions. Example:
     * scrollX 300 with 64-pixel tiles gives a half scroll of 150 and a first column at x -22.
     */
    private void drawBackground(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
        if(bgImage != null)
        {
            int offsetX = -((scrollX >> 1) % bgPeriodX);
            for(int i = 0; i < 2; i++)
            {
                g.drawImage(bgImage, offsetX, 0, 20);
                offsetX += bgPeriodX;
                if(offsetX >= GameCanvas.gameWidth)
                    break;
            }

            return;
        }
        if(bgImages != null)
        {
            int startX = -((scrollX >> 1) % bgTileWidth);
            int startY = (cameraY >> 1) % bgTileHeight;
            int bgColumnStart = ((cameraY >> 1) % bgPeriodY) / bgTileHeight;
            int bgRowStart = ((scrollX >> 1) % bgPeriodX) / bgTileWidth;
            int currentY = bgColumnStart;
            for(int i = 0; i < bgColumns; i++)
            {
                int currentX = startY;
                int bgCol = bgColumnStart;
                for(int j = 0; j < bgRows; j++)
                {
                    bgImages[bgTileMap[bgRowStart][bgCol]].draw(g, startX, currentX);
                    currentX += bgTileHeight;
                    bgCol++;
                    if(bgCol >= bgTileMap[i].length)
                        bgCol = 0;
                    if(currentX >= GameCanvas.gameHeight)
                        break;
                }

                startX += bgTileWidth;
                bgRowStart++;
                if(bgRowStart >= bgTileMap.length)
                    bgRowStart = 0;
                if(startX >= GameCanvas.gameWidth)
                    return;
            }

        }
    }

    /**
     * Draws only the visible tiles whose flag equals passType. Example: scrollX 50 with 24-pixel
     * tiles starts at column 2 drawn at x -2.
     */
    private void drawTiles(Graphics g, int passType)
    {
        int tileWidth = tileImages[0].width;
        int tileHeight = tileImages[0].height;
        if(gameState == 3)
            return;
        short startTileRow;
        short startTileCol = (short)(scrollX / tileWidth);
        startTileRow = (short)(-cameraY / tileHeight);
        if(startTileCol < 0)
            startTileCol = 0;
        if(startTileRow < 0)
            startTileRow = 0;
        short endTileCol = (short)((startTileCol + viewWidth / tileWidth) + 1);
        short endTileRow = (short)((startTileRow + viewHeight / tileHeight) + 1);
        if(endTileRow >= mapRows)
            endTileRow = (short)(mapRows - 1);
        int startX;
        if(-scrollX < 0)
            startX = (-scrollX % tileWidth + tileOriginX);
        else
            startX = -scrollX + tileOriginX;
        int startY;
        if(cameraY < 0)
            startY = cameraY % tileHeight + tileOriginY;
        else
            startY = cameraY + tileOriginY;
        g.setColor(stageColors[stageIndex]);
        for(int tileY = startTileRow; tileY <= endTileRow; tileY++)
        {
            int currentX = startX;
            for(int col = startTileCol; col <= endTileCol; col++)
            {
                int colClamp = col;
                // Columns past the map's right edge repeat its last column, so the view stays
                // filled at the end of scrolling.
                if(col >= mapCols)
                    colClamp = mapCols - 1;
                byte tileIndex = mapTiles[colClamp][tileY];
                // -1 cells are empty and are never looked up in tileFlags.
                if(tileIndex != -1 && tileFlags[tileIndex] == passType)
                    tileImages[tileIndex].draw(g, currentX, startY);
                currentX += tileWidth;
            }

            startY += tileHeight;
        }

    }

    /**
     * Draws the world into the game area below the top panel, then overlays for the current state:
     * splash, text pages, cutscene or HUD. The wipe, game over, READY, flash, warning, message,
     * prompt, cheat notice and arrow follow in that order.
     */
    public void paint(Graphics g)
    {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if(drawWorld)
        {
            g.translate(0, topPanel.height);
            g.setClip(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
            int backIndex = 0;
            int objectCount = objects.count;
            // Stage 0 draws the star field and then every actor; other stages draw the background,
            // the back-layer actors, pass 0 tiles, the remaining actors, and finally pass 1 tiles
            // over them.
            if(stageIndex == 0)
            {
                drawSpace(g);
                for(int i = 0; i < objectCount; i++)
                    objects.get(i).draw(g, -scrollX, cameraY);

            } else
            {
                drawBackground(g);
                int i = 0;
                // objects on the back layer are drawn behind the tiles
                for(i = 0; i < objectCount; i++)
                {
                    Actor obj = objects.get(i);
                    if(obj.layer != -1)
                        break;
                    obj.draw(g, -scrollX, cameraY);
                }

                drawTiles(g, 0);
                for(; i < objectCount; i++)
                    objects.get(i).draw(g, -scrollX, cameraY);

                drawTiles(g, 1);
            }
            g.translate(0, -topPanel.height);
            g.setClip(0, 0, canvasWidth, canvasHeight);
        }
        if(gameState == 3)
        {
            if(splashStep == 0)
            {
                g.setColor(0xffffffff);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                int logoY = (canvasHeight - baseLogo.height) / 2;
                baseLogo.draw(g, (canvasWidth - baseLogo.width) / 2, logoY);
            } else
            {
                if(MenuScreen.splashBackground != null)
                {
                    MenuScreen.splashBackground.draw(g, 0, 0);
                } else
                {
                    g.setColor(0);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                }
                MenuScreen.logoSprite.draw(g, (GameCanvas.gameWidth - MenuScreen.logoSprite.width) / 2, 2);
                int shipX = (canvasWidth - splashSpaceship.width) / 2;
                int shipY = canvasHeight / 3;
                // Flame placement depends on the width of the loaded spaceship image; wide images
                // are drawn from the left edge.
                if(splashSpaceship.width <= 105)
                {
                    splashFlame.draw(g, shipX + 3, shipY + 43);
                } else
                if(splashSpaceship.width >= 233)
                {
                    shipX = 0;
                    splashFlame.draw(g, shipX + 0, shipY + 52);
                } else
                {
                    splashFlame.draw(g, shipX + 0, shipY + 50);
                }
                splashSpaceship.draw(g, shipX, shipY);
                MenuScreen.copyrightSprite.drawWithAnchor(g, canvasWidth >> 1, canvasHeight - 1, 33);
            }
        } else
        if(gameState == 8 || gameState == 9)
        {
            if(!transitioning)
            {
                g.setFont(smallFont);
                g.setColor(0xff000000);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                g.setColor(0xffffffff);
                int lineStart = textIndex / linesPerPage * linesPerPage;
                int lineSpacing = canvasHeight / (linesPerPage + 1);
                int currentY = textStartY;
                int i;
                for(i = lineStart; i < textIndex; i++)
                {
                    drawLabel(g, messageLines[i], GameCanvas.centerX, currentY, 17);
                    currentY += lineSpacing;
                }

                g.setColor(fadeColor);
                drawLabel(g, messageLines[i], GameCanvas.centerX, currentY, 17);
            } else
            if(transitionPhase == 1)
                drawHud(g);
        } else
        if(gameState == 5)
        {
            if(cutsceneActive)
            {
                if(cutsceneImage != null)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    cutsceneImage.drawWithAnchor(g, canvasWidth / 2, canvasHeight / 2, 3);
                    g.setColor(0xffffff);
                    drawShadowedText(g, cutsceneText, GameCanvas.centerX, 6, 17);
                } else
                {
                    g.setColor(0);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    int ch = boldFont.getBaselinePosition();
                    int baseY = GameCanvas.centerY - ch / 2;
                    g.setColor(0x222255);
                    g.fillRect(0, baseY - 2, canvasWidth, ch + 4);
                    g.setFont(boldFont);
                    g.setColor(0xffffff);
                    drawShadowedText(g, cutsceneText, GameCanvas.centerX, baseY, 17);
                }
                if(!promptVisible)
                    drawShadowedText(g, StringTable.get(44), GameCanvas.centerX, canvasHeight - 6, 33);
            } else
            {
                drawHud(g);
            }
        } else
        {
            // needsRedraw is forced true here, so in these states the HUD is drawn on every frame.
            needsRedraw = true;
            if(needsRedraw)
            {
                drawHud(g);
                needsRedraw = false;
            }
        }
        // The wipe is drawn over everything drawn so far, using the same stateFrames the state
        // machine counts.
        if(transitioning)
            drawTransition(g, 0xff000000, stateFrames, 25, transitionPhase);
        if(gameState == 1)
        {
            if(!transitioning)
            {
                g.setColor(0xff000000);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
            }
            gameOverImage.draw(g, (canvasWidth - gameOverImage.width) / 2, (canvasHeight - gameOverImage.height) / 2);
        } else
        if(gameState == 7 && blinkFlag)
            readyImage.draw(g, (canvasWidth - readyImage.width) / 2, (canvasHeight - readyImage.height) / 2);
        if(flashWhite)
        {
            g.setColor(0xffffffff);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            flashWhite = false;
        }
        if(warningShown)
        {
            warningSprite.draw(g, (canvasWidth - warningSprite.getWidth()) / 2, canvasHeight - warningSprite.getHeight() - 30);
        }
        if(showMessage)
        {
            g.setFont(mediumFont);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            drawShadowedText(g, messageText, canvasWidth / 2, (canvasHeight - mediumFont.getHeight()) / 2, 17);
        }
        if(blinkPhase)
        {
            g.setFont(smallFont);
            drawShadowedText(g, StringTable.get(53), canvasWidth >> 1, canvasHeight - 12, 33);
        }
        if(cheatEnabled)
        {
            g.setFont(smallFont);
            drawShadowedText(g, "cheat on", canvasWidth, 1, 24);
        }
        // The corner arrow is hidden while a prompt, cutscene or the intro text is up.
        if(!promptVisible && !cutsceneActive && gameState != 8 && arrowSprite != null)
            arrowSprite.draw(g, (canvasWidth - arrowSprite.width) - 1, (canvasHeight - arrowSprite.height) - 1);
    }

    /**
     * Draws both panels, one icon per life at 29-pixel steps, the score and the shield bar. Bar
     * width is 86 * energy / 100, so 50 energy draws 43 pixels, blue when full and red otherwise.
     * The boss bar uses the same scale.
     */
    public void drawHud(Graphics g)
    {
        topPanel.draw(g, 0, 0);
        int bottomPanelY = canvasHeight - bottomPanel.height;
        bottomPanel.draw(g, 0, bottomPanelY);
        for(int i = 0; i < lives; i++)
        {
            Sprite playerIcon = sprites[0];
            playerIcon.draw(g, 12 + 29 * i, 1);
        }

        Screen.canvas.drawDigits(g, scoreText, 122 + scoreLabel.width + 2, 6);
        g.setColor(0xffffff);
        if(shieldEnergy == 100)
            g.setColor(0xff0080ff);
        else
            g.setColor(0xffff3030);
        g.fillRect(12, bottomPanelY + 10 + 3, 86 * shieldEnergy / 100, 11);
        shieldBarSprite.draw(g, 7, bottomPanelY + 10);
        if(boss != null)
        {
            g.setColor(0xff0000);
            g.fillRect(144, bottomPanelY + 10 + 3, 86 * boss.hp / boss.maxHp, 11);
            shieldBarSprite.draw(g, 139, bottomPanelY + 10);
        }
    }

    /**
     * Left-pads with zeros. Example: 1234 with width 6 gives "001234"; longer values are returned
     * unchanged.
     */
    public static String padNumber(int value, int width)
    {
        StringBuffer rawValue = new StringBuffer("" + value);
        int currentWidth = rawValue.length();
        if(currentWidth < width)
        {
            int digitsToAdd = width - currentWidth;
            for(int i = 0; i < digitsToAdd; i++)
                rawValue.insert(0, '0');

        }
        return rawValue.toString();
    }

    /**
     * An actor created and destroyed within the same update is just dropped from the spawn queue;
     * otherwise it is queued for removal after the update loop.
     */
    public void removeActor(Actor obj)
    {
        if(!spawnQueue.remove(obj))
            removeQueue.add(obj);
    }

    public void addActor(Actor obj)
    {
        spawnQueue.add(obj);
    }

    /**
     * Compares 50000-point blocks before and after the change. Example: 49900 + 200 = 50100 moves
     * from block 0 to 1 and grants one life; a gain that skips two blocks still grants only one.
     */
    public static void addScore(int points)
    {
        // an extra life for every 50000 points
        int previousScoreBlock = score / 50000;
        score += points;
        int newScoreBlock = score / 50000;
        if(newScoreBlock > previousScoreBlock)
        {
            lives++;
            GameCanvas.playSound(6, 1);
        }
        scoreText = padNumber(score, 6);
        needsRedraw = true;
    }

    /**
     * Drops references to this screen's images, lists and fonts and detaches it from Actor,
     * leaving a fresh effects list for the next screen.
     */
    public void releaseResources()
    {
        Actor.game = null;
        objects = null;
        spawnQueue = null;
        removeQueue = null;
        shieldSprite = null;
        smallFont = null;
        mediumFont = null;
        random = null;
        lifeIcon = null;
        scoreLabel = null;
        MenuScreen.splashBackground = null;
        splashSpaceship = null;
        splashFlame = null;
        baseLogo = null;
        readyImage = null;
        gameOverImage = null;
        warningSprite = null;
        bgImage = null;
        sprites = null;
        tileImages = null;
        commonTiles = null;
        arrowSprite = null;
        Actor.effects = new ActorList(50);
        cutsceneImage = null;
    }

    /**
     * Returns -2 outside the map, -1 for passable cells and every cell of stage 0, otherwise the
     * tile index. Example: (50, 30) reads mapTiles[2][1].
     */
    public byte getTileAt(int x, int y)
    {
        if(x < 0 || y < 0 || x >= mapPixelWidth || y >= mapPixelHeight)
            return -2;
        if(stageIndex == 0)
            return -1;
        byte tileIndex = mapTiles[x / 24][y / 24];
        if(tileIndex >= tileSolidLimits[stageIndex])
            return -1;
        else
            return tileIndex;
    }

    /**
     * Each star gets a random position on screen and a speed of 1 to 3 plus scrollSpeed. About a
     * third of them use the line effect sprite, with their speed multiplied by 8.
     */
    public void initStars()
        throws Exception
    {
        starPositions = new short[12][2];
        starSpeeds = new byte[12];
        starIsLine = new boolean[12];
        starFrames = new byte[12];
        lineEffect = new Sprite("linefx", false);
        lineEffect.setFrameOrder(starFrameSequence);
        spaceBackground = new ImageFrame("space_bg", false);
        for(int i = 0; i < 12; i++)
        {
            starPositions[i][0] = (short)(Math.abs(random.nextInt()) % GameCanvas.gameWidth);
            starPositions[i][1] = (short)(Math.abs(random.nextInt()) % GameCanvas.gameHeight);
            starSpeeds[i] = (byte)((Math.abs(random.nextInt()) % 3 + 1) + scrollSpeed);
            starIsLine[i] = random.nextInt() % 3 == 0;
            if(starIsLine[i])
                starSpeeds[i] = (byte)(starSpeeds[i] << 3);
            starFrames[i] = (byte)Math.abs(random.nextInt() % lineEffect.getFrameCount());
        }

    }

    /**
     * Stars move left by their own speed plus twice the scroll speed. Once a star is past the left
     * edge it re-enters at the right edge with a new y, speed and type.
     */
    public void updateStars()
    {
        for(int i = 0; i < 12; i++)
        {
            starPositions[i][0] -= starSpeeds[i] + scrollSpeed * 2;
            starFrames[i]++;
            if(starFrames[i] >= lineEffect.getFrameCount())
                starFrames[i] = 0;
            if(starPositions[i][0] + starSpeeds[i] < 0)
            {
                starPositions[i][0] = (short)GameCanvas.gameWidth;
                starPositions[i][1] = (short)(Math.abs(random.nextInt()) % mapPixelHeight);
                starSpeeds[i] = (byte)((Math.abs(random.nextInt()) % 3 + 1) + scrollSpeed);
                starIsLine[i] = random.nextInt() % 3 == 0;
                if(starIsLine[i])
                    starSpeeds[i] = (byte)(starSpeeds[i] << 3);
            }
        }

    }

    public void drawSpace(Graphics g)
    {
        g.setColor(0xff000000);
        g.fillRect(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
        // The space image scrolls at half speed and is drawn twice side by side to cover the wrap.
        int offsetX = -((scrollX >> 1) % spaceBackground.width);
        int offsetY = 0;
        for(int i = 0; i < 2; i++)
        {
            spaceBackground.draw(g, offsetX, offsetY);
            offsetX += spaceBackground.width;
        }

        int parallaxOffset = cameraY / 2;
        for(int i = 0; i < 12; i++)
            if(starIsLine[i])
            {
                lineEffect.setFrame(starFrames[i]);
                lineEffect.draw(g, starPositions[i][0], starPositions[i][1]);
            } else
            {
                // Plain stars are streaks whose length grows with speed; the first half is drawn
                // white over the blue.
                int length = (starSpeeds[i] - 1) + scrollSpeed;
                g.setColor(0xff0080ff);
                g.drawLine(starPositions[i][0], starPositions[i][1] + parallaxOffset, starPositions[i][0] + length, starPositions[i][1] + parallaxOffset);
                if(length > 1)
                {
                    g.setColor(0xffffffff);
                    g.drawLine(starPositions[i][0], starPositions[i][1] + parallaxOffset, starPositions[i][0] + (length >> 1), starPositions[i][1] + parallaxOffset);
                }
            }

    }

    /**
     * Draws eight horizontal bands of canvasHeight/8+1 pixels, each starting 2 ticks after the one
     * above and growing over total-14 ticks. With total 25, band 0 at progress 5 is 5/11 of its
     * height, and band 7 completes exactly at tick 25.
     */
    public static void drawTransition(Graphics g, int blurColor, int progress, int total, int reveal)
    {
        int segW = canvasWidth / 1;
        int segHMax = canvasHeight / 8 + 1;
        int stepSize = total - 14;
        g.setColor(blurColor);
        // eight horizontal bands grow or shrink one after another
        for(int i = 0; i < 8; i++)
        {
            int stepProgress = progress - i * 2;
            if(stepProgress < 0)
                stepProgress = 0;
            int currentW = segW;
            int currentH = segHMax;
            if(stepProgress < stepSize)
            {
                currentW = segW * stepProgress / stepSize;
                currentH = segHMax * stepProgress / stepSize;
            }
            int rectY = i * segHMax;
            // When revealing, each band keeps only the part below its grown height, so the bands
            // shrink away instead of growing.
            if(reveal == 1)
            {
                rectY += currentH;
                currentW = segW - currentW;
                currentH = segHMax - currentH;
            }
            for(int j = 0; j < 1; j++)
                g.fillRect(0, rectY, segW, currentH);

        }

    }

    /**
     * Handles selections from three menus: the level menu starts a new run at the chosen level,
     * the options menu toggles and saves settings, and the main menu dispatches on the selected
     * label. A nonzero keyCode is ignored except on the options menu, where it saves any changes.
     * Exceptions are swallowed.
     */
    public void onItemSelected(MenuScreen currentMenu, int index, String commandLabel, byte keyCode)
    {
        try
        {
            if(currentMenu == levelMenu)
            {
                if(keyCode == 0)
                {
                    GameCanvas.stopSound();
                    resetGame();
                    levelIndex = (byte)index;
                    currentMenu.pendingExit = true;
                }
                return;
            }
            if(currentMenu == optionsMenu)
            {
                if(keyCode == 0)
                    if(index < 4)
                    {
                        settingsChanged = true;
                        if(currentMenu.itemHasOption[index])
                        {
                            currentMenu.itemChecked[index] = !currentMenu.itemChecked[index];
                            GameCanvas.options[index] = currentMenu.itemChecked[index];
                            // Option 0 controls sound: turning it off stops playback, and turning
                            // it on restarts the splash or stage music.
                            if(index == 0)
                                if(!currentMenu.itemChecked[0])
                                {
                                    GameCanvas.stopSound();
                                } else
                                {
                                    if(gameState == 3)
                                        GameCanvas.playMusic(0, 0);
                                    else
                                    if(gameState == 0)
                                        GameCanvas.playMusic(stageMusicIds[stageIndex], 0);
                                }
                        }
                    } else
                    {
                        MenuScreen aboutMenu = new MenuScreen();
                        aboutMenu.init(currentMenu, Screen.canvas, null);
                        aboutMenu.initLanguage(false);
                        Screen.canvas.show(aboutMenu);
                    }
                else
                {
                    saveSettings();
                    settingsChanged = false;
                }
                return;
            }
            if(keyCode != 0)
                return;
            if(commandLabel.equals(menuLabels[0]))
            {
                GameCanvas.stopSound();
                resetGame();
                currentMenu.pendingExit = true;
            } else
            if(commandLabel.equals(menuLabels[1]))
            {
                // The level menu lists levels 0 to unlockedLevel, named by getLevelName.
                String levels[] = new String[unlockedLevel + 1];
                for(int i = 0; i < unlockedLevel + 1; i++)
                    levels[i] = getLevelName(i);

                levelMenu = new MenuScreen();
                levelMenu.init(currentMenu, Screen.canvas, currentMenu.nextScreen);
                levelMenu.setItems(this, levels, false);
                Screen.canvas.show(levelMenu);
            } else
            if(commandLabel.equals(menuLabels[2]))
                Screen.canvas.highScores.open((byte)0, Screen.canvas, currentMenu);
            else
            if(commandLabel.equals(menuLabels[3]))
                Screen.canvas.highScores.open((byte)1, Screen.canvas, currentMenu);
            else
            if(commandLabel.equals(menuLabels[4]))
            {
                optionsMenu.init(currentMenu, Screen.canvas, null);
                Screen.canvas.show(optionsMenu);
            } else
            if(commandLabel.equals(menuLabels[5]))
            {
                MenuScreen aboutMenu = new MenuScreen();
                aboutMenu.init(currentMenu, Screen.canvas, null);
                aboutMenu.setText(null, StringTable.get(7), StringTable.get(48) + StringTable.get(13));
                Screen.canvas.show(aboutMenu);
            } else
            if(commandLabel.equals(menuLabels[6]))
            {
                MenuScreen quitPrompt = new MenuScreen();
                quitPrompt.init(currentMenu, Screen.canvas, null);
                quitPrompt.setText(null, StringTable.get(8), StringTable.get(14));
                Screen.canvas.show(quitPrompt);
            } else
            if(commandLabel.equals(menuLabels[7]))
                Screen.canvas.launch();
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Only raises the stored level. The record holds two bytes: one option per bit, then the
     * level. Example: options 0 and 2 on give a first byte of 5.
     */
    public static void saveUnlockedLevel(int savedLevel)
    {
        if(savedLevel > unlockedLevel)
        {
            unlockedLevel = (byte)savedLevel;
            try
            {
                // bit i of the first byte holds option i
                byte data[] = {
                    0, unlockedLevel
                };
                for(int i = 0; i < 4; i++)
                    if(GameCanvas.options[i])
                        data[0] = (byte)(data[0] | 1 << i);

                Screen.canvas.saveRecord("settings", data);
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Writes the same two-byte record as saveUnlockedLevel, but only after an option changed;
     * failures are ignored.
     */
    public void saveSettings()
    {
        if(settingsChanged)
            try
            {
                byte data[] = {
                    0, unlockedLevel
                };
                for(int i = 0; i < 4; i++)
                    if(GameCanvas.options[i])
                        data[0] = (byte)(data[0] | 1 << i);

                Screen.canvas.saveRecord("settings", data);
            }
            catch(Exception exception) { }
    }

    /**
     * Restores the options from bits 0 to 3 of the first byte and the unlocked level from the
     * second; a missing or unreadable record leaves the current values.
     */
    public static void loadSettings()
    {
        try
        {
            byte data[] = Screen.canvas.loadRecord("settings");
            for(int i = 0; i < 4; i++)
                GameCanvas.options[i] = (data[0] & 1 << i) != 0;

            unlockedLevel = data[1];
        }
        catch(Exception exception) { }
    }

}
