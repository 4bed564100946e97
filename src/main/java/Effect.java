/*
 * Sets up and moves one effect sprite that its owner Fighter spawns. initSprite applies the
 * settings for its kind, then calls selectFrame, which copies motion, attack and timing values
 * from a tracks row into fields. animate runs each frame and uses those fields: it counts down the
 * timer, culls the sprite off screen, applies acceleration and gravity, bounces kind 15, lets kind
 * 14 attack, and fires owner anchor events. For kind 14 with tracks, owner must be set before
 * initSprite, because damage is read from owner.stats.
 */
import javax.microedition.lcdui.Image;

public final class Effect extends Actor {
	Fighter owner;
	short timer;
	byte frameOffset;
	short score;

	private byte[] frameData;
	private short baseSpeed;
	private short velocityY;
	private short gravity;
	private short velocityX;
	private short accelX;
	private short velocityZ;
	private short damage;
	private byte specialValue = -127;

	public Effect(GameScreen game) {
		super(game);
	}

	/**
	 * Sets up a projectile-style sprite; posAdj selects the kind (14, 15 or 13), which is also
	 * read back as unitType in selectFrame and animate.
	 */
	final void initSprite(Image[] frames, byte hurtLength, byte health, byte posAdj,
			short[][] dxTable, short[][][] frameTable, byte[][][] clipTable,
			byte[][][] eventTable, byte[][][] hurtTable, byte dir, byte size,
			byte hitCount) {
		setupSprites(frames, health, posAdj, dxTable, frameTable, clipTable,
				eventTable, null, dir, size);
		// Byte arithmetic, so hurtLength 3 gives 17.
		frameOffset = (byte) (hurtLength + 14);
		if (posAdj == 14) {
			mode = 9;
			Effect sprite = this;
			if (sprite.tracks != null) {
				// Damage scales the owner's stats 0 and 2 by row entry 13 as tenths of a percent
				// pair: a stat sum of 50 with entry 4 gives 50*4*10/100 = 20, before the random
				// bonus.
				sprite.damage = (short) (sprite.owner.stats[0] + sprite.owner.stats[2]);
				sprite.damage = (short) ((sprite.damage
						* sprite.tracks[sprite.subState][sprite.hurtTimer][13] * 10) / 100);
				sprite.damage += sprite.game.world.nextRandom(6);
				// A special value is only drawn for rows longer than 14 entries; otherwise it
				// keeps the -127 default.
				sprite.specialValue = sprite.tracks[sprite.subState][sprite.hurtTimer].length > 14 ? sprite.game.battle
						.pickWeighted(sprite.tracks[sprite.subState][sprite.hurtTimer])
						: -127;
			}
		} else {
			if (posAdj == 15) {
				byte modifiedHealth;
				// Health is reused as a variant code here: 74 picks variant 20, negatives give
				// variant -health, other values build a one-entry path table.
				if (health == 74) {
					variant = 20;
				} else if (health >= 0) {
					if (health > 59) {
						// Values above 59 drop by 10, so 65 becomes 55.
						modifiedHealth = (byte) (health - 10);
					} else {
						modifiedHealth = health;
					}
					// Only health 80 reaches 70 here, so it ends at 55 too.
					if (modifiedHealth == 70) {
						modifiedHealth = 55;
					}
					path = new byte[][][] {
							{ { modifiedHealth, 0, 0, 0 } } };
					variant = 0;
				} else {
					if (health == -18) {
						// -18 and -17 both give variant 17.
						health = -17;
					}
					variant = (byte) (-1 * health);
				}
				mode = 0;
			} else {
				if (posAdj == 13) {
					mode = 10;
				}
			}
		}
		selectFrame(hitCount);
	}

