/*
 * Checks the title's rules on a screen whose loop is not running: how saveRecord and loadRecord
 * treat record ids, when TitleScreen offers continue, how navigateHelp scrolls and pages the help
 * text, and how adjustVolume bounds the volume and handles the music player.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The title's rules: the save record and the continue entry, help paging, the volume.
 */
public class TitleTest {
    @Test
    public void recordIsAppendedThenOverwrittenAndAFurtherIdAppends() {
        Emu.clearSave();
        GameScreen s = Emu.stopped();
        // An empty store gives null; a second save under id 1 overwrites instead of adding.
        assertNull(s.loadRecord(1));
        s.saveRecord(1, new byte[] {0, 1});
        s.saveRecord(1, new byte[] {1, 2});
        assertEquals(1, s.saveStore.getRecordCount());
        assertArrayEquals(new byte[] {1, 2}, s.loadRecord(1));
        // Id 7 does not exist, so the record is appended and lands at id 2.
        s.saveRecord(7, new byte[] {3});
        assertArrayEquals(new byte[] {3}, s.loadRecord(2));
    }

    @Test
    public void continueIsOfferedByTheRecordsFirstByte() {
        Emu.clearSave();
        GameScreen s = Emu.stopped();
        TitleScreen title = new TitleScreen(s);
        // With no record the menu starts at 1 with no continue; any record moves it to 0, but
        // continueAvailable needs a first byte of 1.
        assertEquals(1, title.menuIndex);
        assertFalse(title.continueAvailable);
        s.saveRecord(1, new byte[] {0, 0, 1, 1, 0, 0});
        title = new TitleScreen(s);
        assertEquals(0, title.menuIndex);
        assertFalse(title.continueAvailable);
        s.saveRecord(1, new byte[] {1, 0, 1, 1, 0, 0});
        assertTrue(new TitleScreen(s).continueAvailable);
    }

    @Test
    public void helpScrollsWithinAPageAndPagesWrapAround() {
        GameScreen s = Emu.stopped();
        s.loadHelpText();
        // Up at the top keeps offset 0; downs stop at the page length less lineLimit however many
        // more come.
        Emu.input(-1);
        s.navigateHelp();
        assertEquals(0, s.scrollOffset);
        int last = s.helpPages[0].length - s.lineLimit;
        for (int i = 0; i < last + 3; i++) {
            Emu.input(-2);
            s.navigateHelp();
        }
        assertEquals(last, s.scrollOffset);
        // Left from page 0 wraps to page 4, the last of five, and resets the offset; right wraps
        // back to 0.
        Emu.input(-3);
        s.navigateHelp();
        assertEquals(4, s.pageIndex);
        assertEquals(0, s.scrollOffset);
        Emu.input(-4);
        s.navigateHelp();
        assertEquals(0, s.pageIndex);
    }

    @Test
    public void volumeStaysWithinZeroToFourAndZeroReleasesTheMusic() {
        GameScreen s = Emu.stopped();
        // From 3, three rights stop at 4 with the player started; six lefts stop at 0, where the
        // player is released to null.
        s.sound.volume = 3;
        for (int i = 0; i < 3; i++) {
            Emu.input(-4);
            s.adjustVolume();
        }
        assertEquals(4, s.sound.volume);
        assertEquals(javax.microedition.media.Player.STARTED, s.sound.player.getState());
        for (int i = 0; i < 6; i++) {
            Emu.input(-3);
            s.adjustVolume();
        }
        assertEquals(0, s.sound.volume);
        assertNull(s.sound.player);
    }
}
