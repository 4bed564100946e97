/*
 * Drives the whole game as a player would: each test starts a GameScreen whose loop runs on its
 * own, feeds key presses through Emu.press and waits with Emu.until for an expected page, phase or
 * mode. The running screen is kept in a field, and stopLoop stops it after each test unless the
 * test ended the loop and cleared the field. skipIntro and newGameField bring the screen to the
 * title or to play in the first area; checks then read public fields, or private ones through
 * Emu.get.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

/**
 * One test a job, each driving a GameScreen whose own loop runs, with the keys a player presses.
 */
public class JobsTest {
    private GameScreen screen;

    @After
    public void stopLoop() {
        // A test that ends the loop itself sets the field to null, so there is nothing to stop.
        if (this.screen != null) {
            Emu.stop(this.screen);
        }
    }

    private TitleScreen title() {
        // The title page object is private to the screen, so it is read by name.
        return (TitleScreen) Emu.get(this.screen, "menuScreen");
    }

    /** A fresh start with the given record 1 (or none), the intro skipped with a key. */
    private void skipIntro(byte[] record) {
        // The record is written through a separate stopped screen before the running one starts,
        // so the title finds it when built.
        Emu.clearSave();
        if (record != null) {
            Emu.stopped().saveRecord(1, record);
        }
        this.screen = Emu.running();
        // Two frames let the intro start before key 49 skips it.
        Emu.frames(2);
        Emu.press(this.screen, 49);
    }

    /** New game from the title up to the field of the first area. */
    private void newGameField() {
        skipIntro(null);
        // Three confirms go from the title's first page through the menu, where new game is the
        // default with no record; the confirm after loading leaves the opening page so play is on,
        // subState 1.
        Emu.press(this.screen, 53);
        Emu.press(this.screen, 53);
        Emu.press(this.screen, 53);
        Emu.until(() -> this.screen.world != null && this.screen.phase == 3);
        Emu.press(this.screen, 53);
    }

    @Test
    public void startAsksForMusicThenOpensTheTitle() {
        Emu.fresh();
        final QSHMIDlet midlet = Emu.midlet();
        // Mode 0 shows the Config prompt first; -7 there leaves the volume at 0 before the game
        // screen appears.
        midlet.startGame((byte) 0);
        Emu.until(() -> Display.getDisplay(midlet).getCurrent() instanceof Config);
        ((Config) Display.getDisplay(midlet).getCurrent()).keyPressed(-7);
        Emu.until(() -> Display.getDisplay(midlet).getCurrent() instanceof GameScreen);
        this.screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        assertEquals(0, this.screen.sound.volume);
        assertNotNull(title());
        // The screen's own prompt answered yes: the title plays the music.
        this.screen.setMode((byte) 4);
        Emu.press(this.screen, -6);
        // Pressing -6 in mode 4 leads to mode 1 with the volume raised to 2.
        Emu.until(() -> ((Byte) Emu.get(GameScreen.class, "mode")).byteValue() == 1);
        assertEquals(2, this.screen.sound.volume);
    }

    @Test
    public void titleMenuWrapsAndOpensItsPages() {
        skipIntro(null);
        assertEquals(1, title().page);
        // Confirm goes from page 1 to the menu on page 2.
        Emu.press(this.screen, 53);
        assertEquals(2, title().page);
        // No record: the menu starts on new game; left twice wraps to exit.
        assertEquals(1, title().menuIndex);
        // The menu wraps, 1 to 0 to 6, so five rights from 6 go round to index 4, which opens page
        // 5 with five help pages; -7 closes it and clears them.
        Emu.press(this.screen, -3);
        Emu.press(this.screen, -3);
        assertEquals(6, title().menuIndex);
        for (int i = 0; i < 5; i++) {
            Emu.press(this.screen, -4);
        }
        Emu.press(this.screen, 53);
        assertEquals(5, title().page);
        assertEquals(5, this.screen.helpPages.length);
        Emu.press(this.screen, -7);
        assertNull(this.screen.helpPages);
        // Two rights and two confirms reach page 7 then page 9; pressing and releasing -7 there
        // ends the loop.
        Emu.press(this.screen, -4);
        Emu.press(this.screen, -4);
        Emu.press(this.screen, 53);
        assertEquals(7, title().page);
        Emu.press(this.screen, 53);
        assertEquals(9, title().page);
        this.screen.keyPressed(-7);
        this.screen.keyReleased(-7);
        Emu.until(() -> !this.screen.running);
        // The loop has already stopped, so stopLoop must skip it.
        this.screen = null;
    }

