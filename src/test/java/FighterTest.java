/*
 * Checks how a Fighter takes hits, reacts, falls, is defeated and carries statuses, and how the
 * hero turns keys into moves and skills. Each test starts from a field built by Emu.field, with
 * the battle's hero and the enemy in slot 0. It drives the fighters directly through applyHit,
 * setDelay, setAction and handleInput. It then steps frames with animate, so each asserted value
 * is what the code reaches after an exact count of frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Fighter's damage, reactions, defeat, statuses and the hero's skill keys.
 */
public class FighterTest {
    private GameScreen s;
    private BattleHero battle;
    private Fighter hero;
    private Fighter enemy;
    /**
     * Hit origin passed to every applyHit; its last entry, 260, is the same depth the enemy is
     * placed at.
     */
    private final int[] point = {100, 30, 260};

    @Before
    public void setUp() {
        this.s = Emu.field();
        this.battle = this.s.battle;
        this.hero = this.battle.hero;
        this.enemy = this.battle.slots[0];
        // The enemy gets a spawn delay of 100 and is fixed at x 300 on depth 260 before each test.
        this.enemy.spawnDelay = 100;
        this.enemy.setPosition(300, 0, 260);
    }

    /**
     * Steps a fighter's animation the given number of frames without calling update; the knockdown
     * test adds update where rising needs it.
     */
    private void animate(Fighter f, int ticks) {
        for (int i = 0; i < ticks; i++) {
            f.animate();
        }
    }

    @Test
    public void damageLessDefenceIsAtLeastOne() {
        // Damage 25 less the enemy's defence brings hp to 115; damage 5 does not get past the
        // defence, so the floor of one leaves 114.
        this.enemy.applyHit(this.point, (byte) 0, (byte) 1, (short) 25, false, 0);
        assertEquals(115, this.enemy.hp[0]);
        this.enemy.applyHit(this.point, (byte) 0, (byte) 1, (short) 5, false, 0);
        assertEquals(114, this.enemy.hp[0]);
        // Hit type 0 does damage only.
        assertEquals(0, this.enemy.stateCode);
    }

    @Test
    public void lightHitHurtsThenTheFighterStandsAgain() {
        // Hit type 1 puts the enemy in state 2, where it can still be hit, and three frames return
        // it to standing state 0.
        this.enemy.applyHit(this.point, (byte) 1, (byte) 1, (short) 25, false, 0);
        assertEquals(2, this.enemy.stateCode);
        assertTrue(this.enemy.canBeHit());
        animate(this.enemy, 3);
        assertEquals(0, this.enemy.stateCode);
    }

    @Test
    public void knockedDownFighterIsPushedAwayCannotBeHitAndRises() {
        int x = this.enemy.baseX;
        // Hit type 2 with a push from x - 10, the enemy's left, knocks it down into state 3, where
        // it cannot be hit.
        this.enemy.applyHit(this.point, (byte) 2, (byte) 1, (short) 25, true, x - 10);
        assertEquals(3, this.enemy.stateCode);
        assertFalse(this.enemy.canBeHit());
        animate(this.enemy, 40);
        // Over 40 frames the push moves it 8, then 5, then 2 away from the source, 15 in all, and
        // it reaches rising state 4.
        assertEquals(x + 8 + 5 + 2, this.enemy.baseX);
        assertEquals(4, this.enemy.stateCode);
        // Rising needs update as well as animate; the loop allows up to 10 frames to reach state
        // 0.
        for (int i = 0; i < 10 && this.enemy.stateCode == 4; i++) {
            this.enemy.update();
            this.enemy.animate();
        }
        assertEquals(0, this.enemy.stateCode);
    }

    @Test
    public void defeatedEnemyTakesNoMoreHitsAndLeavesWhileTheHeroStays() {
        // 500 damage stops hp at 0 rather than below and sets defeat state 5; event 13 is then
        // refused with false.
        this.enemy.applyHit(this.point, (byte) 1, (byte) 1, (short) 500, false, 0);
        assertEquals(0, this.enemy.hp[0]);
        assertEquals(5, this.enemy.stateCode);
        assertFalse(this.enemy.onEvent((byte) 13, new byte[] {13, 1, 0, 1, 0}));
        // After 20 frames the enemy's status is 0, while the hero given the same blow still has
        // status 1 after 40.
        animate(this.enemy, 20);
        assertEquals(0, this.enemy.status);
        this.hero.applyHit(this.point, (byte) 1, (byte) 1, (short) 500, false, 0);
        animate(this.hero, 40);
        assertEquals(1, this.hero.status);
        assertEquals(5, this.hero.stateCode);
    }

