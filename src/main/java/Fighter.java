import javax.microedition.lcdui.Image;

/**
 * Every fighter on the field: the hero in slot 13, scripted fighters in 10 to 12 and random enemies
 * in 0 to 9. BattleHero places them and calls animate once per tick; draw draws one.
 *
 * stateCode is the action: 0 stand, 1 walk, 2 hurt, 3 knocked down, 4 rising, 5 defeated, 6 an
 * animation started by EnemyAi or the boss script, 7 an attack or skill of the hero, 16 the hero
 * using an item. Path groups 0 to 4 of every unit are stand, walk, hurt, down and rise. An attack
 * runs the steps of tracks[id] (subState the track, hurtTimer the step); a step holds, in the
 * layout of the skill data, 0 event group, 1 path group, 2 to 6 motion, 8 hit type, 9 hits a
 * target may take from it, 10 knock-down flag, 12 ticks, 13 damage in tenths of a percent of the
 * attack, then special pairs.
 */
public final class Fighter extends Actor {
    short[] hp;
    short[] mp;
    short[] maxHp;
    short[] maxMp;
    /**
     * Attack, defence, weapon bonus to the attack, agility (the hero's critical-hit chance).
     */
    short[] stats = new short[4];
    byte difficulty;
    byte dialogueId;
    byte dialogueLine;
    byte[] companionData;
    byte hitPauseTimer;
    byte actionTimer;
    /**
     * BattleHero's: 0 while the fighter waits for the hero, 1 once EnemyAi drives it.
     */
    byte aiMode;
    /**
     * EnemyAi's state: 0 decide, 1 to 3 attack, 5 idle, 6 to 11 moves.
     */
    byte aiState;
    byte stateTimer;
    byte subPhase;
    boolean facingRight;
    byte speedZ;
    byte moveX;
    byte moveZ;
    byte frameIndex;
    byte animSpeed;
    byte frameLength;
    byte[] frameTable;
    boolean showShadow;
    byte lootFlag;
    byte spawnDelay;
    int pendingMove = -1;
    byte hitFlag;
    /**
     * Status bits in the order of the help text: 1 poison, 2 stun, 4 slow, 8 confusion, 16 seal,
     * 32 hot-blood, 64 agile; statusTimers counts each one down.
     */
    byte statusFlags;
    byte[] statusTimers = new byte[8];
    private byte[] statusTicks = {100, 30, 100, 100, 100, 100, 100, 100};
    byte guardState;
    byte levelIndex;
    Image[] levelImages;
    short[][][][] skillAnimations;
    byte[][][][] skillBoxes;
    byte[][][][] defendData;
    final ScorePopup popup;

    private short velocityX;
    private short velocityY;
    private short velocityZ;
    private short accelX;
    private short gravity;
    private short damage;
    private byte special;
    private byte pushTicks;
    private byte pushDir;

    public Fighter(GameScreen game) {
        super(game);
        this.popup = new ScorePopup(this);
        // One hit record per attacker slot or effect variant, read by onEvent.
        this.stateRecord = new byte[128][];
    }

    final void setupSkills(short[][] parts, short[][][][] animations, byte[][][][] boxes,
            byte[][][][] skillTracks) {
        this.skillAnimations = animations;
        this.skillBoxes = boxes;
        this.defendData = skillTracks;
    }

    /**
     * Row layout of BattleHero's stat tables: hp, agility, attack, defence, mp.
     */
    final void applyStats(short[] row) {
        this.hp = new short[] {row[0]};
        this.maxHp = new short[] {row[0]};
        this.mp = new short[] {row[4]};
        this.maxMp = new short[] {row[4]};
        this.stats[0] = row[2];
        this.stats[1] = row[3];
        this.stats[2] = 0;
        this.stats[3] = row[1];
        this.statusFlags = 0;
        this.guardState = 0;
        this.mode = 0;
    }

    final void setCompanionImages(Image[] images, byte[][][] rows, byte[] slots) {
        this.levelImages = images;
    }

    /**
     * Image 2 of the hero is the weapon its weapon parts draw; it becomes the weapon of the level.
     */
    final void refresh() {
        this.images[2] = this.levelImages[BattleHero.levelSlot(this.levelIndex)];
    }

