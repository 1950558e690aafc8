import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first start, from the language picker through the title and the main menu into play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    static GameScreen game;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot(Phone.JAD);
    }

    static void waitForShown(final Class type) throws Exception {
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return type.isInstance(Phone.shown());
            }
        });
    }

    @Test
    public void a_languagePickerSavesTheChoiceAndStartsTheGame() throws Exception {
        MenuScreen picker = (MenuScreen) Phone.shown();
        assertEquals("English", picker.items[0]);
        assertEquals(1, picker.flagSprites.length);
        // a language whose table is missing leaves the picker shown, and it can be picked again
        MenuScreen.langCodes[0] = "xx";
        Phone.press(Phone.SELECT);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    return Screen.canvas.loadRecord("lang").length == 4;
                } catch (Exception noRecordYet) {
                    return false;
                }
            }
        });
        MenuScreen.langCodes[0] = "en";
        assertSame(picker, Phone.shown());
        assertFalse(picker.busy);
        Phone.press(Phone.SELECT);
        waitForShown(GameScreen.class);
        assertEquals("en", GameCanvas.language);
        assertEquals("New game", StringTable.get(1));
        byte[] saved = Screen.canvas.loadRecord("lang");
        assertEquals("en", new DataInputStream(new ByteArrayInputStream(saved)).readUTF());
    }

    @Test
    public void b_logoOnWhiteThenTitleThenAKeyOpensTheMenu() throws Exception {
        game = (GameScreen) Phone.shown();
        assertEquals(3, game.gameState);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return game.splashStep == 0 && (((BufferedImage) Phone.screen()).getRGB(1, 1) & 0xffffff) == 0xffffff;
            }
        });
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return game.splashStep == 1 && game.promptVisible;
            }
        });
        Phone.press('7');
        waitForShown(MenuScreen.class);
    }

    @Test
    public void c_mainMenuScrollsSelectsAndGoesBack() throws Exception {
        MenuScreen menu = (MenuScreen) Phone.shown();
        assertArrayEquals(new String[] {"New game", "Select level", "High scores", "Online scores", "Options",
                "Help", "About", "Exit"}, menu.items);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.waitFor(idle(menu));
        assertEquals(2, menu.selected);
        Phone.press(Phone.UP);
        Phone.waitFor(idle(menu));
        assertEquals(1, menu.selected);
        Phone.press(Phone.LEFT_SOFT);
        waitForShown(MenuScreen.class);
        MenuScreen levels = (MenuScreen) Phone.shown();
        assertEquals(GameScreen.getLevelName(0), levels.items[0]);
        Phone.waitFor(idle(levels));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.shown() == menu;
            }
        });
    }

    static Callable<Boolean> idle(final MenuScreen menu) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return menu.state == 3;
            }
        };
    }

    /** Opens entry index of the main menu, which is selected at entry 1. */
    static MenuScreen open(MenuScreen menu, int index) throws Exception {
        while (menu.selected != index) {
            Phone.press(Phone.DOWN);
            Phone.waitFor(idle(menu));
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.shown() != menu;
            }
        });
        return (MenuScreen) Phone.shown();
    }

    @Test
    public void d_helpAndAboutAreScrollableTextPages() throws Exception {
        final MenuScreen menu = (MenuScreen) Phone.shown();
        for (int entry = 5; entry <= 6; entry++) {
            MenuScreen page = open(menu, entry);
            Phone.waitFor(idle(page));
            assertEquals(StringTable.get(entry + 2), page.title);
            if (entry == 5) {
                assertTrue(page.items.length + " " + page.visibleRows, page.items.length > page.visibleRows);
                Phone.press(Phone.DOWN);
                assertEquals(1, page.selected);
            } else {
                assertTrue(page.items[0].startsWith("Nebula Run"));
            }
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Phone.shown() == menu;
                }
            });
        }
    }

    @Test
    public void e_newGameShowsTheIntroThenTheLevelTitleReadyAndPlay() throws Exception {
        final MenuScreen menu = (MenuScreen) Phone.shown();
        while (menu.selected != 0) {
            Phone.press(Phone.UP);
            Phone.waitFor(idle(menu));
        }
        Phone.press(Phone.SELECT);
        waitForShown(GameScreen.class);
        final GameScreen play = (GameScreen) Phone.shown();
        assertEquals(8, play.gameState);
        assertEquals(StringTable.get(20).substring(0, 10), play.messageLines[0].substring(0, 10));
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return play.blinkPhase && !play.transitioning;
            }
        }, 60000);
        Phone.press('7');
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return play.gameState == 4 && play.showMessage;
            }
        });
        assertEquals(GameScreen.getLevelName(0), play.messageText);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return play.gameState == 7;
            }
        });
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return play.gameState == 0 && Actor.active;
            }
        });
        assertTrue(play.objects.count > 0);
    }
}
