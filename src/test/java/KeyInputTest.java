/*
 * Checks how KeyInput turns raw key codes into bits the game loop reads once per frame: presses
 * and releases stay pending until endFrame publishes them, a press shows for one frame, a hold
 * lasts until release, and repeat needs a long hold.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * KeyInput's frames: what a press, a hold and a release look like to the loop.
 */
public class KeyInputTest {
    @Before
    public void clear() {
        // Each test starts with keys enabled and no pending, pressed or held bit.
        KeyInput.keysEnabled = true;
        KeyInput.reset();
        KeyInput.clearPending();
        KeyInput.endFrame();
    }

    @Test
    public void pressShowsOneFrameLaterForOneFrameAndHoldsUntilReleased() {
        // Code -5 maps to bit 262144, seen only after endFrame; code 20 releases that same bit.
        KeyInput.pressKey(-5);
        assertFalse(KeyInput.isPressed(262144));
        KeyInput.endFrame();
        assertTrue(KeyInput.isPressed(262144) && KeyInput.isHeld(262144));
        KeyInput.endFrame();
        assertFalse(KeyInput.isPressed(262144));
        assertTrue(KeyInput.isHeld(262144));
        KeyInput.releaseKey(20);
        KeyInput.endFrame();
        assertFalse(KeyInput.isHeld(262144));
        assertTrue(KeyInput.isReleased(262144));
    }

    @Test
    public void pressAndReleaseWithinAFrameStillCountOnce() {
        // A press and release in one frame still show as a press, but never as held.
        KeyInput.pressKey(53);
        KeyInput.releaseKey(53);
        KeyInput.endFrame();
        assertTrue(KeyInput.isPressed(32));
        assertFalse(KeyInput.isHeld(32));
    }

    @Test
    public void disabledKeysAndUnknownCodesChangeNothing() {
        KeyInput.keysEnabled = false;
        KeyInput.pressKey(49);
        KeyInput.keysEnabled = true;
        KeyInput.pressKey(99);
        KeyInput.endFrame();
        // Mask -1 tests every bit, so neither the disabled press nor unknown code 99 set one.
        assertFalse(KeyInput.isPressed(-1));
    }

    @Test
    public void heldKeyRepeatsOnlyAfterMoreThanFiveCalls() {
        KeyInput.pressKey(-1);
        KeyInput.endFrame();
        for (int i = 0; i < 5; i++) {
            // Code -1 maps to bit 4096; isHeldAfterDelay is false for five calls and true from the
            // sixth.
            assertFalse(KeyInput.isHeldAfterDelay(4096, 0));
        }
        assertTrue(KeyInput.isHeldAfterDelay(4096, 0));
    }
}