    /**
     * Restores the hero for an area: full hp and mp, no status, standing, and the weapon level
     * added to the attack.
     */
    final void reset() {
        this.hp[0] = this.maxHp[0];
        this.mp[0] = this.maxMp[0];
        this.stats[2] = this.levelIndex;
        this.statusFlags = 0;
        this.guardState = 0;
        this.mode = 0;
        this.offsetY = 0;
        setAction((byte) 0, (byte) 0, (byte) 0);
    }

    /**
     * Walking faces the way it walks; every other action stands still on path group 0.
     */
    final void setAction(byte action, byte dx, byte dz) {
        this.stateCode = action;
        this.moveX = dx;
        this.moveZ = dz;
        if (dx != 0) {
            this.direction = dx;
        }
        startPath(action == 1 ? (byte) 1 : (byte) 0, 1);
    }

    final void setDirection(byte dx, byte dz) {
        this.moveX = dx;
        this.moveZ = dz;
    }

    /**
     * Turns the fighter to face d.
     */
    final void moveHorizontal(byte d) {
        this.direction = d;
    }

    /**
     * Starts attack or animation id from its first track step; speed adds ticks to every step.
     */
    final void setAnimation(byte id, byte speed) {
        this.animSpeed = speed;
        this.subState = id;
        this.hurtTimer = 0;
        this.frameIndex = 0;
        // A new attack, so onEvent counts its hits afresh.
        this.hitCount++;
        startStep();
    }

    private void startPath(byte group, int loop) {
        this.pathGroup = group;
        this.pathStep = 0;
        this.frameTimer = 0;
        this.finished = false;
        this.timers[0] = loop;
    }

    private void startStep() {
        byte[] step = this.tracks[this.subState][this.hurtTimer];
        startPath(step[1], 0);
        this.velocityX = step[2];
        this.velocityY = step[3];
        this.velocityZ = step[4];
        this.accelX = step[5];
        this.gravity = step[6];
        this.attackPower = step[9];
        this.frameTicks = (byte) (step[12] + this.animSpeed);
        // Hot-blood doubles the attack.
        this.damage = (short) ((this.stats[0] + this.stats[2]
                + ((this.statusFlags & 32) != 0 ? this.stats[0] : 0)) * step[13] * 10 / 100
                + this.game.world.nextRandom(6));
        this.special = step.length > 14 ? this.game.battle.pickWeighted(step) : -127;
    }

    final boolean canBeHit() {
        return this.stateCode != 3 && this.stateCode != 5;
    }

    /**
     * Forgets the earlier hits of the attacker in that slot, so its next overlap hits afresh.
     */
    final void resetTarget(int slot) {
        this.stateRecord[slot] = null;
    }

    /**
     * Allows a hit while the attacker's current attack step (hitCount and step of info) has hit
     * this fighter fewer times than the step allows (info[3]); a defeated fighter takes none.
     */
    final boolean onEvent(byte slot, byte[] info) {
        if (this.hp[0] <= 0) {
            return false;
        }
        byte[] record = this.stateRecord[slot];
        if (record == null || record[0] != info[1] || record[1] != info[2]) {
            record = this.stateRecord[slot] = new byte[] {info[1], info[2], 0};
        }
        if (record[2] >= info[3]) {
            return false;
        }
        record[2]++;
        return true;
    }

