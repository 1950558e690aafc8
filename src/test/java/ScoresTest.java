/*
 * Exercises the local table, name entry with its upload, and the online table through the headless
 * program. A local high-score server process is started before the class and destroyed after it.
 * The server's output is collected by a reader thread, and tests wait on that log or on dialogs
 * found through Phone. The tests run in name order because b stores the entry that c expects
 * online, and c stops the server partway through.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The local table, the name entry with its upload and the online table through the program booted
 * headless, with the stand-in server started on a free port (the last stops it at its end, so the
 * tests run in name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {

    static Process server;
    /**
     * Filled by the reader thread and read by the test thread, so both sides lock on the list
     * itself.
     */
    static final List<String> serverLog = new ArrayList<String>();

    /** Starts the stand-in on a free port and returns the port. */
    static int startServer() throws Exception {
        // Port 0 asks the system for a free port. The socket is closed again so the server can
        // bind that port.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        // Runs the server from its source file with the java launcher of the running runtime,
        // merging its error output into its standard output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HiscoreServer.java",
                "" + port).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // A daemon thread, so it never keeps the JVM alive. It stops once the stream ends or a
        // read fails.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    synchronized (serverLog) {
                        serverLog.add(line);
                    }
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The server's start-up line, naming its port, shows it is listening before any test sends
        // to it.
        Phone.waitFor(() -> log().contains("high-score stand-in on http://localhost:" + port + "/hiscore/in"));
        return port;
    }

    /** A copy of the .jad pointing at this port, with this upload line. */
    static String jad(int port, String upload) throws Exception {
        // Every localhost port in the .jad is replaced by the new one, and the upload line is
        // swapped. A temporary copy is written, deleted when the JVM exits, so the shared .jad is
        // never changed.
        String jad = new String(Files.readAllBytes(Paths.get(Phone.JAD)), "UTF-8")
                .replaceAll("localhost:\\d+", "localhost:" + port).replace("ms-highscoreUpload: 1", upload);
        File f = File.createTempFile("game", ".jad");
        f.deleteOnExit();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(jad.getBytes("UTF-8"));
        }
        return f.getPath();
    }

    static List<String> log() {
        synchronized (serverLog) {
            // Returns a copy taken under the lock, so callers can scan it while the reader keeps
            // appending.
            return new ArrayList<String>(serverLog);
        }
    }


    /** Waits for a text dialog with this title whose lines hold this one. */
    static Dialog waitDialog(String title, String line) throws Exception {
        // Also requires the canvas to be current, so a dialog left behind under a shown Form does
        // not count.
        Phone.waitFor(() -> Phone.shown() instanceof Dialog && title.equals(((Dialog) Phone.shown()).title)
                && Arrays.asList(((Dialog) Phone.shown()).items).contains(line) && Phone.current() == Screen.canvas);
        return (Dialog) Phone.shown();
    }

    /** From the title, a menu or a score dialog: picks the main menu entry with this label. */
    static void choose(String label) throws Exception {
        // Polls until the selected menu item matches the label. Each miss presses DOWN in a menu,
        // RIGHT_SOFT in a dialog to go back, and SELECT elsewhere, such as at the title. The final
        // SELECT picks the entry.
        Phone.waitFor(() -> {
            Screen s = Phone.shown();
            if (s instanceof MenuScreen && ((MenuScreen) s).items[((MenuScreen) s).selected].equals(label)) {
                return true;
            }
            Phone.press(s instanceof MenuScreen ? Phone.DOWN : s instanceof Dialog ? Phone.RIGHT_SOFT : Phone.SELECT);
            return false;
        });
        Phone.press(Phone.SELECT);
    }

    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootToTitle(jad(startServer(), "ms-highscoreUpload: 1"));
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    @Test
    public void a_localTableAndBack() throws Exception {
        choose(GameScreen.menuLabels[2]);
        // A fresh table holds ten placeholder rows, from 1 to 10, each with score 0.
        Dialog table = waitDialog(StringTable.get(4), "10. --- - 0");
        assertEquals("1. --- - 0", table.items[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.shown() instanceof MenuScreen);
    }

    @Test
    public void b_nameEntryAndUpload() throws Exception {
        choose(GameScreen.menuLabels[0]);
        // SELECT is pressed until play begins, within 60 s.
        Phone.waitFor(() -> {
            Phone.press(Phone.SELECT);
            return Actor.game.gameState == 0;
        }, 60000);
        // The score is set to 840 and lives to 0, so the next death ends the game. RIGHT is
        // pressed until the name-entry Form becomes current.
        GameScreen.score = 840;
        GameScreen.lives = 0;
        Phone.waitFor(() -> {
            Phone.press(Phone.RIGHT);
            return Phone.current() instanceof Form;
        }, 120000);
        HighScoreScreen hs = Screen.canvas.highScores;
        int score = GameScreen.score;
        Form form = (Form) Phone.current();
        // The submit command is read from a private field so it can be fired through the display
        // as if pressed.
        Command ok = (Command) Phone.field(hs, "submitCommand");
        ((TextField) form.get(0)).setString("");
        // An empty name is refused with the dialog of strings 17 and 19. Going back returns to the
        // same form.
        Phone.display().commandAction(ok, form);
        waitDialog(StringTable.get(17), StringTable.get(19));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.current() == form);
        ((TextField) form.get(0)).setString("Ann");
        Phone.display().commandAction(ok, form);
        Phone.waitFor(() -> Phone.shown() == hs.promptDialog && Phone.current() == Screen.canvas);
        // A freshly built HighScoreScreen holds Ann at the selected index, so the name reached
        // more than this instance's arrays.
        assertEquals("Ann", new HighScoreScreen().scoreNames[0][hs.selectedIndex]);
        Phone.press(Phone.SELECT);
        waitDialog(StringTable.get(5), "1. Ann - " + score);
    }

    @Test
    public void c_onlineTableThenServerDown() throws Exception {
        HighScoreScreen hs = Screen.canvas.highScores;
        // The entry saved in b, which should come back first from the server.
        String entry = hs.scoreNames[0][hs.selectedIndex] + " - " + hs.scores[0][hs.selectedIndex];
        choose(GameScreen.menuLabels[3]);
        waitDialog(StringTable.get(5), "1. " + entry);
        assertTrue(log().toString().contains("type 2 portal"));
        Phone.press(Phone.RIGHT_SOFT);
        // The server is destroyed and waited for, so the next online request finds nothing
        // listening and shows failure string 35.
        server.destroy();
        server.waitFor();
        choose(GameScreen.menuLabels[3]);
        waitDialog(StringTable.get(5), StringTable.get(35));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.shown() instanceof MenuScreen);
    }
}
