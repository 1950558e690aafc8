import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends BaseScreen {
    public SoundPlayer sound;
    public long idleTime;
    public boolean rendered;

    public SplashScreen() throws Exception {
        sound = new SoundPlayer("vodafone", true);
    }

    /**
     * Clearing the flag forces one repaint each time visibility changes.
     */
    public void onVisibility(boolean visible) {
        rendered = false;
    }

    public void tick() {
        // Nothing happens while hidden, including the idle timer.
        if (!((Displayable) current).isShown()) {
            return;
        }

        // Assumes one tick per 50 ms.
        idleTime += 50L;

        if (current.isKeyDown(256)) {
            try {
                current.dismiss();
                ((MIDlet) AppHost.midlet).platformRequest("http://live.carrier.example/games");
            } catch (Exception e) {
                // The screen is dismissed even when the platform request fails.
                current.dismiss();
            }
        } else if (current.isKeyDown(512)) {
            current.dismiss();
        } else if (!rendered) {
            current.refresh();
        }
    }

    public void paint(Graphics g) {
        sound.draw(g, 0, 0);
        rendered = true;
    }

    public void release() {
        sound = null;
    }
}