	final void selectFrame(byte f) {
		this.hitCount = f;
		this.frameData = null;
		if (this.tracks != null) {
			// The row is picked by hitCount and hurtTimer, while initSprite's damage used subState
			// instead.
			this.frameData = this.tracks[this.hitCount][this.hurtTimer];
			if (this.unitType == 14) {
				// Only kind 14 takes horizontal speed from the row; other kinds keep their current
				// velocityX.
				this.velocityX = (short) this.frameData[2];
			}
			this.velocityY = (short) this.frameData[3];
			this.velocityZ = (short) this.frameData[4];
			this.accelX = (short) this.frameData[5];
			this.gravity = (short) this.frameData[6];
			this.attackPower = this.frameData[9];
			this.frameTicks = this.frameData[12];
			this.lastStep = this.frameData[11];
		} else if (this.unitType == 15) {
			// Without tracks, kind 15 starts rising at 10 per frame, loses 6 of speed each frame,
			// and lasts 200 frames.
			this.velocityY = 10;
			this.gravity = -6;
			this.offsetX = 10;
			this.timer = 200;
		} else if (this.unitType == 13) {
			this.velocityZ = 0;
			this.velocityY = 0;
			this.velocityX = 0;
			this.accelX = 0;
			this.gravity = 0;
			this.attackPower = 0;
			this.frameTicks = 0;
			this.lastStep = 0;
		}
		this.status = (byte) 1;
		// The starting vertical speed is kept as the height each bounce restarts from.
		this.baseSpeed = this.velocityY;
	}

	final void animate() {
		Effect sprite = this;
		if (sprite.timer > 0) {
			sprite.timer = (short) (sprite.timer - 1);
			if (sprite.timer == 0) {
				sprite.status = (byte) 0;
			}
		} else {
			// Timer -2 keeps the sprite until its animation finishes; 0 and -1 keep it until it is
			// culled or, for -1, until it hits.
			switch (sprite.timer) {
			case -2:
				if (sprite.finished) {
					sprite.status = (byte) 0;
				}
				break;
			}
		}
		sprite = this;
		// Cull once fully past the camera edge by width plus a 20 margin, or outside the play
		// area; stage 15 is exempt from the horizontal test.
		if ((sprite.unitType != 15 && ((sprite.direction == 1 && sprite.baseX > Game.cameraX
				+ Game.viewWidth + sprite.width + 20) || ((sprite.direction == -1 && sprite.baseX < Game.cameraX
				- sprite.width - 20) || sprite.offsetY < 0)))
				|| sprite.baseY > Game.viewBottom || sprite.baseY < Game.viewTop) {
			sprite.status = (byte) 0;
		}
		// Acceleration is added before moving, and direction makes the same speed move left or
		// right.
		sprite.velocityX = (short) (sprite.velocityX + sprite.accelX);
		sprite.baseX += sprite.direction * sprite.velocityX;
		sprite.velocityY = (short) (sprite.velocityY + sprite.gravity);
		sprite.offsetY = (short) (sprite.offsetY + sprite.velocityY);
		// Clamping to -1 makes landing show up as exactly -1, which the bounce test checks for.
		sprite.offsetY = sprite.offsetY < -1 ? -1 : sprite.offsetY;
		// bounce on landing, losing some height each time
		if (sprite.unitType == 15 && sprite.offsetY == -1) {
			sprite.offsetY = 0;
			// Each landing cuts the rebound speed by 2, floored at 0, so 10 gives 8, then 6, down
			// to 0.
			sprite.baseSpeed = (short) (sprite.baseSpeed - 2 < 0 ? 0
					: (byte) (sprite.baseSpeed - 2));
			sprite.velocityY = sprite.baseSpeed;
		}
		sprite.baseY += sprite.velocityZ;

		// attack runs before the timer test, so hits apply every frame; only sprites with timer
		// -1 vanish on hitting.
		if (this.unitType == 14 && this.frameData != null
				&& this.attackPower > 0
				&& this.game.battle.attack(this, this.frameData[8],
						this.damage, false, this.specialValue)
				&& this.timer == -1) {
			this.status = (byte) 0;
		}

		sprite = this;

		if (sprite.unitType == 14 && sprite.frameData != null
				&& sprite.frameData[0] != -1)

		{
			// frameData[0] picks an owner anchor, and -1 means no event.
			sprite.fireEvents(sprite.owner.anchors[sprite.frameData[0]], sprite.owner);
		}
	}
}
