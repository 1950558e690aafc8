/*
 * Shows a logo splash screen driven by update calls. Holding key 256 stops the canvas and asks the
 * platform to open a web address, and 512 just stops it. Otherwise a repaint is requested only
 * until paint has drawn the logo once.
 */
import javax.microedition.lcdui.Graphics;

public class SplashScreen extends Screen {
    public ImageRegion logo;
    public long idleTime;
    public boolean rendered;

    public SplashScreen() throws Exception {
        logo = new ImageRegion("vodafone", true);
    }

    public void setShown(boolean visible) {
        // Clearing this forces one more repaint on the next update.
        rendered = false;
    }

    public void update() {
        if (!canvas.isShown()) {
            return;
        }

        idleTime += 50L;

        if (canvas.isKeyHeld(256)) {
            try {
                canvas.stop();
                AppHost.instance.platformRequest("http://live.carrier.example/games");
            } catch (Exception e) {
                canvas.stop();
            }
        } else if (canvas.isKeyHeld(512)) {
            canvas.stop();
        } else if (!rendered) {
            canvas.repaintScreen();
        }
    }

    public void paint(Graphics g) {
        logo.draw(g, 0, 0);
        rendered = true;
    }

    public void releaseResources() {
        logo = null;
    }
}
