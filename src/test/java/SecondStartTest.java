import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class SecondStartTest {

    @Test
    public void aSecondStartWithTheSavedLanguageGoesStraightToTheTitle() throws Exception {
        Phone.bootToTitle();
        GameCanvas first = Screen.canvas;
        // the phone starts the MIDlet again with the record store the first start left
        AppHost.started = true;
        AppHost.instance.startApp();
        assertNotSame(first, Screen.canvas);
        GameScreen title = (GameScreen) Phone.shown();
        assertEquals(3, title.gameState);
        assertEquals("New game", StringTable.get(1));
    }
}
