/*
 * Each test builds a stopped field screen with Emu.field and turns every slot but slot 0 off, so
 * one enemy stands 40 units ahead of a hero facing it, at the same depth. Tests then call
 * BattleHero.attack, spawnSummon, update, EnemyAi.update, Effect.animate or ScorePopup directly,
 * or run one whole loop frame through Emu.tick. The assertions rely on the starting hp the field
 * gives: 120 for the enemy and 300 for the hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * BattleHero's hits and spawns, EnemyAi's decisions, Effect motion and culling, ScorePopup digits.
 */
public class BattleTest {
    private GameScreen s;
    private BattleHero battle;
    private Fighter hero;
    private Fighter enemy;

    @Before
    public void setUp() {
        this.s = Emu.field();
        this.battle = this.s.battle;
        this.hero = this.battle.hero;
        this.enemy = this.battle.slots[0];
        // Slots 1 to 9 get status 0, so the hits, spawn counts and active counts below concern
        // slot 0 alone.
        for (int i = 1; i < 10; i++) {
            if (this.battle.slots[i] != null) {
                this.battle.slots[i].status = 0;
            }
        }
        this.enemy.spawnDelay = 100;
        this.enemy.setPosition(this.hero.baseX + 40, 0, this.hero.baseY);
        // Facing +1 points the hero's attack box at the enemy placed 40 units ahead.
        this.hero.setFacing((byte) 1);
    }

    /** Puts a fighter on the strike frame of its first attack. */
    private static void strike(Fighter f) {
        // Jumps straight to step 1 of the current path group and shows that step's frame, the
        // frame whose box attack tests against targets.
        f.setAnimation((byte) 0, (byte) 0);
        f.stateCode = 7;
        f.pathStep = 1;
        f.currentFrame = f.path[f.pathGroup][1][0];
    }

    @Test
    public void hitLandsOnlyWhereTheBoxesMeetWithinTheDepthReach() {
        strike(this.hero);
        // One unit past hitDepth in depth is out of reach, even with the boxes overlapping in x.
        this.enemy.baseY = (short) (this.hero.baseY + this.hero.hitDepth + 1);
        assertFalse(this.battle.attack(this.hero, (byte) 1, (short) 50, false, (byte) -127));
        this.enemy.baseY = this.hero.baseY;
        this.enemy.baseX = (short) (this.hero.baseX + 120);
        assertFalse(this.battle.attack(this.hero, (byte) 1, (short) 50, false, (byte) -127));
        this.enemy.baseX = (short) (this.hero.baseX + 40);
        assertTrue(this.battle.attack(this.hero, (byte) 1, (short) 50, false, (byte) -127));
        // The enemy starts at 120 and loses 50 less 20, so 90 is left.
        assertEquals(120 - (50 - 20), this.enemy.hp[0]);
    }

    @Test
    public void oneAttackStepHitsATargetAsOftenAsItsTrackAllows() {
        strike(this.hero);
        assertTrue(this.battle.attack(this.hero, (byte) 1, (short) 50, false, (byte) -127));
        // Clearing the hit pause rules it out as the reason the second call misses; the same
        // attack step hits a target only once.
        this.enemy.hitPauseTimer = 0;
        assertFalse(this.battle.attack(this.hero, (byte) 1, (short) 50, false, (byte) -127));
        // The next attack of the hero is a new one.
        strike(this.hero);
        assertTrue(this.battle.attack(this.hero, (byte) 1, (short) 50, false, (byte) -127));
    }

    @Test
    public void enemyAttacksReachOnlyTheHero() {
        // A second active enemy stands on the hero's own spot, inside the same strike, to show
        // that enemy attacks pass over other enemies.
        Fighter other = this.battle.slots[1];
        other.status = 1;
        other.aiMode = 1;
        other.hp[0] = 100;
        other.setPosition(this.hero.baseX, 0, this.hero.baseY);
        this.enemy.setFacing((byte) -1);
        strike(this.enemy);
        assertTrue(this.battle.attack(this.enemy, (byte) 1, (short) 50, false, (byte) -127));
        // The hero keeps 300 - 45 = 255: the 50 loses 5 here, not the 20 the enemy takes off.
        assertEquals(300 - (50 - 5), this.hero.hp[0]);
        assertEquals(100, other.hp[0]);
        assertEquals(0, this.s.comboCount);
    }

    @Test
    public void heroProjectileSparesTheHeroAndCountsTheCombo() {
        // The combo is expected to stay at 9999 after the hit, while the combo timer is still set
        // to 15.
        this.s.comboCount = 9999;
        // After its first move the shot's box covers both the hero and the enemy.
        this.enemy.setPosition(this.hero.baseX + 10, 0, this.hero.baseY);
        this.battle.spawnSummon(this.hero, (byte) 0, this.hero.baseX - 70, 20, this.hero.baseY, (byte) -3,
                (byte) 0);
        Emu.tick(this.s);
        assertTrue(this.enemy.hp[0] < 120);
        assertEquals(300, this.hero.hp[0]);
        assertEquals(9999, this.s.comboCount);
        assertEquals(15, this.s.comboTimer);
    }

    @Test
    public void noHitsOnceTheMissionIsDecided() {
        strike(this.hero);
        // With the mission won, attack refuses the hit and the enemy keeps all 120 hp.
        this.s.world.missionStatus = 1;
        assertFalse(this.battle.attack(this.hero, (byte) 1, (short) 50, false, (byte) -127));
        assertEquals(120, this.enemy.hp[0]);
    }

