/*
 * Runs the player ship through update each tick: state 0 is play, state 1 the fall after death,
 * and in state 2 update returns at once. In play, mode steps the shield from rising (0) to active
 * (1) to falling (2) to off (3), draining and refilling the shared GameScreen.shieldEnergy. Canvas
 * key bits move the ship against map tiles and the view, and fire effects chosen by
 * GameScreen.weaponType and weaponLevel, each throttled by a timestamp. hitBy and die change state
 * and mode, and draw adds the shield sprite whenever mode is not 3.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The player ship. It has a dying/exit state machine, a shield cycle driven by mode, keyboard
 * movement with tile collision, and weapon effects chosen by weaponType and weaponLevel.
 */
public class Player extends Actor {

	public final static byte animRise[] = {
		0, 1
	};
	public final static byte animFall[] = {
		1, 0
	};
	public final static byte animLaunch[] = {
		2, 3, 4, 5, 6, 7
	};
	public final static byte animLeft[] = {
		2, 3
	};
	public final static byte animRight[] = {
		0, 1
	};
	public byte partAnim[] = Actor.noAnim;
	public final static int effectScale = GameCanvas.scale(1 << 13);
	public final static int effectSpeed = GameCanvas.scale(3 << 12);
	public final static byte animStart[] = {
		0, 1, 2
	};
	public final static byte animEnd[] = {
		2
	};
	public final static byte animStill[] = {
		0
	};

	public byte anim[];
	public short moveStep = (short) GameCanvas.scale(4);
	/**
	 * 0 while playing, 1 while falling after death, 2 once the death has been reported.
	 */
	public byte state;
	/**
	 * Step within state 1: 0 while falling off screen, 1 while waiting 1000 ticks before reporting
	 * the death.
	 */
	public byte phase;
	public boolean blinking = false;
	public boolean hitFlag = false;
	/**
	 * Shield mode: 0 rising, 1 active, 2 falling, 3 off; the ship starts with the shield off.
	 */
	public byte mode = 3;
	public byte step = 0;
	public int tintColor = 0xFF0000FF;
	public static int fallAccel = 1 << 10;
	public boolean dying = false;
	public int lastTarget = -1;
	public int maxCharge = 25 << 5;
	/**
	 * Base spark interval in ticks, 25 << 5 = 800, shortened by 200 per sparkLevel.
	 */
	public int charge = 25 << 5;
	public long lastEffectTime;
	public long lastBurstTime;
	public long stateTime;
	public long lastSparkTime;
	public int bobOffset = 0;
	public boolean locked = false;
	public long lastSmokeTime;
	public int flipPhase;
	/**
	 * With sparkLevel above 0, 0 places the next spark below the ship and 1 above it.
	 */
	public int sideToggle;
	public int cooldown = 0;

	public Player(byte kind, int x, int y) {
		super(kind, 2, 1, x, y);
		state = 0;
		setAnimation(animStart);
		setFrame(0);
		playAnim(-1, -1, false);
		birthTime = game.timeTicks;
		Actor.register(this);
	}

	/**
	 * While blinking, die does nothing; update flashes the ship for 3000 ticks from stateTime.
	 */
	public void startBlink() {
		blinking = true;
		stateTime = game.timeTicks;
	}

