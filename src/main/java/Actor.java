/*
 * Base of every object in play. Positions are kept in pixels (x, y) and in fixed point with 10
 * fractional bits (fixedX, fixedY); each tick update moves by the velocity and the spin, steps the
 * animation and calls the hook update(int), which subclasses override. Objects join and leave the
 * game through its queues (addActor, removeActor). The static tables describe every kind of
 * object, 0 to 46: its category, the damage it does, its facing and its sprite.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {

    public static GameScreen game;
    /**
     * False freezes every object; the game clears it while a level loads and sets it in play.
     */
    public static boolean active;
    public static ActorList effects = new ActorList(50);
    public static final byte[] noAnim = {0};

    /**
     * 0 harmless, 1 enemy body, 2 player shot, 3 enemy bullet, 4 wall turret, 5 indestructible.
     */
    public static final byte[] categories = {
        0, 1, 1, 1, 1, 4, 1, 4, 0, 3,
        2, 0, 0, 1, 1, 1, 1, 1, 1, 1,
        5, 1, 1, 0, 3, 2, 2, 2, 2, 5,
        1, 1, 1, 1, 1, 1, 0, 0, 2, 0,
        2, 1, 2, 2, 2, 2, 0
    };
    public static final byte[] damageTable = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 1, 3, 4, 2, 1, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 1, 0,
        2, 0, 4, 2, 2, 3, 0
    };
    /**
     * Kinds that fire from their centre instead of their left edge.
     */
    public static final boolean[] flipTable = new boolean[47];
    static {
        flipTable[5] = true;
        flipTable[7] = true;
        flipTable[31] = true;
        flipTable[33] = true;
        flipTable[35] = true;
    }
    public static final String[] spriteNames = {
        "ship", "drone", "fighter", "gunship", "cruiser", "turret_a", "bomber", "turret_b",
        "explosion", "bullet", "laser", "impact", "powerup", "mine", "scout", "raider", "hunter",
        "stinger", "crawler", "walker", "segment", "rock", "asteroid", "spark", "plasma", "laser2",
        "laser3", "blaster", "twin_shot", "boss1_arm", "boss1", "boss1_cannon", "boss2",
        "boss2_cell", "boss3", "boss3_claw", "debris", "shield_pop", "charge_spark", "smoke",
        "wave", "asteroid2", "missile", "helix_a", "helix_b", "orbiter", "flame"
    };
    /**
     * Sprites every stage uses; the stage lists below hold none of these.
     */
    public static final byte[] commonSprites = {
        0, 8, 9, 10, 11, 12, 20, 23, 24, 25, 26, 27, 28, 37, 38, 39, 40, 42, 43, 44, 45, 46
    };
    public static final byte[][] stageSprites = {
        {1, 2, 13, 21, 22, 36, 41},
        {3, 4, 5, 14, 15, 29, 30, 31},
        {6, 7, 16, 17, 32, 33},
        {4, 5, 18, 19, 34, 35}
    };

    public byte kind;
    public int x, y;
    public int vx, vy;
    /**
     * x and y in fixed point.
     */
    public int fixedX, fixedY;
    public long birthTime;
    public Sprite sprite;
    public Actor[] parts = new Actor[0];
    /**
     * -1 draws behind the tiles.
     */
    public byte layer;
    public int animFrame;
    public int baseX, baseY;
    public int shotType, startDelay, rate, interval;
    public boolean removed;
    /**
     * Set on a part kept beside its owner, which places it; a part never retreats by itself.
     */
    private boolean part;

    private int animInterval = -1;
    private int animLoops;
    private int loopsDone;
    private boolean removeWhenDone;
    private long lastStep;
    private int spinStep, spinX, spinY, spinAngle;

    public Actor() {
    }

    /**
     * a and b are not used. The object queues itself with the game.
     */
    public Actor(byte kind, int a, int b, int x, int y) {
        this.kind = kind;
        sprite = new Sprite(game.getSprite(kind), 0);
        baseX = x;
        baseY = y;
        setPosition(x, y);
        if (kind == 0) {
            // The ship's exhaust flame is kept beside it.
            parts = new Actor[] {new Actor((byte) 46, 0, 0, x, y)};
            parts[0].part = true;
        }
        birthTime = game.timeTicks;
        game.addActor(this);
    }

    /**
     * Moves an object that is already queued to the end of the queue.
     */
    public static void register(Actor actor) {
        game.removeActor(actor);
        game.addActor(actor);
    }

    public void update() {
        if (!active || removed) {
            return;
        }
        fixedX += vx;
        fixedY += vy;
        if (spinStep != 0) {
            int from = spinAngle;
            spinAngle = (spinAngle + spinStep) % 360;
            fixedX += (GameCanvas.cos(spinAngle) - GameCanvas.cos(from)) * spinX;
            fixedY += (GameCanvas.sin(spinAngle) - GameCanvas.sin(from)) * spinY;
        }
        x = fixedX >> 10;
        y = fixedY >> 10;
        sprite.setOffset(x, y);
        if (animInterval >= 0 && game.timeTicks - lastStep >= animInterval) {
            lastStep = game.timeTicks;
            sprite.nextFrame();
            if (sprite.frameIndex == 0 && animLoops != -1 && ++loopsDone >= animLoops) {
                animInterval = -1;
                if (removeWhenDone) {
                    retreat();
                }
            }
            animFrame = sprite.frameIndex;
        }
        if (removed) {
            return;
        }
        update(50);
        place();
    }

    /**
     * Shots hit the first object they touch that takes the hit, a pickup applies itself to the
     * player, and an object that has left the view or the map retreats.
     */
    public void update(int millis) {
        byte category = categories[kind];
        if (category == 2 || category == 3) {
            ActorList objects = game.objects;
            for (int i = 0; i < objects.count; i++) {
                Actor other = objects.get(i);
                if (other != this && !other.removed && other.sprite != null
                        && sprite.collidesWith(other.sprite) && other.hitBy(this)) {
                    break;
                }
            }
        }
        if (kind == 12 && !removed && game.player != null && sprite.collidesWith(game.player.sprite)) {
            int type = sprite.currentFrame();
            if (type <= 3) {
                GameScreen.weaponType = type;
            } else if (type == 4 && GameScreen.weaponLevel < 2) {
                GameScreen.weaponLevel++;
            } else if (type == 5 && GameScreen.sparkLevel < 3) {
                GameScreen.sparkLevel++;
            }
            GameCanvas.playSound(5, 1);
            retreat();
        }
        if (!removed && !part && (x + width() < game.scrollX || x > game.scrollX + game.viewWidth
                || y + height() < 0 || y > game.mapPixelHeight)) {
            retreat();
        }
    }

    /**
     * Sets the position, not the spawn point.
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        fixedX = x << 10;
        fixedY = y << 10;
        place();
    }

    /**
     * Keeps the sprite, and the parts beside it, at the position.
     */
    private void place() {
        sprite.setOffset(x, y);
        for (int i = 0; i < parts.length; i++) {
            parts[i].setPosition(x - parts[i].width(), y + (height() - parts[i].height()) / 2);
        }
    }

    /**
     * Sets the velocity, kept until changed.
     */
    public void shift(int vx, int vy) {
        this.vx = vx;
        this.vy = vy;
    }

    /**
     * Each tick the angle grows by step degrees and the object moves by the change of its cosine
     * times ampX and of its sine times ampY; a step of 0 turns the spin off.
     */
    public void setSpin(int step, int ampX, int ampY, int startDegrees) {
        spinStep = step;
        spinX = ampX;
        spinY = ampY;
        spinAngle = (startDegrees % 360 + 360) % 360;
    }

    public void setAnimation(byte[] sequence) {
        sprite.setFrameOrder(sequence);
        animFrame = sprite.frameIndex;
    }

    public void setFrame(int index) {
        sprite.setFrame(index);
        animFrame = sprite.frameIndex;
    }

    /**
     * Steps one entry every interval ms (never when interval is negative); after loops wraps (-1
     * for ever) it rests on entry 0 and retreats when asked.
     */
    public void playAnim(int interval, int loops, boolean removeWhenDone) {
        animInterval = interval;
        animLoops = loops;
        loopsDone = 0;
        this.removeWhenDone = removeWhenDone;
        lastStep = game.timeTicks;
    }

    public void retreat() {
        removed = true;
        game.removeActor(this);
    }

    public void draw(Graphics g, int camX, int camY) {
        sprite.draw(g, camX, camY);
    }

    public boolean hitBy(Actor other) {
        return false;
    }

    public int width() {
        return sprite.getWidth();
    }

    public int height() {
        return sprite.getHeight();
    }

    /**
     * A new object at (x, y) moving left or right at vx with a looping animation.
     */
    public static Actor spawn(byte kind, int x, int y, int vx) {
        Actor actor = new Actor(kind, 0, 0, x, y);
        actor.shift(vx, 0);
        actor.playAnim(100, -1, false);
        return actor;
    }

    /**
     * Starts at (ox, oy) toward (tx, ty) at speed.
     */
    public void fire(int ox, int oy, int tx, int ty, int speed) {
        setPosition(ox, oy);
        int dx = tx - ox;
        int dy = ty - oy;
        int distance = GameCanvas.sqrt((dx * dx + dy * dy) << 10);
        shift(GameCanvas.safeDivide(dx * speed, distance), GameCanvas.safeDivide(dy * speed, distance));
    }

    /**
     * Starts at (ox, oy) at angle degrees, 0 pointing left, at speed.
     */
    public void launch(int ox, int oy, int angle, int speed) {
        setPosition(ox, oy);
        angle = (angle % 360 + 360) % 360;
        shift(-GameCanvas.cos(angle) * speed >> 10, GameCanvas.sin(angle) * speed >> 10);
    }

    public static ParticleBurst spawnPop(int x, int y, byte type, int color) {
        return ParticleBurst.create(x, y, type, color);
    }

    /**
     * A pickup whose frame is its type: 0 to 3 choose the weapon, 4 raises its power and 5 the
     * spark rate.
     */
    public static void spawnDrop(byte type, int x, int y) {
        Actor drop = new Actor((byte) 12, 0, 0, x, y);
        drop.setFrame(type);
    }

    public static void burstAt(int x, int y) {
        for (int i = 0; i < 4; i++) {
            Actor explosion = new Actor((byte) 8, 0, 0, 0, 0);
            explosion.launch(x - (explosion.width() >> 1), y - (explosion.height() >> 1), i * 90 + 45, 1 << 10);
            explosion.playAnim(100, 1, true);
        }
        spawnPop(x, y, (byte) 1, 0);
    }
}
