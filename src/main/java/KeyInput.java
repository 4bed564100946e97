/**
 * Collects key events into static bitmasks and exposes them one frame later. pressKey and
 * releaseKey set bits in per-frame accumulators and in the held mask; endFrame copies these into
 * the snapshots that isPressed, isReleased and isHeld read, then clears the accumulators. Queries
 * therefore see an event only after endFrame runs, and each press or release stays visible for
 * exactly one frame. Several key codes can share one bit, and unknown codes map to 0 and change
 * nothing. While keysEnabled is false, events clear pending state instead of being recorded.
 */
public final class KeyInput {

    private static int heldKeys = 0;
    private static int pressedThisFrame = 0;
    private static int releasedThisFrame = 0;

    private static int lastHeld = 0;
    public static int pressed = 0;
    private static int lastReleased = 0;
    public static boolean keysEnabled = true;
    private static int repeatCount = 0;

    /**
     * Digits '0' to '9' take bits 1 to 512 in order, '#' takes 1024 and '*' takes 2048; each
     * remaining group of codes shares one bit, from 4096 up to 262144.
     */
    private static final int keyMask(int keyCode) {
        switch (keyCode) {
        case -22:
        case -7:
        case 22:
            return 131072;

        case -21:
        case -6:
        case 21:
            return 65536;

        case -20:
        case -5:
        case 20:
            return 262144;

        case -4:
        case 5:
            return 32768;

        case -3:
        case 2:
            return 16384;

        case -2:
        case 6:
            return 8192;

        case -1:
        case 1:
            return 4096;

        case 35: // '#'
            return 1024;

        case 42: // '*'
            return 2048;

        // digit keys '0' to '9'
        case 48:
            return 1;

        case 49:
            return 2;

        case 50:
            return 4;

        case 51:
            return 8;

        case 52:
            return 16;

        case 53:
            return 32;

        case 54:
            return 64;

        case 55:
            return 128;

        case 56:
            return 256;

        case 57:
            return 512;

        default:
            return 0;
        }
    }

    public static final void clearPending() {
        heldKeys = 0;
        pressedThisFrame = 0;
        releasedThisFrame = 0;
    }

    public static final void endFrame() {
        pressed = pressedThisFrame;
        lastHeld = heldKeys;
        lastReleased = releasedThisFrame;
        pressedThisFrame = 0;
        releasedThisFrame = 0;
    }

    /**
     * Clears the snapshots and held keys but leaves this frame's accumulators, which the next
     * endFrame still publishes.
     */
    public static final void reset() {
        lastReleased = lastHeld =  pressed = 0;
        heldKeys = 0;
    }

    public static final boolean isPressed(int mask) {
        if ((pressed & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isReleased(int mask) {
        if ((lastReleased & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isHeld(int mask) {
        if ((lastHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * repeatCount counts calls since the last press or release and is capped at 5. From the sixth
     * call on, the method reports whether the mask is held, so the first five calls after a press
     * return false.
     */
    public static final boolean isHeldAfterDelay(int mask, int delay) {
        if (++repeatCount > 5) {
            repeatCount = 5;

            if ((lastHeld & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    public static final void pressKey(int keyCode) {
        if (!keysEnabled) {
            KeyInput.clearPending();
            return;
        }

        int mask = keyMask(keyCode);

        pressedThisFrame |= mask;
        heldKeys |= mask;
        repeatCount = 0;
    }

    public static final void releaseKey(int keyCode) {
        if (!keysEnabled) {
            KeyInput.clearPending();
            return;
        }

        int mask = keyMask(keyCode);

        releasedThisFrame |= mask;
        heldKeys &= ~mask;
        repeatCount = 0;
    }
}
