/*
 * Checks the high-score rules on the HighScoreScreen held by the booted program. The boot uses a
 * .jad copy with upload set to 1, pointed at a local high-score server process started on a free
 * port, and the server is destroyed after the class. The table tests write the arrays directly and
 * call offerEntry, while the others send a request or feed a response and then wait for the dialog
 * it leads to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The high-score rules on the booted program's HighScoreScreen, with the stand-in server running.
 */
public class ScoreRulesTest {

    static HighScoreScreen hs;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootToTitle(ScoresTest.jad(ScoresTest.startServer(), "ms-highscoreUpload: 1"));
        hs = Screen.canvas.highScores;
    }

    @AfterClass
    public static void stop() {
        ScoresTest.server.destroy();
    }

    @Test
    public void tieStaysAboveAndTenthDropsOut() {
        for (int i = 0; i < 10; i++) {
            // The table reads 100, 90, … 10. A 50 ties e5 at index 5 and goes in below it, at 6.
            // Everything after moves down one, so 10 drops out and e8 with 20 ends at index 9.
            hs.scores[0][i] = 100 - 10 * i;
            hs.scoreNames[0][i] = "e" + i;
        }
        assertTrue(hs.offerEntry(50, Screen.canvas, null));
        assertEquals(6, hs.selectedIndex);
        assertEquals("e5", hs.scoreNames[0][5]);
        assertEquals(50, hs.scores[0][6]);
        assertEquals("e8", hs.scoreNames[0][9]);
        assertEquals(20, hs.scores[0][9]);
    }

    @Test
    public void zeroNeverQualifies() {
        Arrays.fill(hs.scores[0], 0);
        // On a table of all zeros a score of 0 is refused, and the top entry stays 0.
        assertFalse(hs.offerEntry(0, Screen.canvas, null));
        assertEquals(0, hs.scores[0][0]);
    }

    @Test
    public void standInReadsTheRequest() throws Exception {
        // The server writes each request it reads to its output, and the reader thread copies that
        // into the log.
        hs.sendScore(hs.serverUrl, 1, "Game", "Portal", "Ann", "group1", "840");
        Phone.waitFor(() -> ScoresTest.log().contains("type 1 portal Portal game Game: Ann 840 in group1"));
        ScoresTest.waitDialog(StringTable.get(5), "1. Ann - 840");
    }

    @Test
    public void nonNumericServerScoreShowsTheFailure() throws Exception {
        // A type-2 response whose single entry has the non-numeric score "lots" ends in the
        // failure dialog, string 35.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(0);
        out.writeInt(1);
        out.writeInt(2);
        out.writeUTF("group1");
        out.writeInt(1);
        out.writeUTF("Zed");
        out.writeUTF("lots");
        hs.onServerResponse(2, bytes.toByteArray());
        ScoresTest.waitDialog(StringTable.get(5), StringTable.get(35));
    }
}
