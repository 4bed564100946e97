import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots MicroEmulator headless once (device classes, memory RMS) and hands out game
 * screens, either with their loop running or stopped for tests that call the loop's methods.
 */
final class Emu {
    private static QSHMIDlet midlet;

    /** The game's MIDlet, kept alive when a test ends a screen's loop (which destroys the app). */
    public static class Midlet extends QSHMIDlet {
        public void destroyApp(boolean unconditional) {
        }
    }

    static QSHMIDlet midlet() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                    "Emu$Midlet"});
            midlet = (QSHMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static void clearSave() {
        try {
            RecordStore.deleteRecordStore("qsh0");
        } catch (Exception e) {
            // no store yet
        }
    }

    /** The title screen QSHMIDlet.startGame shows on a fresh start, with its loop running. */
    static GameScreen running() {
        fresh();
        final Display display = Display.getDisplay(midlet);
        final Object old = display.getCurrent();
        midlet.startGame((byte) 1);
        until(() -> display.getCurrent() instanceof GameScreen && display.getCurrent() != old);
        return (GameScreen) display.getCurrent();
    }

    /** Statics as a fresh start of the app has them. */
    static void fresh() {
        midlet();
        KeyInput.keysEnabled = true;
        KeyInput.reset();
        set(GameScreen.class, "mode", Byte.valueOf((byte) 0));
    }

    /** A title screen whose loop has ended; tests call what the loop calls. */
    static GameScreen stopped() {
        GameScreen s = running();
        stop(s);
        KeyInput.keysEnabled = true;
        KeyInput.reset();
        return s;
    }

    static void stop(GameScreen s) {
        s.running = false;
        sleep(350);
    }

    /** A stopped screen in the field of the first area, built by the loading steps' own calls. */
    static GameScreen field() {
        return field(null);
    }

    /** The same, continuing from the given record 1. */
    static GameScreen field(byte[] record) {
        clearSave();
        GameScreen s = stopped();
        s.menuChoice = 1;
        if (record != null) {
            s.saveRecord(1, record);
            s.menuChoice = 0;
        }
        s.battle = new BattleHero(s);
        s.battle.initHero();
        new Game(s);
        s.phase = 3;
        s.subState = 1;
        s.graphics = image().getGraphics();
        return s;
    }

    private static Image frame;

    /** One field frame as the loop runs it: the hero's keys, the battle, the world, the drawing. */
    static void tick(GameScreen s) {
        KeyInput.endFrame();
        if (!Game.menuOpen && !s.battle.bossPhase) {
            s.battle.hero.handleInput();
        }
        if (!Game.inputLocked) {
            s.battle.update();
        }
        s.world.update();
        s.world.updateMessages();
        s.world.updateEnemies();
        s.graphics = image().getGraphics();
        s.battle.drawBattle();
    }

    /** Reads a private field of the game, such as GameScreen's mode or its title screen. */
    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static java.lang.reflect.Field field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = (owner instanceof Class ? (Class) owner : owner.getClass())
                .getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Lets the running loop go on until the condition holds, for at most twenty seconds. */
    static void until(java.util.concurrent.Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 2000 && !condition.call(); i++) {
                sleep(10);
            }
            if (!condition.call()) {
                throw new AssertionError("condition not reached");
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Image image() {
        if (frame == null) {
            frame = Image.createImage(240, 320);
        }
        return frame;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the running loop has finished n more frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            final int f = GameScreen.frameCounter;
            until(() -> GameScreen.frameCounter != f);
        }
    }

    /** Presses and releases a key, then lets the loop handle it. */
    static void press(GameScreen s, int keyCode) {
        s.keyPressed(keyCode);
        s.keyReleased(keyCode);
        frames(2);
    }

    /** One frame of input the way the loop reads it, for stopped screens. */
    static void input(int keyCode) {
        KeyInput.reset();
        KeyInput.pressKey(keyCode);
        KeyInput.endFrame();
    }
}
