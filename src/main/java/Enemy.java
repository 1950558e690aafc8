/*
 * Hostile actor whose behaviour is picked by a state byte. spawn builds it and parses a parameter
 * block for that state. Each update checks contact with the player, runs the state's step, and
 * removes the enemy once it has scrolled past the left edge. State 0 fires aimed shots or fans of
 * shots once a trigger side is passed; state 1 flies in, fires on a timer, then leaves; state 2 is
 * a column of chained pieces that rise and fall together; states 3 to 5 become Boss objects. hitBy
 * applies damage from player shots, score, drops and death effects.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Enemy extends Actor {

    /**
     * Tick of the last damaging hit; update ends the hit flash 100 ticks after it.
     */
    public long lastHitTime;
    /**
     * True while the hit flash shows; draw then uses the hit sequence instead of the normal
     * animation.
     */
    public boolean attacking = false;
    /**
     * Remaining hit points; -1 marks an enemy that shows impacts but never loses health, because
     * hitBy returns before subtracting.
     */
    public int hp = -1;
    /**
     * Copy of the starting hp, used for the kill score 100 + (maxHp - 1) * 40.
     */
    public int maxHp = -1;
    /**
     * Item kind spawned on death; -1 means no drop.
     */
    public byte dropType = -1;
    public static final byte[][] dirIndex = {
        {0, 1, 2},
        {4, 5, 6},
        {8, 9, 10},
        {12, 13, 14}
    };
    public static final byte[][] dirIndexReversed = {
        {2, 1, 0},
        {6, 5, 4},
        {10, 9, 8},
        {14, 13, 12}
    };
    public static final byte[][] pairIndex = {
        {0, 3},
        {4, 7},
        {8, 11},
        {12, 15}
    };
    public static final byte[] frameCounts = {
        (byte) 3, (byte) 4, (byte) 4
    };
    public static final byte[] forwardOrder = {
        (byte) 0, (byte) 1, (byte) 2
    };
    public static final byte[] reverseOrder = {
        (byte) 2, (byte) 1, (byte) 0
    };
    public static final byte[] zeroArr = {
        (byte) 0
    };
    public static final byte[] stepFrames = {
        (byte) 3, (byte) 4, (byte) 4
    };
    public static final byte[] dataSizes = {
        (byte) 18, (byte) 8, (byte) 6,
        (byte) 4, (byte) 4, (byte) 4
    };
    /**
     * Indexed by this enemy's kind to pick the projectile kind fired in states 0 and 1.
     */
    public static final byte[] shotKinds = {
        (byte) -1, (byte) 9, (byte) 9,
        (byte) 24, (byte) 24, (byte) 9,
        (byte) 24, (byte) 9, (byte) -1,
        (byte) -1, (byte) -1, (byte) -1,
        (byte) -1, (byte) -1, (byte) 9,
        (byte) 9, (byte) 9, (byte) 9,
        (byte) 9, (byte) 9, (byte) -1,
        (byte) -1, (byte) -1, (byte) -1,
        (byte) -1, (byte) -1, (byte) -1,
        (byte) -1, (byte) -1, (byte) -1,
        (byte) -1, (byte) 24, (byte) -1,
        (byte) -1, (byte) -1, (byte) -1
    };

    // Enemy states:
    // 0 = attack wave, 1 = rising wave, 2 = segment, 3-5 = boss
    public byte state = -1;

    // Attack wave (state 0) and rising wave (state 1) vars
    public int phase = 0;
    /**
     * In state 1 this is derived as phaseDuration / (period + 1), e.g. 600 / (2 + 1) = 200 ticks
     * between shots.
     */
    public int shotDelay = -1;
    public int shotSpeed = 3;
    /**
     * Tick of the last shot or phase change; the shot timers and the 200-tick shooting pose are
     * measured from it.
     */
    public long lastActionTime;
    /**
     * Set in state 1 after each shot and cleared 200 ticks later, when the frame returns to 0.
     */
    public boolean shooting = false;
    /**
     * A state 0 enemy does nothing until its x enters the view, that is x <= scrollX + viewWidth.
     */
    public boolean activated = false;

    /**
     * -1 selects a single aimed shot; any other value is the first value passed to spawnEffect,
     * and shot i uses burstCount + shotSpacing * i.
     */
    public int burstCount;
    public int burstSize;
    public int shotSpacing;
    /**
     * Values 0 to 4. They pick the firing trigger in updateAttack and, for category 4 enemies, the
     * facing, flip and 3-pixel nudge in loadStats.
     */
    public byte moveMode;

    /**
     * 0 waits for the delay, 1 plays the wind-up, 2 starts the recovery animation, 3 waits for the
     * recovery to end.
     */
    public byte attackPhase;
    /**
     * Added to sequence indices so that category 4 enemies use the block of sequences for their
     * facing: 0, 4, 8 or 12.
     */
    public int frameOffset;

    // Rise wave (state 1) vars
    public long phaseStart;
    /**
     * Added to vx on every update while the enemy approaches and while it leaves, so it acts as a
     * horizontal acceleration.
     */
    public int stepDist;
    /**
     * Length of the firing phase in ticks, read as a big-endian 16-bit value from params[5] and
     * params[6].
     */
    public int phaseDuration;
    public int speed = 0;
    public int period = 1;

    // Segment (state 2) vars
    public byte segPhase;
    /**
     * segmentCount * piece height; shift and retreat divide it by the height to get back the piece
     * count.
     */
    public int totalLength;
    /**
     * Scaled vertical speed used for the column's rise and fall.
     */
    public int segStep;
    public int upDelay;
    public int downDelay;
    public long segTime;
    /**
     * Lower column: index 0 is this head and the other entries are kind 20 pieces stacked
     * downward, one height apart.
     */
    public Enemy[] segments;
    /**
     * Upper mirror column of kind 20 pieces; shift moves it with dy negated, so it travels
     * opposite to the lower one.
     */
    public Enemy[] segmentsAlt;

    /**
     * Calls Actor.register for every enemy built, including the kind 20 pieces made by
     * initSegments.
     */
    public Enemy(byte typeId, int startX, int startY) {
        super(typeId, 1, 2, startX, startY);
        Actor.register(this);
        this.dropType = dropType;
    }

    /**
     * Builds an enemy and runs the loader for its state; the state and drop are assigned after
     * loading. State 2 leaves dropType at -1, so segment columns never drop anything.
     */
    public static void spawn(byte typeId, byte state, byte dropType,
                             int x, int y, byte[] params) {
        switch (state) {
            case 0:
                // nextInt() % 2 is 0 for even values, so about half of the kind 22 spawns become
                // kind 41.
                if (typeId == 22 && Actor.game.random.nextInt() % 2 == 0) {
                    typeId = 41;
                }
                Enemy enemy = new Enemy(typeId, x, y);
                enemy.loadStats(params);
                enemy.state = state;
                enemy.dropType = dropType;
                break;
            case 1:
                enemy = new Enemy(typeId, x, y);
                enemy.loadSimple(params);
                enemy.state = state;
                enemy.dropType = dropType;
                break;
            case 2:
                enemy = new Enemy(typeId, x, y);
                enemy.initSegments(params);
                enemy.state = state;
                break;
            case 3:
            case 4:
            case 5:
                // Boss reads params in its own constructor; its state is set afterwards, as in the
                // other cases.
                Boss boss = new Boss(typeId, x, y, params);
                boss.state = state;
                break;
        }
    }

    @Override
    public void update(int dt) {
        // Ends the hit flash 100 ticks after the last hit by going back to frame 0.
        if (this.attacking
                && Actor.game.timeTicks - this.lastHitTime >= 100L) {
            this.setFrame(0);
            this.attacking = false;
        }
        // Contact damage is handled by the player's hitBy and is checked before the state step
        // moves this enemy.
        if (this.sprite.collidesWith(Actor.game.player.sprite)) {
            Actor.game.player.hitBy(this);
        }
        this.updateState();
        // The right edge is left of scrollX, so the enemy is off-screen; for a column, retreat
        // removes every piece.
        if (this.x + this.width() < Actor.game.scrollX) {
            this.retreat();
        }
    }

    @Override
    public boolean hitBy(Actor other) {
        // Category 5 absorbs category 2 and 3 shots without taking damage; every other enemy
        // takes damage only from category 2. Returning true means the hit was consumed.
        byte otherCategory = Actor.categories[other.kind];
        byte myCategory = Actor.categories[super.kind];
        if (myCategory == 5) {
            if (otherCategory == 2 || otherCategory == 3) {
                other.retreat();
                Actor explosion = new Actor((byte) 11, 0, 0, 0, 0);
                int cx = other.x + (other.width() >> 1);
                int cy = other.y + (other.height() >> 1);
                explosion.setPosition(cx - (explosion.width() >> 1),
                                 cy - (explosion.height() >> 1));
                explosion.playAnim(0, 1, true);
                Actor.spawnPop(cx, cy, (byte) 1, 0);
                return true;
            }
        } else if (otherCategory == 2) {
            other.retreat();
            Actor explosion = new Actor((byte) 11, 0, 0, 0, 0);
            int cx = other.x + (other.width() >> 1);
            int cy = other.y + (other.height() >> 1);
            explosion.setPosition(cx - (explosion.width() >> 1),
                             cy - (explosion.height() >> 1));
            explosion.playAnim(0, 1, true);
            Actor.spawnPop(cx, cy, (byte) 1, 0);

            // An enemy with hp -1 still shows the impact and consumes the shot, but loses no
            // health.
            if (this.hp == -1) {
                return true;
            }
            // damageTable gives the damage dealt by each shot kind.
            this.hp -= Actor.damageTable[other.kind];
            if (this.hp <= 0) {
                this.retreat();
                Actor deathExplosion = new Actor((byte) 8, 0, 0, 0, 0);
                deathExplosion.setPosition(
                        this.x + (this.width() - deathExplosion.width() >> 1),
                        this.y + (this.height() - deathExplosion.height() >> 1));
                deathExplosion.playAnim(0, 1, true);
                // E.g. maxHp 5 gives 100 + 4 * 40 = 260 points, halved to 130 when the shot kind
                // is 0 to 2.
                int points = 100 + (this.maxHp - 1) * 40;
                if (other.kind <= 2) {
                    Actor.game.addScore(points >> 1);
                } else {
                    Actor.game.addScore(points);
                }
                if (this.dropType != -1) {
                    Actor.spawnDrop(this.dropType, this.x, this.y);
                }
                if (this.kind == (byte) 22 || this.kind == 41) {
                    // Three sparks are thrown, each playing 2 to 5 loops, with random shift values
                    // from -6143 to 6143 on each axis.
                    for (int i = 0; i < 3; i++) {
                        Actor spark = new Actor((byte) 23, 0, 0, 0, 0);
                        spark.setPosition(
                                this.x + (this.width() - spark.width() >> 1),
                                this.y + (this.height() - spark.height() >> 1));
                        spark.playAnim(0,
                                Math.abs(Actor.game.random.nextInt()) % 4 + 2, true);
                        spark.shift(Actor.game.random.nextInt() % 6144,
                                    Actor.game.random.nextInt() % 6144);
                    }
                }
                // These three kinds also set off a burst at their centre.
                if (this.kind == 3 || this.kind == 4 || this.kind == 6) {
                    Actor.burstAt(this.x + this.width() / 2,
                                  this.y + this.height() / 2);
                }
                // Sound 3 plays on a kill; a surviving enemy instead starts the hit flash and
                // plays sound 1.
                GameCanvas.playSound(3, 1);
            } else {
                this.attacking = true;
                GameCanvas.playSound(1, 1);
            }
            // Also stamped on kills; the flash timer only matters while attacking is true.
            this.lastHitTime = Actor.game.timeTicks;
            return true;
        }
        return false;
    }

    public void shootAt(byte projectileType, Actor target, int speed, boolean spread) {
        this.shootTo(projectileType,
                     target.x + (target.width() >> 1),
                     target.y + (target.height() >> 1),
                     speed, spread);
    }

    /**
     * With spread, each axis of the target point moves by up to 29 pixels either way, since
     * nextInt() % 30 lies in -29..29.
     */
    public void shootTo(byte projectileType, int tx, int ty, int speed, boolean spread) {
        Actor projectile = Actor.spawn(projectileType, 0, 0, 0);

        if (spread) {
            tx += Actor.game.random.nextInt() % 30;
            ty += Actor.game.random.nextInt() % 30;
        }

        int originX, originY;
        // Kinds flagged in flipTable fire from the centre of the body; the others place the
        // projectile just left of the body, centred vertically.
        if (Actor.flipTable[super.kind]) {
            originX = super.x + (this.width() - projectile.width() >> 1);
            originY = super.y + (this.height() - projectile.height() >> 1);
        } else {
            originX = super.x - projectile.width();
            originY = super.y + (this.height() - projectile.height() >> 1);
        }
        projectile.fire(originX, originY, tx, ty, speed);
    }

    /**
     * Uses the same origin rule as shootTo, but passes dx and dy straight to launch instead of
     * aiming at a point.
     */
    public void spawnEffect(byte projectileType, int dx, int dy) {
        Actor projectile = Actor.spawn(projectileType, super.x, super.y, 0);

        int originX, originY;
        if (Actor.flipTable[super.kind]) {
            originX = super.x + (this.width() - projectile.width() >> 1);
            originY = super.y + (this.height() - projectile.height() >> 1);
        } else {
            originX = super.x - projectile.width();
            originY = super.y + (this.height() - projectile.height() >> 1);
        }
        projectile.launch(originX, originY, dx, dy);
    }

    // ---- state update dispatch ----

    public void updateState() {
        // Only states 0 to 2 are stepped here; any other state does nothing in this method.
        if (this.state == 0) {
            this.updateAttack();
        } else if (this.state == 1) {
            this.updateRise();
        } else if (this.state == 2) {
            this.updateSegment();
        }
    }

    // ---- state 0: attack wave ----

    public void loadStats(byte[] params) {
        // Defaults are set first; the catch below swallows any read error, so a short block keeps
        // the defaults for the fields it never reached.
        this.phase = 0;
        this.shotDelay = -1;
        this.shotSpeed = 3;
        this.shooting = false;
        this.shotType = 0;
        this.startDelay = 0;
        this.rate = 15;
        this.interval = 0;
        this.activated = false;

        byte sizeX = 0;
        byte sizeY = 0;
        short totalCooldown = 0;

        try {
            DataInputStream stream = new DataInputStream(
                    new ByteArrayInputStream(params));
            // Block order: hp, x speed, y speed, delay (short), shot speed, shot type, start
            // delay, total cooldown (short), rate (short), burst start (short), burst size,
            // spacing (short), move mode.
            this.hp = stream.readByte();
            sizeX = stream.readByte();
            sizeY = stream.readByte();
            // shotDelay holds the ticks between attacks here; a negative value disables firing
            // entirely.
            this.shotDelay = stream.readShort();
            // shotSpeed holds the projectile speed here.
            this.shotSpeed = GameCanvas.scale(stream.readByte() << 10);
            this.shotType = stream.readByte();
            this.startDelay = stream.readByte();
            totalCooldown = stream.readShort();
            this.rate = stream.readShort();
            this.burstCount = stream.readShort();
            this.burstSize = stream.readByte();
            this.shotSpacing = stream.readShort();
            this.moveMode = stream.readByte();
            stream.close();
        } catch (Exception e) {
        }

        // Category 4 enemies get 1.5 times the hp in integer maths (5 becomes 7). moveMode picks
        // their sequence block, sprite flip and 3-pixel offset, and they are put on layer -1.
        if (Actor.categories[super.kind] == 4) {
            this.hp = this.hp * 3 / 2;

            if (this.moveMode == 4) {
                this.frameOffset = 0;
                this.setPosition(super.x, super.y - 3);
            } else if (this.moveMode == 3) {
                this.frameOffset = 4;
                this.sprite.flip(2);
                this.setPosition(super.x, super.y + 3);
            } else if (this.moveMode == 2) {
                this.frameOffset = 8;
                this.sprite.flip(4);
                this.setPosition(super.x - 3, super.y);
            } else if (this.moveMode == 1) {
                this.frameOffset = 12;
                this.sprite.flip(16);
                this.setPosition(super.x + 3, super.y);
            }
            super.layer = -1;
        }

        if (this.sprite.sequences.length >= 1) {
            // The idle sequence for the facing is looped.
            this.setAnimation(this.sprite.sequences[this.frameOffset]);
            this.playAnim(100, -1, false);
        }

        this.maxHp = this.hp;
        // E.g. a total cooldown of 300 and a rate of 15 give an interval of 20.
        int interval = totalCooldown / this.rate;
        this.interval = interval;

        // Speeds are multiplied by 1024 and halved before scaling, so a raw 4 becomes 2048.
        int velX = (sizeX << 10) >> 1;
        int velY = (sizeY << 10) >> 1;
        this.vx = GameCanvas.scale(velX);
        super.vy = GameCanvas.scale(velY);

        // Kinds 22 and 41 ignore the read x speed and get a random leftward vx from -2560 to
        // -5632.
        if (super.kind == (byte) 22 || super.kind == 41) {
            this.vx = -(Math.abs(Actor.game.random.nextInt() % 4) << 10) - 2560;
        }

        this.shift(this.vx, super.vy);
        this.setSpin(super.shotType, this.startDelay, super.rate, totalCooldown);
        this.lastActionTime = Actor.game.timeTicks;
    }

    public void updateAttack() {
        // lastActionTime still holds the load tick, so the first shot can come as soon as the
        // enemy activates, if shotDelay has already passed.
        if (this.activated == false) {
            if (super.x > Actor.game.viewWidth + Actor.game.scrollX) {
                return;
            }
            this.activated = true;
        }
        if (this.shooting && Actor.game.timeTicks - this.lastActionTime >= 200L) {
            this.shooting = false;
            this.setFrame(0);
        }
        if (this.shotDelay >= 0) {
            boolean ready = false;
            // Modes 1 to 4 hold fire until the enemy passes a given side of the hero; mode 0
            // fires whenever the delay allows.
            switch (this.moveMode) {
                case 0:
                    ready = true;
                    break;
                case 1:
                    if (super.x >= ((Actor) Actor.game.player).x
                                    + Actor.game.player.width() + 10) {
                        ready = true;
                    }
                    break;
                case 2:
                    if (super.x <= ((Actor) Actor.game.player).x) {
                        ready = true;
                    }
                    break;
                case 3:
                    if (super.y >= ((Actor) Actor.game.player).y) {
                        ready = true;
                    }
                    break;
                case 4:
                    if (super.y <= ((Actor) Actor.game.player).y) {
                        ready = true;
                    }
                    break;
            }

            boolean fire = false;
            // An enemy without a wind-up sequence fires straight from phase 0. Otherwise the shot
            // comes on the last frame of the wind-up, and phase 3 returns to the idle loop once
            // the recovery animation frame is back at 0.
            switch (this.attackPhase) {
                case 0:
                    if (ready && Actor.game.timeTicks - this.lastActionTime >= this.shotDelay) {
                        if (this.sprite.sequences.length >= 2
                                && this.sprite.sequences[1 + this.frameOffset].length > 0) {
                            this.setAnimation(this.sprite.sequences[1 + this.frameOffset]);
                            this.playAnim(100, 1, false);
                            this.attackPhase = 1;
                        } else {
                            fire = true;
                        }
                        // Reset even on a direct fire, so shots stay shotDelay ticks apart.
                        this.lastActionTime = Actor.game.timeTicks;
                    }
                    break;
                case 1:
                    if (this.sprite.frameIndex == this.sprite.getSequenceLength() - 1) {
                        fire = true;
                        this.attackPhase = 2;
                        this.lastActionTime = Actor.game.timeTicks;
                    }
                    break;
                case 2:
                    // With fewer than 3 sequences, the current animation is simply replayed as the
                    // recovery.
                    if (this.sprite.sequences.length >= 3) {
                        this.setAnimation(this.sprite.sequences[2 + this.frameOffset]);
                    }
                    this.playAnim(100, 1, false);
                    this.attackPhase = 3;
                    break;
                case 3:
                    if (super.animFrame == 0) {
                        if (this.sprite.sequences.length >= 1) {
                            this.setAnimation(this.sprite.sequences[this.frameOffset]);
                        }
                        this.playAnim(100, -1, false);
                        this.attackPhase = 0;
                        this.lastActionTime = Actor.game.timeTicks;
                    }
                    break;
            }
            if (fire) {
                // E.g. burstStart 2, spacing 3 and burstSize 3 fire three shots whose first values
                // are 2, 5 and 8, each with shotSpeed as the second value.
                if (this.burstCount == -1) {
                    this.shootAt(shotKinds[super.kind], Actor.game.player,
                                 this.shotSpeed, false);
                } else {
                    for (int i = 0; i < this.burstSize; i++) {
                        this.spawnEffect(shotKinds[super.kind],
                                         this.burstCount + this.shotSpacing * i,
                                         this.shotSpeed);
                    }
                }
            }
        }
    }

    // ---- state 1: rising wave ----

    public void loadSimple(byte[] params) {
        // params must hold at least 8 bytes: hp, x speed, y speed, shot speed, step, phase
        // duration high and low bytes, and period.
        this.phase = 0;
        this.speed = 0;
        this.shooting = false;
        this.period = 1;

        this.hp = params[0];
        int velX = GameCanvas.scale(params[1] << 10);
        // The y speed is halved and the step divided by 3 before scaling.
        this.speed = GameCanvas.scale((params[2] << 10) / 2);
        this.shotSpeed = GameCanvas.scale(params[3] << 10);
        this.stepDist = GameCanvas.scale((params[4] << 10) / 3);
        // params[6] is masked so it reads unsigned, e.g. bytes 2 and 88 give 512 + 88 = 600 ticks.
        this.phaseDuration = (params[5] << 8) + (params[6] & 0xFF);
        this.period = params[7];
        this.shotDelay = this.phaseDuration / (this.period + 1);
        this.maxHp = this.hp;

        this.shift(velX, this.speed);
        this.playAnim(-1, -1, false);
        this.lastActionTime = Actor.game.timeTicks;
    }

    public void updateRise() {
        if (this.shooting && Actor.game.timeTicks - this.lastActionTime >= 200L) {
            this.shooting = false;
            this.setFrame(0);
        }
        // Phase 0: once on screen, stepDist is added to vx each update until vx is 0 or more. The
        // enemy then switches to scrollSpeed and half its y speed. Phase 1 fires every shotDelay
        // ticks until phaseDuration has passed. Phase 2 accelerates again and removes the enemy at
        // the right view edge.
        if (this.phase == 0) {
            if (super.x <= GameCanvas.displayWidth + Actor.game.scrollX) {
                if (super.vx >= 0) {
                    this.phase++;
                    this.shift(Actor.game.scrollSpeed << 10, this.speed >> 1);
                    this.phaseStart = Actor.game.timeTicks;
                    this.lastActionTime = Actor.game.timeTicks;
                } else {
                    this.shift(super.vx + this.stepDist, super.vy);
                }
            }
        } else if (this.phase == 1) {
            if (Actor.game.timeTicks - this.phaseStart >= this.phaseDuration) {
                this.phase++;
            } else if (Actor.game.timeTicks - this.lastActionTime >= this.shotDelay) {
                this.shootAt(shotKinds[super.kind], Actor.game.player,
                             this.shotSpeed, false);
                this.shooting = true;
                this.lastActionTime = Actor.game.timeTicks;
            }
        } else {
            if (super.x >= Actor.game.scrollX + GameCanvas.displayWidth) {
                this.retreat();
            } else {
                this.shift(super.vx + this.stepDist, super.vy);
            }
        }
    }

    // ---- state 2: segment ----

    public void initSegments(byte[] params) {
        // Block order: piece count, step speed, up delay (short), down delay (short).
        super.layer = -1;
        byte segmentCount = 0;

        try {
            DataInputStream stream = new DataInputStream(
                    new ByteArrayInputStream(params));
            segmentCount = stream.readByte();
            this.totalLength = segmentCount * this.height();
            this.segStep = GameCanvas.scale(stream.readByte() << 10);
            this.upDelay = stream.readShort();
            this.downDelay = stream.readShort();
            stream.close();
        } catch (Exception e) {
        }

        this.segPhase = 3;
        this.segments = new Enemy[segmentCount];
        this.segmentsAlt = new Enemy[segmentCount];
        // The mirror column starts 2 * totalLength + height above the head and stacks upward. E.g.
        // 3 pieces of height 16 give totalLength 48, origin y - 112, and upper pieces at origin,
        // origin - 16 and origin - 32.
        int origin = super.y - this.totalLength * 2 - this.height();
        this.segmentsAlt[0] = new Enemy((byte) 20, super.x, origin);
        this.segmentsAlt[0].setFrame(1);
        this.segmentsAlt[0].layer = -1;
        this.segments[0] = this;

        // Index 0 of the lower column is this head, so only the other pieces are built here;
        // frames 2 and 3 mark these inner pieces, and frame 1 marks the top of the upper column.
        for (int i = 1; i < segmentCount; i++) {
            this.segmentsAlt[i] = new Enemy((byte) 20, super.x,
                                              origin - i * this.height());
            this.segmentsAlt[i].setFrame(3);
            this.segmentsAlt[i].layer = -1;
            this.segments[i] = new Enemy((byte) 20, super.x,
                                           super.y + i * this.height());
            this.segments[i].setFrame(2);
            this.segments[i].layer = -1;
        }

        Actor.game.removeActor(this);
        Actor.game.addActor(this);
        // With segPhase 3 and segTime set to now, the first rise starts after downDelay.
        this.segTime = Actor.game.timeTicks;
    }

    /**
     * The cycle runs 3, 0, 2, 1, then back to 3. It waits downDelay, rises until the head is
     * totalLength above baseY, stops and waits upDelay, then sinks until the head is back at
     * baseY.
     */
    public void updateSegment() {
        switch (this.segPhase) {
            case 0:
                if (this.baseY - super.y >= this.totalLength) {
                    this.shift(0, 0);
                    this.segPhase = 2;
                    this.segTime = Actor.game.timeTicks;
                }
                break;
            case 1:
                if (super.y >= this.baseY) {
                    this.shift(0, 0);
                    this.segPhase = 3;
                    this.segTime = Actor.game.timeTicks;
                }
                break;
            case 2:
                if (Actor.game.timeTicks - this.segTime >= this.upDelay) {
                    this.shift(0, this.segStep);
                    this.segPhase = 1;
                    this.segTime = Actor.game.timeTicks;
                }
                break;
            case 3:
                if (Actor.game.timeTicks - this.segTime >= this.downDelay) {
                    this.shift(0, -this.segStep);
                    this.segPhase = 0;
                    this.segTime = Actor.game.timeTicks;
                }
                break;
        }
    }

    /**
     * For a column, each of the count pieces moves: lower pieces by (dx, dy), upper ones by (dx,
     * -dy). The head calls the Actor version so that it does not recurse into this method.
     */
    public void shift(int dx, int dy) {
        if (this.state == 2) {
            int count = this.totalLength / this.height();
            for (int i = 0; i < count; i++) {
                this.segmentsAlt[i].shift(dx, -dy);
                if (this.segments[i] == this) {
                    super.shift(dx, dy);
                } else {
                    this.segments[i].shift(dx, dy);
                }
            }
        } else {
            super.shift(dx, dy);
        }
    }

    /**
     * Removes the whole column the same way, with the head going through Actor.retreat.
     */
    public void retreat() {
        if (this.state == 2) {
            int count = this.totalLength / this.height();
            for (int i = 0; i < count; i++) {
                this.segmentsAlt[i].retreat();
                if (this.segments[i] == this) {
                    super.retreat();
                } else {
                    this.segments[i].retreat();
                }
            }
        } else {
            super.retreat();
        }
    }

    public void draw(Graphics g, int camX, int camY) {
        // The hit frame comes from sequence 3 + frameOffset, at the current frame's position
        // within its facing block; sprites with fewer than 4 sequences show frame 1.
        if (this.attacking) {
            if (this.sprite.sequences.length >= 4) {
                this.sprite.drawFrame(g, camX, camY,
                        this.sprite.sequences[3 + this.frameOffset]
                                [this.sprite.currentFrame() - this.frameOffset]);
            } else {
                this.sprite.drawFrame(g, camX, camY, 1);
            }
        } else {
            super.draw(g, camX, camY);
        }
    }
}
