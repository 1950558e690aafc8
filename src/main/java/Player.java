import javax.microedition.lcdui.Graphics;

/**
 * The player ship. It has a dying/exit state machine, a shield cycle driven by mode, keyboard
 * movement with tile collision, and weapon effects chosen by hitCount and comboCount.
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
	/**
	 * The effect speeds are scaled to the screen size once, when the class loads.
	 */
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
	public byte state;
	public byte phase;
	public boolean blinking = false;
	public boolean hitFlag = false;
	/**
	 * Mode 3 means the shield is off. Pressing fire cycles it through 0 (rising), 1 (active,
	 * draining health) and 2 (falling), then back to 3.
	 */
	public byte mode = 3;
	public byte step = 0;
	public int tintColor = 0xFF0000FF;
	public static int chargeRate = 1 << 10;
	public boolean dying = false;
	public int lastTarget = -1;
	public int maxCharge = 25 << 5;
	public int charge = 25 << 5;
	public long lastEffectTime;
	public long lastBurstTime;
	public long stateTime;
	public long lastSparkTime;
	public int bobOffset = 0;
	public boolean locked = false;
	public long lastSmokeTime;
	public int flipPhase;
	public int sideToggle;
	public int cooldown = 0;

	public Player(byte kind, int x, int y) {
		super(kind, 2, 1, x, y);
		state = 0;
		setAnimation(animStart);
		setFrame(0);
		setLimit(-1, -1, false);
		birthTime = GameApp.screen.frameTime;
		Actor.register(this);
	}

	public void startBlink() {
		blinking = true;
		stateTime = GameApp.screen.frameTime;
	}

	/**
	 * State 2 is finished, state 1 is the death fall, and any other state is normal play.
	 */
	public void update(int millis) {
		if (state == 2) {
			return;
		}
		if (state == 1) {
			if (phase == 1) {
				// Phase 1 waits one second after the ship falls below the screen before play
				// begins again.
				if ((GameApp.screen.frameTime - stateTime) >= 1000) {
					GameApp.screen.beginPlay();
					state = 2;
				}
			} else {
				Actor effect = new Actor((byte) 8, 0, 0, 0, 0);
				effect.setPosition(x + (getWidth() / 2) + GameApp.screen.random.nextInt() % (getWidth() / 2) - effect.getWidth() / 2,
					y + ((getHeight() / 2)) + GameApp.screen.random.nextInt() % (getHeight() / 2)
					- effect.getHeight() / 2);
				effect.setLimit(100, 1, true);
				// The fall speeds up each tick, capped at 1 << 12.
				super.vy += chargeRate;
				if (super.vy > 1 << 12) {
					super.vy = 1 << 12;
				}
				if (y >= -GameApp.screen.cameraY + GameCanvas.screenHeight) {
					phase = 1;
					stateTime = GameApp.screen.frameTime;
					setVelocity(0, 0);
				}
			}
			return;
		}
		if (anim == animEnd && (GameApp.screen.frameTime - stateTime) >= 100) {
			anim = animStart;
			setAnimation(animStart);
		}
		if (blinking) {
			if ((GameApp.screen.frameTime - stateTime) >= 3000) {
				blinking = false;
				sprite.visible = true;
				parts[0].sprite.visible = true;
				stateTime = GameApp.screen.frameTime;
			} else {
				// While blinking, both the body and part 0 toggle visibility every tick for three
				// seconds.
				sprite.visible = !sprite.visible;
				parts[0].sprite.visible = !parts[0].sprite.visible;
			}
		}
		if (mode != 3) {
			GameApp.screen.shieldSprite.nextFrame();
		}
		switch (mode) {
			case 0:
				// The shield animation advances only while mode is not 3. Each change of mode
				// waits for it to wrap to frame 0, meaning its current sequence has finished.
				if (GameApp.screen.shieldSprite.frameIndex == 0) {
					tintColor = 0xFFFFFFFF;
					step = 0;
					cooldown = 6;
					mode = 1;
					GameApp.screen.shieldSprite.setFrameOrder(animLaunch);
				}
				break;
			case 1:
				// The active shield drains healthPercent by 1 per tick. When it reaches 0 the
				// shield starts falling.
				GameScreen.healthPercent--;
				if (GameScreen.healthPercent <= 0) {
					GameScreen.healthPercent = 0;
					mode = 2;
					tintColor = 0xFFFFFFFF;
					GameApp.screen.shieldSprite.setFrameOrder(animFall);
				}
				break;
			case 2:
				if (GameApp.screen.shieldSprite.frameIndex == 0) {
					cooldown = 0;
					mode = 3;
				}
				break;
			case 3:
				// With the shield off, healthPercent refills by 1 per tick and is capped at 100.
				GameScreen.healthPercent++;
				if (GameScreen.healthPercent >= 100) {
					GameScreen.healthPercent = 100;
				}
				break;
		}
		int keys = GameCanvas2.canvas.keyBits;
		if (GameApp.screen.gameState == 0) {
			// Horizontal motion always includes the scroll speed, so the ship keeps pace with the
			// map when no key is held.
			int h = GameApp.screen.scrollSpeed;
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
			if (wantedAnim != partAnim) {
				partAnim = wantedAnim;
				parts[0].setAnimation(wantedAnim);
			}
			if ((keys & 0x0001) != 0) {

				if (y < moveStep) {
					// nothing
				} else {
					// Each move is applied first and undone if either leading corner, inset by
					// moveStep, lands on a non-empty tile.
					y -= moveStep;
					setFrame(2);
					if ((GameApp.screen.getTileAt(x + moveStep, y + moveStep) != -1)
						|| (GameApp.screen.getTileAt(x + getWidth() - moveStep, y + moveStep) != -1)) {
						y += moveStep;
					}
				}
			} else if ((keys & 0x0002) != 0) {
				if (y + getHeight() > GameApp.screen.mapPixelHeight - moveStep) {
				} else {
					y += moveStep;
					setFrame(1);
					int yTestOffset = y + getHeight() - moveStep;
					if ((GameApp.screen.getTileAt(x + moveStep, yTestOffset) != -1)
						|| (GameApp.screen.getTileAt(x + getWidth() - moveStep, yTestOffset) != -1)) {
						y -= moveStep;
					}
				}
			} else {
				setFrame(0);
			}
			if (h > 0) {
				x += h;
				int xTestOffset = x + getWidth() - moveStep;
				if (xTestOffset >= GameApp.screen.mapPixelWidth) {
				} else {
					if ((GameApp.screen.getTileAt(xTestOffset, y + moveStep) != -1)
						|| (GameApp.screen.getTileAt(xTestOffset, y + getHeight() - moveStep) != -1)) {
						x -= h;
					}
				}
			} else if (h < 0) {
				x += h;
				// Moving left is clamped to the left edge of the view and not tested against tiles
				// there.
				if (x <= GameApp.screen.scrollX) {
					x = GameApp.screen.scrollX;
				} else if (x + moveStep >= GameApp.screen.mapPixelWidth) {
				} else {
					if ((GameApp.screen.getTileAt(x + moveStep, y + moveStep) != -1)
						|| (GameApp.screen.getTileAt(x + moveStep, y + getHeight() - moveStep) != -1)) {
						x -= h;
					}
				}
			}
			// A ship pushed fully off the left of the view by scenery dies.
			if ((x + getWidth()) - GameApp.screen.scrollX <= 0) {
				die();
			}
			if (y < 0) {
				y = 0;
			}
			if (x < 0) {
				x = 0;
			}
			if (y + getHeight() > GameApp.screen.mapPixelHeight) {
				y = (short) (GameApp.screen.mapPixelHeight - getHeight());
			}
			if ((x + getWidth()) - GameApp.screen.scrollX > GameCanvas.screenWidth) {
				x = (short) (GameCanvas.screenWidth - getWidth() + GameApp.screen.scrollX);
			}
			if ((keys & 0x0020) != 0) {
				// The shield can only be raised at full health. The key is cleared so that holding
				// it does not trigger it again.
				if (GameScreen.healthPercent >= 100) {
					mode = 0;
					GameApp.screen.shieldSprite.setFrameOrder(animRise);
					GameCanvas2.canvas.clearKey((short) 32);
				}
			}
			// These keys cycle hitCount through 0 to 3 and comboCount through 0 to 2. Each press
			// is cleared so it counts once.
			if (GameScreen.cheatEnabled) {
				if ((keys & 0x0040) != 0) {
					GameScreen.hitCount++;
					GameScreen.hitCount %= 4;
					GameCanvas2.canvas.clearKey((short) 64);
				}
				if ((keys & 0x0080) != 0) {
					GameScreen.comboCount++;
					GameScreen.comboCount %= 3;
					GameCanvas2.canvas.clearKey((short) 128);
				}
			}
                        if (GameCanvas.keys[3] || (keys & 0x0010) != 0) {
                                // The spark interval shortens as the timer grows. For example,
                                // charge 800 and timer 2 give 800-400 = 400 ms.
                                if(GameApp.screen.frameTime - lastSparkTime >= charge - (GameScreen.timer * 200)) {
                                    Actor chargeFX = Actor.spawn((byte)38, 0, 10, 1 << 11);
                                    // With timer 0, sparks always go below the ship. Otherwise
                                    // they alternate between below and above.
                                    if(GameScreen.timer == 0) {
                                        chargeFX.setPosition(x, y + getHeight());
                                        chargeFX.setVelocity(chargeFX.vx, 0x200);
                                        sideToggle = 1;
                                    }
                                    else if(sideToggle == 0) {
                                        chargeFX.setPosition(x, y + getHeight());
                                        chargeFX.setVelocity(chargeFX.vx, 0x200);
                                        sideToggle = 1;
                                    }
                                    else {
                                        chargeFX.setPosition(x, y - chargeFX.getHeight());
                                        chargeFX.setVelocity(chargeFX.vx, -0x401);
                                        sideToggle = 0;
                                    }
                                    lastSparkTime = GameApp.screen.frameTime;
                                }
				// hitCount selects the weapon and comboCount its strength. Each weapon has its own
				// minimum interval between shots.
				if (GameScreen.hitCount == 0) {
					if (GameApp.screen.frameTime - lastEffectTime >= 400) {
						if (GameScreen.comboCount >= 1) {
							if (GameScreen.comboCount == 2) {
								Actor chargeFX = Actor.spawn((byte) 27, 0, 10, effectScale);
								chargeFX.setPosition(x + getWidth(),
									y + ((getHeight() - chargeFX.getHeight()) / 2));
							}
							Actor part1 = Actor.spawn((byte) 28, 0, 10, effectScale);
							Actor part2 = Actor.spawn((byte) 28, 0, 10, effectScale);
							part1.setPosition(x + getWidth(),
								y
								+ ((getHeight() - part1.getHeight()) / 2));
							part1.setVelocity(part1.vx, -1024);
							part2.setPosition(x + getWidth(),
								y
								+ ((getHeight() - part2.getHeight()) / 2));
							part2.setVelocity(part2.vx, 1024);
						} else {
							Actor chargeFX = Actor.spawn((byte) 27, 0, 10, effectScale);
							chargeFX.setPosition(x + getWidth(),
								y
								+ ((getHeight() - chargeFX.getHeight()) / 2));
						}
						lastEffectTime = GameApp.screen.frameTime;
					}
				} else if (GameScreen.hitCount == 1) {
					if (GameApp.screen.frameTime - lastEffectTime >= 500) {
						Actor chargeFX = null;
						// comboCount is always 0, 1 or 2, so one of these branches sets chargeFX.
						if (GameScreen.comboCount == 0) {
							chargeFX = Actor.spawn((byte) 10, 0, 10, effectScale);
						}
						if (GameScreen.comboCount == 1) {
							chargeFX = Actor.spawn((byte) 25, 0, 10, effectScale);
						} else if (GameScreen.comboCount == 2) {
							chargeFX = Actor.spawn((byte) 26, 0, 10, effectScale);
						}
						chargeFX.setPosition(x + getWidth(),
							y
							+ ((getHeight() - chargeFX.getHeight()) / 2));
						lastEffectTime = GameApp.screen.frameTime;
					}
				} else if (GameScreen.hitCount == 2) {
					if (GameApp.screen.frameTime - lastEffectTime >= 600) {
						Actor part1 = Actor.spawn((byte) 40, 0, 10, 10 << 10);
						part1.setPosition(x + getWidth(),
							y
							+ ((getHeight() - part1.getHeight()) / 2) - 1);
						part1.setVelocity(effectSpeed, 0);
						Actor part2 = Actor.spawn((byte) 40, 0, 10, 10 << 10);
						part2.setPosition(x + getWidth(),
							y
							+ ((getHeight() - part2.getHeight()) / 2) + 2);
						part2.setVelocity(effectSpeed, 0);
						lastEffectTime = GameApp.screen.frameTime;
					}
					if (GameScreen.comboCount == 2) {
						if (GameApp.screen.frameTime - lastBurstTime >= 600) {
							Actor part1 = Actor.spawn((byte) 45, 0, 0, 0);
							part1.setPosition(x + ((getWidth() - part1.getWidth()) / 2),
								y - part1.getHeight());
							part1.setVelocity(effectScale, -effectScale);
							part1.setLimit(-1, -1, false);
							part1.setFrame(0);
							Actor part2 = Actor.spawn((byte) 45, 0, 0, 0);
							part2.setPosition(x + ((getWidth() - part2.getWidth()) / 2),
								y + getHeight() + part2.getHeight());
							part2.setVelocity(effectScale, effectScale);
							part2.setLimit(-1, -1, false);
							part2.setFrame(1);
							lastBurstTime = GameApp.screen.frameTime;
						}
					}
				} else if (GameScreen.hitCount == 3) {
					if (GameApp.screen.frameTime - lastEffectTime >= 600) {
						Actor part1 = Actor.spawn((byte) 43, 0, 10, effectScale);
						part1.setSpin(18, 0, 20, 180);
						part1.setPosition(x + getWidth(),
							y
							+ ((getHeight() - part1.getHeight()) / 2));
						Actor part2 = Actor.spawn((byte) 44, 0, 10, effectScale);
						part2.setSpin(18, 0, 20, 0);
						part2.setPosition(x + getWidth(),
							y
							+ ((getHeight() - part2.getHeight()) / 2));
						// Successive shots swap which part spins at 180 and which at 0.
						if (flipPhase == 0) {
							part1.setSpin(18, 0, 20, 180);
							part2.setSpin(18, 0, 20, 0);
							flipPhase = 1;
						} else {
							part1.setSpin(18, 0, 20, 0);
							part2.setSpin(18, 0, 20, 180);
							flipPhase = 0;
						}
						lastEffectTime = GameApp.screen.frameTime;
					}
					if (GameScreen.comboCount == 2) {
						if (GameApp.screen.frameTime - lastBurstTime >= 550) {
							Actor part1 = Actor.spawn((byte) 42, 0, 10, effectScale * 2);
							part1.setPosition(x + getWidth(),
								y
								+ ((getHeight() - part1.getHeight()) / 2));
							lastBurstTime = GameApp.screen.frameTime;
						}
					}
				}
			}
		} else {
			// Outside normal play the ship only drifts with the scroll. State 3 bobs it by one
			// pixel every 400 ms, and state 5 moves it further right.
			x += GameApp.screen.scrollSpeed;
			if (GameApp.screen.gameState == 3) {
				if ((GameApp.screen.frameTime - lastEffectTime) >= 400) {
					if (bobOffset == 0) {
						bobOffset = 1;
						y += bobOffset;
					} else {
						y -= bobOffset;
						bobOffset = 0;
					}
					lastEffectTime = GameApp.screen.frameTime;
				}
			} else if (GameApp.screen.gameState == 5) {
				x += 2;
			}
		}
		if (state != 1 && (GameApp.screen.frameTime - lastSmokeTime) >= 300) {
			// Spawns 1 to 3 smoke puffs every 300 ms. Math.abs keeps the remainder of a negative
			// random value non-negative.
			int count = Math.abs(GameApp.screen.random.nextInt() % 3) + 1;
			for (int i = 0; i < count; i++) {
				Actor smoke = new Actor((byte) 39, x, y, 0, 0);
				smoke.setVelocity((-6 + GameApp.screen.random.nextInt() % 2) << 10,
					(GameApp.screen.random.nextInt() % 2) << 10);
				smoke.setPosition(x - 10 + GameApp.screen.random.nextInt() % 3,
					y + (getHeight() >> 1));
				smoke.setLimit(0, 1, true);
			}
			lastSmokeTime = GameApp.screen.frameTime;
		}
		// The fixed-point fields are rebuilt from the pixel position, at 10 fractional bits, after
		// every update.
		fixedX = x << 10;
		depth = y << 10;
	}

	public boolean onCollide(Actor other) {
		if (GameApp.screen.gameState != 0) {
			return false;
		}
		// While the shield is up, a kind-3 actor is destroyed with a burst effect instead of
		// hurting the ship.
		if (mode != 3 && Actor.kindTable[other.kind] == 3) {
			hitFlag = true;
			other.remove();
			Actor c = new Actor((byte) 37, 0, 0, 0, 0);
			int cx = other.x + (other.getWidth() >> 1),
				cy = other.y + (other.getHeight() >> 1);
			c.setPosition(cx - (c.getWidth() >> 1), cy - (c.getHeight() >> 1));
			c.setLimit(100, 1, true);
			GameCanvas.playSound(1, 1);
			return true;
		}
		byte kind = Actor.kindTable[other.kind];
		// Kinds 0 and 2 are harmless. Any other kind kills the ship unless it is already dying.
		if (state != 1 && ((kind != 0)) && kind != 2) {
			if (kind == 3) {
				other.remove();
			}
			die();
			return true;
		}
		return false;
	}

	public void die() {
		// A locked ship, or cheat mode, ignores death. Death is also ignored during the blink that
		// follows a respawn.
		if (locked || GameScreen.cheatEnabled) {
			return;
		}
		if (!blinking) {
			state = 1;
			mode = 3;
			setVelocity(2 << 10 + (GameApp.screen.scrollSpeed << 10), 0);
			GameCanvas.playSound(2, 1);
			GameCanvas.vibrate(100);
			// The parts are handed to the screen so that they stay drawn during the fall.
			for (int i = 0; i < parts.length; i++) {
				GameApp.screen.addSprite(parts[i]);
			}
		}
	}

	public void render(Graphics g, int x, int y) {
		super.render(g, x, y);
		if (mode == 3) {
			return;
		}
		// The shield is centred on the ship whatever its size.
		GameApp.screen.shieldSprite.draw(g,
			x + this.x - ((GameApp.screen.shieldSprite.getWidth() - getWidth()) / 2),
			y + this.y - ((GameApp.screen.shieldSprite.getHeight() - getHeight()) / 2));
	}

	public void setAnimation(byte[] anim) {
		super.setAnimation(anim);
		this.anim = anim;
	}
}
