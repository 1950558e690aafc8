/*
 * Checks that choosing Exit from the main menu, when the game boots from a copy of the descriptor
 * without the property that enables LogoScreen, ends the game at once with no LogoScreen shown.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Without Vodafone-Version, Exit ends the game at once. */
public class OptionExitNoLogoTest {

    @Test
    public void exitWithoutThePropertyEndsAtOnce() throws Exception {
        File jad = File.createTempFile("nologo", ".jad");
        jad.deleteOnExit();
        // The copy keeps every line of Phone.JAD except those starting with that property's name.
        List<String> lines = Files.readAllLines(new File(Phone.JAD).toPath()).stream()
                .filter(l -> !l.startsWith("Vodafone-Version")).collect(Collectors.toList());
        Files.write(jad.toPath(), lines);
        OptionsTest.toMainMenu(jad.getPath());
        OptionsTest.chooseExit();
        Phone.waitFor(() -> AppHost.instance == null && Phone.current() != Screen.canvas);
        assertFalse(Phone.shown() instanceof LogoScreen);
        assertFalse((Boolean) Phone.field(Screen.canvas, "running"));
    }
}
