/*
 * Boots from a .jad copy with upload set to 0 and port 8090, presses SELECT until the main menu
 * shows, and checks that it has one entry fewer than menuLabels, the missing one being label 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/**
 * With ms-highscoreUpload 0, the main menu has no Online scores entry.
 */
public class ScoreUploadOffTest {

    @Test
    public void onlineEntryLeftOut() throws Exception {
        Phone.bootToTitle(ScoresTest.jad(8090, "ms-highscoreUpload: 0"));
        Phone.waitFor(() -> {
            Phone.press(Phone.SELECT);
            return Phone.shown() instanceof MenuScreen;
        });
        String[] items = ((MenuScreen) Phone.shown()).items;
        assertEquals(GameScreen.menuLabels.length - 1, items.length);
        assertFalse(Arrays.asList(items).contains(GameScreen.menuLabels[3]));
    }
}
