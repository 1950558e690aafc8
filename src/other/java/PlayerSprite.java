/*
 * Drives the player craft each frame. While gameState is 0 it reads key bits, moves the sprite
 * against solid tiles and the scrolling view, and spawns projectiles from timers; in other game
 * states it only drifts with the scroll. state runs 0 (alive), 1 (sinking after die) and 2
 * (finished, update does nothing), and stateStartTime is shared by the hurt, invulnerable and
 * sinking timers. animState runs a shield cycle 3, 0, 1, 2, 3 paced by Globals.game.shieldAnim,
 * during which onCollide absorbs type-3 hits instead of dying. render draws shieldAnim over the
 * sprite only while that cycle is active.
 */
import javax.microedition.lcdui.Graphics;

public class PlayerSprite extends Level {
    public static final byte[] ANIM_DYING = {0, 1};
    public static final byte[] ANIM_RISING = {1, 0};
    public static final byte[] ANIM_LAUNCH = {2, 3, 4, 5, 6, 7};
    public static final byte[] ANIM_LEFT = {2, 3};
    public static final byte[] ANIM_RIGHT = {0, 1};
    /**
     * Animation currently set on parts[0]. update compares against it so the part's animation is
     * reset only when the steering direction changes.
     */
    public byte[] currentAnim = noAnim;
    public static final int FLAME_SIZE = AppMidlet.fixed(8192);
    public static final int EXPLOSION_SIZE = AppMidlet.fixed(12288);
    public static final byte[] ANIM_IDLE = {0,1,2};
    public static final byte[] ANIM_HURT = {2};
    public static final byte[] ANIM_FALL = {0};
    /**
     * Last array passed to setAnim, kept so update can tell when ANIM_HURT is showing.
     */
    public byte[] currentFrame;
    public short moveStep;
    /**
     * 0 alive, 1 sinking after die, 2 done; see the start of update.
     */
    public byte state;
    public byte phase;
    public boolean invulnerable;
    public boolean hitFlag;
    /**
     * Shield cycle step. 3 means inactive and recharging shieldLevel, and die forces it back to 3.
     */
    public byte animState;
    public byte weaponType;
    public int color;
    /**
     * Added to the inherited Level power on each update of the sinking phase, capped at 4096.
     */
    public static int speedBoost = 1024;
    public boolean dead;
    public int depth;
    public int baseWidth;
    /**
     * Base pellet interval in ticks, shortened by 200 for each GameScreen.shotCount.
     */
    public int power;
    /**
     * Timer for the main weapon volley, and in gameState 3 for the one-pixel bob.
     */
    public long lastFireTime;
    /**
     * Separate timer for the extra shots that comboCount 2 adds to streaks 2 and 3.
     */
    public long lastBombTime;
    public long stateStartTime;
    public long lastSpawnTime;
    public int bobOffset;
    public boolean finished;
    public long lastSparkTime;
    /**
     * Toggled on each streak-3 volley to swap the last setFrames argument between the two shots.
     */
    public int swapFlag;
    /**
     * Chooses the next pellet side when shotCount is not 0: 0 drops from the bottom and 1 fires
     * from the top.
     */
    public int sideFlag;
    public int hitCounter;

    /**
     * Starts alive with the shield inactive (animState 3), the idle animation and moveStep from
     * AppMidlet.fixed(4), then records its creation tick and registers itself.
     */
    public PlayerSprite(byte spriteId, int x, int y) {
        super(spriteId, 2, 1, x, y);
        this.moveStep = (short) AppMidlet.fixed(4);
        this.invulnerable = false;
        this.hitFlag = false;
        this.animState = 3;
        this.weaponType = 0;
        this.color = -16776961;
        this.dead = false;
        this.depth = -1;
        this.baseWidth = 800;
        this.power = 800;
        this.bobOffset = 0;
        this.finished = false;
        this.hitCounter = 0;
        this.state = 0;
        setAnim(ANIM_IDLE);
        setFrame(0);
        configure(-1, -1, false);
        this.createdAt = Globals.game.timeTicks;
        register(this);
    }

    /**
     * Starts a blink period that update ends after 3000 ticks. It reuses stateStartTime, so
     * calling it also delays the revert from ANIM_HURT.
     */
    public void startInvulnerable() {
        this.invulnerable = true;
        this.stateStartTime = Globals.game.timeTicks;
    }