    /**
     * Takes the damage less the defence (at least 1; doubled on the hero's critical hits), shows
     * it, and reacts by BattleHero.phaseTable[hitType] = {push and hurt ticks, ticks lying down,
     * unused, push slowdown, push speed (negative is away), unused}: knocked down when knockBack,
     * hurt when the row pushes, otherwise only the damage. Guarding absorbs the reaction; no hp left
     * means defeat.
     */
    final void applyHit(int[] point, byte hitType, byte power, short damage, boolean knockBack,
            int fromX) {
        Fighter hero = this.game.battle.hero;
        boolean critical = this != hero && this.game.world.nextRandom(100) < hero.stats[3]
                + ((hero.statusFlags & 64) != 0 ? 50 : 0);
        int lost = damage - this.stats[1] < 1 ? 1 : damage - this.stats[1];
        lost = critical ? lost * 2 : lost;
        this.hp[0] = (short) (this.hp[0] > lost ? this.hp[0] - lost : 0);
        this.popup.initDigits(lost, 0, 0, 0, this.baseX, this.baseY - this.height, critical);
        this.game.battle.spawnEffect((byte) 3, point[0], point[1], point[2], (byte) -2,
                this.direction, (byte) 0);
        this.hitPauseTimer = 2;
        byte[] row = this.game.battle.phaseTable[hitType];
        this.pushDir = (byte) (fromX < this.baseX ? 1 : -1);
        this.pushTicks = row[0];
        this.velocityX = (short) -row[4];
        this.accelX = (short) -row[3];
        if (this.hp[0] == 0) {
            this.stateCode = 5;
            this.mode = 2;
            this.deathTimer = 20;
            this.statusFlags = 0;
            startPath((byte) 3, 0);
            if (this.companionData != null) {
                this.game.battle.showDialogue(this, (byte) 0);
            }
        } else if (this.guardState != 2 && (knockBack || row[0] > 0)) {
            this.stateCode = knockBack ? (byte) 3 : (byte) 2;
            this.actionTimer = knockBack ? row[1] : row[0];
            this.direction = (byte) -this.pushDir;
            startPath(knockBack ? (byte) 3 : (byte) 2, 0);
        }
        this.offsetY = 0;
    }

    /**
     * Applies a status value from the skill data's special pairs; -127 is none.
     */
    final void setDelay(short value) {
        if (value == -127) {
            return;
        }
        this.statusFlags |= value;
        for (int i = 0; i < this.statusTimers.length; i++) {
            if ((value & 1 << i) != 0) {
                this.statusTimers[i] = this.statusTicks[i];
            }
        }
    }

    final void spawn(byte skill, int x, int y, int z, byte timer, byte layer) {
        this.game.battle.spawnSummon(this, skill, x, y, z, timer, layer);
    }

    /**
     * One tick: timers and statuses, then the action. A stunned fighter does nothing else.
     */
    final void animate() {
        if (this.hitPauseTimer > 0) {
            this.hitPauseTimer--;
        }
        // Tough units guard for phaseDelays ticks after they recover from a hit.
        if (this.hold > 0 && --this.hold == 0) {
            this.guardState = 0;
        }
        // Poison takes 1% of the maximum every 5 ticks, 20% in all, but never the last point.
        if ((this.statusFlags & 1) != 0 && this.statusTimers[0] % 5 == 0
                && this.hp[0] > this.maxHp[0] / 100) {
            this.hp[0] -= this.maxHp[0] / 100;
        }
        for (int i = 0; i < this.statusTimers.length; i++) {
            if ((this.statusFlags & 1 << i) != 0 && --this.statusTimers[i] <= 0) {
                this.statusFlags ^= 1 << i;
            }
        }
        // Hits in the air are not limited by onEvent.
        this.hitFlag = (byte) (this.offsetY > 0 ? 1 : 0);
        if ((this.statusFlags & 2) != 0) {
            return;
        }
        int slow = (this.statusFlags & 4) != 0 ? 2 : 1;
        switch (this.stateCode) {
        case 1:
            move(this.moveX * this.speedX / slow, this.moveZ * this.speedZ / slow);
            break;
        case 2:
        case 3:
            push();
            if (--this.actionTimer <= 0) {
                if (this.stateCode == 2) {
                    recover();
                } else {
                    this.stateCode = 4;
                    startPath((byte) 4, 0);
                }
            }
            break;
        case 4:
            if (this.finished) {
                recover();
            }
            break;
        case 5:
            // Alive, this is EnemyAi's special move: the fighter stands through its stand path
            // once, then recovers.
            if (this.hp[0] > 0) {
                if (this.finished) {
                    recover();
                }
                break;
            }
            push();
            // The hero stays down; the others leave the field.
            if (--this.deathTimer <= 0 && this != this.game.battle.hero) {
                this.status = 0;
            }
            break;
        case 6:
        case 7:
            runStep();
            break;
        default:
            break;
        }
    }