    @Test
    public void defeatedScriptedFighterSaysItsLastLine() {
        // Record with action type 10, area 2 loads an area whose first scripted fighter has unit
        // type 9; its dialogue is shown and closed before the blow.
        this.s = Emu.field(new byte[] {0, 0, 10, 2, 0, 0});
        Fighter scripted = this.s.battle.heroes[0];
        assertEquals(9, scripted.unitType);
        this.s.battle.showDialogue(scripted, (byte) 1);
        this.s.world.closeBox();
        // Defeat by 30000 damage opens a box with input locked for the fighter's last line.
        scripted.applyHit(this.point, (byte) 1, (byte) 1, (short) 30000, false, 0);
        assertTrue(Game.menuOpen && Game.inputLocked);
    }

    @Test
    public void stunStopsTheFighterUntilItWearsOff() {
        // setDelay(-127) leaves no status bit set; setDelay(2) stuns the hero, and the world is
        // then not ready.
        this.hero.setDelay((short) -127);
        assertEquals(0, this.hero.statusFlags);
        this.hero.setDelay((short) 2);
        assertFalse(this.s.world.isReady());
        this.hero.setAction((byte) 1, (byte) 1, (byte) 0);
        // Stunned, the walk started by setAction leaves the hero at x 50 for 29 frames; the 30th
        // ends the stun, the world is ready and one step of 10 reaches 60.
        animate(this.hero, 29);
        assertEquals(50, this.hero.baseX);
        animate(this.hero, 1);
        assertTrue(this.s.world.isReady());
        assertEquals(60, this.hero.baseX);
    }

    @Test
    public void poisonTakesAFifthOverItsTimeAndSlowHalvesTheWalk() {
        // setDelay(5) gives poison and slow together.
        this.hero.setDelay((short) 5);
        this.hero.setAction((byte) 1, (byte) 1, (byte) 0);
        animate(this.hero, 100);
        // Poison takes 60 of 300 hp, a fifth, over 100 frames; the walk is 99 frames at the halved
        // step of 5 and one at the full 10, and both statuses wear off.
        assertEquals(240, this.hero.hp[0]);
        assertEquals(50 + 99 * 5 + 10, this.hero.baseX);
        assertEquals(0, this.hero.statusFlags);
    }

    @Test
    public void confusionReversesTheKeysAndSealBlocksTheSkill() {
        // setDelay(24) gives confusion and seal; the key from input -4 then sets moveX to -1, the
        // opposite way.
        this.hero.setDelay((short) 24);
        Emu.input(-4);
        this.hero.handleInput();
        assertEquals(-1, this.hero.moveX);
        this.hero.setAction((byte) 0, (byte) 0, (byte) 0);
        // Key 49 starts the skill, but under seal the state stays 0 and all 300 mp remain.
        Emu.input(49);
        this.hero.handleInput();
        assertEquals(0, this.hero.stateCode);
        assertEquals(300, this.hero.mp[0]);
    }

    @Test
    public void skillPaysItsMpAndFailsWithoutIt() {
        // Key 49 with 30 mp starts skill state 7 and pays 25, leaving 5; with 5 mp the skill fails
        // and nothing is paid.
        this.hero.mp[0] = 30;
        Emu.input(49);
        this.hero.handleInput();
        assertEquals(7, this.hero.stateCode);
        assertEquals(5, this.hero.mp[0]);
        this.hero.setAction((byte) 0, (byte) 0, (byte) 0);
        Emu.input(49);
        this.hero.handleInput();
        assertEquals(0, this.hero.stateCode);
        assertEquals(5, this.hero.mp[0]);
    }

    @Test
    public void hotBloodDoublesTheAttack() {
        this.hero.setAnimation((byte) 0, (byte) 0);
        // The attack's damage is read from the hero's private field damage as a Short, before and
        // after setDelay(32) gives hot blood.
        int plain = ((Short) Emu.get(this.hero, "damage")).intValue();
        this.hero.setDelay((short) 32);
        this.hero.setAnimation((byte) 0, (byte) 0);
        int hot = ((Short) Emu.get(this.hero, "damage")).intValue();
        // 20 attack at 20 tenths of a percent is 40, plus up to 5.
        assertTrue(plain >= 40 && plain <= 45);
        assertTrue(hot >= 80 && hot <= 85);
    }
}
