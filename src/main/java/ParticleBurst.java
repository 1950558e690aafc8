/*
 * Creates short-lived effects of three particles each. create builds one of two kinds with random
 * fixed-point velocities, update moves the particles and shifts the color each frame, and draw
 * draws them as small squares. Every instance reaches the game through the static game field,
 * which must be set before construction because the constructor already calls it. An effect's age
 * is game.timeTicks minus birthTime, compared against lifetime.
 */
import javax.microedition.lcdui.Graphics;

public class ParticleBurst extends Actor {

    public int color;
    public int colorStep;
    public int lifetime;
    public byte[] sizes;
    public byte originX;
    public byte originY;
    public int[][] points;
    public short[][] velocities;
    public boolean visible;
    public boolean active;
    /**
     * x and y are cast to byte, so values outside -128 to 127 wrap around; create always passes 0.
     */
    public ParticleBurst(int x, int y) {
        visible = true;
        color = 0xFFE000;
        colorStep = -0x080800;
        lifetime = 1000;
        active = false;
        originX = (byte) x;
        originY = (byte) y;
        game.addActor(this);
    }

    public static ParticleBurst create(int x, int y, byte kind, int offsetX) {
        // Returns null for any kind other than 0 or 1.
        ParticleBurst s = null;
        if (kind == 1) {
            s = new ParticleBurst(0, 0);
            s.active = true;
            s.points = new int[3][2];
            s.velocities = new short[3][2];
            s.sizes = new byte[3];
            // Kind 1 gives a horizontal velocity from -4095 to 4096 and a vertical one from -2048
            // to 2047 in fixed-point units per update, up to 4 and 2 pixels per frame, and each
            // particle is 1 or 2 pixels in size.
            int r0 = 8192;
            int r1 = 4096;
            for (int idx = 0; idx < 3; idx++) {
                // Shifting left by 10 bits converts to fixed point, so 1024 equals one pixel.
                s.points[idx][0] = x << 10;
                s.points[idx][1] = y << 10;
                s.velocities[idx][0] = (short) -((Math.abs(game.random.nextInt()) % r0) - 4096);
                s.velocities[idx][1] = (short) ((Math.abs(game.random.nextInt()) % r1) - 2048);
                s.sizes[idx] = (byte) ((Math.abs(game.random.nextInt()) % 2) + 1);
            }
            s.birthTime = game.timeTicks;

        } else if (kind == 0) {
            s = new ParticleBurst(0, 0);
            s.color = 0xFFFFFF;
            s.colorStep = -0x303030;
            s.lifetime = 200;
            s.active = true;
            s.points = new int[3][2];
            s.velocities = new short[3][2];
            s.sizes = new byte[3];
            for (int idx = 0; idx < 3; idx++) {
                s.points[idx][0] = x << 10;
                s.points[idx][1] = y << 10;
                // Kind 0 starts white with a 200 lifetime. Its horizontal velocity is never
                // positive, and nextInt % 2048 keeps the sign, so the vertical velocity spans
                // -2047 to 2047.
                s.velocities[idx][0] = (short) -((Math.abs(game.random.nextInt()) % 4096));
                s.velocities[idx][1] = (short) ((game.random.nextInt() % 2048));
                s.sizes[idx] = 1;
            }
            s.birthTime = game.timeTicks;
        }
        if (s != null) {
            s.kind = kind;
        }
        return s;
    }

    /**
     * Advances particle and trail animations — updates positions, colors, and removes expired effects.
     * Parameters: none
     */
    public void update() {
        if (active) {
            for (int idx = 0; idx < 3; idx++) {
                points[idx][0] += velocities[idx][0];
                points[idx][1] += velocities[idx][1];
            }
            // colorStep is added to the whole packed RGB value, so the channels are not clamped
            // separately.
            color += colorStep;
            if (game.timeTicks - birthTime >= lifetime) {
                game.removeActor(this);
            }
        }
    }

    /**
     * Renders the particles, whose positions are kept in fixed point with 10 fractional bits.
     * Parameters: g (graphics), originX (screen offset X), originY (screen offset Y)
     */
    public void draw(Graphics g, int originX, int originY) {
        if (active) {
            GameCanvas.applyColor(g, color);
            for (int idx = 0; idx < 3; idx++) {
                // Shifting right by 10 turns fixed point back into pixels before the screen offset
                // is added.
                g.fillRect((points[idx][0] >> 10) + originX, (points[idx][1] >> 10) + originY,
                        sizes[idx], sizes[idx]);
            }
        }
    }
}