    @Test
    public void continueAfterTheStoryAsksTheDifficultyThenResumes() {
        // A completed record starts the menu on continue, index 0, which asks the difficulty on
        // page 8 with 1 preselected; confirming loads the saved place in hard and rush mode, on
        // its opening page, subState 0.
        skipIntro(new byte[] {1, 2, 3, 2, 0, 4});
        Emu.press(this.screen, 53);
        assertEquals(0, title().menuIndex);
        Emu.press(this.screen, 53);
        assertEquals(8, title().page);
        assertEquals(1, title().difficulty);
        Emu.press(this.screen, 53);
        Emu.until(() -> this.screen.world != null && this.screen.phase == 3);
        assertTrue(this.screen.hardMode);
        assertTrue(this.screen.world.rushMode);
        assertTrue(this.screen.world.completed);
        assertEquals(2, Game.chapter);
        assertEquals(3, Game.actionType);
        assertEquals(2, Game.area);
        assertEquals(4, this.screen.battle.hero.levelIndex);
        assertEquals(0, this.screen.subState);
    }

    @Test
    public void clearedAreaShowsTheResultThenLoadsTheNextWithATip() {
        newGameField();
        assertEquals(1, this.screen.subState);
        BattleHero battle = this.screen.battle;
        // All spawns used and every slot down let the running loop find the win on its own.
        battle.spawnCount = battle.totalSpawns;
        for (int i = 0; i < 10; i++) {
            if (battle.slots[i] != null) {
                battle.slots[i].status = 0;
            }
        }
        Emu.until(() -> this.screen.subState == 2);
        assertEquals(1, this.screen.world.missionStatus);
        // The next area, 2, is saved as soon as the result shows, before confirming.
        assertArrayEquals(new byte[] {0, 0, 1, 2, 0, 0}, this.screen.loadRecord(1));
        Emu.press(this.screen, 53);
        Emu.until(() -> this.screen.phase == 2);
        // Loading passes through phase 2, where the private loadingLines gets a tip, before play
        // resumes in phase 3 with the status reset.
        Emu.until(() -> Emu.get(this.screen, "loadingLines") != null);
        Emu.until(() -> this.screen.phase == 3);
        assertEquals(0, this.screen.subState);
        assertEquals(2, Game.area);
        assertEquals(0, this.screen.world.missionStatus);
    }

    @Test
    public void heroAttackHitsAnEnemy() {
        newGameField();
        BattleHero battle = this.screen.battle;
        Fighter hero = battle.hero;
        Fighter enemy = battle.slots[0];
        // The enemy is held 40 along x from the hero at its depth with the hero facing it, so one
        // attack with 53 reaches it and counts in the combo.
        enemy.spawnDelay = 100;
        enemy.setPosition(hero.baseX + 40, 0, hero.baseY);
        hero.setFacing((byte) 1);
        short hp = enemy.hp[0];
        Emu.press(this.screen, 53);
        Emu.until(() -> enemy.hp[0] < hp);
        assertTrue(this.screen.comboCount >= 1);
    }

    @Test
    public void bossPhaseHeroUsesTheThreeItemsThenTheBossFights() {
        // Chapter 1, action type 8, area 3 is a boss area; two confirms continue into it with
        // bossPhase on.
        skipIntro(new byte[] {0, 1, 8, 3, 0, 0});
        Emu.press(this.screen, 53);
        Emu.press(this.screen, 53);
        Emu.until(() -> this.screen.world != null && this.screen.phase == 3);
        BattleHero battle = this.screen.battle;
        assertTrue(battle.bossPhase);
        Emu.press(this.screen, 53);
        // At 100 hp the hero goes through the three summons' items: afterwards all summons have
        // status 0, bossItem is 2, bits 32 and 64 are set and hp is back to 300.
        battle.hero.hp[0] = 100;
        Emu.until(() -> !battle.bossPhase);
        assertEquals(0, battle.summons[0].status + battle.summons[1].status + battle.summons[2].status);
        assertEquals(2, this.screen.world.bossItem);
        assertEquals(32 | 64, battle.hero.statusFlags & (32 | 64));
        assertEquals(300, battle.hero.hp[0]);
        // Play goes on: the boss greets the hero when it comes near.
        battle.hero.setPosition(battle.heroes[0].baseX - 60, 0, battle.heroes[0].baseY);
        Emu.until(() -> Game.menuOpen);
        assertEquals(1, battle.heroes[0].aiMode);
    }

    @Test
    public void hiddenScreenPausesAndRightSoftResumesTheMusic() {
        newGameField();
        // Hiding the screen moves it to mode 3; a frame later the music player has been released.
        this.screen.hideNotify();
        Emu.until(() -> ((Byte) Emu.get(GameScreen.class, "mode")) == 3);
        Emu.frames(1);
        assertNull(this.screen.sound.player);
        // Right soft resumes in mode 2 with a started player.
        Emu.press(this.screen, -7);
        assertEquals(2, ((Byte) Emu.get(GameScreen.class, "mode")).byteValue());
        assertEquals(javax.microedition.media.Player.STARTED, this.screen.sound.player.getState());
        // Left soft in the field opens the pause box; 5 closes it.
        Emu.press(this.screen, -6);
        assertTrue(Game.menuOpen && Game.paused);
        Emu.press(this.screen, 53);
        assertFalse(Game.menuOpen || Game.paused);
    }
}
