/*
 * Tests how the world decides an area is won or lost, what the saved record holds after each
 * outcome, and how play moves between areas, chapters and the title. Fields come from Emu.field,
 * optionally built from a six-byte record, and the world's steps are run by hand: untilResult
 * steps enemies and world until the result page opens, and nextLoad confirms it and runs the
 * loading ticks. By the asserted records, the bytes hold the completed flag, chapter, action type
 * and area, and the sixth byte the hero's level index.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game: winning and losing an area, the progress through areas and chapters, the saved record,
 * the task page and the boss items.
 */
public class GameTest {
    /**
     * Leaves nothing to spawn and sets each occupied slot of the ten to status 0, which counts as
     * defeated.
     */
    private static void defeatSpawns(BattleHero battle) {
        battle.spawnCount = battle.totalSpawns;
        for (int i = 0; i < 10; i++) {
            if (battle.slots[i] != null) {
                battle.slots[i].status = 0;
            }
        }
    }

    /** Runs the field until the result page opens. */
    private static void untilResult(GameScreen s) {
        // Up to 30 rounds while play is on in subState 1; the assert fails the test if the result
        // page, subState 2, never opens.
        for (int i = 0; i < 30 && s.subState == 1; i++) {
            s.world.updateEnemies();
            s.world.update();
        }
        assertEquals(2, s.subState);
    }

    /** Confirms the result page and runs the world's loading steps. */
    private static void nextLoad(GameScreen s) {
        // Key 53 confirms the page; phase 2 with a zeroed counter then lets ten world ticks do the
        // load.
        Emu.input(53);
        s.world.handleResult();
        s.phase = 2;
        s.counter = 0;
        for (int i = 0; i < 10; i++) {
            s.world.tick();
        }
    }

    @Test
    public void areaIsNotWonWhileSpawnsAreStillToCome() {
        GameScreen s = Emu.field();
        defeatSpawns(s.battle);
        // With one spawn still due the cleared field is no win, missionStatus 0; putting it back
        // gives win status 1.
        s.battle.spawnCount--;
        s.world.updateEnemies();
        s.world.update();
        assertEquals(0, s.world.missionStatus);
        s.battle.spawnCount++;
        untilResult(s);
        assertEquals(1, s.world.missionStatus);
    }

    @Test
    public void specialAreaIsWonByItsScriptedFightersAlone() {
        // Action type 10, area 2 is a special stage with task {1, 9, 1} whose scripted fighter
        // casts a shadow.
        GameScreen s = Emu.field(new byte[] {0, 0, 10, 2, 0, 0});
        assertTrue(s.world.specialStage);
        assertArrayEquals(new byte[] {1, 9, 1}, s.world.activeTask);
        assertTrue(s.battle.heroes[0].showShadow);
        s.battle.heroes[0].status = 0;
        untilResult(s);
        assertEquals(1, s.world.missionStatus);
        // The win comes while ordinary spawns remain or slot 0 still stands, so they are not
        // needed for it.
        assertTrue(s.battle.spawnCount < s.battle.totalSpawns || s.battle.slots[0].status == 1);
    }

    @Test
    public void heroDownLosesAndConfirmRetriesTheSameArea() {
        GameScreen s = Emu.field(new byte[] {0, 2, 4, 2, 0, 0});
        // Zero hp loses with missionStatus 2, and the world is ready despite the stun given by
        // setDelay(2).
        s.battle.hero.hp[0] = 0;
        s.battle.hero.setDelay((short) 2);
        untilResult(s);
        assertEquals(2, s.world.missionStatus);
        assertTrue(s.world.isReady());
        // Confirming a loss reloads chapter 2, action type 4, area 2 at phase 1 with full 300 hp,
        // and the record is unchanged.
        nextLoad(s);
        assertEquals(1, s.phase);
        assertEquals(0, s.subState);
        assertEquals(2, Game.chapter);
        assertEquals(4, Game.actionType);
        assertEquals(2, Game.area);
        assertEquals(300, s.battle.hero.hp[0]);
        assertArrayEquals(new byte[] {0, 2, 4, 2, 0, 0}, s.loadRecord(1));
    }

