import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/**
 * J17 with ms-highscoreUpload 0: the main menu has no Online scores entry.
 */
public class ScoreUploadOffTest {

    @Test
    public void onlineEntryLeftOut() throws Exception {
        ScoresTest.bootToTitle(ScoresTest.jad(8090, "ms-highscoreUpload: 0"));
        Phone.waitFor(() -> {
            Phone.press(Phone.SELECT);
            return ScoresTest.screen() instanceof MenuScreen;
        });
        String[] items = ((MenuScreen) ScoresTest.screen()).items;
        assertEquals(GameScreen.menuLabels.length - 1, items.length);
        assertFalse(Arrays.asList(items).contains(GameScreen.menuLabels[3]));
    }
}
