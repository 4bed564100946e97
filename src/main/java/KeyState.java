/**
 * Tracks key input as bit masks in static state shared by the whole program. pressKey and
 * releaseKey turn each key code into one bit through keyToBit and record it in a running mask of
 * keys down and in per-frame press and release masks. commitFrame then copies these into the masks
 * that wasHeld, isHeld and wasReleasedLast read, so every query within a frame sees the same
 * snapshot. While inputEnabled is false, key events wipe the pending masks instead of recording.
 */
public final class KeyState {

    private static int currentPressed = 0;
    private static int pressedThisFrame = 0;
    private static int releasedThisFrame = 0;
    private static int heldKeys = 0;
    static int lastHeld = 0;
    private static int lastReleased = 0;
    static boolean inputEnabled = true;
    private static int repeatCount = 0;

    /**
     * Each listed key code maps to a single bit, with paired codes sharing one; any other code
     * yields 0, so pressing or releasing it changes no mask. Query masks are sums of these bits,
     * for example 4100 is 4096 plus 4.
     */
    private static final int keyToBit(int keyCode) {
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
            case 35:
            case 106:
                return 1024;
            case 42:
            case 117:
                return 2048;
            case 48:
            case 109:
                return 1;
            case 49:
            case 114:
                return 2;
            case 50:
            case 116:
                return 4;
            case 51:
            case 121:
                return 8;
            case 52:
            case 102:
                return 16;
            case 53:
            case 103:
                return 32;
            case 54:
            case 104:
                return 64;
            case 55:
            case 118:
                return 128;
            case 56:
            case 98:
                return 256;
            case 57:
            case 110:
                return 512;
            default:
                return 0;
        }
    }

    public static final void clearPending() {
        currentPressed = 0;
        pressedThisFrame = 0;
        releasedThisFrame = 0;
    }

    /**
     * The copies must happen before the clears: lastHeld receives the presses seen since the
     * previous commit, not the keys still down, while heldKeys receives the keys currently down.
     * Clearing the edge masks afterwards makes each press or release visible for exactly one
     * committed frame.
     */
    public static final void commitFrame() {
        lastHeld = pressedThisFrame;
        heldKeys = currentPressed;
        lastReleased = releasedThisFrame;
        pressedThisFrame = 0;
        releasedThisFrame = 0;
    }

    public static final void resetFrame() {
        lastReleased = 0;
        lastHeld = 0;
        heldKeys = 0;
    }

    public static final boolean wasHeld(int flags) {
        return (lastHeld & flags) != 0;
    }

    public static final boolean wasReleasedLast(int flags) {
        return (lastReleased & flags) != 0;
    }

    public static final boolean isHeld(int flags) {
        return (heldKeys & flags) != 0;
    }

    /**
     * Counts calls since the last key event. The first five calls return false; from the sixth on,
     * the count stays pinned at 5 and the result follows isHeld. Any press, release or
     * releasePending restarts the count.
     */
    public static final boolean isRepeating(int flags, int delay) {
        if (++repeatCount > 5) {
            repeatCount = 5;
            return (heldKeys & flags) != 0;
        }
        return false;
    }

    public static final void pressKey(int keyCode) {
        if (!inputEnabled) {
            clearPending();
            return;
        }
        int bit = keyToBit(keyCode);
        pressedThisFrame |= bit;
        currentPressed |= bit;
        repeatCount = 0;
    }

    public static final void releaseKey(int keyCode) {
        if (!inputEnabled) {
            clearPending();
            return;
        }
        int bit = keyToBit(keyCode);
        releasedThisFrame |= bit;
        currentPressed &= ~bit;
        repeatCount = 0;
    }

    /**
     * Marks every key still down as released this frame and empties the down mask, since x & ~x is
     * 0.
     */
    public static final void releasePending() {
        releasedThisFrame |= currentPressed;
        currentPressed &= ~currentPressed;
        repeatCount = 0;
    }
}
