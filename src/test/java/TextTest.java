/*
 * Checks GameScreen.wrapText, which splits text into lines that fit a pixel width, and ScrollMenu
 * in modes 0, 1 and 3, where each drawItems call or handled key moves the private itemY by a fixed
 * step.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * GameScreen.wrapText and ScrollMenu's scrolling modes.
 */
public class TextTest {
    private static int width(String text) {
        // Width in the small plain system font: 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and
        // SIZE_SMALL.
        return Font.getFont(0, 0, 8).stringWidth(text);
    }

    @Test
    public void pipeBreaksTheLineAndIsDropped() {
        GameScreen s = Emu.stopped();
        // A pipe forces a break and appears in neither line.
        assertArrayEquals(new String[] {"故事：", "少年"}, s.wrapText("故事：|少年", 200));
    }

    @Test
    public void latinWordMovesWholeToTheNextLine() {
        GameScreen s = Emu.stopped();
        // The width fits "aa bb" but not "aa bbbb", so bbbb moves whole to the second line and the
        // space stays on the first.
        assertArrayEquals(new String[] {"aa ", "bbbb"}, s.wrapText("aa bbbb", width("aa bb")));
    }

    @Test
    public void everyLineFitsTheWidthAndNoTextIsLost() {
        GameScreen s = Emu.stopped();
        String tip = "月光斩可以攻击远距离的敌人。级别越高威力越大，所发出的刀光也越多。";
        // Each line must fit 100 pixels and the joined lines must give back the tip, so no
        // character is lost at a break.
        String[] lines = s.wrapText(tip, 100);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(width(lines[i]) <= 100);
            all.append(lines[i]);
        }
        assertTrue(lines.length > 2);
        assertEquals(tip, all.toString());
    }

    private static short itemY(ScrollMenu menu) {
        // itemY is private and read by name as a Short.
        return ((Short) Emu.get(menu, "itemY")).shortValue();
    }

    @Test
    public void modeThreeRollsUpAndStopsAtTheClipTop() {
        GameScreen s = Emu.field();
        ScrollMenu menu = new ScrollMenu(s.world);
        // Mode 3 with a step of -4 rolls the list up; after thirty draws it rests at 60 and has
        // stopped scrolling.
        menu.load("一|二|三", 20, 60, 150, 200, 220, -4, 3, 0);
        menu.startScroll();
        for (int i = 0; i < 30; i++) {
            menu.drawItems(0);
        }
        assertEquals(60, itemY(menu));
        assertFalse(menu.scrolling);
    }

    @Test
    public void modeZeroLoopsBackToTheStart() {
        GameScreen s = Emu.field();
        ScrollMenu menu = new ScrollMenu(s.world);
        // Mode 0 from 60 at -11 a draw: six draws give 60 - 66 = -6, and the seventh puts it back
        // at 60 with scrolling still on.
        menu.load("一|二|三", 20, 60, 60, 200, 44, -11, 0, 0);
        menu.startScroll();
        for (int i = 0; i < 6; i++) {
            menu.drawItems(0);
        }
        assertEquals(-6, itemY(menu));
        menu.drawItems(0);
        assertEquals(60, itemY(menu));
        assertTrue(menu.scrolling);
    }

    @Test
    public void modeOneMovesOnlyWhileAKeyIsHeld() {
        GameScreen s = Emu.field();
        ScrollMenu menu = new ScrollMenu(s.world);
        menu.load("一|二|三|四|五|六", 20, 60, 60, 200, 44, 2, 1, 0);
        Emu.input(-1);
        // In mode 1 up moves 2 to 58 and handleInput reports the move; with no key it returns
        // false, and drawing leaves itemY alone.
        assertTrue(menu.handleInput());
        assertEquals(58, itemY(menu));
        KeyInput.reset();
        KeyInput.endFrame();
        assertFalse(menu.handleInput());
        menu.drawItems(0);
        assertEquals(58, itemY(menu));
        // Down moves back, but never below the first line's start.
        Emu.input(-2);
        // Two down presses would reach 62, but the list stops at 60.
        menu.handleInput();
        menu.handleInput();
        assertEquals(60, itemY(menu));
    }
}