    public void update(int delta) {
        // Once finished, the sprite is frozen and nothing below runs.
        if (this.state == 2) {
            return;
        }
        if (this.state == 1) {
            // Phase 1 waits 1000 ticks after reaching the horizon before ending the game.
            if (this.phase == 1) {
                if (Globals.game.timeTicks - this.stateStartTime >= 1000) {
                    Globals.game.die();
                    this.state = 2;
                }
                return;
            } else {
                // Burst of debris at a random spot on the sinking sprite
                Level sProcess = new Level((byte) 8, 0, 0, 0, 0);
                // nextInt() % n ranges from -(n-1) to n-1, so the debris centre lands within half
                // the sprite size to either side of its centre.
                sProcess.setPosition(this.posX + width() / 2 + (Globals.game.random.nextInt() % (width() / 2)) - sProcess.width()/ 2, this.posY + height() / 2 + (Globals.game.random.nextInt() % (height() / 2)) - sProcess.height()/ 2);
                sProcess.configure(100, 1, true);
                // super.power is the inherited Level field, distinct from this class's power,
                // which paces pellets.
                super.power += speedBoost;
                if (super.power > 4096) {
                    super.power = 4096;
                }
                // Sinking stops once posY reaches the horizon line shifted by the camera, and the
                // sprite then waits in phase 1.
                if (this.posY >= -Globals.game.cameraY + AppMidlet.horizon) {
                    this.phase = 1;
                    this.stateStartTime = Globals.game.timeTicks;
                    setVelocity(0, 0);
                }
                return;
            }
        }
        // currentFrame is set only through setAnim, so this checks whether the hurt pose was the
        // last animation chosen.
        if (this.currentFrame == ANIM_HURT) {
            if (Globals.game.timeTicks - this.stateStartTime >= 100) {
                this.currentFrame = ANIM_IDLE;
                setAnim(ANIM_IDLE);
            }
        }
        if (this.invulnerable) {
            // At the end of the 3000 ticks, both the hull and parts[0] are made visible, so
            // neither stays hidden from a blink.
            if (Globals.game.timeTicks - this.stateStartTime >= 3000) {
                this.invulnerable = false;
                this.sprite.visible = true;
                this.parts[0].sprite.visible = true;
                this.stateStartTime = Globals.game.timeTicks;
            } else {
                // Blink while invulnerable
                this.sprite.visible = !this.sprite.visible;
                this.parts[0].sprite.visible = !this.parts[0].sprite.visible;
            }
        }
        // shieldAnim advances only while the shield cycle is active.
        if (this.animState != 3) {
            Globals.game.shieldAnim.tick();
        }
        switch (this.animState) {
            // Step 0 waits for the ANIM_DYING clip started by the 0x20 key to finish, then plays
            // ANIM_LAUNCH.
            case 0:
                if (Globals.game.shieldAnim.remaining == 0) {
                    this.color = -1;
                    this.weaponType = 0;
                    this.hitCounter = 6;
                    this.animState = 1;
                    Globals.game.shieldAnim.play(ANIM_LAUNCH);
                }
                break;

            // Step 1 drains one shield unit per update, so a full shield of 100 lasts 100 updates.
            case 1:
                GameScreen.shieldLevel--;
                if (GameScreen.shieldLevel <= 0) {
                    GameScreen.shieldLevel = 0;
                    this.animState = 2;
                    this.color = -1;
                    Globals.game.shieldAnim.play(ANIM_RISING);
                }
                break;

            // Step 2 waits for ANIM_RISING to end before returning to the inactive state.
            case 2:
                if (Globals.game.shieldAnim.remaining == 0) {
                    this.hitCounter = 0;
                    this.animState = 3;
                }
                break;

            // While inactive, the shield recharges one unit per update up to 100, the level the
            // 0x20 key requires.
            case 3:
                GameScreen.shieldLevel++;
                if (GameScreen.shieldLevel >= 100) {
                    GameScreen.shieldLevel = 100;
                }
                break;
        }
        // Key bits read below: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x20 shield, and 0x40 and
        // 0x80 for cheat cycling.
        int keys = BaseScreen.current.keyState;

        if (Globals.game.gameState == 0) {
            // Horizontal speed starts at the scroll speed so an idle player keeps pace with the
            // view. Steering adds or subtracts moveStep: with scroll 1 and a moveStep of m, speedX
            // is 1+m going right and 1-m going left.
            int speedX = Globals.game.scrollSpeed;
            byte[] anim;

            if ((keys & 4) != 0) {
                speedX -= this.moveStep;
                anim = ANIM_LEFT;
            } else if ((keys & 8) != 0) {
                speedX += this.moveStep;
                anim = ANIM_RIGHT;
            } else {
                anim = noAnim;
            }

            // Resetting parts[0] only on a change keeps its animation from restarting every
            // update.
            if (anim != currentAnim) {
                currentAnim = anim;
                this.parts[0].setAnim(anim);
            }

            if ((keys & 1) != 0) {
                // The check keeps posY from going negative on the step up.
                if (this.posY >= this.moveStep) {
                    this.posY -= this.moveStep;
                    setFrame(2);

                    // Probes two points just inside the new top edge. Any tile other than -1 is
                    // solid, and the step is undone.
                    if (Globals.game.getTile(this.posX + this.moveStep, this.posY + this.moveStep) != -1
                            || Globals.game.getTile(this.posX + this.width() - this.moveStep, this.posY + this.moveStep) != -1) {
                        this.posY += this.moveStep;
                    }
                }
            } else if ((keys & 2) != 0) {
                if (this.posY + this.height() <= Globals.game.mapPixelHeight - this.moveStep) {
                    this.posY += this.moveStep;
                    setFrame(1);

                    // feetY is moveStep above the new bottom edge, so the probe sits just inside
                    // the sprite.
                    int feetY = this.posY + this.height() - this.moveStep;

                    if (Globals.game.getTile(this.posX + this.moveStep, feetY) != -1
                            || Globals.game.getTile(this.posX + this.width() - this.moveStep, feetY) != -1) {
                        this.posY -= this.moveStep;
                    }
                }
            } else {
                setFrame(0);
            }

            if (speedX > 0) {
                this.posX += speedX;
                // Only the leading right edge is probed, and only while it is still inside the map
                // width.
                int edgeX = this.posX + this.width() - this.moveStep;

                if (edgeX < Globals.game.mapPixelWidth) {
                    if (Globals.game.getTile(edgeX, this.posY + this.moveStep) != -1
                            || Globals.game.getTile(edgeX, this.posY + this.height() - this.moveStep) != -1) {
                        this.posX -= speedX;
                    }
                }
            } else if (speedX < 0) {
                this.posX += speedX;

                // Moving left can't pass the scroll position, and this clamp takes priority over
                // the tile probe.
                if (this.posX <= Globals.game.scrollX) {
                    this.posX = Globals.game.scrollX;
                } else if (this.posX + this.moveStep < Globals.game.mapPixelWidth) {
                    if (Globals.game.getTile(this.posX + this.moveStep, this.posY + this.moveStep) != -1
                            || Globals.game.getTile(this.posX + this.moveStep, this.posY + this.height() - this.moveStep) != -1) {
                        this.posX -= speedX;
                    }
                }
            }

            // A right edge at or behind scrollX means the view has pushed the player fully off the
            // left side.
            if (this.posX + this.width() - Globals.game.scrollX <= 0) {
                this.die();
            }

            // These final clamps keep the sprite inside the map vertically and horizontally, and
            // keep its right edge within maxX of the view.
            if (this.posY < 0) {
                this.posY = 0;
            }

            if (this.posX < 0) {
                this.posX = 0;
            }

            if (this.posY + this.height() > Globals.game.mapPixelHeight) {
                this.posY = (short) (Globals.game.mapPixelHeight - this.height());
            }

            if (this.posX + this.width() - Globals.game.scrollX > AppMidlet.maxX) {
                this.posX = (short) (AppMidlet.maxX - this.width() + Globals.game.scrollX);
            }

            // The key is consumed so that a held key starts the shield only once.
            if ((keys & 0x20) != 0 && GameScreen.shieldLevel >= 100) {
                this.animState = 0;
                Globals.game.shieldAnim.play(ANIM_DYING);
                BaseScreen.current.consumeKey((short) 32);
            }

            // Cheat keys cycle streakCount through 0 to 3 and comboCount through 0 to 2, which
            // choose the weapon pattern below.
            if (Globals.game.cheatEnabled) {
                if ((keys & 0x40) != 0) {
                    GameScreen.streakCount = (GameScreen.streakCount + 1) % 4;
                    BaseScreen.current.consumeKey((short) 64);
                }

                if ((keys & 0x80) != 0) {
                    GameScreen.comboCount = (GameScreen.comboCount + 1) % 3;
                    BaseScreen.current.consumeKey((short) 128);
                }
            }

            // Option 3 fires automatically; otherwise the 0x10 key must be down.
            if (GameScreen.isOptionOn((byte) 3) || (keys & 0x10) != 0) {
                // The pellet interval is power minus 200 per shotCount, e.g. 800 - 2*200 = 400
                // ticks. At shotCount 4 or more it fires every update.
                if (Globals.game.timeTicks - this.lastSpawnTime >= this.power - GameScreen.shotCount * 200) {
                    Level pellet = Level.spawn((byte) 38, 0, 10, 2048);

                    // With shotCount 0 every pellet drops from the bottom. Otherwise sideFlag
                    // alternates between the bottom (speed 512 down) and the top (speed -1025 up).
                    if (GameScreen.shotCount == 0) {
                        pellet.setPosition(this.posX, this.posY + this.height());
                        pellet.setVelocity(pellet.velX, 512);
                        this.sideFlag = 1;
                    } else if (this.sideFlag == 0) {
                        pellet.setPosition(this.posX, this.posY + this.height());
                        pellet.setVelocity(pellet.velX, 512);
                        this.sideFlag = 1;
                    } else {
                        pellet.setPosition(this.posX, this.posY - pellet.height());
                        pellet.setVelocity(pellet.velX, -1025);
                        this.sideFlag = 0;
                    }

                    this.lastSpawnTime = Globals.game.timeTicks;
                }

                // streakCount 0 fires every 400 ticks: a single type-27 shot, or for comboCount 1
                // a pair of type-28 shots split at ±1024 vertical speed. comboCount 2 adds the
                // type-27 shot between the pair.
                if (GameScreen.streakCount == 0) {
                    if (Globals.game.timeTicks - this.lastFireTime >= 400) {
                        if (GameScreen.comboCount >= 1) {
                            Level lead;
                            Level left;
                            Level right;

                            if (GameScreen.comboCount == 2) {
                                lead = Level.spawn((byte) 27, 0, 10, FLAME_SIZE);
                                lead.setPosition(this.posX + this.width(), this.posY + (this.height() - lead.height()) / 2);
                            }

                            left = Level.spawn((byte) 28, 0, 10, FLAME_SIZE);
                            right = Level.spawn((byte) 28, 0, 10, FLAME_SIZE);

                            left.setPosition(this.posX + this.width(), this.posY + (this.height() - left.height()) / 2);
                            left.setVelocity(left.velX, -1024);

                            right.setPosition(this.posX + this.width(), this.posY + (this.height() - right.height()) / 2);
                            right.setVelocity(right.velX, 1024);
                        } else {
                            Level shot = Level.spawn((byte) 27, 0, 10, FLAME_SIZE);
                            shot.setPosition(this.posX + this.width(), this.posY + (this.height() - shot.height()) / 2);
                        }

                        this.lastFireTime = Globals.game.timeTicks;
                    }
                } else if (GameScreen.streakCount == 1) {
                    if (Globals.game.timeTicks - this.lastFireTime >= 500) {
                        Level weaponShot = null;

                        if (GameScreen.comboCount == 0) {
                            weaponShot = Level.spawn((byte) 10, 0, 10, FLAME_SIZE);
                        }

                        if (GameScreen.comboCount == 1) {
                            weaponShot = Level.spawn((byte) 25, 0, 10, FLAME_SIZE);
                        } else if (GameScreen.comboCount == 2) {
                            weaponShot = Level.spawn((byte) 26, 0, 10, FLAME_SIZE);
                        }

                        weaponShot.setPosition(this.posX + this.width(), this.posY + (this.height() - weaponShot.height()) / 2);
                        this.lastFireTime = Globals.game.timeTicks;
                    }
                } else if (GameScreen.streakCount == 2) {
                    Level bombA;
                    Level bombB;

                    if (Globals.game.timeTicks - this.lastFireTime >= 600) {
                        bombA = Level.spawn((byte) 40, 0, 10, 10240);
                        bombA.setPosition(this.posX + this.width(), this.posY + (this.height() - bombA.height()) / 2 - 1);
                        bombA.setVelocity(EXPLOSION_SIZE, 0);

                        bombB = Level.spawn((byte) 40, 0, 10, 10240);
                        bombB.setPosition(this.posX + this.width(), this.posY + (this.height() - bombB.height()) / 2 + 2);
                        bombB.setVelocity(EXPLOSION_SIZE, 0);

                        this.lastFireTime = Globals.game.timeTicks;
                    }

                    // comboCount 2 adds, on its own 600-tick timer, one type-45 shot rising ahead
                    // from the top and one sinking ahead from below, told apart by frames 0 and 1.
                    if (GameScreen.comboCount == 2) {
                        if (Globals.game.timeTicks - this.lastBombTime >= 600) {
                            bombA = Level.spawn((byte) 45, 0, 0, 0);
                            bombA.setPosition(this.posX + (this.width() - bombA.width()) / 2, this.posY - bombA.height());
                            bombA.setVelocity(FLAME_SIZE, -FLAME_SIZE);
                            bombA.configure(-1, -1, false);
                            bombA.setFrame(0);

                            bombB = Level.spawn((byte) 45, 0, 0, 0);
                            bombB.setPosition(this.posX + (this.width() - bombB.width()) / 2, this.posY + this.height() + bombB.height());
                            bombB.setVelocity(FLAME_SIZE, FLAME_SIZE);
                            bombB.configure(-1, -1, false);
                            bombB.setFrame(1);

                            this.lastBombTime = Globals.game.timeTicks;
                        }
                    }
                } else if (GameScreen.streakCount == 3) {
                    if (Globals.game.timeTicks - this.lastFireTime >= 600) {
                        Level periscope = Level.spawn((byte) 43, 0, 10, FLAME_SIZE);
                        periscope.setFrames(18, 0, 20, 180);
                        periscope.setPosition(this.posX + this.width(), this.posY + (this.height() - periscope.height()) / 2);

                        Level laser = Level.spawn((byte) 44, 0, 10, FLAME_SIZE);
                        laser.setFrames(18, 0, 20, 0);
                        laser.setPosition(this.posX + this.width(), this.posY + (this.height() - laser.height()) / 2);

                        // Alternate the phase of the two shots each volley
                        if (this.swapFlag == 0) {
                            periscope.setFrames(18, 0, 20, 180);
                            laser.setFrames(18, 0, 20, 0);
                            this.swapFlag = 1;
                        } else {
                            periscope.setFrames(18, 0, 20, 0);
                            laser.setFrames(18, 0, 20, 180);
                            this.swapFlag = 0;
                        }

                        this.lastFireTime = Globals.game.timeTicks;
                    }

                    // comboCount 2 adds a type-42 shot every 550 ticks at twice FLAME_SIZE speed.
                    if (GameScreen.comboCount == 2 && Globals.game.timeTicks - this.lastBombTime >= 550) {
                        Level missile = Level.spawn((byte) 42, 0, 10, FLAME_SIZE * 2);
                        missile.setPosition(this.posX + this.width(), this.posY + (this.height() - missile.height()) / 2);

                        this.lastBombTime = Globals.game.timeTicks;
                    }
                }
            }
        } else {
            // Outside gameState 0, keys are ignored and the sprite drifts with the scroll.
            this.posX += Globals.game.scrollSpeed;

            if (Globals.game.gameState == 3) {
                // gameState 3 bobs the sprite one pixel down and back every 400 ticks, reusing
                // lastFireTime as its timer.
                if (Globals.game.timeTicks - this.lastFireTime >= 400) {
                    if (this.bobOffset == 0) {
                        this.bobOffset = 1;
                        this.posY += this.bobOffset;
                    } else {
                        this.posY -= this.bobOffset;
                        this.bobOffset = 0;
                    }

                    this.lastFireTime = Globals.game.timeTicks;
                }
            } else if (Globals.game.gameState == 5) {
                // gameState 5 adds 2 pixels per update on top of the scroll.
                this.posX += 2;
            }
        }

        // Every 300 ticks while not sinking, 1 to 3 type-39 sparks trail about 10 pixels behind
        // the sprite's vertical centre.
        if (this.state != 1 && Globals.game.timeTicks - this.lastSparkTime >= 300) {
            int sparkCount = Math.abs(Globals.game.random.nextInt() % 3) + 1;

            for (int i = 0; i < sparkCount; i++) {
                Level spark = new Level((byte) 39, this.posX, this.posY, 0, 0);
                // Speeds are scaled by 1024: x lies between -7 and -5 units and y between -1 and
                // 1.
                spark.setVelocity((-6 + Globals.game.random.nextInt() % 2) << 10,
                        (Globals.game.random.nextInt() % 2) << 10);
                spark.setPosition(this.posX - 10 + Globals.game.random.nextInt() % 3, this.posY + (this.height() >> 1));
                spark.configure(0, 1, true);
            }

            this.lastSparkTime = Globals.game.timeTicks;
        }

        // Pixel coordinates are stored scaled by 1024 in pixelX and in the inherited depth, not in
        // this class's depth field.
        this.pixelX = this.posX << 10;
        super.depth = this.posY << 10;
    }

