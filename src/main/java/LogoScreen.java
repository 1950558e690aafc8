import javax.microedition.lcdui.Graphics;

public class LogoScreen extends GameCanvas2 {

    public ImageFrame logo = new ImageFrame("vodafone", true);
    public long elapsedTime;
    public boolean drawn;

    public LogoScreen() throws Exception {
    }

    /**
     * The forced flag is not used. Any call causes one more redraw.
     */
    public void resetDrawn(boolean forced) {
        drawn = false;
    }

    public void tick() {
        // process game logic here
        if (!canvas.isShown()) {
            return;
        }
        // Time is counted in fixed 50 ms steps, one per tick while the canvas is shown.
        elapsedTime += 50;
        // Key 256 leaves the game and opens the portal page. If opening it throws, the game still
        // exits.
        if (canvas.consumeKey(256)) {
            // open the portal page
            try {
                canvas.exit();
                canvas.openUrl("http://portal.example/games");
            } catch (Exception e) {
                canvas.exit();
            }
        } else if (canvas.consumeKey(512)) {
            canvas.exit();
        } else if (!drawn) {
            canvas.redraw();
        }
    }

    public void draw(Graphics g) {
        logo.draw(g, 0, 0);
        drawn = true;
    }

    public void releaseLogo() {
        // Dropping the reference lets the image be reclaimed. draw must not be called after this.
        logo = null;
    }
}
