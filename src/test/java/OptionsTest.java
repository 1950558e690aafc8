/*
 * Drives the game from the main menu the way a user would, with Phone key presses, and after each
 * press waits for the menu to settle at state 3. toMainMenu, chooseExit, menu and moveTo are
 * shared helpers that the exit and logo tests also call. The tests run in name order because the
 * second one destroys the application.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options and language, then hide, show and destroy, from the main menu; the second ends the
 * game, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    static final int STARTED = javax.microedition.media.Player.STARTED;

    @BeforeClass
    public static void boot() throws Exception {
        toMainMenu(Phone.JAD);
    }

    /**
     * Boots from the given descriptor, accepts the first language with SELECT and waits for the
     * title prompt. A second SELECT then has to show a settled MenuScreen.
     */
    static void toMainMenu(String jad) throws Exception {
        Phone.boot(jad);
        Phone.press(Phone.SELECT); // the language
        Phone.waitFor(() -> Actor.game != null && Actor.game.promptVisible); // the title, its music on
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> menu() != null && menu().state == 3);
    }

    /** Exit, the last item of the main menu. */
    static void chooseExit() throws Exception {
        moveTo(7, Phone.UP);
        Phone.press(Phone.SELECT);
    }

    static MenuScreen menu() throws Exception {
        Object s = Phone.shown();
        return s instanceof MenuScreen ? (MenuScreen) s : null;
    }

    /** Moves the current menu's selection with key `key` to `index`, waiting for it to settle. */
    static void moveTo(int index, int key) throws Exception {
        MenuScreen m = menu();
        // Waiting for state 3 after each press lets the menu finish moving before selected is read
        // again.
        while (m.selected != index) {
            Phone.press(key);
            Phone.waitFor(() -> m.state == 3);
        }
    }

    @Test
    public void a_optionsToggleSaveAndLanguage() throws Exception {
        // Index 4 opens the options menu. Its five items must be string ids 26 to 29 and 47, and
        // only the first four carry a check mark, all of them set.
        moveTo(4, Phone.DOWN);
        Phone.press(Phone.SELECT);
        MenuScreen options = Actor.game.optionsMenu;
        Phone.waitFor(() -> menu() == options && options.state == 3);
        assertArrayEquals(new String[] {StringTable.get(26), StringTable.get(27), StringTable.get(28),
                StringTable.get(29), StringTable.get(47)}, options.items);
        boolean[] marks = {true, true, true, true, false};
        assertArrayEquals(marks, options.itemHasOption);
        assertArrayEquals(marks, options.itemChecked);

        Phone.press(Phone.SELECT); // Music off: stops at once
        assertFalse(options.itemChecked[0] || GameCanvas.options[0]);
        assertNull(GameCanvas.currentPlayer);
        Phone.press(Phone.SELECT); // Music on again
        assertEquals(STARTED, GameCanvas.currentPlayer.getState());
        moveTo(1, Phone.DOWN);
        Phone.press(Phone.SELECT); // Effects off
        assertFalse(options.itemChecked[1] || GameCanvas.options[1]);
        Phone.press(Phone.RIGHT_SOFT); // leaving saves: bits 0, 2, 3 and level 0
        Phone.waitFor(() -> menu() != options);
        // With effects off and the other three options on, bits 0, 2 and 3 give 1 + 4 + 8 = 13,
        // followed by unlocked level 0.
        assertArrayEquals(new byte[] {13, 0}, Screen.canvas.loadRecord("settings"));

        // Deleting the "lang" store first means the later check can only see the record that the
        // language pick writes.
        RecordStore.deleteRecordStore("lang");
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> menu() == options && options.state == 3);
        moveTo(4, Phone.DOWN);
        Phone.press(Phone.SELECT); // Language: the picker
        Phone.waitFor(() -> menu() != options && menu().mode == 3 && menu().state == 3);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> menu().mode == 1); // the language's text page
        // After the pick, the record must hold langCodes[0] in writeUTF form, a two-byte length
        // followed by the encoded code.
        assertEquals(MenuScreen.langFiles[0], menu().items[0]);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        new DataOutputStream(saved).writeUTF(MenuScreen.langCodes[0]);
        assertArrayEquals(saved.toByteArray(), Screen.canvas.loadRecord("lang"));
    }

    @Test
    public void b_hideShowNameEntryAndDestroy() throws Exception {
        javax.microedition.media.Player music = GameCanvas.currentPlayer;
        assertEquals(STARTED, music.getState());
        Display display = Display.getDisplay(AppHost.instance);
        display.setCurrent(new Form("Incoming call")); // the host hides the game
        // Hiding the canvas shows up as resumeMusic turning true, and the same player must then be
        // out of STARTED.
        Phone.waitFor(() -> GameCanvas.resumeMusic);
        assertNotEquals(STARTED, music.getState());
        display.setCurrent(Screen.canvas);
        // Showing the canvas again must clear both resumeMusic and startPending and bring that
        // player back to STARTED.
        Phone.waitFor(() -> !GameCanvas.resumeMusic && !GameCanvas.startPending && music.getState() == STARTED);

        // the name entry Form hides the canvas; its Send brings the canvas back, as the phone does
        Screen.canvas.highScores.offerEntry(500, Screen.canvas, menu());
        // Unlike the call Form, the name entry Form must leave the music playing; the sleep gives
        // any pause time to happen before the state is read.
        Phone.waitFor(() -> Phone.current() instanceof Form);
        Thread.sleep(300);
        assertEquals(STARTED, music.getState());
        ((TextField) Phone.field(Screen.canvas.highScores, "nameField")).setString("ANN");
        Command send = (Command) Phone.field(Screen.canvas.highScores, "submitCommand");
        Displayable form = Phone.current();
        // commandAction runs through callSerially, so Send is handled on the display's event
        // thread.
        display.callSerially(() -> Phone.display().commandAction(send, form));
        Phone.waitFor(() -> Phone.current() == Screen.canvas);
        Thread.sleep(500);
        // The canvas must come back unpaused, with the same player still STARTED.
        assertFalse(Screen.canvas.paused);
        assertEquals(STARTED, music.getState());

        // destroyApp(false) must throw MIDletStateChangeException and leave running true.
        // destroyApp(true) must then take the canvas off the display and clear running.
        try {
            AppHost.instance.destroyApp(false);
            fail("a conditional destroy must be refused");
        } catch (MIDletStateChangeException refused) {
        }
        assertTrue((Boolean) Phone.field(Screen.canvas, "running"));
        AppHost.instance.destroyApp(true);
        Phone.waitFor(() -> Phone.current() != Screen.canvas);
        assertFalse((Boolean) Phone.field(Screen.canvas, "running"));
    }
}