	public void update(int millis) {
		if (state == 2) {
			return;
		}
		if (state == 1) {
			if (phase == 1) {
				if ((game.timeTicks - stateTime) >= 1000) {
					game.playerDied();
					state = 2;
				}
			} else {
				// Each tick of the fall adds an effect near the ship's center; nextInt() % n can
				// be negative, so with width 20 the horizontal offset spans -9 to 9.
				Actor effect = new Actor((byte) 8, 0, 0, 0, 0);
				effect.setPosition(x + (width() / 2) + game.random.nextInt() % (width() / 2) - effect.width() / 2,
					y + ((height() / 2)) + game.random.nextInt() % (height() / 2)
					- effect.height() / 2);
				effect.playAnim(100, 1, true);
				// vy grows by fallAccel (1 << 10) each tick and is capped at 1 << 12, four times
				// that step.
				super.vy += fallAccel;
				if (super.vy > 1 << 12) {
					super.vy = 1 << 12;
				}
				// When the ship's top passes the bottom of the view, at canvasHeight below
				// -cameraY, motion is stopped and the 1000-tick wait begins.
				if (y >= -game.cameraY + Screen.canvasHeight) {
					phase = 1;
					stateTime = game.timeTicks;
					shift(0, 0);
				}
			}
			return;
		}
		if (anim == animEnd && (game.timeTicks - stateTime) >= 100) {
			anim = animStart;
			setAnimation(animStart);
		}
		if (blinking) {
			// After 3000 ticks both sprites are forced visible, so blinking never ends with the
			// ship hidden.
			if ((game.timeTicks - stateTime) >= 3000) {
				blinking = false;
				sprite.visible = true;
				parts[0].sprite.visible = true;
				stateTime = game.timeTicks;
			} else {
				sprite.visible = !sprite.visible;
				parts[0].sprite.visible = !parts[0].sprite.visible;
			}
		}
		// The shield sprite only animates while the shield is up; modes 0 and 2 wait until
		// nextFrame wraps its index to 0, e.g. two ticks after setFrameOrder with animRise.
		if (mode != 3) {
			game.shieldSprite.nextFrame();
		}
		switch (mode) {
			case 0:
				if (game.shieldSprite.frameIndex == 0) {
					tintColor = 0xFFFFFFFF;
					step = 0;
					cooldown = 6;
					mode = 1;
					game.shieldSprite.setFrameOrder(animLaunch);
				}
				break;
			case 1:
				// The active shield drains shieldEnergy by 1 per tick. When it reaches 0 the
				// shield starts falling.
				GameScreen.shieldEnergy--;
				// Since the shield is only raised at 100, it stays active for 100 ticks before
				// falling.
				if (GameScreen.shieldEnergy <= 0) {
					GameScreen.shieldEnergy = 0;
					mode = 2;
					tintColor = 0xFFFFFFFF;
					game.shieldSprite.setFrameOrder(animFall);
				}
				break;
			case 2:
				if (game.shieldSprite.frameIndex == 0) {
					cooldown = 0;
					mode = 3;
				}
				break;
			case 3:
				// With the shield off, shieldEnergy refills by 1 per tick and is capped at 100.
				GameScreen.shieldEnergy++;
				if (GameScreen.shieldEnergy >= 100) {
					GameScreen.shieldEnergy = 100;
				}
				break;
		}
		// keyState is a bit mask; each test below checks one bit, and bits 32, 64 and 128 are
		// cleared with releaseKey once used.
		int keys = Screen.canvas.keyState;
		// Input is read only in gameState 0; other states drift with the scroll in the else
		// branch.
		if (game.gameState == 0) {
			// h starts at scrollSpeed so that with no horizontal key the ship keeps pace with the
			// view; bits 4 and 8 subtract or add moveStep.
			int h = game.scrollSpeed;
			byte[] wantedAnim = partAnim;
			if ((keys & 0x0004) != 0) {
				h -= moveStep;
				wantedAnim = animLeft;
			} else if ((keys & 0x0008) != 0) {
				h += moveStep;
				wantedAnim = animRight;
			} else {
				wantedAnim = noAnim;
			}
			// parts[0] gets a new animation only when the wanted array changes, so a held key does
			// not restart it each tick.
			if (wantedAnim != partAnim) {
				partAnim = wantedAnim;
				parts[0].setAnimation(wantedAnim);
			}
			if ((keys & 0x0001) != 0) {

				// Each vertical step is made first and undone if either corner probe, inset by
				// moveStep, finds a tile (getTileAt not -1); steps that would leave the map are
				// refused.
				if (y < moveStep) {
					// nothing
				} else {
					y -= moveStep;
					setFrame(2);
					if ((game.getTileAt(x + moveStep, y + moveStep) != -1)
						|| (game.getTileAt(x + width() - moveStep, y + moveStep) != -1)) {
						y += moveStep;
					}
				}
			} else if ((keys & 0x0002) != 0) {
				if (y + height() > game.mapPixelHeight - moveStep) {
				} else {
					y += moveStep;
					setFrame(1);
					int yTestOffset = y + height() - moveStep;
					if ((game.getTileAt(x + moveStep, yTestOffset) != -1)
						|| (game.getTileAt(x + width() - moveStep, yTestOffset) != -1)) {
						y -= moveStep;
					}
				}
			} else {
				setFrame(0);
			}
			// A rightward move probes the leading edge at two heights and is undone on a tile hit;
			// a probe at or past mapPixelWidth skips the test.
			if (h > 0) {
				x += h;
				int xTestOffset = x + width() - moveStep;
				if (xTestOffset >= game.mapPixelWidth) {
				} else {
					if ((game.getTileAt(xTestOffset, y + moveStep) != -1)
						|| (game.getTileAt(xTestOffset, y + height() - moveStep) != -1)) {
						x -= h;
					}
				}
			} else if (h < 0) {
				x += h;
				if (x <= game.scrollX) {
					x = game.scrollX;
				} else if (x + moveStep >= game.mapPixelWidth) {
				} else {
					if ((game.getTileAt(x + moveStep, y + moveStep) != -1)
						|| (game.getTileAt(x + moveStep, y + height() - moveStep) != -1)) {
						x -= h;
					}
				}
			}
			// A right edge at or left of scrollX means the ship has been left behind by the
			// scroll, which kills it.
			if ((x + width()) - game.scrollX <= 0) {
				die();
			}
			if (y < 0) {
				y = 0;
			}
			if (x < 0) {
				x = 0;
			}
			// These clamps keep the ship inside the map and the view's right edge; e.g.
			// canvasWidth 176, width 20 and scrollX 300 cap x at 456.
			if (y + height() > game.mapPixelHeight) {
				y = (short) (game.mapPixelHeight - height());
			}
			if ((x + width()) - game.scrollX > Screen.canvasWidth) {
				x = (short) (Screen.canvasWidth - width() + game.scrollX);
			}
			if ((keys & 0x0020) != 0) {
				// The shield can only be raised at full energy. The key is cleared so that holding
				// it does not trigger it again.
				if (GameScreen.shieldEnergy >= 100) {
					mode = 0;
					game.shieldSprite.setFrameOrder(animRise);
					Screen.canvas.releaseKey((short) 32);
				}
			}
			// These keys cycle weaponType through 0 to 3 and weaponLevel through 0 to 2. Each press
			// is cleared so it counts once.
			if (GameScreen.cheatEnabled) {
				if ((keys & 0x0040) != 0) {
					GameScreen.weaponType++;
					GameScreen.weaponType %= 4;
					Screen.canvas.releaseKey((short) 64);
				}
				if ((keys & 0x0080) != 0) {
					GameScreen.weaponLevel++;
					GameScreen.weaponLevel %= 3;
					Screen.canvas.releaseKey((short) 128);
				}
			}
                        if (GameCanvas.options[3] || (keys & 0x0010) != 0) {
                                // The spark interval shortens as sparkLevel grows. For example,
                                // charge 800 and sparkLevel 2 give 800-400 = 400 ms.
                                if(game.timeTicks - lastSparkTime >= charge - (GameScreen.sparkLevel * 200)) {
                                    Actor chargeFX = Actor.spawn((byte)38, 0, 10, 1 << 11);
                                    // With sparkLevel 0, sparks always go below the ship. Otherwise
                                    // they alternate between below and above.
                                    if(GameScreen.sparkLevel == 0) {
                                        chargeFX.setPosition(x, y + height());
                                        chargeFX.shift(chargeFX.vx, 0x200);
                                        sideToggle = 1;
                                    }
                                    else if(sideToggle == 0) {
                                        chargeFX.setPosition(x, y + height());
                                        chargeFX.shift(chargeFX.vx, 0x200);
                                        sideToggle = 1;
                                    }
                                    else {
                                        chargeFX.setPosition(x, y - chargeFX.height());
                                        chargeFX.shift(chargeFX.vx, -0x401);
                                        sideToggle = 0;
                                    }
                                    lastSparkTime = game.timeTicks;
                                }
				// weaponType selects the weapon and weaponLevel its strength. Each weapon has its own
				// minimum interval between shots.
				if (GameScreen.weaponType == 0) {
					// Level 0 fires one centered effect, level 1 two that shift apart vertically
					// by 1024, and level 2 both kinds, every 400 ticks.
					if (game.timeTicks - lastEffectTime >= 400) {
						if (GameScreen.weaponLevel >= 1) {
							if (GameScreen.weaponLevel == 2) {
								Actor chargeFX = Actor.spawn((byte) 27, 0, 10, effectScale);
								chargeFX.setPosition(x + width(),
									y + ((height() - chargeFX.height()) / 2));
							}
							Actor part1 = Actor.spawn((byte) 28, 0, 10, effectScale);
							Actor part2 = Actor.spawn((byte) 28, 0, 10, effectScale);
							part1.setPosition(x + width(),
								y
								+ ((height() - part1.height()) / 2));
							part1.shift(part1.vx, -1024);
							part2.setPosition(x + width(),
								y
								+ ((height() - part2.height()) / 2));
							part2.shift(part2.vx, 1024);
						} else {
							Actor chargeFX = Actor.spawn((byte) 27, 0, 10, effectScale);
							chargeFX.setPosition(x + width(),
								y
								+ ((height() - chargeFX.height()) / 2));
						}
						lastEffectTime = game.timeTicks;
					}
				} else if (GameScreen.weaponType == 1) {
					if (game.timeTicks - lastEffectTime >= 500) {
						Actor chargeFX = null;
						// weaponLevel is always 0, 1 or 2, so one of these branches sets chargeFX.
						if (GameScreen.weaponLevel == 0) {
							chargeFX = Actor.spawn((byte) 10, 0, 10, effectScale);
						}
						if (GameScreen.weaponLevel == 1) {
							chargeFX = Actor.spawn((byte) 25, 0, 10, effectScale);
						} else if (GameScreen.weaponLevel == 2) {
							chargeFX = Actor.spawn((byte) 26, 0, 10, effectScale);
						}
						chargeFX.setPosition(x + width(),
							y
							+ ((height() - chargeFX.height()) / 2));
						lastEffectTime = game.timeTicks;
					}
				} else if (GameScreen.weaponType == 2) {
					if (game.timeTicks - lastEffectTime >= 600) {
						// Two effects leave one pixel above and two below center, moving straight
						// ahead at effectSpeed, every 600 ticks.
						Actor part1 = Actor.spawn((byte) 40, 0, 10, 10 << 10);
						part1.setPosition(x + width(),
							y
							+ ((height() - part1.height()) / 2) - 1);
						part1.shift(effectSpeed, 0);
						Actor part2 = Actor.spawn((byte) 40, 0, 10, 10 << 10);
						part2.setPosition(x + width(),
							y
							+ ((height() - part2.height()) / 2) + 2);
						part2.shift(effectSpeed, 0);
						lastEffectTime = game.timeTicks;
					}
					if (GameScreen.weaponLevel == 2) {
						// Level 2 adds, on its own lastBurstTime timer, one effect above and one
						// below the ship moving diagonally outward.
						if (game.timeTicks - lastBurstTime >= 600) {
							Actor part1 = Actor.spawn((byte) 45, 0, 0, 0);
							part1.setPosition(x + ((width() - part1.width()) / 2),
								y - part1.height());
							part1.shift(effectScale, -effectScale);
							part1.playAnim(-1, -1, false);
							part1.setFrame(0);
							Actor part2 = Actor.spawn((byte) 45, 0, 0, 0);
							part2.setPosition(x + ((width() - part2.width()) / 2),
								y + height() + part2.height());
							part2.shift(effectScale, effectScale);
							part2.playAnim(-1, -1, false);
							part2.setFrame(1);
							lastBurstTime = game.timeTicks;
						}
					}
				} else if (GameScreen.weaponType == 3) {
					if (game.timeTicks - lastEffectTime >= 600) {
						Actor part1 = Actor.spawn((byte) 43, 0, 10, effectScale);
						part1.setSpin(18, 0, 20, 180);
						part1.setPosition(x + width(),
							y
							+ ((height() - part1.height()) / 2));
						Actor part2 = Actor.spawn((byte) 44, 0, 10, effectScale);
						part2.setSpin(18, 0, 20, 0);
						part2.setPosition(x + width(),
							y
							+ ((height() - part2.height()) / 2));
						// flipPhase swaps which of the two effects gets angle 180 and which 0 on
						// each shot.
						if (flipPhase == 0) {
							part1.setSpin(18, 0, 20, 180);
							part2.setSpin(18, 0, 20, 0);
							flipPhase = 1;
						} else {
							part1.setSpin(18, 0, 20, 0);
							part2.setSpin(18, 0, 20, 180);
							flipPhase = 0;
						}
						lastEffectTime = game.timeTicks;
					}
					if (GameScreen.weaponLevel == 2) {
						if (game.timeTicks - lastBurstTime >= 550) {
							Actor part1 = Actor.spawn((byte) 42, 0, 10, effectScale * 2);
							part1.setPosition(x + width(),
								y
								+ ((height() - part1.height()) / 2));
							lastBurstTime = game.timeTicks;
						}
					}
				}
			}
		} else {
			// Outside play the ship drifts with the scroll; gameState 3 bobs it one pixel down and
			// back every 400 ticks using lastEffectTime, and gameState 5 adds 2 pixels per tick.
			x += game.scrollSpeed;
			if (game.gameState == 3) {
				if ((game.timeTicks - lastEffectTime) >= 400) {
					if (bobOffset == 0) {
						bobOffset = 1;
						y += bobOffset;
					} else {
						y -= bobOffset;
						bobOffset = 0;
					}
					lastEffectTime = game.timeTicks;
				}
			} else if (game.gameState == 5) {
				x += 2;
			}
		}
		if (state != 1 && (game.timeTicks - lastSmokeTime) >= 300) {
			// Every 300 ticks, 1 to 3 smoke actors appear behind the ship: abs(nextInt() % 3) is 0
			// to 2, plus 1.
			int count = Math.abs(game.random.nextInt() % 3) + 1;
			for (int i = 0; i < count; i++) {
				Actor smoke = new Actor((byte) 39, x, y, 0, 0);
				smoke.shift((-6 + game.random.nextInt() % 2) << 10,
					(game.random.nextInt() % 2) << 10);
				smoke.setPosition(x - 10 + game.random.nextInt() % 3,
					y + (height() >> 1));
				smoke.playAnim(0, 1, true);
			}
			lastSmokeTime = game.timeTicks;
		}
		// Keeps the fixed-point position in step with the pixel position, with 10 fractional bits:
		// x 5 gives fixedX 5120.
		fixedX = x << 10;
		fixedY = y << 10;
	}

