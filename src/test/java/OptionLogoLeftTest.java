import static org.junit.Assert.*;

import org.junit.Test;

/** Exit with Vodafone-Version 1 shows the operator logo; its left soft key ends the game. */
public class OptionLogoLeftTest {

    @Test
    public void exitShowsTheLogoAndTheLeftSoftKeyEnds() throws Exception {
        OptionsTest.toMainMenu(Phone.JAD);
        OptionsTest.chooseExit();
        Phone.waitFor(() -> Phone.shown() instanceof LogoScreen);
        assertNotNull(AppHost.instance);
        Phone.press(Phone.LEFT_SOFT); // asks for the portal page, then ends
        Phone.waitFor(() -> AppHost.instance == null && Phone.current() != Screen.canvas);
        assertFalse((Boolean) Phone.field(Screen.canvas, "running"));
    }
}