    private void recover() {
        setAction((byte) 0, (byte) 0, (byte) 0);
        this.hold = this.game.battle.phaseDelays[this.unitType];
        this.guardState = (byte) (this.hold > 0 ? 2 : 0);
    }

    private void push() {
        if (this.pushTicks > 0) {
            this.pushTicks--;
            move(this.pushDir * this.velocityX, 0);
            this.velocityX = (short) (this.velocityX > this.accelX ? this.velocityX - this.accelX : 0);
        }
    }

    /**
     * Moves inside the stage and the walkable band.
     */
    private void move(int dx, int dz) {
        int x = this.baseX + dx;
        int z = this.baseY + dz;
        this.baseX = (short) (x < 0 ? 0 : x > Game.spawnRangeX ? Game.spawnRangeX : x);
        this.baseY = (short) (z < Game.viewTop ? Game.viewTop : z > Game.viewBottom ? Game.viewBottom : z);
    }

    /**
     * One tick of the current track step: its motion, its hits through BattleHero.attack while it
     * may hit, and its event group as Effect.animate runs one; after its ticks the next step
     * starts, and after the last the fighter stands.
     */
    private void runStep() {
        byte[] step = this.tracks[this.subState][this.hurtTimer];
        this.velocityX += this.accelX;
        this.velocityY += this.gravity;
        this.offsetY = (short) (this.offsetY + this.velocityY < 0 ? 0 : this.offsetY + this.velocityY);
        move(this.direction * this.velocityX, this.velocityZ);
        if (this.attackPower > 0) {
            this.game.battle.attack(this, step[8], this.damage, step[10] != 0, this.special);
        }
        if (step[0] != -1) {
            fireEvents(this.anchors[step[0]], this);
        }
        if (++this.frameIndex > this.frameTicks) {
            this.frameIndex = 0;
            if (++this.hurtTimer < this.tracks[this.subState].length) {
                startStep();
            } else {
                this.hurtTimer = 0;
                this.offsetY = 0;
                setAction((byte) 0, (byte) 0, (byte) 0);
            }
        }
    }

    /**
     * The hero's keys: 2/4/6/8 and the arrows walk (reversed while confused), 5 or fire attacks,
     * 1 and 3 fire the skill if the mp pays for it and the skills are not sealed.
     */
    final void handleInput() {
        if (this.stateCode > 1) {
            return;
        }
        byte dx = (byte) (KeyInput.isHeld(16400) ? -1 : KeyInput.isHeld(32832) ? 1 : 0);
        byte dz = (byte) (KeyInput.isHeld(4100) ? -1 : KeyInput.isHeld(8448) ? 1 : 0);
        if ((this.statusFlags & 8) != 0) {
            dx = (byte) -dx;
            dz = (byte) -dz;
        }
        byte skill = (byte) (KeyInput.isPressed(2) ? 1 : KeyInput.isPressed(8) ? 3 : 0);
        if (KeyInput.isPressed(262176)) {
            setAnimation((byte) 0, this.animSpeed);
            this.stateCode = 7;
        } else if (skill > 0 && (this.statusFlags & 16) == 0 && this.game.battle.consumeMp(skill)) {
            setAnimation(skill == 1 ? (byte) 1 : (byte) 2, this.animSpeed);
            this.stateCode = 7;
        } else if (dx != 0 || dz != 0) {
            if (this.stateCode != 1 || this.moveX != dx || this.moveZ != dz) {
                setAction((byte) 1, dx, dz);
            }
        } else if (this.stateCode == 1) {
            setAction((byte) 0, (byte) 0, (byte) 0);
        }
    }

    /**
     * Draws the fighter (a defeated one blinks), the task marker over a task target, and its
     * damage number or label.
     */
    final void draw() {
        if (this.stateCode != 5 || this.deathTimer % 2 == 0) {
            update();
        }
        if (this.showShadow) {
            this.game.drawUiButton(9, this.baseX, this.baseY - this.offsetY - this.height - 2, 33, 5);
        }
        this.popup.render();
    }
}
