import javax.microedition.lcdui.Graphics;

public class Boss extends Enemy {
    // =========================================================================
    // STATIC CONFIGURATION & CONSTANTS
    // =========================================================================

    // --- General Bounds & Offsets ---
    // Beam Mech (Kind 30): vertical offset of the beam from the body top, and the beam height
    public static final byte BEAM_TOP = (byte) GameCanvas.scale(10);
    public static final byte BEAM_HEIGHT = (byte) GameCanvas.scale(12);

    // Claws (Kind 34): how far the claws may go left of / above the body
    public static final byte CLAW_LEFT_LIMIT = (byte) GameCanvas.scale(-25);
    public static final byte CLAW_TOP_LIMIT  = (byte) GameCanvas.scale(-25);

    // --- Beam Mech (Kind 30) Specifics ---
    public static final byte BEAM_MAX_CHARGE = (byte) GameCanvas.scale(20);

    // --- Claws (Kind 34) Geometry ---
    // Where the claws fly to before the "Rotor" attack
    // Index 0: upper claw
    // Index 1: lower claw
    public static byte[][] claw_home_offsets = {
            {(byte) GameCanvas.scale(-15), (byte) GameCanvas.scale(-10)},
            {(byte) GameCanvas.scale(-15), (byte) GameCanvas.scale(30)}
    };

    // Starting offsets of the claws relative to the body
    public static byte[][] clawStartOffsets = {
            {(byte) GameCanvas.scale(-10), (byte) GameCanvas.scale(-10)},
            {(byte) GameCanvas.scale(-17), (byte) GameCanvas.scale(10)}
    };

    // --- Scatter Cells (Kind 32) Geometry ---
    // Offsets of the cells from the body: [upper/lower row][cell][x, y]
    public static byte[][][] scatterCellLayout = {
            {
                    {(byte) GameCanvas.scale(-2), (byte) GameCanvas.scale(-18)},
                    {(byte) GameCanvas.scale(12), (byte) GameCanvas.scale(-20)},
                    {(byte) GameCanvas.scale(25), (byte) GameCanvas.scale(-16)}
            },
            {
                    {(byte) GameCanvas.scale(-2), (byte) GameCanvas.scale(20)},
                    {(byte) GameCanvas.scale(12), (byte) GameCanvas.scale(22)},
                    {(byte) GameCanvas.scale(25), (byte) GameCanvas.scale(18)}
            }
    };

    // Starting frame of each cell: [upper/lower row][cell]
    public static final byte[][] scatter_cell_kind = {
            {0, 1, 1},
            {1, 3, 0}
    };

    // =========================================================================
    // INSTANCE VARIABLES
    // =========================================================================

    // --- Shared State Variables ---
    public byte state2 = 20;           // Main State Machine
    public int secondaryState = 20;   // Sub-state for effects/moving while attacking

    // --- Beam Mech Variables ---
    public Enemy arm;
    public Enemy[] links;
    public Enemy[] cannons;
    public int minY;
    public int maxY;
    public int wanderStep = 0;
    public int fireDelay = 500;
    public long stateStart;
    public long lastMoveTime;
    public int bossShotSeq = 0;
    public int shotFlag = 0;
    public int readyFlag = 0;
    public boolean beaming = false;
    public int beamBlink = 0;          // 0=Red, 1=White
    public int moveSpeed;   // Vertical speed
    public int projectileSpeed;   // Bullet speed
    public boolean flashing = false;
    public long lastShotTime = 0L;
    public int spareOffset = 0;
    public boolean spareFlag = false;
    public boolean charging = false;
    public int chargeLevel;

    // --- Claw Mech Variables ---
    public Enemy[] claws;
    public long lastMoveTime2;
    public int attackState = 20;       // 20=Drift, 30=Aimed fire, 4=Fly Home, 5=Attack Rotor
    public int angleIndex = 0;         // Tracks animation angle step
    public int subStep = 0;            // Rotor only runs while this is 0
    public int volleyStep;       // alternates cannons
    public int spreadRadius;        // current open radius
    public byte[][] clawOffsets;     // direction [claw][axis] -2..2
    public int stageCount;
    public long lastSpawnTime;           // last 8-way burst

    // --- Claw jitter and sway
    public int jitterX = 0;
    public int jitterY = 0;
    public int orbitAngle = 0;


    // Animation frame sequences of each cell: [upper/lower row][cell]
    public static final byte[][][] scatter_anims = {
            {
                    {0, 1},
                    {1, 2, 3, 2},
                    {3, 4}
            },
            {
                    {5, 6},
                    {6, 7, 8, 7},
                    {8, 9}
            }
    };

