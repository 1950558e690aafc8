/*
 * Makes short bursts of three square particles that move in fixed point with 10 fractional bits.
 * Each actor registers itself with the static engine when built, so engine must be set before
 * create is called. create picks random speeds, sizes and colors by descriptor; step moves the
 * particles, shifts the color and removes the actor once lifetime ticks have passed since
 * startTime; draw plots them at an offset.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {

    public byte gridX, gridY;
    /**
     * Per particle x and y in 1/1024 pixel units.
     */
    public int[][] pos;
    public short[][] vel;

    public byte type;
    /**
     * colorStep is added to every channel at each step, so 0xffe000 becomes 0xf7d800 after one
     * step.
     */
    public int color = 0xffe000, colorStep = -0x080800;
    public int lifetime = 1000;
    public long startTime;
    public byte[] sizes;

    public boolean isActive = false;
    public boolean visible = true;
    public static GameScreen engine;

    public Actor(int startX, int startY) {
        gridX = (byte) startX;
        gridY = (byte) startY;
        engine.addActor(this);
    }

    /**
     * Descriptor 1 gives x speeds of -4095 to 4096 and y speeds of -2048 to 2047 (about 4 and 2
     * pixels per step) with sizes 1 or 2; descriptor 0 gives white, fast-fading particles that
     * move left by up to 4095; other descriptors return null.
     */
    public static Actor create(int pixelX, int pixelY, byte descriptor, int foreRGB) {
        Actor actor = null;
        if (descriptor == 1) {
            actor = new Actor(0, 0);
            actor.isActive = true;
            actor.pos = new int[3][2];
            actor.vel = new short[3][2];
            actor.sizes = new byte[3];
            int maxDistance = 0x2000;
            int deltaY = maxDistance >> 1;
            for (int i = 0; i < 3; i++) {
                actor.pos[i][0] = pixelX << 10;
                actor.pos[i][1] = pixelY << 10;
                actor.vel[i][0] = (short) -
                        ((Math.abs(engine.random.nextInt()) % maxDistance) - deltaY);
                actor.vel[i][1] = (short) ((Math.abs(engine.random.nextInt()) % deltaY) - (deltaY >> 1));
                actor.sizes[i] = (byte) ((Math.abs(engine.random.nextInt()) % 2) + 1);
            }
            actor.startTime = engine.timeTicks;
        } else if (descriptor == 0) {
            actor = new Actor(0, 0);
            actor.color = 0xffffff;
            actor.colorStep = -0x303030;
            actor.lifetime = 200;
            actor.isActive = true;
            actor.pos = new int[3][2];
            actor.vel = new short[3][2];
            actor.sizes = new byte[3];
            int dX = 4096;
            for (int i = 0; i < 3; i++) {
                actor.pos[i][0] = pixelX << 10;
                actor.pos[i][1] = pixelY << 10;
                actor.vel[i][0] = (short)-(Math.abs(engine.random.nextInt()) % dX);
                actor.vel[i][1] = (short)(engine.random.nextInt() %
                        (dX >> 1));
                actor.sizes[i] = 1;
            }
            actor.startTime = engine.timeTicks;
        }
        if (actor != null) {
            actor.type = descriptor;
        }
        return actor;
    }

    public void step() {
        if (isActive) {
            for (int i = 0; i < 3; i++) {
                pos[i][0] += vel[i][0];
                pos[i][1] += vel[i][1];
            }
            color += colorStep;

            // The actor is removed once timeTicks is at least lifetime past its start.
            if (engine.timeTicks - startTime
                    >= lifetime) {
                engine.removeActor(this);
            }
        }
    }

    public void draw(Graphics g, int px, int py) {
        if (isActive) {
            AppMidlet.setDrawColor(g, color);
            for (int i = 0; i < 3; i++) {
                // Shifting right by 10 turns fixed point into whole pixels before the offset is
                // added.
                g.fillRect((pos[i][0] >> 10) + px, (pos[i][1] >> 10) + py, sizes[i], sizes[i]);
            }
        }
    }
}
