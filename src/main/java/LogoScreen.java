/*
 * Shows a logo image and waits on two held key bits: 256 stops the canvas after trying to open a
 * web page, and 512 stops it directly.
 */
import javax.microedition.lcdui.Graphics;

public class LogoScreen extends Screen {

    public ImageFrame logo = new ImageFrame("vodafone", true);
    public long elapsedTime;
    public boolean drawn;

    public LogoScreen() throws Exception {
    }

    public void setShown(boolean forced) {
        drawn = false;
    }

    public void update() {
        // process game logic here
        if (!canvas.isShown()) {
            return;
        }
        elapsedTime += 50;
        if (canvas.isKeyHeld(256)) {
            // open the portal page
            try {
                canvas.stop();
                canvas.openUrl("http://portal.example/games");
            } catch (Exception e) {
                canvas.stop();
            }
        } else if (canvas.isKeyHeld(512)) {
            canvas.stop();
        } else if (!drawn) {
            canvas.repaintScreen();
        }
    }

    public void paint(Graphics g) {
        logo.draw(g, 0, 0);
        drawn = true;
    }

    public void releaseResources() {
        logo = null;
    }
}
