/*
 * Plays one continuous game through the headless phone. The class setup stops at the title's menu,
 * and the tests run in name order, each starting where the previous one left off: t1 starts a
 * game, t3 moves on to level 1, t5 unlocks every level and selects level 3, t7 fights the three
 * bosses to the ending and game over, and t8 starts again from the title. The helpers read the
 * program's own fields (objects, player, scroll) to decide which keys to hold.
 * GameCanvas.options[3] switches autofire, and the tests that turn it off turn it back on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The play jobs, one game from the program's start: controls, enemies, a level's end, select
 * level, the menu in play, the bosses and the ending, deaths and game over, the cheat codes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * The game screen the helpers read. newGame reassigns it to the GameScreen shown once a game
     * starts.
     */
    static GameScreen g;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootToTitle();
        g = Actor.game;
        // Waits for splash step 1 with its prompt up before pressing 7. The 7 then leads to a
        // MenuScreen, which is where every later test expects to begin.
        until(() -> g.splashStep == 1 && g.promptVisible, 20);
        Phone.press('7');
        until(() -> Phone.shown() instanceof MenuScreen, 10);
    }

    static void until(Callable<Boolean> c, int seconds) throws Exception {
        // The 1000L makes the product a long before Phone.waitFor takes it, so 120 seconds becomes
        // 120000 ms.
        Phone.waitFor(c, seconds * 1000L);
    }

    /**
     * Unlike Phone.press with its fixed 200 ms, the hold length decides how far the ship moves. A
     * 100 ms gap follows the release so that back-to-back holds stay apart.
     */
    static void hold(int key, int millis) throws Exception {
        Phone.display().keyPressed(key);
        Thread.sleep(millis);
        Phone.display().keyReleased(key);
        Thread.sleep(100);
    }

    /** Picks entry index of the menu shown. */
    static void pick(int index) throws Exception {
        final MenuScreen menu = (MenuScreen) Phone.shown();
        // The menu is waited back to state 3 before the first key and after every arrow, so no
        // press lands while it is in another state. From 0 to index 2 this sends DOWN twice, then
        // SELECT, and then waits for another screen to replace the menu.
        until(() -> menu.state == 3, 10);
        while (menu.selected != index) {
            Phone.press(menu.selected < index ? Phone.DOWN : Phone.UP);
            until(() -> menu.state == 3, 10);
        }
        Phone.press(Phone.SELECT);
        until(() -> Phone.shown() != menu, 10);
    }

    /** From the menu in play, Select level, then level. */
    static void selectLevel(int level) throws Exception {
        // RIGHT_SOFT opens the menu in play, entry 1 opens the level list, and the level's index
        // picks it there.
        Phone.press(Phone.RIGHT_SOFT);
        until(() -> Phone.shown() instanceof MenuScreen, 10);
        pick(1);
        pick(level);
        // The level first shows its name as a message in state 4, and only later reaches play
        // (state 0) with Actor.active set.
        until(() -> Phone.shown() == g && g.gameState == 4 && GameScreen.levelIndex == level, 30);
        assertEquals(GameScreen.getLevelName(level), g.messageText);
        until(() -> g.gameState == 0 && Actor.active, 30);
    }

    /** Steers the ship a step toward row y. */
    static void steer(int y) throws Exception {
        int dy = y - g.player.y;
        // Holds UP or DOWN for 100 ms only when the ship is more than 4 pixels off the target row.
        // With y 50 and target 40, dy is -10, so UP is held. Otherwise it sleeps the same 100 ms,
        // so loops that call it keep a steady pace.
        if (Math.abs(dy) > 4) {
            hold(dy < 0 ? Phone.UP : Phone.DOWN, 100);
        } else {
            Thread.sleep(100);
        }
    }

    /** The first live object of the category ahead of the view's left edge, born after born. */
    static Actor find(int category, long born) {
        for (int i = 0; i < g.objects.count; i++) {
            Actor o = g.objects.get(i);
            // The category comes from Actor.categories indexed by the object's kind. Passing born
            // as -1 admits any object whose birthTime is 0 or more.
            if (Actor.categories[o.kind] == category && !o.removed && o.x > g.scrollX && o.birthTime > born) {
                return o;
            }
        }
        return null;
    }

    static boolean has(int kind) {
        for (int i = 0; i < g.objects.count; i++) {
            // Objects of the kind that are ParticleBursts are skipped, so a burst alone does not
            // make this true.
            if (g.objects.get(i).kind == kind && !(g.objects.get(i) instanceof ParticleBurst)) {
                return true;
            }
        }
        return false;
    }

    static void newGame() throws Exception {
        // Menu entry 0 starts a game. The game then waits up to 60 s for its blink phase with no
        // transition running before 7 begins play.
        pick(0);
        until(() -> Phone.shown() instanceof GameScreen, 30);
        g = (GameScreen) Phone.shown();
        until(() -> g.blinkPhase && !g.transitioning, 60);
        Phone.press('7');
        until(() -> g.gameState == 0 && Actor.active, 30);
    }

    @Test
    public void t1_cheatMakesTheShipInvulnerableAndDigitsCycleTheWeapon() throws Exception {
        newGame();
        // Typing the code turns the cheat on at once. The ship is only killed after its blinking
        // ends, so the state staying at 0 is down to the cheat.
        Phone.type("1234567890");
        assertTrue(GameScreen.cheatEnabled);
        until(() -> !g.player.blinking, 10);
        g.player.die();
        assertEquals(0, g.player.state);
        Phone.type("1");
        // Each 1 steps the weapon type: 1 gives type 1, and three more go 2, 3 and back to 0. Each
        // 3 steps the weapon level the same way, through 1, 2 and back to 0.
        assertEquals(1, GameScreen.weaponType);
        Phone.type("111");
        assertEquals(0, GameScreen.weaponType);
        Phone.type("3");
        assertEquals(1, GameScreen.weaponLevel);
        Phone.type("33");
        assertEquals(0, GameScreen.weaponLevel);
    }

    @Test
    public void t2_enemiesEnterFireFlashDieAndDropAPowerUp() throws Exception {
        final int score = GameScreen.score;
        Set<Integer> states = new HashSet<>();
        boolean fan = false, flash = false, boom = false, sparks = false;
        long end = System.currentTimeMillis() + 60000;
        // The loop ends once it has seen three distinct enemy states, a fan, a flash, an explosion
        // (kind 8), particles and a weapon type of 1, which t1 left at 0. Only picking up the
        // power-up can change it here.
        while (!(states.size() == 3 && fan && flash && boom && sparks && GameScreen.weaponType == 1)) {
            // Fails when 60 s pass or the game leaves play.
            assertTrue(System.currentTimeMillis() < end && g.gameState == 0);
            // Cleared on every pass, so a fan means two category-3 objects born on the same tick
            // within one scan.
            Set<Long> births = new HashSet<>();
            Actor drop = null, enemy = null;
            for (int i = 0; i < g.objects.count; i++) {
                Actor o = g.objects.get(i);
                // Only enemies with a state of 0 or more count toward the states seen.
                if (o instanceof Enemy && ((Enemy) o).state >= 0) {
                    states.add((int) ((Enemy) o).state);
                    flash |= ((Enemy) o).attacking;
                    // the shooters and fanners (kind 1) are spared, so they fire
                    enemy = enemy == null && o.x > g.player.x && o.kind != 1 ? o : enemy;
                }
                fan |= Actor.categories[o.kind] == 3 && !births.add(o.birthTime);
                boom |= o.kind == 8;
                sparks |= o instanceof ParticleBurst;
                drop = o.kind == 12 ? o : drop;
            }
            // A dropped power-up (kind 12) is chased only while its sprite shows frame 1. The ship
            // steers to its row and nudges toward it. Otherwise it lines up with the chosen enemy,
            // or with row 0 when there is none.
            if (drop != null && drop.sprite.currentFrame() == 1) {
                steer(drop.y);
                hold(drop.x > g.player.x ? Phone.RIGHT : Phone.LEFT, 100);
            } else {
                steer(enemy == null ? 0 : enemy.y);
            }
        }
        assertTrue(GameScreen.score > score);
    }

    @Test
    public void t3_theMapEndsInACutsceneAndTheNextLevelLoadsAndIsSaved() throws Exception {
        // The first map ends in a cutscene whose text is the name of level 1. 7 then loads that
        // level into the message state 4.
        until(() -> g.gameState == 5 && g.cutsceneActive && g.promptVisible, 90);
        assertEquals(GameScreen.levelNames[1], g.cutsceneText);
        Phone.press('7');
        until(() -> g.gameState == 4 && g.showMessage, 10);
        assertEquals(1, GameScreen.levelIndex);
        assertEquals(GameScreen.getLevelName(1), g.messageText);
        // Byte 1 of the settings record holds the level index 1, which shows that reaching the
        // level was saved.
        assertEquals(1, Screen.canvas.loadRecord("settings")[1]);
        until(() -> g.gameState == 0, 30);
    }

    @Test
    public void t4_arrowsAndDigitsMoveInTheViewFireAndShield() throws Exception {
        Player p = g.player;
        hold(Phone.RIGHT, 400);
        // After RIGHT the ship sits ahead of the view's left edge. Holding 6 for 3 s pins it
        // against the right edge, with x - scrollX equal to canvasWidth minus its width.
        int ahead = p.x - g.scrollX;
        assertTrue(ahead > 0);
        hold('6', 3000);
        assertEquals(Screen.canvasWidth - p.width(), p.x - g.scrollX);
        assertFalse(p.parts[0].removed);
        hold('4', 300);
        assertTrue(p.x - g.scrollX < Screen.canvasWidth - p.width());
        // Holding LEFT for 3 s brings the ship to the view's left edge, where x equals scrollX.
        hold(Phone.LEFT, 3000);
        assertEquals(g.scrollX, p.x);
        // level 1: solid tiles stop the ship
        Phone.display().keyPressed(Phone.UP);
        Thread.sleep(2500);
        // After 2.5 s of UP the ship is still below row 0 and a solid tile touches its top edge,
        // so the tiles stopped it. Of the digits, 8 moves it down and 2 moves it up.
        assertTrue(p.y > 0 && solid(p, p.y));
        Phone.display().keyReleased(Phone.UP);
        hold('8', 300);
        int low = p.y;
        hold('2', 200);
        assertTrue(p.y < low);
        Phone.display().keyPressed(Phone.DOWN);
        Thread.sleep(2500);
        assertTrue(p.y + p.height() < g.mapPixelHeight && solid(p, p.y + p.height()));
        Phone.display().keyReleased(Phone.DOWN);
        // autofire on: shots with no key; off: shots only while 5 or SELECT is held
        until(() -> find(2, -1) != null, 5);
        // Autofire is switched off, then 1.5 s pass before the quiet mark is taken. Another second
        // with no shot born after that mark shows nothing fires without a key.
        GameCanvas.options[3] = false;
        Thread.sleep(1500);
        final long quiet = g.timeTicks;
        Thread.sleep(1000);
        assertTrue(newestShot() < quiet);
        hold('5', 300);
        assertTrue(newestShot() >= quiet);
        final long held = g.timeTicks;
        Thread.sleep(1000);
        hold(Phone.SELECT, 300);
        assertTrue(newestShot() > held);
        GameCanvas.options[3] = true;
        // 0 at full health raises the shield, which drains the health bar
        until(() -> GameScreen.shieldEnergy == 100 && p.mode == 3, 20);
        hold('0', 200);
        until(() -> p.mode == 1, 5);
        Thread.sleep(500);
        assertTrue(GameScreen.shieldEnergy < 100);
    }

    /** A solid tile under one of the ship's leading corners at row y. */
    static boolean solid(Player p, int y) {
        // getTileAt returns 0 or more for a tile. The two probes sit moveStep in from the ship's
        // left and right edges.
        return g.getTileAt(p.x + p.moveStep, y) >= 0 || g.getTileAt(p.x + p.width() - p.moveStep, y) >= 0;
    }

    static long newestShot() {
        // Stays -1 when no live shot (category 2) exists, so the comparisons with tick marks then
        // fail.
        long newest = -1;
        for (int i = 0; i < g.objects.count; i++) {
            Actor o = g.objects.get(i);
            if (Actor.categories[o.kind] == 2 && !o.removed) {
                newest = Math.max(newest, o.birthTime);
            }
        }
        return newest;
    }

    @Test
    public void t5_selectLevelListsTheUnlockedLevels() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        until(() -> Phone.shown() instanceof MenuScreen, 10);
        pick(1);
        // With only levels 0 and 1 unlocked, the level list has 2 entries. RIGHT_SOFT goes back to
        // the menu in play, which has 8 entries, and another RIGHT_SOFT resumes the game.
        assertEquals(2, ((MenuScreen) Phone.shown()).items.length);
        Phone.press(Phone.RIGHT_SOFT);
        until(() -> ((MenuScreen) Phone.shown()).items.length == 8, 10);
        Phone.press(Phone.RIGHT_SOFT);
        until(() -> Phone.shown() == g, 10);
        // the second code unlocks every level
        Phone.type("0987654321");
        assertEquals(9, GameScreen.unlockedLevel);
        // Leaves the game in level 3, where t7 begins without selecting it again.
        selectLevel(3);
    }

    @Test
    public void t6_theMenuInPlayIsDrawnOverTheStripedGameAndBackReturns() throws Exception {
        // a call hides the game; back in play the menu key still opens the menu
        Display display = Display.getDisplay(AppHost.instance);
        // A Form replacing the canvas stands in for a call. The canvas is made current again
        // before the menu key is tried.
        display.setCurrent(new Form("Incoming call"));
        until(() -> !Screen.canvas.isShown(), 5);
        display.setCurrent(Screen.canvas);
        until(() -> Screen.canvas.isShown(), 5);
        final int scrollX = g.scrollX;
        Phone.press(Phone.RIGHT_SOFT);
        until(() -> Phone.shown() instanceof MenuScreen, 10);
        MenuScreen menu = (MenuScreen) Phone.shown();
        // The menu in play keeps the game as its nextScreen, which is the screen it returns to.
        assertEquals(g, menu.nextScreen);
        Thread.sleep(300);
        BufferedImage screen = (BufferedImage) Phone.screen();
        // Stripes alternate by row: row 60 has the expected stripe colour and row 61 does not.
        assertEquals(0x5050ff, screen.getRGB(0, 60) & 0xffffff);
        assertTrue((screen.getRGB(0, 61) & 0xffffff) != 0x5050ff);
        Thread.sleep(500);
        // While the menu is shown the scroll stays put across half a second, and after it the
        // scroll is no further back than it was before.
        final int frozen = g.scrollX;
        Thread.sleep(500);
        assertEquals(frozen, g.scrollX);
        Phone.press(Phone.RIGHT_SOFT);
        until(() -> Phone.shown() == g, 10);
        assertEquals(0, g.gameState);
        assertTrue(g.scrollX >= frozen && frozen >= scrollX);
        until(() -> g.scrollX > frozen, 5);
        // no stripes are left above the map
        assertEquals(0, ((BufferedImage) Phone.screen()).getRGB(0, 22) & 0xffffff);
    }

    @Test
    public void t7_eachBossStopsTheScrollAttacksAndDiesWithAFlash() throws Exception {
        // Levels 3, 6 and 9 are the boss levels. Level 3 is already loaded by t5, so only 6 and 9
        // are selected here.
        for (int level = 3; level <= 9; level += 3) {
            if (level > 3) {
                selectLevel(level);
            }
            // The cheat keeps the ship alive, and the two presses of 3 step the weapon level up
            // twice.
            Phone.type("1234567890");
            Phone.type("33");
            until(() -> g.warningShown, 60);
            until(() -> GameScreen.boss != null && g.scrollSpeed == 0, 30);
            final Enemy boss = GameScreen.boss;
            // The boss kind grows by 2 for each boss: 30 in level 3, 32 in 6 and 34 in 9.
            assertEquals(30 + (level / 3 - 1) * 2, boss.kind);
            long stopped = g.timeTicks;
            boolean fired = false, hurt = false, white = false;
            long end = System.currentTimeMillis() + 120000;
            while (((Boss) boss).state2 != 10) {
                assertTrue(System.currentTimeMillis() < end);
                // Counts only enemy bullets (category 3) born after the scroll stopped.
                fired |= find(3, stopped) != null;
                // the health bar, red at the bottom right
                int bar = ((BufferedImage) Phone.screen()).getRGB(150, Screen.canvasHeight - 18);
                hurt |= boss.hp < boss.maxHp && g.scrollSpeed == 0 && (bar & 0xffffff) == 0xff0000;
                // Aims the ship's centre row at the boss's centre row.
                steer(boss.y + boss.height() / 2 - g.player.height() / 2);
            }
            // killed: the screen flashes white, the boss leaves and the scroll resumes
            end = System.currentTimeMillis() + 10000;
            // Polls a pixel every 2 ms for up to 10 s. Once the boss is gone the deadline shrinks
            // to 500 ms from that moment, so a missing flash ends the wait early.
            while (System.currentTimeMillis() < end && !white) {
                BufferedImage screen = (BufferedImage) Phone.screen();
                white = (screen.getRGB(1, Screen.canvasHeight - 2) & 0xffffff) == 0xffffff;
                end = GameScreen.boss == null ? Math.min(end, System.currentTimeMillis() + 500) : end;
                Thread.sleep(2);
            }
            assertTrue(fired && hurt && white);
            assertEquals(null, GameScreen.boss);
            until(() -> g.scrollSpeed > 0, 5);
            until(() -> g.gameState == 5 && g.cutsceneActive && g.promptVisible, 60);
            // After levels 3 and 6 the cutscene names the next level (index level/3 + 1, so 2 and
            // then 3). After level 9 the cutscene is left for the ending.
            if (level < 9) {
                assertEquals(GameScreen.levelNames[level / 3 + 1], g.cutsceneText);
                Phone.press('7');
                until(() -> g.gameState == 0, 30);
            }
        }
        // after the last level the ending story, then game over
        Phone.press('7');
        // The ending runs in state 9. Only the first 10 characters of its first line are compared
        // with string 21, and the following 7 leads to game over, state 1.
        until(() -> g.gameState == 9 && g.blinkPhase && !g.transitioning, 30);
        assertEquals(StringTable.get(21).substring(0, 10), g.messageLines[0].substring(0, 10));
        Phone.press('7');
        until(() -> g.gameState == 1, 10);
    }

    @Test
    public void t8_shotsAndBodiesKillRespawnAtTheSectionAndGameOver() throws Exception {
        // The game is still at game over from t7, so 7 at its prompt returns to the menu before a
        // new game starts.
        until(() -> g.promptVisible, 10);
        Phone.press('7');
        until(() -> Phone.shown() instanceof MenuScreen, 10);
        newGame();
        // The cheat carries the ship past the start of section 1, and typing the same code again
        // turns it off.
        Phone.type("1234567890");
        until(() -> g.scrollX > g.sectionBounds[1][0], 60);
        Phone.type("1234567890");
        assertFalse(GameScreen.cheatEnabled);
        // autofire off, so the enemies live to reach the ship
        GameCanvas.options[3] = false;
        // Loses every life in turn. While the ship is alive it steers toward the first live enemy,
        // or to mid-map when there is none.
        for (int lives = GameScreen.lives; lives >= 0; lives--) {
            while (g.player.state == 0) {
                assertTrue(g.gameState == 0 && GameScreen.levelIndex == 0);
                Actor enemy = find(1, -1);
                steer(enemy == null ? g.mapPixelHeight / 2 : enemy.y);
            }
            // A dead ship falls (y grows), and an explosion of kind 8 that is not a particle burst
            // is present.
            final int y = g.player.y;
            until(() -> g.player.y > y, 5);
            assertTrue(has(8));
            // On the last life the game goes to game over instead of respawning, and autofire is
            // turned back on before the test returns.
            if (lives == 0) {
                until(() -> g.gameState == 1, 10);
                GameCanvas.options[3] = true;
                return;
            }
            // A respawn (state 7) costs one life and puts the scroll and the ship at section 1's
            // stored position. Play then resumes with the ship blinking for at least 2500 ticks.
            until(() -> g.gameState == 7, 10);
            assertEquals(lives - 1, GameScreen.lives);
            assertEquals(g.sectionBounds[1][0], g.scrollX);
            assertEquals(g.sectionBounds[1][1], g.player.y);
            until(() -> g.gameState == 0, 10);
            assertTrue(g.player.blinking);
            final long start = g.timeTicks;
            until(() -> !g.player.blinking, 10);
            assertTrue(g.timeTicks - start >= 2500);
        }
    }
}