	/**
	 * Returns true when the contact is handled, and nothing registers outside gameState 0. With
	 * the shield up, a category 3 actor is sent back with retreat and an effect is centered on it
	 * instead of harming the ship.
	 */
	public boolean hitBy(Actor other) {
		if (game.gameState != 0) {
			return false;
		}
		if (mode != 3 && Actor.categories[other.kind] == 3) {
			hitFlag = true;
			other.retreat();
			Actor c = new Actor((byte) 37, 0, 0, 0, 0);
			int cx = other.x + (other.width() >> 1),
				cy = other.y + (other.height() >> 1);
			c.setPosition(cx - (c.width() >> 1), cy - (c.height() >> 1));
			c.playAnim(100, 1, true);
			GameCanvas.playSound(1, 1);
			return true;
		}
		// Otherwise any category except 0 and 2 kills the ship unless it is already falling, and
		// category 3 also retreats.
		byte kind = Actor.categories[other.kind];
		if (state != 1 && ((kind != 0)) && kind != 2) {
			if (kind == 3) {
				other.retreat();
			}
			die();
			return true;
		}
		return false;
	}

	/**
	 * Ignored while locked, with cheats on or while blinking; otherwise drops the shield, starts
	 * the fall and pushes the ship forward, e.g. scrollSpeed 1 gives 3 << 10.
	 */
	public void die() {
		if (locked || GameScreen.cheatEnabled) {
			return;
		}
		if (!blinking) {
			state = 1;
			mode = 3;
			shift((2 << 10) + (game.scrollSpeed << 10), 0);
			GameCanvas.playSound(2, 1);
			GameCanvas.vibrate(100);
			// The parts are taken off the screen so that they are not drawn during the fall.
			for (int i = 0; i < parts.length; i++) {
				game.removeActor(parts[i]);
			}
		}
	}

	/**
	 * The shield sprite is centered on the ship: with ship width 20 and shield width 32 it starts
	 * 6 pixels to its left.
	 */
	public void draw(Graphics g, int x, int y) {
		super.draw(g, x, y);
		if (mode == 3) {
			return;
		}
		game.shieldSprite.draw(g,
			x + this.x - ((game.shieldSprite.getWidth() - width()) / 2),
			y + this.y - ((game.shieldSprite.getHeight() - height()) / 2));
	}

	/**
	 * Records the array so update can compare it by reference.
	 */
	public void setAnimation(byte[] anim) {
		super.setAnimation(anim);
		this.anim = anim;
	}
}