    // --- Scatter Cell Variables ---
    public Enemy[][] cells;
    public int probeDist = 13;   // lookahead distance
    public int stage = 0;             // 0=normal, 1=second phase
    public int stepSize = GameCanvas.scale(1024);   // movement step distance
    public int cellAnimStep = 100;    // the cells' animation step (ms) while roaming
    public int rateScale = 1; // SPEED MULTIPLIER


    // =========================================================================
    // CONSTRUCTOR
    // =========================================================================

    public Boss(byte kind, int posX, int posY, byte[] data) {
        super(kind, posX, posY);

        // Assign game instance reference
        Actor.game.boss = this;

        switch (kind) {
            case 30:
                // --- Beam Mech Initialization ---
                baseX = x + 48;
                // Centres the body vertically in the map.
                baseY = (Actor.game.mapPixelHeight - this.height()) >> 1;
                setPosition(baseX, baseY); // Center vertically
                moveSpeed = GameCanvas.scale(4096);
                hp = data[0];
                // Two data bytes combine high byte first; data[1] = 2 and data[2] = 0 give 512.
                fireDelay = (data[1] << 8) + (data[2] & 0xFF);
                projectileSpeed = GameCanvas.scale(3 * 1024);

                short chainLinkHeight = Actor.game.getSprite((byte) 20).getWidth();
                // The six links are centred on the body. With height 100 and link size 10, the
                // slack is 40, so minY is posY + 20 and maxY is posY + 80.
                int chainLength = height() - (chainLinkHeight * 6);
                minY = y + chainLength / 2;
                maxY = minY + 6 * chainLinkHeight;

                // 1. Create Links (Enemies 20)
                // Stacked vertically right of the body
                links = new Enemy[6];

                for (int i = 0; i < 6; i++) {
                    // Links sit 3 units right of the body, one link size apart, starting from the
                    // untrimmed minY.
                    links[i] = new Enemy((byte) 20, x + width() + 3, minY + i * chainLinkHeight);
                    links[i].setFrame(2);
                    links[i].layer = -1;
                }
                // Trims half a link at each end; in the example above the arm's range becomes posY
                // + 25 to posY + 75.
                minY += chainLinkHeight / 2;
                maxY -= chainLinkHeight / 2;
                // 2. Create Arm (Enemy 29)
                // Placed near the body's top-left corner
                arm = new Enemy((byte) 29, x + 3, y - 3);

                // 3. Create Cannons (Enemy 31)
                // Placed twice in a column on left side
                cannons = new Enemy[2];
                // Cannons snap to a 24-unit grid, one column left of the body's column and three
                // rows above and below the row of its centre. For posX 250 the column is (10 - 1)
                // × 24 = 216.
                int cX = ((x / 24) - 1) * 24;
                int cY = ((y + (this.height() / 2)) / 24);

                cannons[0] = new Enemy((byte) 31, cX, (cY - 3) * 24);
                cannons[0].setFrame(1);
                cannons[1] = new Enemy((byte) 31, cX, (cY + 3) * 24);
                shift(0, 0);
                playAnim(-1, -1, false);
                stateStart = Actor.game.timeTicks;
                break;

            case 32:
                // --- Scatter Cells Initialization ---
                // Create the 3x2 cells around the body
                projectileSpeed = GameCanvas.scale(3 * 1024);

                hp = data[0];
                cells = new Enemy[3][2];

                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 2; j++) {
                        // cells is indexed [cell][row], while the layout, kind and anim tables are
                        // [row][cell], which is why i and j swap places here.
                        cells[i][j] = new Enemy((byte) 33, scatterCellLayout[j][i][0] + this.x,
                                scatterCellLayout[j][i][1] + this.y);

                        cells[i][j].setAnimation(scatter_anims[j][i]);
                        cells[i][j].setFrame(scatter_cell_kind[j][i]);
                    }
                }
                Actor.game.removeActor(this);
                Actor.game.addActor(this);
                lastMoveTime2 = Actor.game.timeTicks;
                stateStart = Actor.game.timeTicks;
                lastShotTime = Actor.game.timeTicks;
                break;

            case 34:
                // --- Claw Mech Initialization ---
                // 1. Position body relative to the lower claw offset
                baseX = x - clawStartOffsets[1][0];
                setPosition(baseX, this.y);

                hp = data[0];

                // 2. Create claws at their starting offsets
                claws = new Enemy[2];

