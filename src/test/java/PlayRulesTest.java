import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules play rests on, tried on the program's own objects in level 0. The game is held under
 * the menu in play while the objects are made and hit, so nothing else moves them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest {

    static GameScreen g;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootToTitle();
        g = Actor.game;
        until(() -> g.splashStep == 1 && g.promptVisible);
        Phone.press('7');
        until(() -> Phone.shown() instanceof MenuScreen);
        Phone.press(Phone.SELECT);
        until(() -> Phone.shown() instanceof GameScreen);
        g = (GameScreen) Phone.shown();
        until(() -> g.blinkPhase && !g.transitioning);
        Phone.press('7');
        until(() -> g.gameState == 0 && Actor.active && !g.player.blinking);
        Phone.press(Phone.RIGHT_SOFT);
        until(() -> Phone.shown() instanceof MenuScreen);
    }

    static void until(Callable<Boolean> c) throws Exception {
        Phone.waitFor(c, 60000);
    }

    /** A new object of the kind in the middle of the view. */
    static Actor make(int kind) {
        return new Actor((byte) kind, 0, 0, g.scrollX + 60, 40);
    }

    static Enemy enemy(int kind, int hp) {
        Enemy s = new Enemy((byte) kind, g.scrollX + 60, 40);
        s.hp = s.maxHp = hp;
        return s;
    }

    @Test
    public void a_aShotDoesItsKindsDamageAndAKillScores() throws Exception {
        Enemy s = enemy(1, 5);
        Actor blaster = make(27);
        assertTrue(s.hitBy(blaster));
        assertEquals(5 - Actor.damageTable[27], s.hp);
        assertTrue(blaster.removed && s.attacking && !s.removed);
        int score = GameScreen.score;
        assertTrue(s.hitBy(make(26)));
        assertTrue(s.removed);
        assertEquals(score + 100 + (5 - 1) * 40, GameScreen.score);
    }

    @Test
    public void b_theShieldDestroysBulletsButABodyKillsThroughIt() throws Exception {
        Player p = new Player((byte) 0, g.scrollX + 60, 40);
        p.mode = 1;
        Actor bullet = make(9);
        assertTrue(p.hitBy(bullet));
        assertTrue(bullet.removed);
        assertEquals(0, p.state);
        assertTrue(p.hitBy(enemy(1, 1)));
        assertEquals(1, p.state);
    }

    @Test
    public void c_hitByFollowsTheCategories() throws Exception {
        Enemy s = enemy(1, 3);
        Actor harmless = make(8), bullet = make(9);
        assertFalse(s.hitBy(harmless));
        assertFalse(s.hitBy(bullet));
        assertEquals(3, s.hp);
        assertFalse(bullet.removed);
        // indestructible: takes shots and bullets, is never hurt
        Enemy wall = enemy(20, -1);
        assertTrue(wall.hitBy(bullet));
        assertTrue(wall.hitBy(make(27)));
        assertFalse(wall.hitBy(harmless));
        assertTrue(bullet.removed && !wall.removed);
        // the ship: harmless and its own shots pass, an enemy bullet kills
        Player p = new Player((byte) 0, g.scrollX + 60, 40);
        assertFalse(p.hitBy(harmless));
        assertFalse(p.hitBy(make(27)));
        Actor shot = make(24);
        assertTrue(p.hitBy(shot));
        assertTrue(shot.removed);
        assertEquals(1, p.state);
    }

    @Test
    public void d_anAnimationPlaysItsLoopsThenRemovesItsObject() throws Exception {
        Actor explosion = make(8);
        Actor looping = make(8);
        explosion.playAnim(100, 2, true);
        looping.playAnim(100, -1, true);
        int steps = 2 * explosion.sprite.getSequenceLength() * 2;
        for (int i = 0; i < steps; i++) {
            assertFalse(explosion.removed);
            g.timeTicks += 50;
            explosion.update();
            looping.update();
        }
        assertTrue(explosion.removed);
        assertEquals(0, explosion.animFrame);
        assertFalse(looping.removed);
    }

    @Test
    public void e_launchAndFireAim() throws Exception {
        // 0 degrees points left, 90 down, 180 right (the sine table is close, not exact)
        Actor a = make(9);
        a.launch(10, 20, 0, 2048);
        assertEquals(10, a.x);
        assertEquals(20, a.y);
        assertEquals(-2048, a.vx, 64);
        assertEquals(0, a.vy, 64);
        a.launch(10, 20, 90, 2048);
        assertEquals(0, a.vx, 64);
        assertEquals(2048, a.vy, 64);
        a.launch(10, 20, 180, 1024);
        assertEquals(1024, a.vx, 64);
        // fire heads for the target point at the speed given
        a.fire(0, 0, 30, -40, 5120);
        assertEquals(3072, a.vx, 64);
        assertEquals(-4096, a.vy, 64);
    }

    @Test
    public void f_everyFiftyThousandPointsGiveALife() throws Exception {
        int lives = GameScreen.lives;
        GameScreen.addScore(49990 - GameScreen.score);
        assertEquals(lives, GameScreen.lives);
        GameScreen.addScore(20);
        assertEquals(lives + 1, GameScreen.lives);
        GameScreen.addScore(100);
        assertEquals(lives + 1, GameScreen.lives);
        GameScreen.addScore(50000);
        assertEquals(lives + 2, GameScreen.lives);
    }

    @Test
    public void f_aRisingWaveHoldsForItsWholeDuration() throws Exception {
        // a hold of 1000 ms, whose low byte is 0xE8, spread over 4 shots
        Enemy s = enemy(2, 1);
        s.loadSimple(new byte[] {3, -6, 0, 3, 1, 3, (byte) 0xE8, 4});
        assertEquals(1000, s.phaseDuration);
        assertEquals(200, s.shotDelay);
    }

    @Test
    public void g_theShipRespawnsAtTheLastSectionPassed() throws Exception {
        g.spawnQueue.clear();
        final int section = g.sectionBounds[1][0];
        // the section's first screen comes into the view while the ship plays on
        g.scrollX = (short) (section - GameCanvas.gameWidth - 4);
        g.player.setPosition(g.scrollX + 20, g.player.y);
        GameScreen.cheatEnabled = true;
        Phone.press(Phone.RIGHT_SOFT);
        until(() -> Phone.shown() == g);
        assertEquals(0, g.sectionIndex);
        until(() -> g.sectionIndex == 1);
        GameScreen.cheatEnabled = false;
        final int first = g.sectionStartSpawn;
        assertTrue(g.spawnPositions[first - 1][0] < section);
        g.player.die();
        until(() -> g.gameState == 7);
        assertEquals(section, g.scrollX);
        assertEquals(g.sectionBounds[1][1], g.player.y);
        // the spawns in the section's first screen come back with the respawn
        assertTrue(g.spawnIndex > first);
    }
}
