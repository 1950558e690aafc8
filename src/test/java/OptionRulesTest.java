/*
 * Boots once to the title screen and then checks option rules directly against the engine's static
 * state: how the "settings" record is laid out, which action flag each key gives, and which option
 * gates music and which gates effects in playMusic.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The option rules: the settings record, the key flags, the sound gates. */
public class OptionRulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootToTitle();
        Phone.waitFor(() -> Actor.game.promptVisible); // the title has started its music
    }

    @Test
    public void settingsRecordHoldsOptionBitsAndUnlockedLevel() throws Exception {
        // These four options pack as bits 0 and 2, so the record's first byte is 1 + 4 = 5 and its
        // second byte is the unlocked level 3; loadSettings must then restore both.
        boolean[] options = {true, false, true, false};
        System.arraycopy(options, 0, GameCanvas.options, 0, 4);
        GameScreen.saveUnlockedLevel(3);
        assertArrayEquals(new byte[] {5, 3}, Screen.canvas.loadRecord("settings"));
        Arrays.fill(GameCanvas.options, false);
        GameScreen.unlockedLevel = 0;
        GameScreen.loadSettings();
        assertArrayEquals(options, GameCanvas.options);
        assertEquals(3, GameScreen.unlockedLevel);
    }

    @Test
    public void keysMapToActionFlags() {
        int[] keys = {Phone.LEFT_SOFT, Phone.RIGHT_SOFT, '2', '8', '4', '6', '5', '0', '1', '3',
                Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.SELECT, '#'};
        // Each digit key and its matching direction key give the same flag: 1 up, 2 down, 4 left,
        // 8 right and 16 select. The soft keys give 256 and 512, and '#' gives 1024.
        int[] flags = {256, 512, 1, 2, 4, 8, 16, 32, 64, 128, 1, 2, 4, 8, 16, 1024};
        for (int i = 0; i < keys.length; i++) {
            assertEquals("key " + keys[i], flags[i], Screen.canvas.getGameAction(keys[i]));
        }
    }

    @Test
    public void musicIsGatedByOption0AndEffectsByOption1() {
        GameCanvas.options[0] = false;
        GameCanvas.options[1] = true;
        // With option 0 off, the music call leaves currentPlayer null, while the effect call still
        // starts players[1]; the second half swaps the options and expects the reverse.
        GameCanvas.playMusic(0, 0); // main_theme, music
        assertNull(GameCanvas.currentPlayer);
        GameCanvas.playMusic(1, 1); // bullet_hit, an effect
        assertSame(GameCanvas.players[1], GameCanvas.currentPlayer);
        GameCanvas.options[0] = true;
        GameCanvas.options[1] = false;
        GameCanvas.playMusic(1, 1);
        assertNull(GameCanvas.currentPlayer);
        GameCanvas.playMusic(0, 0);
        assertSame(GameCanvas.players[0], GameCanvas.currentPlayer);
    }
}