                clawOffsets = new byte[2][2];
                for(int i = 0; i < 2; i++) {
                    claws[i] = new Enemy((byte) 35, clawStartOffsets[i][0] + x, clawStartOffsets[i][1] + y);
                }
                lastMoveTime2 = Actor.game.timeTicks;
                stateStart = Actor.game.timeTicks;
                lastShotTime = Actor.game.timeTicks;
                break;
        }

        // Common Health Scalar
        hp = hp * 2;
        maxHp = hp;
    }

    // =========================================================================
    // UPDATE LOGIC
    // =========================================================================

    /**
     * Main update loop.
     * Handles death sequences and routes logic to specific boss updaters.
     */
    public void updateState() {
        // Death Sequence
        if (state2 == 10) {
            // The death sequence runs 2000 ticks with one small explosion per update. After that
            // the boss and all its parts are removed and scrolling resumes.
            if ((int) (Actor.game.timeTicks - stateStart) >= 2000) {
                this.retreat();
                Actor.game.flashWhite = true;
                Actor.game.scrollSpeed = 1;
                GameCanvas.stopSound(3);
                GameCanvas.vibrate(100);
                Actor.game.boss = null;
                Actor.burstAt(x + width()/2, y + height()/2);
                return;
            }
            // Spawn random small explosions on boss body
            int centerX = x + width()/2;
            int centerY = y + height()/2;
            Actor exp = new Actor((byte) 8, 0, 0, 0, 0);
            // nextInt() % n lies in -(n-1) to n-1, so explosions scatter over the whole body
            // around its centre.
            exp.setPosition(centerX + (Actor.game.random.nextInt() % (width() / 2)) - (exp.width() / 2), centerY + (Actor.game.random.nextInt() % (height() / 2)) - (exp.height() / 2));
            exp.playAnim(100, 1, true);
            lastShotTime = Actor.game.timeTicks;
            return;
        }

        // Route to specific boss logic
        switch (kind) {
            case 30:
                updateHead();   // Mech 1: The Beam
                break;
            case 32:
                updateCells();  // Mech 2: The Scatter Shot
                break;
            case 34:
                updateClaws();  // Mech 3: The Rotor
                break;
        }
    }

    /**
     * Mech 1: The "Headless" Beam Mech.
     * Moves vertically, charges a laser, then fires it.
     */
    public void updateHead() {
        // Wake up sequence
        if (Actor.game.scrollSpeed != 0) {
            // Until the body is within four fifths of the screen width, the boss does nothing.
            // While scrollSpeed is nonzero, hitBy also ignores damage, so the boss cannot be hurt
            // before it stops the scroll.
            if (x > Screen.canvasWidth * 4 / 5 + Actor.game.scrollX) return;
            Actor.game.scrollSpeed = 0;
            shift(0, moveSpeed);
            stateStart = Actor.game.timeTicks;
        }

        // Active Beaming Logic
        if (beaming) {
            beamBlink = (beamBlink + 1) % 2;  // Flash color
            // The beam lasts 2000 ticks from its start. Resetting stateStart restarts the
            // 4000-tick idle count.
            if ((Actor.game.timeTicks - lastShotTime) >= 2000L) {
                beaming = false;
                state2 = 20;
                shift(0, moveSpeed);
                stateStart = Actor.game.timeTicks;
            } else {
                // Collision check for beam
                Actor hero = Actor.game.player;
                // The hit band matches the drawn beam. It covers everything left of the body, from
                // posY + BEAM_TOP down BEAM_HEIGHT rows.
                if (hero.x < x && hero.x + hero.width() >= 0 &&
                        hero.y < y + BEAM_TOP + BEAM_HEIGHT &&
                        hero.y + hero.height() >= y + BEAM_TOP) {
                    Actor.game.player.hitBy(this);
                }
            }
            return;
        }

        // Charging Logic State
        if (state2 == 1) {
            if(chargeLevel >= BEAM_MAX_CHARGE){
                beaming = true;
                charging = false;
                lastShotTime = Actor.game.timeTicks;
            }else{
                chargeLevel++;
            }
            return;
        }

        // IDLE LOGIC

        // Vertical ripple movement (between upper and lower bounds)
        if ((arm.y + arm.height()) > maxY) {
            shift(0, -moveSpeed);
            lastMoveTime = Actor.game.timeTicks;
        } else if (arm.y <= minY) {
            shift(0, moveSpeed);
            lastMoveTime = Actor.game.timeTicks;
        } else if ((Actor.game.timeTicks - lastMoveTime) >= 500) {
            // nextInt() % 2 is 0, 1 or -1, so up and down are roughly equally likely.
            if((Actor.game.random.nextInt() % 2) == 0) {
                shift(0, moveSpeed);
            } else {
                shift(0, -moveSpeed);
            }
            lastMoveTime = Actor.game.timeTicks;
        }

        // Check for Beam Firing Condition
        if ((Actor.game.timeTicks - stateStart) >= 4000) {
            state2 = 1;
            charging = true;
            chargeLevel = 0;
            shift(0, 0);
            shotFlag = 1;
            readyFlag = 1;
            stateStart = Actor.game.timeTicks;
        }

        // Cannon Fire Pattern

        if ((Actor.game.timeTicks - lastShotTime) >= 800) {
            // Upper and lower cannons alternate, each pair mirrored about 0 (30 and 330, then 70
            // and 290). One shot every 800 ticks makes a full cycle every 3200.
            if (bossShotSeq == 0) {
                cannons[0].spawnEffect((byte) 24, 30, projectileSpeed);
            } else if (bossShotSeq == 1) {
                cannons[1].spawnEffect((byte) 24, 330, projectileSpeed);
            } else if (bossShotSeq == 2) {
                cannons[0].spawnEffect((byte) 24, 70, projectileSpeed);
            } else if (bossShotSeq == 3) {
                cannons[1].spawnEffect((byte) 24, 290, projectileSpeed);
            }
            bossShotSeq = (bossShotSeq + 1) % 4;
            lastShotTime = Actor.game.timeTicks;
        }
    }

    /**
     * Mech 2: The Scatter Mech.
     * Roams randomly, fires burst patterns, and has a faster second phase.
     */
    public void updateCells() {
        // Wake up sequence
        if (Actor.game.scrollSpeed != 0) {
            // Waits until the body is two thirds across the screen; the first roam phase is timed
            // from here.
            if (x > Screen.canvasWidth * 2 / 3 + Actor.game.scrollX) return;
            Actor.game.scrollSpeed = 0;
            state2 = 0;
            stateStart = Actor.game.timeTicks;
        }

        // State 0: roam, state 30: fire
        switch (state2) {
            case 0:
                // Movement Logic (Change direction periodically)
                if ((Actor.game.timeTicks - lastMoveTime2) >= (500 / rateScale)) {
                    switch (Math.abs(Actor.game.random.nextInt()) % 4) {
                        case 0: // Left
                            // Only left and right are clamped to the screen; up and down rely on
                            // the tile lookahead below.
                            if (x > GameCanvas.centerX + Actor.game.scrollX) {
                                shift(-stepSize, 0);
                                animateCells(cellAnimStep, -1);
                            } else {
                                shift(0, 0);
                                animateCells(-1, -1);
                            }
                            break;
                        case 1: // Right
                            if ((x + width()) < Screen.canvasWidth + Actor.game.scrollX) {
                                shift(stepSize, 0);
                                animateCells(cellAnimStep, -1);
                            } else {
                                shift(0, 0);
                                animateCells(-1, -1);
                            }
                            break;
                        case 2: // Up
                            shift(0, -stepSize);
                            animateCells(cellAnimStep, -1);
                            break;
                        case 3: // Down
                            shift(0, stepSize);
                            animateCells(cellAnimStep, -1);
                            break;
                    }
                    lastMoveTime2 = Actor.game.timeTicks;
                }
                // Wall Collision Avoidance (Lookahead)
                if (vy < 0) { // Moving up
                    // Any tile value other than -1 counts as blocking, and both corners are probed
                    // probeDist ahead. On a hit the cells stop and the move timer restarts, so the
                    // next direction comes a full interval later.
                    if (Actor.game.getTileAt(x, y - probeDist) != -1 ||
                            Actor.game.getTileAt(x + width(), y - probeDist) != -1) {
                        shift(0, 0);
                        animateCells(-1, -1);
                        lastMoveTime2 = Actor.game.timeTicks; // Restart the move timer
                    }
                } else if (vy > 0) { // Moving down
                    if (Actor.game.getTileAt(x, y + height() + probeDist) != -1 ||
                            Actor.game.getTileAt(x + width(), y + height() + probeDist) != -1) {
                        shift(0, 0);
                        animateCells(-1, -1);
                        lastMoveTime2 = Actor.game.timeTicks;
                    }
                }

                // Trigger Attack Pattern after 2 seconds
                if ((Actor.game.timeTicks - stateStart) >= 2000) {
                    shift(0, 0);
                    animateCells(-1, -1);
                    state2 = 30;
                    stateStart = Actor.game.timeTicks;
                }
                break;

            case 30:
                // Both fans space shots 50 degrees apart. The four-shot fan is offset by 25 so its
                // shots fall between those of the three-shot fan.
                if (stage == 0) {
                    // Pattern: alternating 3-shot and 4-shot fans
                    if ((Actor.game.timeTicks - lastShotTime) >= 800) {
                        if (bossShotSeq == 0) {
                            spawnEffect((byte) 24, 310, projectileSpeed);
                            spawnEffect((byte) 24, 0, projectileSpeed);
                            spawnEffect((byte) 24, 50, projectileSpeed);
                            bossShotSeq = 1;
                        } else if (bossShotSeq == 1) {
                            spawnEffect((byte) 24, 285, projectileSpeed);
                            spawnEffect((byte) 24, 335, projectileSpeed);
                            spawnEffect((byte) 24, 25, projectileSpeed);
                            spawnEffect((byte) 24, 75, projectileSpeed);
                            bossShotSeq = 0;
                        }
                        lastShotTime = Actor.game.timeTicks;
                    }
                } else if (stage == 1) {
                    // Pattern: sweeping spread
                    if ((Actor.game.timeTicks - lastShotTime) >= 200) {
                        // Angles run 320, 340, 360, 380, 400 for steps 0 to 4 and 20, 0, -20 for
                        // steps 5 to 7. Taken as degrees modulo 360, this sweeps from 320 to 40
                        // and back every 8 shots, which is 1600 ticks.
                        if (bossShotSeq <= 4) {
                            spawnEffect((byte) 9, 320 + bossShotSeq * 20, projectileSpeed);
                        } else {
                            spawnEffect((byte) 9, 40 - ((bossShotSeq - 4) * 20), projectileSpeed);
                        }
                        bossShotSeq = (bossShotSeq + 1) % 8;
                        lastShotTime = Actor.game.timeTicks;
                    }
                }

                if ((Actor.game.timeTicks - stateStart) >= 4000) {
                    state2 = 0;
                    stateStart = Actor.game.timeTicks;
                }
                break;
        }
    }

    /**
     * Mech 3: The Claw Rotor.
     * Lets its claws drift around the body, sends them home to spin in a
     * "Rotor" pattern while shooting, or has them fire at the hero.
     */
    public void updateClaws() {
        // Wake up sequence
        if (Actor.game.scrollSpeed != 0) {
            if (x > Screen.canvasWidth * 2 / 3 + Actor.game.scrollX) return;
            Actor.game.scrollSpeed = 0;
            stateStart = Actor.game.timeTicks;
        }

        switch(attackState){
            case 4: {
                // --- STATE 4: FLY HOME ---
                // Logic: Move claws to their home offsets
                boolean allHome = true;

                for (int i = 0; i < claws.length; i++) {

                    // X movement
                    if (claws[i].x < baseX + claw_home_offsets[i][0]) {
                        // Each claw steps ±1 per axis, shifted by 10 bits to ±1024, until its
                        // position equals the home spot exactly. Both claws must match on both
                        // axes before the rotor starts.
                        clawOffsets[i][0] = +1;
                        allHome = false;
                    } else if (claws[i].x > baseX + claw_home_offsets[i][0]) {
                        clawOffsets[i][0] = -1;
                        allHome = false;
                    } else {
                        clawOffsets[i][0] = 0;
                    }

                    // Y movement
                    if (claws[i].y < baseY + claw_home_offsets[i][1]) {
                        clawOffsets[i][1] = +1;
                        allHome = false;
                    } else if (claws[i].y > baseY + claw_home_offsets[i][1]) {
                        clawOffsets[i][1] = -1;
                        allHome = false;
                    } else {
                        clawOffsets[i][1] = 0;
                    }
                }

                // allHome is judged on positions from before this update's shift. Once it is true,
                // every offset is 0, so the shift below moves nothing.
                if (allHome) {
                    attackState = 5;
                    angleIndex = 0;
                    subStep = 0;
                    // This is half the vertical gap between the two home spots; with offsets
                    // scaling to -10 and 30 it is 20.
                    spreadRadius = (claw_home_offsets[1][1] - claw_home_offsets[0][1]) / 2;
                    stateStart = Actor.game.timeTicks;
                }
                // apply
                claws[0].shift( clawOffsets[0][0] << 10, clawOffsets[0][1] << 10);
                claws[1].shift( clawOffsets[1][0] << 10, clawOffsets[1][1] << 10);
                break;
            }

            case 5: {
                // --- STATE 5: ATTACK (Rotate into formation) ---

                if (subStep == 0) {
                    int angle = ((angleIndex * 40) % 360) ;
                    int cosA, sinA;

                    // Rotate first claw
                    cosA = GameCanvas.sin(angle + 220);
                    sinA = GameCanvas.sin(angle + 180);
                    int vx = (cosA - sinA) * spreadRadius;
                    cosA = GameCanvas.cos(angle + 220);
                    sinA = GameCanvas.cos(angle + 180);
                    int vy = (cosA - sinA) * spreadRadius;

                    claws[0].shift( vx, vy);

                    // Rotate second claw
                    cosA = GameCanvas.sin(angle + 40);
                    sinA = GameCanvas.sin(angle);
                    vx = (cosA - sinA) * spreadRadius;
                    cosA = GameCanvas.cos(angle + 40);
                    sinA = GameCanvas.cos(angle);
                    vy = (cosA - sinA) * spreadRadius;

                    claws[1].shift( vx, vy);


                    // Increment angle
                    angleIndex++;
                    // The radius drops by one every third step, so the rotor lasts three times the
                    // starting radius in updates. From a radius of 20 that is 60 updates, a little
                    // over six and a half turns, before drifting resumes.
                    if(angleIndex % 3 == 0) {
                        spreadRadius--;
                    }
                    if (spreadRadius <= 0) {
                        attackState = 20;
                        stateStart = Actor.game.timeTicks;
                    }

                    // volleyStep cycles 0, 1, 2, 3. Claw 0 fires on step 0 and claw 1 on step 2,
                    // in directions 180 degrees apart. It is not reset on entry, so the first
                    // rotor shot may come from either claw.
                    if(volleyStep == 0) {
                        volleyStep = 1;
                        claws[0].spawnEffect( (byte) 9, angle + 270, GameCanvas.scale( 1024 * 2 ));
                    } else if (volleyStep == 1){
                        volleyStep = 2;
                    } else if (volleyStep == 2){
                        volleyStep = 3;
                        claws[1].spawnEffect( (byte) 24, angle + 90, GameCanvas.scale( 1024 * 2 ));
                    }else{
                        volleyStep = 0;
                    }
                }
                break;
            }
            case 20: {
                // --- STATE 20: drift ---

                // Move slightly random inside allowed area
                if ((Actor.game.timeTicks - lastMoveTime2 ) >= 200) {
                    for (int i = 0; i < claws.length; i++) {
                        if ((Actor.game.random.nextInt() % 2) == 0) {
                            // Each offset does a random walk clamped to -2..2 and is applied below
                            // as offset << 10 every update.
                            if (clawOffsets[i][0] < 2) clawOffsets[i][0]++;
                        } else {
                            if (clawOffsets[i][0] > -2) clawOffsets[i][0]--;
                        }

                        if ((Actor.game.random.nextInt() % 2) == 0) {
                            if (clawOffsets[i][1] < 2) clawOffsets[i][1]++;
                        } else {
                            if (clawOffsets[i][1] > -2) clawOffsets[i][1]--;
                        }
                    }
                    lastMoveTime2 = Actor.game.timeTicks;
                }

                // screen right and left bound
                for(int i = 0; i < claws.length; i++){
                    // Horizontal drift stops at the right screen edge, or CLAW_LEFT_LIMIT to the
                    // left of baseX. Vertical drift stops at CLAW_TOP_LIMIT above baseY, or at a
                    // blocking tile on the leading edge; there is no other lower bound.
                    if(clawOffsets[i][0] > 0){
                        if(claws[i].x + claws[i].width() > Screen.canvasWidth + Actor.game.scrollX) clawOffsets[i][0] = 0;
                    } else if(clawOffsets[i][0] < 0){
                        if(claws[i].x < baseX + CLAW_LEFT_LIMIT) clawOffsets[i][0] = 0;
                    }

                    // wall collision

                    if(clawOffsets[i][1] < 0){
                        if((claws[i].y < baseY + CLAW_TOP_LIMIT ) || (Actor.game.getTileAt(claws[i].x, claws[i].y) != -1) || (Actor.game.getTileAt(claws[i].x + claws[i].width(), claws[i].y) != -1)) clawOffsets[i][1] = 0;
                    } else if(clawOffsets[i][1] > 0){
                        if((Actor.game.getTileAt(claws[i].x, claws[i].y + claws[i].height()) != -1) || (Actor.game.getTileAt(claws[i].x + claws[i].width(), claws[i].y + claws[i].height()) != -1)) clawOffsets[i][1] = 0;
                    }
                }

                // Idle timer
                if ((Actor.game.timeTicks - stateStart) >= 2000) {
                    for(int i = 0; i < claws.length; i++){
                        clawOffsets[i][0] = 0;
                        clawOffsets[i][1] = 0;
                    }
                    // stageCount forces aimed fire at least once after each rotor. After that a
                    // coin flip (nextInt() % 2 is 0 or ±1) chooses between aimed fire and flying
                    // home. Flying home resets the count.
                    if(stageCount < 1 || (Actor.game.random.nextInt() % 2) != 0) {
                        attackState = 30;
                        stageCount++;
                    }else{
                        claws[0].setPosition(claws[0].x, claws[0].y);
                        claws[1].setPosition(claws[1].x, claws[1].y);
                        attackState = 4;
                        stageCount = 0;
                    }
                    stateStart = Actor.game.timeTicks;
                }
                break;
            }
            case 30: {
                // --- STATE 30: Direct attack ---
                // Logic: aim at hero
                if ((Actor.game.timeTicks - lastShotTime) >= 400) {

                    // Claws alternate aimed shots every 400 ticks for 3000 ticks, which is seven
                    // or eight shots.
                    if(volleyStep == 0) {
                        claws[0].shootAt( (byte) 9, Actor.game.player, GameCanvas.scale( 1024 * 3 ), true);
                        volleyStep++;
                    } else {
                        claws[1].shootAt( (byte) 24, Actor.game.player, GameCanvas.scale( 1024 * 3 ), true);
                        volleyStep = 0;
                    }
                    lastShotTime = Actor.game.timeTicks;
                }
                // finish attack after 3 seconds
                if ((Actor.game.timeTicks - stateStart) >= 3000) {
                    attackState = 20;
                    stateStart = Actor.game.timeTicks;
                }

                break;
            }
        }

        // Fly-home and rotor set the claw motion themselves, so the swing is only added while
        // drifting or during aimed fire. angleIndex is shared with the rotor, which resets it to 0
        // on entry.
        if(attackState != 4 && attackState != 5) {
            int angle = ((angleIndex * 20) % 360);

            //apply base offset swing
            short sinA = GameCanvas.sin(angle);
            // This is a difference of two sines 20 degrees apart, times 3. It gives a small
            // oscillation with an 18-update period and is added to the vertical component.
            int vx = (GameCanvas.sin(angle + 20) - sinA) * 3;


            claws[0].shift( clawOffsets[0][0] << 10, (clawOffsets[0][1] << 10) + vx);
            claws[1].shift( clawOffsets[1][0] << 10, (clawOffsets[1][1] << 10) + vx);

            angleIndex++;
        }

        // logic / effects

        switch(secondaryState){
            case 3:
                // jitter
                jitterX = Actor.game.random.nextInt() % 2;
                jitterY = Actor.game.random.nextInt() % 2;
                setPosition(baseX + jitterX, baseY + jitterY);
                if(attackState == 20) {
                    // The ring fires only while drifting. In every other claw state lastSpawnTime
                    // is kept current, so the first ring comes 2000 ticks after drifting resumes.
                    if ((Actor.game.timeTicks - lastSpawnTime) >= 2000) {
                        // fire in 8 directions
                        for (int angle = 0; angle < 8; angle++) {
                            spawnEffect((byte) 24, angle * 45, GameCanvas.scale(1024 * 4));
                        }
                        setFrame(1);
                        attacking = true;
                        lastHitTime = Actor.game.timeTicks;
                        lastSpawnTime = Actor.game.timeTicks;
                    }
                }else {
                    lastSpawnTime = Actor.game.timeTicks;
                }
                break;
            case 20: {
                // --- STATE 20: vertical sway of the body ---
                int angle = ((orbitAngle * 15) % 360);

                //apply base offset swing
                short sinA = GameCanvas.sin(angle);
                int vy = (GameCanvas.sin(angle + 15) - sinA) * 2;

                shift(vx, vy);

                orbitAngle++;
                break;
            }
        }
    }

    // =========================================================================
    // HELPER METHODS
    // =========================================================================

    /**
     * Renders the boss and any associated effects (like beams).
     */
    public void draw(Graphics g, int x, int y) {
        super.draw(g, x, y);

        if (this.kind == 30) {
            // Draw Charging Circle
            if (charging) {
                g.setColor(0xffffff);
                // diff keeps the growing circle centred in a square BEAM_MAX_CHARGE wide; with a
                // maximum of 20 and chargeLevel 10, diff is 5.
                int diff = (BEAM_MAX_CHARGE - chargeLevel) / 2;

                g.fillArc( this.x - BEAM_MAX_CHARGE + diff + x + 5,
                        this.y + BEAM_TOP + diff + y - 2, chargeLevel, chargeLevel,0, 360);
                g.setColor(0xffff8000);
                // The outline jitters by up to one unit each frame. setColor ignores the top byte
                // of the value.
                g.drawArc( this.x - BEAM_MAX_CHARGE + diff + (Actor.game.random.nextInt() % 2) + x + 5,
                        this.y + BEAM_TOP + diff + (Actor.game.random.nextInt() % 2) + y - 2, chargeLevel, chargeLevel, 0, 360);
            }
            // Draw Beam
            if (beaming) {
                g.setColor(0xffffff);
                g.fillRect( 0, this.y + BEAM_TOP + y, this.x + x - 1, BEAM_HEIGHT);
                // The edges are red on every other frame and otherwise stay white from the fill
                // above, so they blink.
                if (beamBlink == 0) g.setColor(0xff0000);
                g.drawLine( 0, this.y + BEAM_TOP + y, this.x + x - 2, this.y + BEAM_TOP + y);
                g.drawLine( 0, this.y + BEAM_TOP + BEAM_HEIGHT + y, this.x + x - 2, this.y + BEAM_TOP + BEAM_HEIGHT + y);
            }
        }
    }

    /**
     * Moves the boss and any detached parts.
     */
    public void shift(int dx, int dy) {
        super.shift(dx, dy);

        // Only the arm follows kind 30; links and cannons stay where they were built. Kind 34
        // claws get their own shift calls in updateClaws.
        switch (this.kind) {
            case 30:
                // Move arm to keep it attached relative to body
                arm.shift(dx, dy);
                break;
            case 32:
                // Move all cells to maintain grid
                for (int i = 0; i < 3; i++)
                    for (int j = 0; j < 2; j++)
                        cells[i][j].shift(dx, dy);
                break;
            case 34:
                // No extra logic needed; claws follow individually
                break;
        }
    }

    /**
     * Handles bullets hitting the boss.
     *
     * @param bullet The bullet actor hitting this boss.
     * @return true if hit processed.
     */
    @Override
    public boolean hitBy(Actor bullet) {
        // Only hit kind 2 can hit
        if (Actor.categories[bullet.kind] != 2) return false;

        // Consume bullet
        bullet.retreat();

        // Hit visual
        Actor exp = new Actor((byte) 11, 0, 0, 0, 0);
        exp.setPosition(bullet.x + (bullet.width() / 2), bullet.y + (bullet.height() / 2));
        exp.playAnim(100, 1, true);
        Actor.spawnPop(bullet.x + (bullet.width() / 2), bullet.y + (bullet.height() / 2), (byte) 1, 0);

        // Ignore if dying or scrolling intro
        if (Actor.game.scrollSpeed != 0 || state2 == 10) return true;

        // Damage
        hp = hp - Actor.damageTable[bullet.kind];

        // Cells Stage 1 Trigger (50% HP)
        if (this.kind == 32) {
            // Integer halving means that with maxHp 50 the switch happens at hp 25 or below. It
            // happens once, because stage must still be 0.
            if ((stage == 0) && (hp <= (maxHp / 2))) {
                // Stage 1 for the cells brings faster shots, triple the step size, half the animation
                // step and twice the direction-change rate.
                projectileSpeed = GameCanvas.scale(4096);
                stage = 1;
                stepSize = GameCanvas.scale(3072);
                cellAnimStep = 50;
                rateScale = 2;
            }
        }else if((this.kind == 34) && (stage == 0) && (hp <= (maxHp / 2))){
            stage = 1;
            // At half health the claw mech swaps its body sway for jitter plus the 8-way ring.
            secondaryState = 3;
        }

        // Death Trigger
        if (hp <= 0) {
            // Reached only once, since state2 10 makes later hits return before the damage step.
            GameScreen.addScore(40 * 100);
            state2 = 10;
            charging = false;
            beaming = false;
            GameCanvas.playSound(3, 0);
            shift(0, 0);
            stateStart = Actor.game.timeTicks;
            // animateCells touches cells, so it may only be called for kind 32.
            if (this.kind == 32) animateCells(-1, -1); // Stop the cells
        } else {
            // Hit Flash
            if(this.kind == 34){
                for(int i = 0; i < claws.length; i++){
                    claws[i].attacking = true;
                    claws[i].setFrame(1);
                }
            }
            attacking = true;
            setFrame(1);
            lastHitTime = Actor.game.timeTicks;
            GameCanvas.playSound(1, 1);
        }
        return true;
    }

    /**
     * Plays the animation of all Scatter Cells.
     */
    public void animateCells(int interval, int loops) {
        // Requires cells, so it is valid only for kind 32. (-1, -1) is used throughout to stop the
        // cells.
        for(int i = 0; i < 3; i++)
            for (int j = 0; j < 2; j++)
                cells[i][j].playAnim(interval, loops, false);
    }

    /**
     * Cleans up the boss and all its parts from the level.
     */
    public void retreat() {
        super.retreat(); // Main body

        switch (this.kind) {
            case 30:
                arm.retreat();
                for(int i = 0; i < 6; i++)
                    links[i].retreat();
                for(int i = 0; i < 2; i++)
                    cannons[i].retreat();
                break;
            case 32:
                for(int i = 0; i < 3; i++)
                    for (int j = 0; j < 2; j++)
                        cells[i][j].retreat();
                break;
            case 34:
                claws[0].retreat();
                claws[1].retreat();
                break;
        }
    }
}