    /**
     * Returns true when the contact was handled, and counts collisions only in gameState 0.
     */
    public boolean onCollide(Level other) {
        if (Globals.game.gameState != 0) {
            return false;
        }

        // While the shield cycle runs, type-3 objects are destroyed with a type-37 effect centred
        // on them and sound effect 1, and the player survives.
        if (this.animState != 3 && Level.typeFlags[other.typeId] == 3) {
            this.hitFlag = true;
            other.destroy();

            Level hitFx = new Level((byte) 37, 0, 0, 0, 0);
            int cx = other.posX + (other.width() >> 1);
            int cy = other.posY + (other.height() >> 1);
            hitFx.setPosition(cx - (hitFx.width() >> 1), cy - (hitFx.height() >> 1));
            hitFx.configure(100, 1, true);
            AppMidlet.playSfx(1, 1);
            return true;
        }

        // Types 0 and 2 never hurt. Any other type kills the player unless it is already sinking,
        // and type-3 objects are also destroyed.
        byte otherType = Level.typeFlags[other.typeId];

        if (this.state != 1 && otherType != 0 && otherType != 2) {
            if (otherType == 3) {
                other.destroy();
            }

            this.die();
            return true;
        }

        return false;
    }

    /**
     * Has no effect when finished, in cheat mode or while invulnerable.
     */
    public void die() {
        if (this.finished || Globals.game.cheatEnabled) {
            return;
        }

        if (!this.invulnerable) {
            // Switches to sinking: cancels the shield, sets a forward speed of (2 + scrollSpeed)
            // scaled by 1024, and removes every part from the game.
            this.state = 1;
            this.animState = 3;
            setVelocity((2 << 10) + (Globals.game.scrollSpeed << 10), 0);
            AppMidlet.playSfx(2, 1);
            AppMidlet.vibrate(100);

            for (int i = 0; i < this.parts.length; i++) {
                Globals.game.removeActor(this.parts[i]);
            }
        }
    }

    public void render(Graphics g, int baseX, int baseY) {
        super.render(g, baseX, baseY);

        // The shield overlay is drawn only while animState is not 3.
        if (this.animState == 3) {
            return;
        }

        // Centres shieldAnim on the sprite: a 40-wide overlay on a 24-wide sprite is drawn 8
        // pixels left of posX.
        Globals.game.shieldAnim.draw(
                g,
                this.posX + baseX - (Globals.game.shieldAnim.getWidth() - this.width()) / 2,
                this.posY + baseY - (Globals.game.shieldAnim.getHeight() - this.height()) / 2
        );
    }

    /**
     * Records the set so that update can recognise ANIM_HURT.
     */
    public void setAnim(byte[] animSet) {
        super.setAnim(animSet);
        this.currentFrame = animSet;
    }
}