    @Test
    public void randomSpawnsWaitForTheCooldownAndStopAtTheirCount() {
        // The field starts with 4 spawns placed, and a total of 5 leaves room for one more.
        assertEquals(4, this.battle.spawnCount);
        this.battle.totalSpawns = 5;
        for (int i = 0; i < 299; i++) {
            this.battle.update();
        }
        assertEquals(4, this.battle.spawnCount);
        for (int i = 0; i < 400; i++) {
            this.battle.update();
        }
        assertEquals(5, this.battle.spawnCount);
        int active = 0;
        for (int i = 0; i < 10; i++) {
            active += this.battle.slots[i] != null && this.battle.slots[i].status == 1 ? 1 : 0;
        }
        // The newly placed spawn and slot 0 are the two active slots, because setUp turned the
        // older ones off.
        assertEquals(2, active);
    }

    @Test
    public void enemyInReachAttacksAndParksOnceTheGameIsOver() {
        EnemyAi ai = new EnemyAi(this.s);
        this.enemy.aiState = 1;
        // At 100 units the enemy is in reach, and its first update starts an attack (stateCode 6).
        this.enemy.setPosition(this.hero.baseX + 100, 0, this.hero.baseY);
        this.enemy.setAction((byte) 0, (byte) 0, (byte) 0);
        ai.update(this.enemy);
        assertEquals(6, this.enemy.stateCode);
        assertEquals(0, this.enemy.aiState);
        this.enemy.setAction((byte) 1, (byte) 1, (byte) 0);
        // A lost mission makes the next update park the enemy in aiState 5, standing.
        this.s.world.missionStatus = 2;
        ai.update(this.enemy);
        assertEquals(5, this.enemy.aiState);
        assertEquals(0, this.enemy.stateCode);
    }

    @Test
    public void topWeightBandStartsTheSpecialMoveThatEndsStanding() {
        // Type 2 weighs 35/5/10/30/15 and leaves 95 to 99 to the special move.
        Emu.set(this.s.world, "random", new java.util.Random() {
            public int nextInt() {
                return 97;
            }
        });
        this.enemy.unitType = 2;
        this.enemy.setAction((byte) 0, (byte) 0, (byte) 0);
        new EnemyAi(this.s).update(this.enemy);
        assertEquals(5, this.enemy.stateCode);
        // The special move may take up to 60 frames; it must end back in state 0 with the enemy
        // still active.
        for (int i = 0; i < 60 && this.enemy.stateCode == 5; i++) {
            Emu.tick(this.s);
        }
        assertEquals(0, this.enemy.stateCode);
        assertEquals(1, this.enemy.status);
    }

    @Test
    public void projectileFliesOnAndLeavesPastTheViewEdge() {
        // The enemy is off, so nothing stops the shot before it reaches the view edge.
        this.enemy.status = 0;
        this.battle.spawnSummon(this.hero, (byte) 0, 100, 20, this.hero.baseY, (byte) -3, (byte) 0);
        Effect shot = ((Effect[]) Emu.get(this.battle, "effects"))[0];
        shot.animate();
        // One move takes the shot from 100 to 118, 18 units a frame.
        assertEquals(118, shot.baseX);
        for (int i = 0; i < 20 && shot.status == 1; i++) {
            shot.animate();
        }
        assertEquals(0, shot.status);
        // The shot is culled only past the view's right edge plus its width plus 20.
        assertTrue(shot.baseX > Game.cameraX + Game.viewWidth + shot.width + 20);
    }

    @Test
    public void bossItemBouncesLowerEachTimeAndVanishesWithItsTimer() {
        // With bossPhase set, loadStage puts the boss item in summons[0].
        this.battle.bossPhase = true;
        this.battle.loadStage();
        Effect item = this.battle.summons[0];
        int[] peaks = new int[2];
        int bounce = 0;
        for (int i = 0; i < 30; i++) {
            item.animate();
            // Frames with offsetY at 0 count as landings, and the highest offsetY between landings
            // is the peak of that bounce.
            bounce += item.offsetY == 0 ? 1 : 0;
            if (bounce < 2) {
                peaks[bounce] = Math.max(peaks[bounce], item.offsetY);
            }
        }
        assertTrue(peaks[1] > 0 && peaks[1] < peaks[0]);
        for (int i = 30; i < 200; i++) {
            assertEquals(1, item.status);
            item.animate();
        }
        // The item is still active before its 200th animate and gone after it.
        assertEquals(0, item.status);
    }

    @Test
    public void damageDigitsKeepFourPlacesRiseAndFreezeWhilePaused() {
        ScorePopup popup = this.enemy.popup;
        popup.initDigits(12345, 0, 0, 0, 100, 200, false);
        assertEquals(4, ((Byte) Emu.get(popup, "digitCount")).intValue());
        // 12345 keeps its lowest four places, and the fourth stored digit is the 2.
        assertEquals(2, ((byte[]) Emu.get(popup, "digits"))[3]);
        popup.initDigits(305, 0, 0, 0, 100, 200, false);
        assertEquals(3, ((Byte) Emu.get(popup, "digitCount")).intValue());
        Emu.tick(this.s);
        assertEquals(5, ScorePopup.getLife(popup));
        // One frame takes the life to 5 and raises the digits 3 units, from 200 to 197.
        assertEquals(197, ScorePopup.getY(popup));
        Game.paused = true;
        Emu.tick(this.s);
        Game.paused = false;
        assertEquals(5, ScorePopup.getLife(popup));
        for (int i = 0; i < 5; i++) {
            Emu.tick(this.s);
        }
        assertEquals(0, ScorePopup.getLife(popup));
        // Five more frames at 3 units each: 197 - 15 = 182, with the life at 0.
        assertEquals(182, ScorePopup.getY(popup));
    }
}
