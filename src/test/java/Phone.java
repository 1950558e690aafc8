import java.awt.Image;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone for the tests: boots the game headless in MicroEmulator (memory record store), presses
 * keys and waits for the program's own state.
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;
    public static final String JAD = "src/data/game.jad";

    public static void boot(String jad) throws Exception {
        Headless.main(new String[] {"--propertiesjad", jad, "--appclassloader", "system", "AppHost"});
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Screen.canvas != null && Screen.canvas.isShown();
            }
        });
    }

    /**
     * Boots and picks the first language, so the game is at its title.
     */
    public static void bootToTitle() throws Exception {
        bootToTitle(JAD);
    }

    public static void bootToTitle(String jad) throws Exception {
        boot(jad);
        press(SELECT);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Actor.game != null && shown() == Actor.game;
            }
        });
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * What the display shows; null while no MIDlet holds it (as after the game is destroyed).
     */
    public static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    public static void press(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(200);
        display().keyReleased(code);
        Thread.sleep(200);
    }

    public static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 20000);
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /**
     * The screen the engine hands update, paint and keys to.
     */
    public static Screen shown() throws Exception {
        return (Screen) field(Screen.canvas, "currentScreen");
    }

    public static Image screen() {
        return ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    /**
     * A private field of the program, declared by the owner's class.
     */
    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