    @Test
    public void lastAreaOfAnActionLeadsToTheNextChapter() {
        // Winning area 3 of chapter 0's action type 11 saves chapter 1, action type 1, area 1 with
        // level 3 kept, before the confirm; the load then starts there.
        GameScreen s = Emu.field(new byte[] {0, 0, 11, 3, 0, 3});
        defeatSpawns(s.battle);
        untilResult(s);
        assertArrayEquals(new byte[] {0, 1, 1, 1, 0, 3}, s.loadRecord(1));
        nextLoad(s);
        assertEquals(1, Game.chapter);
        assertEquals(1, Game.actionType);
        assertEquals(1, Game.area);
    }

    @Test
    public void lastAreaOfTheStoryCompletesItAndGoesToTheTitle() {
        // Winning chapter 6, action type 6, area 3 completes the story: flag 1 is saved with the
        // position back at chapter 0, action 1, area 1, and confirming sets the private static
        // nextMode to 1.
        GameScreen s = Emu.field(new byte[] {0, 6, 6, 3, 0, 0});
        defeatSpawns(s.battle);
        untilResult(s);
        assertTrue(s.world.completed);
        assertArrayEquals(new byte[] {1, 0, 1, 1, 0, 0}, s.loadRecord(1));
        Emu.input(53);
        s.world.handleResult();
        assertEquals(1, ((Byte) Emu.get(GameScreen.class, "nextMode")).byteValue());
    }

    @Test
    public void newGameOverwritesTheRecordAndContinueReadsIt() {
        Emu.clearSave();
        GameScreen s = Emu.stopped();
        s.saveRecord(1, new byte[] {1, 5, 5, 3, 0, 7});
        // menuChoice 0 reads the record: completed, chapter 5, level index 7, no rush mode.
        s.menuChoice = 0;
        s.battle = new BattleHero(s);
        s.battle.initHero();
        new Game(s);
        assertTrue(s.world.completed);
        assertEquals(5, Game.chapter);
        assertEquals(7, s.battle.hero.levelIndex);
        assertFalse(s.world.rushMode);
        // menuChoice 1 with hardMode starts anew in rush mode and overwrites record 1 with a fresh
        // start instead of adding a second.
        s.menuChoice = 1;
        s.hardMode = true;
        s.battle = new BattleHero(s);
        s.battle.initHero();
        new Game(s);
        assertTrue(s.world.rushMode);
        assertArrayEquals(new byte[] {0, 0, 1, 1, 0, 0}, s.loadRecord(1));
        assertEquals(1, s.saveStore.getRecordCount());
    }

    @Test
    public void taskPageOpensOnKeyZeroAndClosesOnItOrRightSoft() {
        GameScreen s = Emu.field();
        // With the task page open in subState 3, key 53 leaves it open; 48 or -7 return to play,
        // subState 1.
        s.subState = 3;
        s.world.openTask();
        Emu.input(53);
        s.world.handleTask();
        assertEquals(3, s.subState);
        Emu.input(48);
        s.world.handleTask();
        assertEquals(1, s.subState);
        s.subState = 3;
        Emu.input(-7);
        s.world.handleTask();
        assertEquals(1, s.subState);
    }

    @Test
    public void bossItemsHelpTheHero() {
        GameScreen s = Emu.field();
        Fighter hero = s.battle.hero;
        // Action 2 with value 20 uses the current boss item: items 0 and 1 leave status bits 32
        // and 64, and item 2 refills hp from 10 to 300.
        s.world.bossItem = 0;
        s.world.triggerAction((byte) 2, (byte) 20);
        s.world.bossItem = 1;
        s.world.triggerAction((byte) 2, (byte) 20);
        assertEquals(32 | 64, hero.statusFlags);
        hero.hp[0] = 10;
        s.world.bossItem = 2;
        s.world.triggerAction((byte) 2, (byte) 20);
        assertEquals(300, hero.hp[0]);
    }

    @Test
    public void messageBoxPausesPlayUntilShowPause() {
        GameScreen s = Emu.field();
        // Action 2 with value 14 opens a box that pauses play and locks input until closeBox
        // clears all three flags.
        s.world.triggerAction((byte) 2, (byte) 14);
        assertTrue(Game.menuOpen && Game.paused && Game.inputLocked && s.world.isEventActive());
        s.world.closeBox();
        assertFalse(Game.menuOpen || Game.paused || Game.inputLocked);
    }
}
