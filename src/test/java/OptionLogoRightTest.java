/*
 * Reaches LogoScreen through Exit with the unchanged descriptor, then checks that the right soft
 * key clears AppHost.instance and leaves the canvas's running flag false.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The operator logo's right soft key ends the game. */
public class OptionLogoRightTest {

    @Test
    public void theLogosRightSoftKeyEnds() throws Exception {
        OptionsTest.toMainMenu(Phone.JAD);
        OptionsTest.chooseExit();
        Phone.waitFor(() -> Phone.shown() instanceof LogoScreen);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> AppHost.instance == null && Phone.current() != Screen.canvas);
        assertFalse((Boolean) Phone.field(Screen.canvas, "running"));
    }
}
