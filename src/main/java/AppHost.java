/*
 * MIDlet entry point: the first startApp builds the game canvas and stores this instance.
 * destroyApp stops the canvas on a forced exit, or resets it and refuses an optional one.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AppHost extends MIDlet {

    public static AppHost instance;
    public static GameCanvas engine;
    /**
     * Starts true, so only the first startApp call builds the canvas and later resumes do nothing.
     */
    public static boolean started = true;

    public void startApp() {
        if (started) {
            started = false;
            instance = this;
            try {
                engine = new GameCanvas(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (unconditional) {
            if (engine != null) {
                engine.stop();
            }
            instance = null;
        } else {
            // Throwing here tells the platform to keep the MIDlet running, so instance stays set
            // in this case.
            if (engine != null) {
                engine.reset();
                throw new MIDletStateChangeException();
            }
            instance = null;
        }
    }
}
