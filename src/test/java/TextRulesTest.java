import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the start rests on: pack lookup, the tracks in the jar, word wrap and the string table's
 * arguments.
 */
public class TextRulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootToTitle();
    }

    @Test
    public void packLookupFindsTheFirstTheLastAndAMiddleEntryButNoMissingOne() throws Exception {
        String[] names = GameCanvas.resourceNames;
        int[] at = {0, names.length / 2, names.length - 1};
        for (int i = 0; i < at.length; i++) {
            assertSame(GameCanvas.resourceData[at[i]], GameCanvas.getResource(names[at[i]]));
        }
        assertNull(GameCanvas.getResource("missing.png"));
    }

    @Test
    public void everyTrackTheGameLoadsIsAMidiFileInTheJar() throws Exception {
        for (int i = 0; i < GameCanvas.musicNames.length; i++) {
            String name = "/" + GameCanvas.musicNames[i] + ".mid";
            assertEquals(0x4d546864, new DataInputStream(AppHost.class.getResourceAsStream(name)).readInt());
        }
    }

    @Test
    public void wrapBreaksAtSpacesAtNewlinesAndInsideAWordWiderThanTheLine() {
        Font font = Screen.smallFont;
        int width = font.stringWidth("hello world.");
        assertArrayEquals(new String[] {"hello world."}, Screen.wrapText("hello world.", width, font));
        assertArrayEquals(new String[] {"hello", "world."}, Screen.wrapText("hello world.", width - 1, font));
        assertArrayEquals(new String[] {"ab", "cd"}, Screen.wrapText("ab\ncd", width, font));
        assertArrayEquals(new String[] {"mmmm", "mmmm", "mm"},
                Screen.wrapText("mmmmmmmmmm", font.stringWidth("mmmm"), font));
    }

    @Test
    public void stringArgumentsReplaceTheirPlaceholders() {
        String text = StringTable.get(18, new String[] {"3", "1200"});
        assertEquals(StringTable.get(18).replace("{0}", "3").replace("{1}", "1200"), text);
        assertEquals(-1, text.indexOf('{'));
    }
}
